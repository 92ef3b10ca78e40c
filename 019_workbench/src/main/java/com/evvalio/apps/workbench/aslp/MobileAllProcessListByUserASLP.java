package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.workbench.web.WorkbenchStartupConfigWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

/**
 * Returns the process list for the mobile view of the session user.
 */
public class MobileAllProcessListByUserASLP implements ASLP 
{ 
	@Override
	@Meta(parameter = {
			"name:'sid',required:true,desc:'sessionId'",
			"name:'name',required:false,desc:'流程名称'"
			})
	public ResponseObject call(Map<String, Object> params) 
	{
		ResponseObject responseObject = ResponseObject.newOkResponse();
		String sid = (String)params.get("sid");
		// name is read but does not affect the result. The list always comes from the "mobile"
		// property data.
		String name = (String)params.get("name");
		UserContext me = UserContext.fromSessionId(sid);
		
		WorkbenchStartupConfigWeb web = new WorkbenchStartupConfigWeb(me);
		
		responseObject.put("list", web.getPropertyDatas(me,"mobile"));
		
		return responseObject;
	}
}
