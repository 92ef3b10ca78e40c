/*
 * Returns the session user's common processes. The session id is turned into a user context, and
 * UserProfileUtils.getCommonProcessByUser supplies a JSON array that is returned under "list".
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.workbench.profile.UserProfileUtils;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONArray;

import java.util.Map;

/**
 * 获取用户常用流程
 */
public class CommonProcessListByUserIdASLP implements ASLP {

	@Override
	@Meta(parameter = { "name:'sid',required:true,desc:'sessionId'" })
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		String sid = (String) params.get("sid");
		UserContext me = UserContext.fromSessionId(sid);
		// The array's content and order come from UserProfileUtils alone; nothing is filtered or
		// sorted here.
		JSONArray result = UserProfileUtils.getCommonProcessByUser(me);
		responseObject.put("list", result);
		return responseObject;
	}
}
