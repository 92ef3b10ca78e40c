// Stand-in for the platform: the online document preview service. None is installed here, so no
// file type can be previewed online.
package com.evvalio.bpms.util;

import com.evvalio.bpms.server.UserContext;

public class UtilDoc {
    public static String getOnlinedocSupportType(UserContext me) {
        return "";
    }
}
