/*
 * Returns the system buttons of a process form as a JSON array for the current user and task. It
 * validates in a fixed order (process instance, task instance, node definition, open state) and
 * returns an error response at the first failure. Only after every check passes does it ask the
 * form engine for the button JSON, which is parsed into the response data.
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.engine.FormAPIManager;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSON;

import java.util.Map;

public class FormButtonsASLP implements ASLP {
	@Meta(parameter={
			"name:'sid',required:true,desc:'会话ID'",
			"name:'processInstId',required:true,desc:'流程实例ID'",
			"name:'taskInstId',required:true,desc:'任务实例ID'",
			"name:'activityDefId',required:true,desc:'人工节点定义'",
			"name:'openState',required:true,desc:'任务打开状态'"
	})
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject responseObject=ResponseObject.newOkResponse();
		String sid=params.get("sid").toString();
		String processInstId=params.get("processInstId").toString();
		String taskInstId=params.get("taskInstId").toString();
		// The user context is resolved here but is only needed for the final button lookup.
		UserContext me = UserContext.fromSessionId(sid);
		//获取流程实例
		ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
		if (processInst == null) {
			//根据流程实例id查找不到流程实例
			responseObject=ResponseObject.newErrResponse("流程已经被删除，可能是因为该表单没有填写信息导致认为垃圾数据而删除或该流程实例已经被其他人删除");
			return responseObject;
		}
		//查找任务实例
		TaskInstance taskInst = ProcessRuntimeDaoFactory.createTaskInstance().getInstance(taskInstId);
		// A HistoryTaskInstance counts as a finished task, so buttons are built only for live
		// tasks.
		if (taskInst == null || (taskInst != null && taskInst instanceof HistoryTaskInstance)) {
			responseObject=ResponseObject.newErrResponse("该任务已经结束");
			return responseObject;
		}
		//开始进行表单按钮操作
		String userTaskDefId=params.get("activityDefId").toString();
		String openStateText=params.get("openState").toString();
		//获取节点定义
		UserTaskModel model = ProcessDefUtil.getUserTaskModel(processInst.getProcessDefId(), userTaskDefId);
		if(model==null){
			responseObject=ResponseObject.newErrResponse("该任务的节点定义信息不存在");
			return responseObject;
		}
		// An empty open state is rejected before parsing so it gets its own message instead of the
		// non-numeric one.
		if(UtilString.isEmpty(openStateText)){
			responseObject=ResponseObject.newErrResponse("任务打开状态为空，不允许操作");
			return responseObject;
		}
		int openState = 2;
		// An open state of "1" parses to 1; text such as "abc" returns an error response instead
		// of throwing.
		try {
			openState = Integer.parseInt(openStateText);
		} catch (NumberFormatException e) {
			responseObject=ResponseObject.newErrResponse("任务打开状态不是一个数字，不允许操作");
			return responseObject;
		}
        //解析表单按钮
		String buttonsJson=FormAPIManager.getInstance().getFormSysButtonsJSON(me, processInst, taskInst, model, openState);
		// The form engine returns JSON text, which fastjson parses so the response carries a
		// structured array rather than a string.
		responseObject.setData(JSON.parseArray(buttonsJson));
		return responseObject;
	}
}
