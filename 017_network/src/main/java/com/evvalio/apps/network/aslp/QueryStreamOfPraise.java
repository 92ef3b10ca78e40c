/*
 * Lists praise streams for a network or, when teamId is given, for one team. The session's user is
 * resolved from the injected sid and is used for the network lookup and for JSON rendering.
 * Results come from NetworkStreamCache, are paged only for a positive limit and are stored under
 * "streams".
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.cache.NetworkStreamCache;
import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.network.util.Page;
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

public class QueryStreamOfPraise implements ASLP {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryStreamOfPraise.class);


	@Meta(parameter = { "name: 'networkId', required: true, desc: '工作网络ID'",
			"name: 'teamId', required: false, desc: '小组ID'",
			"name: 'start', required: false, desc: '开始记录数'",
			"name: 'limit', required: false, desc: '每次加载记录数'" })

	@SuppressWarnings("unchecked")

	public ResponseObject call(Map<String, Object> params) {
		
		// This ok response is what gets returned unless an exception replaces it with an error
		// response.
		ResponseObject ro = ResponseObject.newOkResponse();

		try {
			String sid = (String) params.get("sid");// 注入的参数
			UserContext ctx = UserContext.fromSessionId(sid);
			String networkId = (String) params.get("networkId");
			String teamId = (String) params.get("teamId");
			int start = params.get("start") == null ? 0 : ((Integer) params.get("start")).intValue();
			// An absent start counts as 0 and an absent limit as -1. A non-Integer value throws
			// ClassCastException, which is caught below.
			int limit = params.get("limit") == null ? -1 : ((Integer) params.get("limit")).intValue();
			
			List<NetworkStreamModel> streamList = new ArrayList<NetworkStreamModel>();

			// An empty teamId means network scope, which also takes the caller's UID. A teamId
			// restricts the lookup to that team alone.
			if(UtilString.isEmpty(teamId)){
				streamList = NetworkStreamCache.loadPraiseStreamOfNetwork(networkId,ctx.getUID());
			}else{
				streamList = NetworkStreamCache.loadPraiseStreamOfTeam(teamId);
			}
			
			// Paging keys appear only when limit is above 0. Otherwise every praise stream is
			// rendered.
			if (limit > 0) {
				Page<NetworkStreamModel> page = new Page<NetworkStreamModel>(start, limit, streamList);
				streamList = page.getListModel();
				ro.put("start", page.getStart());
				ro.put("limit", page.getLimit());
				ro.put("pageCount", page.getPageCount());
			}
			JSONArray teams = NetworkDataUtil.stream2JSONOfOriginal(streamList,ctx);

			ro.put("streams", teams);
		} catch (Exception e) {
			// Failures are logged in full and answered with the exception's message alone.
			LOGGER.error("异常信息", e);
			ro = ResponseObject.newErrResponse();
			ro.err(e.getMessage());
		}
		return ro;
	}

}
