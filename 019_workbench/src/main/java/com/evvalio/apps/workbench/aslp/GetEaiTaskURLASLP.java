/*
 * Builds the EAI task URL for a task instance and device type and returns it under "url". The task
 * instance is read from the parameter map as an object, so callers must put a TaskInstance there
 * rather than an id string. The second argument to getEAIUrl is passed as null.
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.workbench.eai.EAIUtil;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

public class GetEaiTaskURLASLP implements ASLP {

	@Override
	@Meta(parameter = { "name:'taskInstance',required:true,desc:'任务实例'" , "name:'deviceType',required:true,desc:'设备类型'"})
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		String deviceType  =(String)  params.get("deviceType");

		TaskInstance taskInstance=(TaskInstance) params.get("taskInstance");
		String url = EAIUtil.getEAIUrl(taskInstance,null,deviceType);
		responseObject.put("url", url);
		return responseObject;
	}

}
