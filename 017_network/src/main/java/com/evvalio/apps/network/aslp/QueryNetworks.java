/*
 * Returns the networks that NetworkCache.loadNetworkBy associates with the calling user's UID.
 * network2JSON converts them, and they are returned under the key networks.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.cache.NetworkCache;
import com.evvalio.apps.network.model.NetworkModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryNetworks implements ASLP {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(QueryNetworks.class);

	@Meta(parameter = {  })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			// No user id parameter is read: the UID comes from the UserContext that sid resolves
			// to, so sid alone decides which networks are loaded.
			String sid = (String) params.get("sid");
			UserContext ctx = UserContext.fromSessionId(sid);
			List<NetworkModel> networkList = NetworkCache.loadNetworkBy(ctx.getUID());
			JSONArray networks = NetworkDataUtil.network2JSON(networkList, ctx);
			ro.put("networks", networks);
		} catch (Exception e) {
			// Any exception, including the NullPointerException from a null params map, yields an
			// error response with the exception message.
			LOGGER.error("异常信息", e);
			ro = ResponseObject.newErrResponse();
			ro.err(e.getMessage());
		}
		return ro;
	}
}
