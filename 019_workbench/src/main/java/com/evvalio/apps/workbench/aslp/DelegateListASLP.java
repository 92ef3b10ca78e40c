/*
 * Lists the delegations the session user created, newest first, under "list". delegationsToJson
 * sorts the list and builds one object per delegation, adding the delegate's name, position and
 * department from the org caches. scopeToJson adds the scope entries. If the workbench property
 * "delegationProcess" holds a process definition id, a mobile start URL for that process is also
 * returned under "createURL".
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.evvalio.bpms.commons.security.delegation.model.DelegationScopeModel;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 委托列表
 */
public class DelegateListASLP implements ASLP {

	@Override
	@Meta(parameter = {})
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		String sid = (String) params.get("sid");
		UserContext me = UserContext.fromSessionId(sid);

		List<DelegationModel> list = SDK.getDelegationAPI().getListByApplicantUser(me.getUID());
		responseObject.put("list", delegationsToJson(list));

		// If the property is unset or empty, the response has no createURL key.
		String processDefId = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "delegationProcess");
		if (!UtilString.isEmpty(processDefId)) {
			ProcessDefinition definition = ProcessDefCache.getInstance().getModel(processDefId);
			// Example: process id P1 in group G1 yields the mobile base plus the start command
			// followed by "&groupId=G1&processDefId=P1&sid=" and the caller's session id.
			String url = SDK.getConfAPI().getMobileUrl()
					+ "/r/w?cmd=com.evvalio.apps.workbench_mobile_process_start&groupId="
					+ definition.getProcessGroupId() + "&processDefId=" + processDefId + "&sid=" + sid;
			responseObject.put("createURL", url);
		}
		return responseObject;
	}

	private JSONArray delegationsToJson(List<DelegationModel> list) {
		// Sorts the given list in place by createTime, descending: comparing o2 to o1 reverses
		// natural order, so today's delegation comes before yesterday's.
		Collections.sort(list, new Comparator<DelegationModel>() {

			@Override
			public int compare(DelegationModel o1, DelegationModel o2) {
				return o2.getCreateTime().compareTo(o1.getCreateTime());
			}
		});
		JSONArray array = new JSONArray();
		for (DelegationModel model : list) {
			JSONObject json = new JSONObject();

			json.put("applyUser", model.getApplicantUser());
			// If the delegate no longer resolves in UserCache, all four delegate fields are
			// omitted. A missing department only blanks the department name.
			UserModel user = UserCache.getModel(model.getDelegateUser());
			if (user != null) {
				String userName = user.getUserName();
				String position = user.getPositionName();
				json.put("delegateUserId", user.getUID());
				json.put("delegateUserName", userName);
				json.put("delegateUserPosition", position);
				DepartmentModel department = DepartmentCache.getModel(user.getDepartmentId());
				json.put("delegateUserDepartment", department != null ? department.getName() : "");
			}
			json.put("delegateReason", model.getDelegateReason());
			json.put("beginTime", model.getBeginTime().getTime());
			json.put("endTime", model.getEndTime().getTime());
			json.put("beginTimeAlias", UtilDate.getAliasDate(model.getBeginTime()));
			json.put("endTimeAlias", UtilDate.getAliasDate(model.getEndTime()));
			json.put("id", model.getId());
			// Delegations with an empty scope list get no scope key.
			if (model.getScope().size() > 0) {
				json.put("scope", scopeToJson(model.getScope()));
			}
			array.add(json);
		}
		return array;
	}

	/**
	 * Builds one object per scope entry, holding its resource id and type, in stored order.
	 */
	private JSONArray scopeToJson(List<DelegationScopeModel> scope) {
		JSONArray array = new JSONArray();
		for (DelegationScopeModel model : scope) {
			JSONObject json = new JSONObject();
			json.put("resourceId", model.getResourceId());
			json.put("resourceType", model.getResourceType());
			array.add(json);
		}
		return array;
	}
}
