// Stand-in for the platform: a column of a DW grid (a <column field label showrule table alias>).
package com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid;

import org.w3c.dom.Element;

public class ColumnModel {
    private final Element e;

    public ColumnModel(Element e) {
        this.e = e;
    }

    public String getField() {
        return e.getAttribute("field");
    }

    public String getLabel() {
        return e.getAttribute("label");
    }

    /** the display rule (JSON, e.g. {"keydict":"..."}) */
    public String getShowrule() {
        return e.getAttribute("showrule");
    }

    public String getColTable() {
        return e.getAttribute("table");
    }

    public String getColTableAlias() {
        return e.getAttribute("alias");
    }
}
