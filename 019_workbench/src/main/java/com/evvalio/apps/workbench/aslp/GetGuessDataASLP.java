/*
 * Returns the guessed list of process definitions for the session user, converted to JSON under
 * "list", for the num-th repeated query. WorkbenchStartupConfigWeb computes the list for device
 * type "mobile", starting from the empty list built here, and UserProfileUtils turns it into a
 * JSON array.
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.workbench.profile.UserProfileUtils;
import com.evvalio.apps.workbench.web.WorkbenchStartupConfigWeb;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetGuessDataASLP implements ASLP {

	@Override
	@Meta(parameter = { "name:'sid',required:true,desc:'会话ID'" ,"name:'num',required:true,desc:'第几次循环查询'"})
	public ResponseObject call(Map<String, Object> map) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		String sid = (String) map.get("sid");
		int num = Integer.valueOf(map.get("num").toString());
		UserContext me = UserContext.fromSessionId(sid);
		
		List<ProcessDefinition> list = new ArrayList<ProcessDefinition>();
		WorkbenchStartupConfigWeb web = new WorkbenchStartupConfigWeb(me);
		List<ProcessDefinition> result = web.getResultGuessList(me, num, list,"mobile");
		// A null or empty result puts an explicit null under "list", so the key is present in both
		// cases.
		if(result!=null && result.size()>0){
			responseObject.put("list", UserProfileUtils.list2JsonArray(me, result));
		}else{
			responseObject.put("list",null);
		}
		return responseObject;
	}

}
