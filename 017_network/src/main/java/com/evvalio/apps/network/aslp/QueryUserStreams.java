/*
 * Returns one user's information stream, looked up by userId for the session user, together with
 * that user's position and department names. User details come from the portal API as a JSON
 * string whose "data" object is read. The stream list comes from NetworkWeb.loadMyNetworkStream,
 * is paged only for a positive limit, and is then converted with stream2JSONOfOriginal. Any
 * exception is logged and replaces the response with an error response.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.network.util.Page;
import com.evvalio.apps.network.web.NetworkWeb;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryUserStreams implements ASLP {
    private static final Logger LOGGER = LoggerFactory.getLogger(QueryUserStreams.class);

    @Meta(parameter = {"name: 'userId', required: true, desc: '用户账号'",
            "name: 'streamType', required: false, desc: '信息流类型，默认为动态'",
            "name: 'start', required: false, desc: '开始记录数'",
            "name: 'limit', required: false, desc: '每次加载记录数'"})
    @Override
    public ResponseObject call(Map<String, Object> params) {
        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            String sid = (String) params.get("sid");
            UserContext ctx = UserContext.fromSessionId(sid);
            String userId = (String) params.get("userId");
            // Any non-null streamType is converted with toString, so numbers are accepted as well
            // as strings. Without it "1" is used.
            String streamType = params.get("streamType") == null ? "1" : params.get("streamType").toString();
            int start = params.get("start") == null ? 0 : (int) params.get("start");
            int limit = params.get("limit") == null ? -1 : (int) params.get("limit");
            //获取用户信息
            JSONObject userResult = JSONObject.parseObject(SDK.getPortalAPI().getUserInfo(ctx, userId)).getJSONObject("data");
            String positionName = userResult.getString("positionName");
            String departmentName = userResult.getString("departmentName");
            NetworkWeb web = new NetworkWeb(ctx);
            List<NetworkStreamModel> streamList = web.loadMyNetworkStream(userId, streamType);
            // As in the topic query, a limit of 0 or less returns every stream and leaves out
            // start, limit and pageCount.
            if (limit > 0) {
                Page<NetworkStreamModel> page = new Page<NetworkStreamModel>(start, limit, streamList);
                streamList = page.getListModel();
                ro.put("start", page.getStart());
                ro.put("limit", page.getLimit());
                ro.put("pageCount", page.getPageCount());
            }
            ro.put("positionName", positionName);
            ro.put("departmentName", departmentName);
            ro.put("streams", NetworkDataUtil.stream2JSONOfOriginal(streamList, ctx));
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
            ro = ResponseObject.newErrResponse();
            ro.err(e.getMessage());
        }
        return ro;
    }
}
