// Stand-in for the platform: a running data window (none runs here).
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;

public class DataWindow {
    private final DataViewModel defaultView;

    public DataWindow(DataViewModel defaultView) {
        this.defaultView = defaultView;
    }

    public DataViewModel getDefaultView() {
        return defaultView;
    }
}
