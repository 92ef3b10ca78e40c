/*
 * Lists the teams visible to the session's user, either in one network or, when networkId is
 * empty, across every network NetworkCache returns for that user. Visibility in each network is
 * decided by loadTeamByNetwork, after which the merged list is sorted by teamName and optionally
 * paged. The join flag only narrows results for network managers. Exceptions, including a
 * non-Integer start or limit, are logged and replaced by an error response.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.cache.NetworkCache;
import com.evvalio.apps.network.cache.NetworkTeamCache;
import com.evvalio.apps.network.cache.NetworkTeamMemberCache;
import com.evvalio.apps.network.model.NetworkModel;
import com.evvalio.apps.network.model.NetworkTeamModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.network.util.Page;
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
 * 根据工作网络查询所有已发布或未发布的小组
 * 
 */
public class QueryTeams implements ASLP {
	private static final Logger LOGGER = LoggerFactory.getLogger(QueryTeams.class);

	@Meta(parameter = { "name: 'networkId', required: false, desc: '工作网络ID'",
			"name: 'join', required: false, desc: '是否加入的小组，默认为false。true：返回加入的小组，false：返回所有小组'", "name: 'start', required: false, desc: '开始记录数'",
			"name: 'limit', required: false, desc: '每次加载记录数'" })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			String sid = (String) params.get("sid");
			UserContext ctx = UserContext.fromSessionId(sid);//当前用户
			String networkId = (String) params.get("networkId");
			// join is true when the parameter is absent; any value other than the text "true", in
			// any letter case, yields false.
			boolean join = true;
			Object joinObj = params.get("join");
			if (joinObj != null) {
				join = Boolean.parseBoolean(joinObj.toString());
			}
			int start = params.get("start") == null ? 0 : (Integer) params.get("start");
			int limit = params.get("limit") == null ? -1 : (Integer) params.get("limit");
			List<NetworkTeamModel> teamList = new ArrayList<NetworkTeamModel>();
			List<NetworkModel> networkList;
			if (!UtilString.isEmpty(networkId)) {
				teamList = loadTeamByNetwork(networkId, join, ctx.getUID());
			} else {
				networkList = NetworkCache.loadNetwork(ctx.getUID());
				for (NetworkModel network : networkList) {
					teamList.addAll(loadTeamByNetwork(network.getId(), join, ctx.getUID()));
				}
			}
			UtilListSort<NetworkTeamModel> listSort = new UtilListSort<NetworkTeamModel>();
			listSort.sort(teamList, "teamName", "asc");
			// A limit of 0 or less, including the default -1, returns the full sorted list with no
			// start, limit or pageCount fields.
			if (limit > 0) {
				Page<NetworkTeamModel> page = new Page<NetworkTeamModel>(start, limit, teamList);
				teamList = page.getListModel();
				ro.put("start", page.getStart());
				ro.put("limit", page.getLimit());
				ro.put("pageCount", page.getPageCount());
			}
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
	 * @param join 是否返回加入的小组
	 * @param curUserId 当前登录用户
	 */
	private List<NetworkTeamModel> loadTeamByNetwork(String networkId, boolean join, String curUserId) {
		List<NetworkTeamModel> teamList = new ArrayList<NetworkTeamModel>();
		boolean isManager = NetworkDataUtil.isNetworkManager(networkId, curUserId);//是网络管理员，或者系统管理员
		if (isManager) {
			teamList = NetworkTeamCache.loadNetworkTeamBy(networkId);//管理员获取全部小组
		} else {
			teamList = NetworkTeamCache.loadNetworkTeamBy(networkId);//加载全部小组
			List<NetworkTeamModel> tmpList = new ArrayList<NetworkTeamModel>();
			List<String> teamIds = NetworkTeamMemberCache.getTeamIdListByUser(curUserId);
			for (NetworkTeamModel team : teamList) {
				// Membership is tested by id against the user's team id list from
				// NetworkTeamMemberCache, so a team missing from that list is dropped even when
				// its status is "1".
				if (teamIds.contains(team.getId())) {
					//判断状态为启用
					if ("1".equals(team.getTeamStatus())) {
						tmpList.add(team);
					} else if ("2".equals(team.getTeamStatus()) && team.getCreateUserId().equals(curUserId)) {
						tmpList.add(team);//作为未发布的小组，仅可见于小组发起人
					}
				}
			}
			teamList = tmpList;
		}
		if (join && isManager) {//管理员可以选择查询加入的小组
			List<NetworkTeamModel> tmpList = new ArrayList<NetworkTeamModel>();
			List<String> teamIds = NetworkTeamMemberCache.getTeamIdListByUser(curUserId);
			for (NetworkTeamModel team : teamList) {
				if (teamIds.contains(team.getId()) && "1".equals(team.getTeamStatus())) {//小组已经发布
					tmpList.add(team);
				}
			}
			teamList = tmpList;
		}
		return teamList;
	}

}
