/*
 * Returns the teams of one network, sorted by teamName and optionally paged, for a user who passes
 * the permission check in NetworkDataUtil. The list comes straight from NetworkTeamCache with no
 * status or membership filter per team, and is converted by the three-argument team2JSON.
 * Exceptions are logged and replaced by an error response.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.cache.NetworkTeamCache;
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

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据工作网络查询所有已发布的小组
 * 
 */
public class QueryTeamsByNetwork implements ASLP {
	private static final Logger LOGGER = LoggerFactory.getLogger(QueryTeamsByNetwork.class);

	@Meta(parameter = { "name: 'networkId', required: true, desc: '工作网络ID'", "name: 'start', required: false, desc: '开始记录数'",
			"name: 'limit', required: false, desc: '每次加载记录数'" })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			String sid = (String) params.get("sid");
			UserContext ctx = UserContext.fromSessionId(sid);//当前用户
			String networkId = (String) params.get("networkId");
			String userId = ctx.getUID();
			int start = params.get("start") == null ? 0 : (Integer) params.get("start");
			int limit = params.get("limit") == null ? -1 : (Integer) params.get("limit");
			// The call is refused here only when both networkId and the session's user id are
			// empty; if either is present, the permission check below decides.
			if (UtilString.isEmpty(networkId) && UtilString.isEmpty(userId)) {
				ro = ResponseObject.newErrResponse();
				ro.err("不接受参数为空的调用");
				return ro;
			}
			if (!NetworkDataUtil.havingNetworkPermission(networkId, userId)) {
				// This reply keeps the ok response built at the start and only adds the message,
				// unlike the empty-parameter case above, which builds an error response.
				ro.err("权限不足");
				return ro;
			}
			List<NetworkTeamModel> teamList = NetworkTeamCache.loadNetworkTeamBy(networkId);
			UtilListSort<NetworkTeamModel> listSort = new UtilListSort<NetworkTeamModel>();
			listSort.sort(teamList, "teamName", "asc");
			// A limit of 0 or less, including the default -1, returns every team without start,
			// limit or pageCount fields.
			if (limit > 0) {
				Page<NetworkTeamModel> page = new Page<NetworkTeamModel>(start, limit, teamList);
				teamList = page.getListModel();
				ro.put("start", page.getStart());
				ro.put("limit", page.getLimit());
				ro.put("pageCount", page.getPageCount());
			}
			JSONArray teams = NetworkDataUtil.team2JSON(teamList, ctx, true);
			ro.put("teams", teams);
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
			ro = ResponseObject.newErrResponse();
			ro.err(e.getMessage());
		}
		return ro;
	}

}
