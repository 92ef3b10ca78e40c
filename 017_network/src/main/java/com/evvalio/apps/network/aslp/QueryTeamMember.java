/*
 * Looks up a single team by teamId in NetworkTeamCache and returns it as JSON under the key team,
 * rendered with the user context found from the session id. No member data is read; failures are
 * logged and replaced by an error response carrying the exception message.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.cache.NetworkTeamCache;
import com.evvalio.apps.network.model.NetworkTeamModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据小组ID 查询小组信息
 * 
 */
public class QueryTeamMember implements ASLP {
	private static final Logger LOGGER = LoggerFactory.getLogger(QueryTeamMember.class);

	@Meta(parameter = "name: 'teamId', required: true, desc:'小组ID'")
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			String teamId = (String) params.get("teamId");
			String sid = (String) params.get("sid");
			UserContext ctx = UserContext.fromSessionId(sid);//当前用户
			NetworkTeamModel team = NetworkTeamCache.getModel(teamId);
			ro.put("team", NetworkDataUtil.team2JSON(team, ctx));
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
			ro = ResponseObject.newErrResponse();
			ro.err(e.getMessage());
		}
		return ro;
	}

}
