/*
 * Answers a query for the streams of one source. It resolves the caller from the injected session
 * id and takes the source's streams from NetworkStreamCache. It sorts them by createTime
 * descending, cuts a page, and replaces that page's list with JSON built by NetworkDataUtil for
 * the caller.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryStreamBySourceId implements ASLP {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryStreamBySourceId.class);


	@Meta(parameter = { "name: 'sourceId', required: true, desc: '来源ID'",
			"name: 'start', required: false, desc: '开始记录数'",
			"name: 'limit', required: false, desc: '每次加载记录数'" })

	@SuppressWarnings("unchecked")

	public ResponseObject call(Map<String, Object> params) {
		// A null map is refused before the try block, because every later step reads from it.
		if (params == null) {
			return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
		}
		ResponseObject ro = ResponseObject.newOkResponse();

		try {
			String sid = (String) params.get("sid");// 注入的参数
			UserContext ctx = UserContext.fromSessionId(sid);
			String sourceId = (String) params.get("sourceId");
			
			int start = params.get("start") == null ? 0 : ((Integer) params.get("start")).intValue();
			// An absent start becomes 0 and an absent limit becomes -1. A value that is not an
			// Integer fails the cast and ends in the error response below.
			int limit = params.get("limit") == null ? -1 : ((Integer) params.get("limit")).intValue();
			
			List<NetworkStreamModel> streamList = new ArrayList<NetworkStreamModel>();
			
			streamList = NetworkStreamCache.getStreamOfSourceId(sourceId);
			
			
			UtilListSort<NetworkStreamModel> listSort = new UtilListSort<>();
			// The sorter's return value is not kept, so the descending createTime order is applied
			// to streamList itself before paging.
			listSort.sort(streamList, "createTime", "DESC");

			Page<NetworkStreamModel> page = new Page<NetworkStreamModel>(start, limit, streamList);
			// Unlike the paging checks in the other queries, the Page is built even when limit is
			// -1. Its model list is then swapped for the JSON form before the whole Page is stored
			// under "page".
			page.setList(NetworkDataUtil.stream2JSON(page.getListModel(),ctx));
			ro.put("page", page);
		} catch (Exception e) {
			// Any failure discards the ok response and returns an error response that carries only
			// the exception's message; the stack trace goes to the log.
			LOGGER.error("异常信息", e);
			ro = ResponseObject.newErrResponse();
			ro.err(e.getMessage());
		}
		return ro;
	}
}
