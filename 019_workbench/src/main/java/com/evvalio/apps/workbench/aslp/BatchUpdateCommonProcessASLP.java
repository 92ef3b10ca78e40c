/*
 * Replaces the session user's stored common-process list in one call. The processData string is
 * written to the workbench app's user profile item "commonProcess" and echoed back under
 * "commonData".
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.util.Map;

public class BatchUpdateCommonProcessASLP implements ASLP {

	@Override
	@Meta(parameter = { 
			"name:'sid',required:true,desc:'sessionId'",
			"name:'processData',required:true,desc:'流程数组，包括processDefId、processName、icon信息'" 
			})
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject result = ResponseObject.newOkResponse();
		String sid = (String) params.get("sid");
		String processData = (String) params.get("processData");
		UserContext me = UserContext.fromSessionId(sid);
		// The value is stored under the workbench app id and the user's UID, with item and key
		// both "commonProcess". The string is not parsed, so its JSON shape is whatever the client
		// sent.
		SDK.getPortalAPI().setUserProfileItem("com.evvalio.apps.workbench",me.getUID(), "commonProcess", "commonProcess", processData);
		// The response echoes the input rather than re-reading the profile.
		result.put("commonData",processData);
		return result;
	}
	
}
