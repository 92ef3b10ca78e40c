// Stand-in for the platform: the grid of a DW data view, its <column>s.
package com.evvalio.bpms.dw.design.model.awsdw.dataView;

import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

public class DatagridModel {
    private final List<ColumnModel> column = new ArrayList<>();

    public DatagridModel(Element dataView) {
        NodeList nodes = dataView.getElementsByTagName("column");
        for (int i = 0; i < nodes.getLength(); i++) {
            column.add(new ColumnModel((Element) nodes.item(i)));
        }
    }

    public List<ColumnModel> getColumn() {
        return column;
    }
}
