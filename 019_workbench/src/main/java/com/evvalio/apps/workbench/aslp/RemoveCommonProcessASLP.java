/*
 * Removes one process from the favorites of the session user, using the JSON process data, and
 * returns what UserProfileUtils gives back under favoriteData.
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.workbench.profile.UserProfileUtils;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

public class RemoveCommonProcessASLP implements ASLP{
	
	@Meta(parameter = { "name:'sid',required:true,desc:'sessionId'",
			"name:'processData',required:true,desc:'jsonobject结构流程信息，包括processDefId、processName、icon信息'", })
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject result = ResponseObject.newOkResponse();
		String sid = (String) params.get("sid");
		String processData = (String) params.get("processData");
		UserContext me = UserContext.fromSessionId(sid);
		// The return value of removeFavorite is placed unchanged in an ok response; this method
		// itself builds no error response.
		result.put("favoriteData", UserProfileUtils.removeFavorite(me, processData));
		return result;
	}
}
