/*
 * Handles a network search request by reading the session id and search arguments from the
 * parameter map and building a NetworkWeb for the session's user. It returns the response that
 * searchAllNetworkAndTeamData produces. Any exception raised while reading arguments or searching
 * is logged and returned as an error response carrying the exception message.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.web.NetworkWeb;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchNetwork implements ASLP {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(SearchNetwork.class);

    @Meta(parameter = {
            "name: 'networkId', required: true, desc: '工作网络ID'",
            "name: 'key', required: false, desc: '搜索关键字'",
            "name: 'type', required: false, desc: '搜索类型（team/stream）'",
            "name: 'start', required: false, desc: '开始记录数'",
            "name: 'limit', required: false, desc: '最多获取记录数'"
    })
    public ResponseObject call(Map<String, Object> params) {
        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            // 取传参信息
            String sid = (String) params.get("sid");
            // 获取登录用户实例
            UserContext ctx = UserContext.fromSessionId(sid);

            String networkId = (String) params.get("networkId");
            // Missing optional values fall back to an empty key and type, a start of 0 and a limit
            // of 10. A start or limit that is present must already be an Integer; otherwise the
            // cast throws and the catch below reports it.
            String key = ((params.get("key") == null) ? "" : (String) params.get("key"));
            String type = ((params.get("type") == null) ? "" : (String) params.get("type"));
            int start = ((params.get("start") == null) ? 0 : (Integer) params.get("start"));
            int limit = ((params.get("limit") == null) ? 10 : (Integer) params.get("limit"));
            // 定义Web端接口
            NetworkWeb web = new NetworkWeb(ctx);

            // The web layer's response replaces the ok response created above. The second argument
            // is passed as null and the last as true.
            ro = web.searchAllNetworkAndTeamData(networkId, null, key, start, limit, type, true);
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
            ro = ResponseObject.newErrResponse();
            ro.err(e.getMessage());
        }
        return ro;
    }

}
