/*
 * Fetches one stream by id from NetworkStreamCache and returns it as JSON, converted in the
 * calling user's context, under the key stream.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.cache.NetworkStreamCache;
import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryStream implements ASLP {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryStream.class);

	@Meta(parameter = { "name: 'streamId', required: true, desc: '信息流ID'" })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			String sid = (String) params.get("sid");
			UserContext ctx = UserContext.fromSessionId(sid);
			// toString throws a NullPointerException when streamId is absent, and the catch turns
			// that into an error response.
			String streamId = params.get("streamId").toString();
			NetworkStreamModel model = NetworkStreamCache.getModel(streamId);
			if (model != null) {
				JSONObject stream = NetworkDataUtil.stream2JSONOfOriginal(model, ctx);
				ro.put("stream", stream);
			} else {
				ro.err("该动态已被删除!");
			}
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
			ro = ResponseObject.newErrResponse();
			ro.err(e.getMessage());
		}
		return ro;
	}
}
