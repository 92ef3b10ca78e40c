// Stand-in for the platform: the title of a DW model.
package com.evvalio.bpms.dw.design.model.awsdw;

public class TitleModel {
    private final String label;

    public TitleModel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
