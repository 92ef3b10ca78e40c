/*
 * Pauses a team for the session's user. The sid parameter resolves to a UserContext, which builds
 * a NetworkWeb. stopNetworkTeam is then called with the teamId and the fixed code "2", and its
 * response is returned as is.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.web.NetworkWeb;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PauseTeam implements ASLP {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PauseTeam.class);

	@Meta(parameter = { "name: 'teamId', required: false, desc: '小组ID'" })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		
		// A null map gets an error response before any key is read.
		if (params == null) {
			return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			String sid = params.get("sid").toString();
			UserContext ctx = UserContext.fromSessionId(sid);
			String teamId = params.get("teamId").toString();
			NetworkWeb web = new NetworkWeb(ctx);
			ro = web.stopNetworkTeam(teamId, "2");
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
			// Failures are logged and their message is added via err to the response ro holds.
			// This includes the NullPointerException from toString when sid or teamId is absent.
			ro.err(e.getMessage());
		}
		return ro;
	}
}
