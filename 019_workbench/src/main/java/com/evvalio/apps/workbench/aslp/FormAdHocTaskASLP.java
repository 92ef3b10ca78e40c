/*
 * Creates ad hoc user tasks from a task the caller is working on. It reads the request parameters,
 * resolves the caller from the session ID, loads the process and task instances, and asks the SDK
 * task API to create tasks for the listed participants. The result is reported through one
 * ResponseObject that starts as ok and is then switched to warn or err.
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.AWSAPIException;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;

import java.util.List;
import java.util.Map;

public class FormAdHocTaskASLP implements ASLP {

	@Meta(parameter={
			"name:'sid',required:true,desc:'会话ID'",
			"name:'processInstId',required:true,desc:'流程实例ID'",
			"name:'taskInstId',required:true,desc:'任务实例ID'",
			"name:'adHocType',required:true,desc:'动态任务类型'",
			"name:'adHocParticipant',required:true,desc:'参与者'",
			"name:'adHocTitle',required:true,desc:'任务标题'",
	})
	@Override
	public ResponseObject call(Map<String, Object> params) {
		//分发任务
		ResponseObject responseObject=ResponseObject.newOkResponse();
		// Each parameter is read with get(...).toString(), so a missing key throws
		// NullPointerException before any work is done.
		String adHocParticipant=params.get("adHocParticipant").toString();
		String adHocType=params.get("adHocType").toString();
		String adHocTitle=params.get("adHocTitle").toString();
		String processInstId=params.get("processInstId").toString();
		String sid=params.get("sid").toString();
		String taskInstId=params.get("taskInstId").toString();
		UserContext me=UserContext.fromSessionId(sid);
		//处理流程
		ProcessInstance processInst =  ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
		//处理任务
		TaskInstance taskInst = ProcessRuntimeDaoFactory.createTaskInstance().getInstance(taskInstId);
		//动态任务类型
		int type = 0;
		// An empty type string leaves the type at 0; non-numeric text makes parseInt throw
		// NumberFormatException outside the try block below.
		if (!adHocType.equals("")) {
			type=Integer.parseInt(adHocType);
		}
		try {
			// The participant text is trimmed and resolved to a list of user IDs by the org API
			// before task creation.
			List<TaskInstance> newTasks = SDK.getTaskAPI().createUserAdHocTaskInstance(processInst, taskInst, me,
					SDK.getORGAPI().getUserIds(adHocParticipant.trim()), 
					type,adHocTitle);
			// A null or empty result is reported as a warning rather than an error, so "nothing
			// created" stays distinct from a failure.
			if (newTasks == null || newTasks.size() == 0) {
				responseObject.msg("没有创建任务");
				responseObject.warn();
			}else{
				responseObject.msg("<I18N#发送成功>");
				responseObject.ok();
			}
		} catch (AWSException we) {
			// Both exception types are handled alike: the stack trace goes to stderr and the
			// exception message becomes the error text.
			we.printStackTrace(System.err);
			responseObject.msg(we.getMessage());
			responseObject.err();
		} catch (AWSAPIException e) {
			e.printStackTrace(System.err);
			responseObject.msg(e.getMessage());
			responseObject.err();
		}
		return responseObject;
	}


}
