package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ext.CommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 人工任务节点审核菜单列表：任务所在节点的审核菜单，及该任务已暂存的审核意见
 */
public class UserTaskCommentASLP implements ASLP {

	/**
	 * Answers the menu list of the task's node, plus the draft comment saved for this task if
	 * there is one.
	 */
	@Override
	@Meta(parameter = { "name:'sid',required:true,desc:'会话ID'", "name:'taskInstId',required:true,desc:'任务实例ID'" })
	public ResponseObject call(Map<String, Object> params) {
		// A missing taskInstId is passed to the lookup as an empty string, not null.
		String taskInstId = params.get("taskInstId") == null ? "" : params.get("taskInstId").toString();
		TaskInstance taskInst = SDK.getTaskAPI().getTaskInstance(taskInstId);
		if (taskInst == null) {
			return ResponseObject.newErrResponse("任务不存在:" + taskInstId);
		}
		JSONArray menus = new JSONArray();
		// One entry per opinion of the node, in the order getOpinionList returns them; a node
		// without opinions gives an empty "menus" array.
		for (CommentModel comment : UserTaskDefUtil.getOpinionList(taskInst.getProcessDefId(), taskInst.getActivityDefId())) {
			JSONObject menu = new JSONObject();
			menu.put("id", comment.getId());
			menu.put("actionName", comment.getActionName());
			menu.put("isDefault", comment.isDefault());
			menu.put("isValidateForm", comment.isValidateForm());
			menus.add(menu);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("menus", menus);
		// commentId, commentOption and msg are added only when a draft exists; otherwise those
		// keys are absent, not null.
		TaskCommentTempModel temp = ProcessRuntimeDaoFactory.createTaskCommentTemp().getInstanceByTask(taskInstId);
		if (temp != null) {
			ro.put("commentId", temp.getId());
			ro.put("commentOption", temp.getActionName());
			ro.put("msg", temp.getMsg());
		}
		return ro;
	}
}
