// Stand-in for the platform: the portal page of an app's DW: its before-load listener runs, then a plain table of the
// rows of each data view.
package com.evvalio.bpms.dw.exec.web;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.sdk.local.SDK;

public class SysDWPortalWeb extends ActionWeb {
    private final String appId;

    public SysDWPortalWeb(UserContext me, String processGroupId, String appId) {
        super(me);
        this.appId = appId;
    }

    /** the page of the DW dwId (the other arguments, the portal's options, have no effect in the stand-in) */
    public String getPortalWeb(String processGroupId, String dwId, String condition, String openType, String params) {
        DWModel dw = DWCache.getInstance().getListByApp(appId).get(dwId);
        if (dw == null) {
            throw new AWSObjectNotFindException("DW不存在:" + dwId);
        }
        // the DW's before-load listener runs first; false loads no rows
        boolean load = dw.getBeforeLoadListener() == null || ((com.evvalio.bpms.dw.design.event.DataWindowBeforeLoadEventInterface)
                com.evvalio.bpms.form.engine.FormEngine.newInstance(dw.getBeforeLoadListener())).excute(getContext(), new com.evvalio.bpms.dw.exec.component.DataView());
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>")
                .append(Html.escape(dw.getTitle().getLabel())).append("</title></head><body>");
        for (DataViewModel dv : dw.getDataView()) {
            html.append("<h3>").append(Html.escape(dv.getLabel())).append("</h3><table class=\"dw\"><tr>");
            for (ColumnModel c : dv.getDatagrid().getColumn()) {
                html.append("<th>").append(Html.escape(c.getLabel())).append("</th>");
            }
            html.append("</tr>");
            for (BO row : load ? SDK.getBOAPI().query(dv.getTable()).list() : new java.util.ArrayList<BO>()) {
                html.append("<tr>");
                for (ColumnModel c : dv.getDatagrid().getColumn()) {
                    html.append("<td>").append(Html.encodeForHTMLAttribute(row.getString(c.getField()))).append("</td>");
                }
                html.append("</tr>");
            }
            html.append("</table>");
        }
        return html.append("</body></html>").toString();
    }
}
