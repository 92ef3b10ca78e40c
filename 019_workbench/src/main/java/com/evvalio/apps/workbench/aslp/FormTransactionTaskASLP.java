/*
 * Lists the user-task steps of a process definition other than the given step, each as an id plus
 * a "number.name" label. Activities are filtered to UserTaskModel, which drops start and end
 * events. An AWSException raised while loading the definition becomes an error response carrying
 * its message.
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public class FormTransactionTaskASLP implements ASLP {
	@Override
	@Meta(parameter = { "name:'processDefId',required:true,desc:'流程定义ID'",
			"name:'stepNo',required:true,desc:'节点编号'" })
	public ResponseObject call(Map<String, Object> params) {
		String stepNo = params.get("stepNo").toString();
		String processDefId = params.get("processDefId").toString();
		ResponseObject responseObject = ResponseObject.newOkResponse();
		try {
			List<ActivityModel> list = ProcessDefUtil.getActivityModels(processDefId);
			JSONArray jsArray = new JSONArray();
			if (list.size() != 0) {
				for (ActivityModel workFlowStepModel : list) {
					// 过滤掉 start和end节点
					if (workFlowStepModel instanceof UserTaskModel) {
						UserTaskModel userTaskModel = (UserTaskModel) workFlowStepModel;
						// An empty stepNo fails this test for every step, so the array then stays
						// empty. Otherwise, with steps 1, 2 and 3 and stepNo "2", entries for
						// steps 1 and 3 are kept.
						if (!stepNo.equals("") && userTaskModel.getNo() != Integer.parseInt(stepNo)) {
							JSONObject json = new JSONObject();
							json.put("id", userTaskModel.getId());
							// The label joins the step number and name, e.g. step 3 named Review
							// becomes "3.Review".
							json.put("name", userTaskModel.getNo() + "." + userTaskModel.getName());
							jsArray.add(json);
						}
					}
				}
			}
			responseObject.setData(jsArray);
			responseObject.msg("操作成功");
			responseObject.ok();
		} catch (AWSException e) {

			responseObject.msg("操作失败，" + e.getMessage());
			responseObject.err();
		}
		return responseObject;
	}
}
