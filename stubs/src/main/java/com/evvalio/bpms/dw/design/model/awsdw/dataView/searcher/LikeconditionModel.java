// Stand-in for the platform: a search condition of a DW data view (a <condition field label uiref>).
package com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher;

import org.w3c.dom.Element;

public class LikeconditionModel {
    private final Element e;

    public LikeconditionModel(Element e) {
        this.e = e;
    }

    public String getField() {
        return e.getAttribute("field");
    }

    public String getLabel() {
        return e.getAttribute("label");
    }

    /** the input's reference (JSON, e.g. {"keydict":"..."}) */
    public String getUiref() {
        return e.getAttribute("uiref");
    }
}
