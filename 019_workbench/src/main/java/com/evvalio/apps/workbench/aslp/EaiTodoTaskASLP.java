/*
 * Returns EAI behaviour data for tasks of the session user. The task list from "list" and the user
 * context go to a new Workbench instance, and the resulting map is returned under "eai".
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.workbench.dao.Workbench;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.List;
import java.util.Map;

/**
 * 为APP提供指定用户指定任务的EAI对象
 * 
 */
public class EaiTodoTaskASLP implements ASLP {

	@Override
	@Meta(parameter = { 
			"name:'sid',required:true,desc:'sessionId'",
			"name:'list',required:true,desc:'需要获取EAI描述的任务列表'" 
			})
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		String sid = (String) params.get("sid");
		// This is an unchecked cast: the caller must put TaskInstance objects under "list".
		List<TaskInstance> taskList = (List<TaskInstance>) params.get("list");
		UserContext me = UserContext.fromSessionId(sid);
		Workbench workbench = new Workbench();
		// The three-level nested map is built entirely by Workbench.getEAITaskBehaviorMap and
		// passed through unchanged.
		Map<String, Map<String, Map<String, String>>> result = workbench.getEAITaskBehaviorMap(me, taskList);
		responseObject.put("eai", result);
		return responseObject;
	}
}
