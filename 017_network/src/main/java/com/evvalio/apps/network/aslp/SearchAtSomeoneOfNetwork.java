/*
 * Searches users by keyword. It passes the key and a result limit to ORGAPI.liveSearchUser for the
 * session user, and returns each match under "list" as an object with id, uid and userName. Any
 * exception, including a null params map, is logged and turned into an error response.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ORGAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchAtSomeoneOfNetwork implements ASLP {
    private static final Logger LOGGER = LoggerFactory.getLogger(SearchAtSomeoneOfNetwork.class);

    @Meta(parameter = {"name: 'key', required: false, desc: '搜索关键字'",
            "name: 'limit', required: false, desc: '最多获取记录数'"})
    @Override
    public ResponseObject call(Map<String, Object> params) {
        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            String sid = (String) params.get("sid");
            UserContext ctx = UserContext.fromSessionId(sid);
            // An absent key searches with an empty string. A present key must be a String, or the
            // cast throws.
            String key = params.get("key") == null ? "" : (String) params.get("key");
            // A missing limit and a limit of 0 both become 9, while a negative value is passed on
            // unchanged.
            int limit = params.get("limit") == null ? 9 : (int) params.get("limit");
            if (limit == 0) {
                limit = 9;
            }
            // 搜索用户
            JSONArray userArray = new JSONArray();
            ORGAPI orgApi = SDK.getORGAPI();
            List<UserModel> users = orgApi.liveSearchUser(ctx.getUID(), key, limit);
            for (UserModel user : users) {
                JSONObject json = new JSONObject();
                json.put("id", user.getUniqueId());
                json.put("uid", user.getUID());
                json.put("userName", user.getUserNameAlias());
                userArray.add(json);
            }
            // The return sits inside try, so the list is sent only after every user has been
            // mapped. An exception during mapping goes to the error response instead.
            return ro.put("list", userArray);
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
            ro = ResponseObject.newErrResponse();
            ro.err(e.getMessage());
        }
        return ro;
    }

}
