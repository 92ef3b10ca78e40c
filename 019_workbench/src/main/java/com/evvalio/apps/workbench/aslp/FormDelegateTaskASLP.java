/*
 * Delegates a task to another user. The caller comes from the session ID and the task from
 * TaskAPIManager, and the participant is trimmed and resolved to a single user ID before
 * delegateTask is called with the given reason. Success sets ok with a success message; an
 * AWSException sets err with its message.
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;

import java.util.Map;

public class FormDelegateTaskASLP implements ASLP{

	@Meta(parameter={
			"name:'sid',required:true,desc:'会话ID'",
			"name:'taskInstId',required:true,desc:'任务实例ID'",
			"name:'participant',required:true,desc:'参与者'",
			"name:'delegateOpinion',required:true,desc:'委托原因'"
	})
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject responseObject=ResponseObject.newOkResponse();
		// The participant is resolved with getUserId, which yields one user, not the list lookup
		// used for ad hoc tasks.
		String participant=params.get("participant").toString();
		String delegateOpinion=params.get("delegateOpinion").toString();
		String taskInstId=params.get("taskInstId").toString();
		String sid=params.get("sid").toString();
		UserContext me=UserContext.fromSessionId(sid);
		try {
			TaskAPIManager.getInstance().delegateTask(TaskAPIManager.getInstance().getInstance(taskInstId), me, SDK.getORGAPI().getUserId(participant.trim()),
					delegateOpinion, "");
			responseObject.msg("<I18N#发送成功>");
			responseObject.ok();
		} catch (AWSException we) {
			we.printStackTrace(System.err);
			responseObject.err();
			responseObject.msg(we.getMessage());
		}
		return responseObject;
	}

}
