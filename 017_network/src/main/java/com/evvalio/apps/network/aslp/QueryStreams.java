/*
 * Returns the activity streams of a work network, or of one team when teamId is given, as JSON for
 * the session's user. The full list is loaded from NetworkStreamCache, optionally cut or shifted
 * against the stream the client already shows first, then paged and converted by NetworkDataUtil.
 * Any exception, including a non-Integer start or limit, is logged and replaced by an error
 * response.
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

/**
 * 小组首页动态列表
 * 
 */
public class QueryStreams implements ASLP {
	private static final Logger LOGGER = LoggerFactory.getLogger(QueryStreams.class);

	@Meta(parameter = { "name: 'networkId', required: true, desc: '工作网络ID'", "name: 'teamId', required: false, desc: '小组ID'",
			"name: 'streamId', required: false, desc: '最新的信息流ID'", "name: 'start', required: false, desc: '开始记录数'",
			"name: 'limit', required: false, desc: '每次加载记录数'" })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			String sid = (String) params.get("sid");
			UserContext ctx = UserContext.fromSessionId(sid);//当前用户
			String networkId = (String) params.get("networkId");
			String teamId = (String) params.get("teamId");
			// An empty streamId means the client has no anchor stream, so the newer-stream
			// handling below is skipped.
			String streamId = params.get("streamId") == null ? "" : params.get("streamId").toString();
			int start = params.get("start") == null ? 0 : (Integer) params.get("start");
			int limit = params.get("limit") == null ? -1 : (Integer) params.get("limit");
			List<NetworkStreamModel> streamList = new ArrayList<NetworkStreamModel>();
			//加载网络中的所有对外发布的状态的动态
			if (UtilString.isEmpty(teamId)) {
				streamList = NetworkStreamCache.loadStreamOfNetwork(networkId, ctx.getUID());
			} else {
				streamList = NetworkStreamCache.loadStreamOfTeam(teamId);
			}
			List<NetworkStreamModel> newStreamList = new ArrayList<NetworkStreamModel>();
			if (!UtilString.isEmpty(streamId)) {
				// The anchor is checked in the cache rather than in the loaded list, so a deleted
				// anchor ends the call before any paging.
				NetworkStreamModel model = NetworkStreamCache.getModel(streamId);
				if (model == null) {
					ro.errorCode("901");//更新错误码为：901，以便提示用户重新刷新
					ro.err("首条动态被删除，将重新刷新动态列表");
					return ro;
				}
				// Streams ahead of the anchor are collected until it is met, or every stream if it
				// never appears in the list.
				for (NetworkStreamModel stream : streamList) {
					if (streamId.equals(stream.getId())) {
						break;
					} else {
						newStreamList.add(stream);
					}
				}
				// Shifting start by the count of newer streams keeps the page aligned with what
				// the client holds: with start 10 and 3 newer streams, paging begins at 13.
				start = start + newStreamList.size();
			}
			if (limit > 0) {
				// When start is at or past the end, an empty list with limit 0 and pageCount 0 is
				// sent instead of building a Page.
				if (streamList.size() > start) {
					Page<NetworkStreamModel> page = new Page<NetworkStreamModel>(start, limit, streamList);
					streamList = page.getListModel();
					ro.put("start", page.getStart());
					ro.put("limit", page.getLimit());
					ro.put("pageCount", page.getPageCount());
				} else {
					streamList = new ArrayList<NetworkStreamModel>();
					ro.put("start", start);
					ro.put("limit", 0);
					ro.put("pageCount", 0);
				}
			} else if (!UtilString.isEmpty(streamId)) {
				// Without paging, an anchored request returns only the streams ahead of the
				// anchor.
				streamList = newStreamList;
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
