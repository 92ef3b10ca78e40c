/*
 * Searches the topics of one work network. The call reads the session id, network id, keyword and
 * limit, asks NetworkWeb.findNetworkTopic for matching topics and returns them under "list". A
 * private helper works out which teams' topics a user may see: a network manager gets every team
 * of the network, and anyone else gets only the teams they belong to. Exceptions are logged and
 * turned into an error response holding the exception message.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.cache.NetworkTeamCache;
import com.evvalio.apps.network.cache.NetworkTeamMemberCache;
import com.evvalio.apps.network.model.NetworkTeamModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.network.web.NetworkWeb;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 搜索工作网络下的动态
 */
public class SearchTopicsOfNetwork implements ASLP {
    private static final Logger LOGGER = LoggerFactory.getLogger(SearchTopicsOfNetwork.class);

    @Meta(parameter = {
            "name: 'networkId', required: true, desc: '工作网络ID'",
            "name: 'key', required: false, desc: '搜索关键字'",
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
            String key = ((params.get("key") == null) ? "" : (String) params.get("key"));
            // With no limit the search asks for 10 records. A limit that is not an Integer fails
            // the cast and lands in the catch block.
            int limit = ((params.get("limit") == null) ? 10 : (Integer) params.get("limit"));
            // 定义Web端接口
            NetworkWeb web = new NetworkWeb(ctx);

            // The fourth argument is always an empty string here, so only the key, limit and
            // network id vary per request.
            JSONArray list = web.findNetworkTopic(key, limit, networkId, "");

            ro.put("list", list);
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
            ro = ResponseObject.newErrResponse();
            ro.err(e.getMessage());
        }
        return ro;
    }

    /**
     * 获取动态可查看的小组数据
     *
     * @param networkId 工作网络Id
     * @param userId    指定用户ID
     * @param curUserId 当前登录用户ID
     * @return 小组数据
     */
    private List<NetworkTeamModel> loadTeamByNetwork(String networkId, String userId, String curUserId) {
        List<NetworkTeamModel> teamList = new ArrayList<>();
        // 判断登录用户是否是管理员，若是管理员，则查看该工作网络下的所有小组信息
        boolean isManager = NetworkDataUtil.isNetworkManager(networkId, curUserId);
        if (isManager) {
            teamList = NetworkTeamCache.loadNetworkTeamBy(networkId);
        } else { // 非管理员只能查看自己所在小组的动态
            teamList = NetworkTeamCache.loadNetworkTeamBy(networkId);
            List<NetworkTeamModel> tmpList = new ArrayList<>();
            // Each team of the network is kept only if its id is among the current user's team
            // ids. For example, if the network has teams A, B and C and the user belongs to A and
            // C, the result is A and C.
            List<String> teamIds = NetworkTeamMemberCache.getTeamIdListByUser(curUserId);
            for (NetworkTeamModel team : teamList) {
                if (teamIds.contains(team.getId())) {
                    tmpList.add(team);
                }
            }
            teamList = tmpList;
        }
        // A non-empty userId changes the result only for managers. For a manager, the list is
        // rebuilt from all teams of the network and kept to those the given user belongs to,
        // replacing the earlier full list. For a non-manager the list stays limited to the current
        // user's teams.
        if (!UtilString.isEmpty(userId)) { // 如果传的有userId形式，则以userId的形式来过滤
            if (isManager) {
                teamList = NetworkTeamCache.loadNetworkTeamBy(networkId); //此处注意，如果是管理员则查询的是所有数据，如果是非管理员则用户当前用户所在的小组
                List<NetworkTeamModel> tmpList = new ArrayList<>();
                List<String> teamIds = NetworkTeamMemberCache.getTeamIdListByUser(userId);
                for (NetworkTeamModel team : teamList) {
                    if (teamIds.contains(team.getId())) {
                        tmpList.add(team);
                    }
                }
                teamList = tmpList;
            }
        }

        return teamList;
    }
}
