/*
 * Reports whether a user manages a team. The teamId and userId parameters go to
 * NetworkDataUtil.isTeamManager, and its boolean result is returned under the key isTeamManager.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsTeamManager implements ASLP {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(IsTeamManager.class);

	@Meta(parameter = { 
			"name: 'teamId', required: true, desc:'小组ID'", 
			"name: 'userId', required: true, desc:'用户登录账户'" 
	})
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			// Both values are cast, not converted, so a non-String value throws, and an absent key
			// passes null to isTeamManager.
			String teamId = (String) params.get("teamId");
			String userId = (String) params.get("userId");
			boolean isTeamManager = NetworkDataUtil.isTeamManager(teamId, userId);
			ro.put("isTeamManager", isTeamManager);
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
			// Any exception replaces the ok response with an error response carrying the exception
			// message, so a failed check never returns an isTeamManager key.
			ro = ResponseObject.newErrResponse();
			ro.err(e.getMessage());
		}
		return ro;
	}
}
