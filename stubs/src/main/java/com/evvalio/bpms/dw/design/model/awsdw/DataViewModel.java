// Stand-in for the platform: a data view of a DW (a <dataView>: the table it lists, its grid columns,
// its search conditions and report/chart settings).
package com.evvalio.bpms.dw.design.model.awsdw;

import com.evvalio.bpms.dw.design.model.awsdw.dataView.DatagridModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.SearcherModel;
import org.w3c.dom.Element;

public class DataViewModel {
    private final String label;
    private final String table;
    private final int dwReportType;
    private final String reportSetting;
    private final String chartSetting;
    private final DatagridModel datagrid;
    private final SearcherModel searcher;
    private final String id;

    public DataViewModel(Element e) {
        label = e.getAttribute("label");
        table = e.getAttribute("table");
        dwReportType = e.hasAttribute("reportType") ? Integer.parseInt(e.getAttribute("reportType")) : 0;
        reportSetting = e.getAttribute("reportSetting");
        chartSetting = e.getAttribute("chartSetting");
        datagrid = new DatagridModel(e);
        searcher = new SearcherModel(e);
        id = e.hasAttribute("id") ? e.getAttribute("id") : label;
    }

    public String getLabel() {
        return label;
    }

    public String getTable() {
        return table;
    }

    /** 2 report, 3 chart */
    public int getDwReportType() {
        return dwReportType;
    }

    public String getReportSetting() {
        return reportSetting;
    }

    public String getChartSetting() {
        return chartSetting;
    }

    public DatagridModel getDatagrid() {
        return datagrid;
    }

    public SearcherModel getSearcher() {
        return searcher;
    }

    public String getId() {
        return id;
    }

    /** the view's data parameters (JSON): none are designed here */
    public String getDataParams() {
        return "";
    }
}
