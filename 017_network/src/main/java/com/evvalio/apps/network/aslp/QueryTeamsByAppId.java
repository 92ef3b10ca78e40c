/*
 * Returns the teams in which an application registered by appId and title may be used, as JSON
 * sorted by teamName. TeamAppManager supplies the registration profile, NetworkAppListCache lists
 * the networks that profile is enabled in, and getTeamByNetwork resolves the allowed teams of each
 * network from NetworkAppAccessCache. Exceptions, for example during the profile lookup, are
 * logged and replaced by an error response.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.cache.NetworkAppAccessCache;
import com.evvalio.apps.network.cache.NetworkAppListCache;
import com.evvalio.apps.network.cache.NetworkTeamCache;
import com.evvalio.apps.network.extend.TeamAppManager;
import com.evvalio.apps.network.extend.TeamAppProfile;
import com.evvalio.apps.network.model.NetworkAppAccessModel;
import com.evvalio.apps.network.model.NetworkAppListModel;
import com.evvalio.apps.network.model.NetworkTeamModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilListSort;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 指定应用注册，查询小组
 * <br>
 * 注意：appId和title必须和实现TeamApp应用中的两个值一致
 * 
 */
public class QueryTeamsByAppId implements ASLP {
	private static final Logger LOGGER = LoggerFactory.getLogger(QueryTeamsByAppId.class);

	@Meta(parameter = { "name: 'appId', required: true, desc: '应用ID'", "name: 'title', required: true, desc: '注册标题'",
			"name: 'networkId', required: false, desc: '工作网络ID'" })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			String appId = (String) params.get("appId");
			String title = (String) params.get("title");
			String networkId = params.get("networkId") == null ? "" : params.get("networkId").toString();
			String sid = (String) params.get("sid");
			UserContext ctx = UserContext.fromSessionId(sid);//当前用户
			TeamAppProfile profile = TeamAppManager.getProfile(appId, title);
			String profileId = profile.getId();
			List<NetworkTeamModel> teamList = new ArrayList<NetworkTeamModel>();
			List<NetworkAppListModel> appList = NetworkAppListCache.loadAllNetworkByApp(profileId);
			// Without networkId, teams of every listed network are merged; with it, only the first
			// entry whose network matches contributes and the loop stops, so a network not in the
			// list yields an empty result.
			for (NetworkAppListModel model : appList) {
				if (UtilString.isEmpty(networkId)) {//未指定网络，查询全部网络的小组
					teamList.addAll(getTeamByNetwork(model.getNetworkId(), profileId));
				} else if (networkId.equals(model.getNetworkId())) {//查询指定网络的小组
					teamList.addAll(getTeamByNetwork(model.getNetworkId(), profileId));
					break;
				}
			}
			UtilListSort<NetworkTeamModel> listSort = new UtilListSort<NetworkTeamModel>();
			listSort.sort(teamList, "teamName", "asc");
			JSONArray teams = NetworkDataUtil.team2JSON(teamList, ctx);
			ro.put("teams", teams);
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
			ro = ResponseObject.newErrResponse();
			ro.err(e.getMessage());
		}
		return ro;
	}

	/**
	 * 获取指定网络下的所有可见小组
	 * @param networkId 网络ID
	 * @param profileId 应用信息ID
	 */
	private List<NetworkTeamModel> getTeamByNetwork(String networkId, String profileId) {
		List<NetworkTeamModel> teamList = new ArrayList<NetworkTeamModel>();
		List<NetworkAppAccessModel> accessList = NetworkAppAccessCache
				.loadAllNetworkAppAccessByApp(profileId, networkId);
		if (accessList.size() == 0) {//全部小组
			teamList = NetworkTeamCache.loadNetworkTeamBy(networkId);
		} else {//指定授权的小组，判断状态为启用
			for (NetworkAppAccessModel appAccess : accessList) {
				NetworkTeamModel team = NetworkTeamCache.getModel(appAccess.getTeamId());
				if ("1".equals(team.getTeamStatus())) {
					teamList.add(team);
				}
			}
		}
		return teamList;
	}
}
