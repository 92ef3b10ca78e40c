/*
 * Queries the online-preview add-on for the file types it can handle. getSupportType makes sure
 * the add-on is installed and active, then calls its getSupportType ASLP endpoint with a session
 * id. The two return methods reuse that call and pull a single string out of the response's data
 * object.
 */
package com.evvalio.apps.network.onlinedoc;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class OnlineDocTool {
    public ResponseObject getSupportType(UserContext me) {
        ResponseObject result = ResponseObject.newOkResponse();

        AppAPI appAPI = SDK.getAppAPI();
        AppContext onlineDocApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.onlinedoc");
        // When the add-on is missing or inactive, an error response is returned and no call is
        // made.
        if (onlineDocApp == null || !SDK.getAppAPI().isActive(onlineDocApp.getId())) {
            result = ResponseObject.newErrResponse("需要安装[在线预览]，请联系管理员");
        } else {
            String aslp = "aslp://com.evvalio.apps.addons.onlinedoc/getSupportType";
            Map<String, Object> params = new HashMap<>();
            // Without a usable user context, a new client session is registered for a fixed
            // account from the loopback address, so the endpoint still receives a sid.
            if (!UtilString.isEmpty(me)) {
                params.put("sid", me.getSessionId());
            } else {
                String sid = new SSOUtil().registerClientSessionNoPassword("admin", "cn", "127.0.0.1", "pc");
                params.put("sid", sid);
            }
            // 获取支持的类型：
            result = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.addons.onlinedoc"), aslp, params);
        }
        return result;
    }

    /**
     * 取转换的类型
     *
     * @param me
     * @return
     */
    public String returnSupportType(UserContext me) {
        String supportType = "";
        // Yields "" when the call fails or carries no data object, and null when data lacks the
        // supportType key.
        ResponseObject ro = getSupportType(me);
        if (ro.isOk()) {
            JSONObject jo = ro.toJSONObject().getJSONObject("data");
            if (jo != null) {
                supportType = jo.getString("supportType");
            }
        }
        return supportType;
    }

    public String returnSupportOfficeType(UserContext me) {
        String supportType = "";
        ResponseObject ro = getSupportType(me);
        // Does not check isOk: data is read whenever it is present, even on an error response.
        if (ro.toJsonObject().get("data") != null) {
            JSONObject fileInfo = (JSONObject) ro.toJsonObject().get("data");
            supportType = fileInfo.get("supportOfficeType").toString();
        }
        return supportType;
    }
}
