/*
 * Returns a process instance's history of approval opinions for the session user as response data.
 * The form engine renders the opinions to a JSON string, which is parsed into an array, so the
 * caller gets structured data rather than text, and a malformed string fails here instead of
 * reaching the client.
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.engine.FormAPIManager;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSON;

import java.util.Map;

public class FormHistoryOpinionASLP implements ASLP {

	@Override
	@Meta(parameter = { "name:'sid',required:true,desc:'会话ID'" , "name:'processInstId',required:true,desc:'流程实例ID'"})
	public ResponseObject call(Map<String,Object> params) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		
		UserContext me = UserContext.fromSessionId((String) params.get("sid"));
		
		String processInstId = params.get("processInstId").toString();
		
		String historyOpinionJson = FormAPIManager.getInstance().getHistoryOpinionJSON(me, processInstId);
		responseObject.setData(JSON.parseArray(historyOpinionJson));
		return responseObject;
	}

}
