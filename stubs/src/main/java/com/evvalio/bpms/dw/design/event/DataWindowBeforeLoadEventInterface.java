// Stand-in for the platform: runs before a data window loads; false stops the load.
package com.evvalio.bpms.dw.design.event;

import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;

public interface DataWindowBeforeLoadEventInterface {
    boolean excute(UserContext userContext, DataView dataView);
}
