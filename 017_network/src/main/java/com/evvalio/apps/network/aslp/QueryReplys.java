/*
 * Lists the comments of type "3" on one stream, optionally paged. The comments are loaded from
 * NetworkStreamCommentCache by streamId, sliced by Page when limit is positive, and converted with
 * streamComment2JSONOfOriginal under the key streamComments.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.cache.NetworkStreamCommentCache;
import com.evvalio.apps.network.model.NetworkStreamCommentModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.network.util.Page;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryReplys implements ASLP {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryReplys.class);

	@Meta(parameter = { "name: 'streamId', required: true, desc: '信息流ID'",
			"name: 'start', required: false, desc: '开始记录数'",
			"name: 'limit', required: false, desc: '每次加载记录数'" })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			String sid = (String) params.get("sid");
			UserContext ctx = UserContext.fromSessionId(sid);
			// streamId is cast, not converted, so a non-String value throws, and an absent one
			// passes null to loadStreamComment.
			String streamId = (String) params.get("streamId");
			// start defaults to 0 and limit to -1, and supplied values must be Integer objects.
			int start = params.get("start") == null ? 0 : (int) params.get("start");
			int limit = params.get("limit") == null ? -1 : (int) params.get("limit");
			List<NetworkStreamCommentModel> commentList = new ArrayList<>();
			// The empty list created on the line above is replaced here by the cache result.
			commentList = NetworkStreamCommentCache.loadStreamComment(streamId, "3");

			// A positive limit slices the list through Page and echoes start, limit and pageCount.
			// For example, limit 0 or the default -1 returns all comments with no paging keys.
			if (limit > 0) {
				Page<NetworkStreamCommentModel> page = new Page<>(start, limit, commentList);
				commentList = page.getListModel();
				ro.put("start", page.getStart());
				ro.put("limit", page.getLimit());
				ro.put("pageCount", page.getPageCount());
			}

			// Only the current slice is converted, or the full list when no paging applied.
			JSONArray teams = NetworkDataUtil.streamComment2JSONOfOriginal(commentList, ctx);
			ro.put("streamComments", teams);
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
			ro = ResponseObject.newErrResponse();
			ro.err(e.getMessage());
		}
		return ro;
	}
}
