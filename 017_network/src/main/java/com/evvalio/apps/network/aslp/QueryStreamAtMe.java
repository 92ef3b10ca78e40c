/*
 * Lists the streams that NetworkStreamCache.loadStreamOfAtUser returns for the current user's UID.
 * They are sorted newest first by createTime, optionally paged, and converted with
 * stream2JSONOfOriginal under the key streams.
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
import com.evvalio.bpms.util.UtilListSort;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryStreamAtMe implements ASLP {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryStreamAtMe.class);

	@Meta(parameter = { "name: 'start', required: false, desc: '开始记录数'",
			"name: 'limit', required: false, desc: '每次加载记录数'" })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			String sid = (String) params.get("sid");
			UserContext ctx = UserContext.fromSessionId(sid);
			// start defaults to 0 and limit to -1. A supplied value that is not an Integer makes
			// the cast throw and ends in an error response.
			int start = params.get("start") == null ? 0 : (int) params.get("start");
			int limit = params.get("limit") == null ? -1 : (int) params.get("limit");
			List<NetworkStreamModel> streamList = new ArrayList<>();
			// This assignment replaces the empty list created on the line above with the cache
			// result.
			streamList = NetworkStreamCache.loadStreamOfAtUser(ctx.getUID());
			UtilListSort<NetworkStreamModel> sortList = new UtilListSort<NetworkStreamModel>();
			// Sorting happens before paging, so each page is a slice of the full list in
			// descending createTime order.
			sortList.sort(streamList, "createTime", "desc");

			// Paging applies only when limit is positive: Page slices the sorted list and the
			// response echoes start, limit and pageCount. With limit 0 or -1, every stream is
			// returned and those keys are absent.
			if (limit > 0) {
				Page<NetworkStreamModel> page = new Page<>(start, limit, streamList);
				streamList = page.getListModel();
				ro.put("start", page.getStart());
				ro.put("limit", page.getLimit());
				ro.put("pageCount", page.getPageCount());
			}

			JSONArray teams = NetworkDataUtil.stream2JSONOfOriginal(streamList, ctx);
			ro.put("streams", teams);
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
			ro = ResponseObject.newErrResponse();
			ro.err(e.getMessage());
		}
		return ro;
	}
}
