// Stand-in for the platform: the data windows (DW) that a portal page may show: for each loaded app, its DW
// categories and in each the DWs with their views that the user administers; and the display mode settings of a
// data view's parameters (a JSON text).
package com.evvalio.bpms.dw.design.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.exception.AWSIllegalArgumentException;

public class DataWindowUtil {
    public static String getDWViewListData(UserContext me, String option) {
        if (option == null || option.isEmpty()) {
            throw new AWSIllegalArgumentException("参数不能为空");
        }
        JSONArray apps = new JSONArray();
        for (AppContext app : AppsAPIManager.getInstance().getInstalledApps()) {
            JSONArray categories = new JSONArray();
            for (String c : AppsAPIManager.getInstance().getCategorys(app.getId())) {
                JSONArray groups = new JSONArray();
                for (DWModel dw : DWCache.getInstance().getListByAppAndCategoryName(app.getId(), c)) {
                    JSONArray views = new JSONArray();
                    for (DataViewModel v : dw.getDataView()) {
                        views.add(new JSONObject().fluentPut("processGroupId", dw.getProcessGroupId()).fluentPut("id", v.getId()).fluentPut("text", v.getLabel()));
                    }
                    if (dw.isAdministrator(me.getUID()) && !views.isEmpty()) {
                        groups.add(new JSONObject().fluentPut("text", dw.getTitle().getLabel()).fluentPut("id", dw.getProcessGroupId()).fluentPut("children", views));
                    }
                }
                if (!groups.isEmpty()) {
                    categories.add(new JSONObject().fluentPut("id", c).fluentPut("text", c).fluentPut("viewList", groups));
                }
            }
            if (!categories.isEmpty()) {
                apps.add(new JSONObject().fluentPut("img", app.getIcon64Url(me)).fluentPut("id", app.getId()).fluentPut("text", app.getName()).fluentPut("categoryList", categories));
            }
        }
        return ResponseObject.newOkResponse().put("list", apps).put("urlHead", AWSPortalConf.getUrl()).toString();
    }

    public static JSONObject getModeConfig(String dataParams) {
        JSONObject o = dataParams == null || dataParams.isEmpty() ? null : JSONObject.parseObject(dataParams);
        return o == null || o.getJSONObject("modeConfig") == null ? new JSONObject() : o.getJSONObject("modeConfig");
    }
}
