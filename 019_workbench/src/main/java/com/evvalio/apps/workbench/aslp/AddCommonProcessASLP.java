/*
 * Adds one process to the session user's favourites. The session id is resolved to a user context,
 * and the processData JSON text is passed to UserProfileUtils.setUserFavorite. Whatever that call
 * returns is sent back under "commonData".
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.workbench.profile.UserProfileUtils;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

public class AddCommonProcessASLP implements ASLP {

	@Override
	@Meta(parameter = { 
			"name:'sid',required:true,desc:'sessionId'",
			"name:'processData',required:true,desc:'jsonobject结构流程信息，包括processDefId、processName、icon信息'" 
			})
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject result = ResponseObject.newOkResponse();
		String sid = (String) params.get("sid");
		String processData = (String) params.get("processData");
		
		UserContext me = UserContext.fromSessionId(sid);
		// The client receives the helper's return value, not the raw input.
		result.put("commonData",UserProfileUtils.setUserFavorite(me, processData));
		return result;
	}
	
}
