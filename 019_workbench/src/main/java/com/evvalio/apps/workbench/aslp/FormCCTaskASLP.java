/*
 * Creates carbon-copy tasks from an existing task. The acting user comes from an owner UID rather
 * than from a session. The process instance is loaded through the runtime DAO and the task through
 * TaskAPIManager, and the trimmed participant text is passed to createUserCCTaskInstance. A
 * non-empty result produces a success message; a null or empty one produces a warning.
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.AWSException;

import java.util.List;
import java.util.Map;

//传阅任务
public class FormCCTaskASLP implements ASLP {
	@Meta(parameter={
			"name:'processInstId',required:true,desc:'流程实例ID'",
			"name:'taskInstId',required:true,desc:'任务实例ID'",
			"name:'ccTitle',required:true,desc:'传阅标题'",
			"name:'participant',required:true,desc:'传阅人'",
			"name:'owner',required:true,desc:'任务所有者 uid'",
	})
	@Override
	public ResponseObject call(Map<String, Object> params) {
		String ownerUid = params.get("owner").toString();
		String processInstId=params.get("processInstId").toString();
		String taskInstId=params.get("taskInstId").toString();
		// This endpoint has no sid parameter, so identity rests entirely on the owner UID passed
		// in.
		UserContext owner=UserContext.fromUID(ownerUid);//用户所有者
		String  title =params.get("ccTitle").toString();
		String participant=params.get("participant").toString();
		//根据processInstId获取流程实例 ---> processInst
		ProcessInstance processInst =  ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
		ResponseObject responseObject=ResponseObject.newOkResponse();
		// The task lookup and the CC creation both sit inside the try, so an AWSException from
		// either becomes an error response.
		try {	
		//查找task
		TaskInstance  taskInstance= TaskAPIManager.getInstance().getInstance(taskInstId);
		//调用传阅接口并且保存
		List<TaskInstance> ccTasks = TaskAPIManager.getInstance().createUserCCTaskInstance(processInst,
					taskInstance, owner, participant.trim(), title,false);
		//判断传阅是否成功
		if (ccTasks != null && ccTasks.size() > 0) {
			responseObject.warn();
			responseObject.msg("<I18N#发送成功>");
			responseObject.ok();
		} else {
			responseObject.msg("<I18N#未创建传阅任务>");	
			responseObject.warn();
		}
		} catch (AWSException e) {
			// The stack trace goes to stderr and the exception message is returned with err
			// status.
			e.printStackTrace(System.err);
			responseObject.err();
			responseObject.msg(e.getMessage());
		}
		return responseObject;
	}

}
