/*
 * Starts a new instance of the given process definition for the session user. If the start
 * produced a user task for that same user, the task is returned as a JSON object under
 * startMobileProcessList. The creator's location is built from the company, department and role
 * ids and then split into the department and role values passed to createProcessInstance. A
 * definition with engine type 1 is not started, and the response then holds an empty object. A
 * failure after the instance was created deletes that instance and rethrows the exception.
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.workbench.util.JSONUtil;
import com.evvalio.apps.workbench.util.JsonToMap;
import com.evvalio.apps.workbench.util.TaskJsonPropPreFilter;
import com.evvalio.apps.workbench.util.TaskJsonValueFilter;
import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;
import java.util.Map;

public class StartMobileProcessASLP implements ASLP {
	@Meta(parameter = { "name:'sid',required:true,desc:'会话ID'", "name:'processDefId',required:true,desc:'流程定义Id'",
			"name:'processGroupId',required:true,desc:'流程组Id'", "name:'title',required:true,desc:'启动流程的任务标题'" })
	public ResponseObject call(Map<String, Object> params) {
		JSONObject object = new JSONObject();
		String sid = (String) params.get("sid");
		UserContext me = UserContext.fromSessionId(sid);
		String processDefId = (String) params.get("processDefId");
		String title = params.get("title") != null ? (String) params.get("title") : "";
		ResponseObject responseObject = ResponseObject.newOkResponse();
		String createUserLocation = "";
		// For company C, department D and role R, the location is "C//D|R". The split below gives
		// the department value "C//D" and the role value "R".
		createUserLocation = me.getCompanyModel().getId() + "//" + me.getDepartmentModel().getId() + "|"
				+ me.getRoleModel().getId();
		String createUserDeptId = "";
		String createUserRoleId = "";
		if (createUserLocation != null && createUserLocation.indexOf("|") > -1) {
			createUserDeptId = createUserLocation.substring(0, createUserLocation.indexOf("|"));
			createUserRoleId = createUserLocation.substring(createUserLocation.indexOf("|") + 1);
		}
		ProcessInstance processInst = null;
		try {
			ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processDefId);
			// When no title was sent and the definition allows quick start, the title comes from
			// running the definition's default instance title through executeAtScript.
			if (title.equals("") && processDef.isQuickStart()) {
				title = SDK.getRuleAPI().executeAtScript(processDef.getDefaultInstanceTitle(), me);
			}
			if (processDef.getEngineType() != 1) {
				processInst = SDK.getProcessAPI().createProcessInstance(processDefId, null, me.getUID(), createUserDeptId, createUserRoleId,
						title, null);
				List<ProcessExecutionTrack> tracks = SDK.getProcessAPI().start(processInst, null).fetch();
				TaskInstance userTaskInst = null;
				String targetUserInfo = "";
				// The tracks are scanned for userTask instances. The first task targeted at the
				// current user is kept, while the alias names of other targets are joined with
				// &nbsp;. The break leaves only the inner loop, so a matching task in a later
				// track would replace the kept one.
				for (ProcessExecutionTrack track : tracks) {
					if (track.getObjectList() != null) {
						List<?> taskList = track.getObjectList();
						for (Object o : taskList) {
							if (o instanceof TaskInstance) {
								TaskInstance taskInst = (TaskInstance) o;
								if (taskInst.getActivityType().equals("userTask")) {
									if (taskInst.getTarget().equals(me.getUID())) {
										userTaskInst = taskInst;
										break;
									} else {
										targetUserInfo = targetUserInfo + "&nbsp;"
												+ SDK.getORGAPI().getUserAliasNames(taskInst.getTarget());
									}
								}
							}
						}
					}
				}
				if (userTaskInst != null) {
					// The task is serialized with the two task filters, flattened into a string
					// map, and then turned by JSONUtil into the object that the client receives.
					SerializeFilter[] filter = { new TaskJsonValueFilter(), new TaskJsonPropPreFilter() };
					String jsonString = JSONObject.toJSONString(userTaskInst, filter, new SerializerFeature[0]);
					Map<String, String> map = JsonToMap.jsonToMap(jsonString);
					object = JSONUtil.getJSONObject(sid, map, me);
				}
			}
		} catch (Exception ex) {
			// The instance created above is deleted before the exception is rethrown. If the
			// delete itself fails, its trace is printed and the original exception is still the
			// one thrown.
			if (processInst != null) {
				try {
					ProcessAPIManager.getInstance().delete(processInst, me);
				} catch (Exception e) {
					e.printStackTrace(System.err);
					throw ex;
				}
			}
			throw ex;
		}
		responseObject.put("startMobileProcessList",object);
		return responseObject;
	}
}
