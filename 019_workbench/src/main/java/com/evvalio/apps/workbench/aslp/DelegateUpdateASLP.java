/*
 * Edits a delegation owned by the session user. It can switch the delegate, sending applicant and
 * delegate org ids along, and can move the end time. Missing org ids are first turned into empty
 * strings, and the ownership check runs before any change. The two change calls are independent,
 * so either, both or neither may run. The delegation is then re-read and returned as JSON under
 * "delegate".
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.delegation.DelegationCache;
import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

/**
 * 编辑委托
 */
public class DelegateUpdateASLP implements ASLP {

	@Override
	@Meta(parameter = { "name:'id',required:true,desc:'代理Id'", "name:'delegateUser',required:false,desc:'代理人'",
			"name:'endTime',required:false,desc:'结束时间戳'", "name:'applicantCompanyId',required:false,desc:'申请人单位Id'",
			"name:'applicantDeptId',required:false,desc:'申请人部门Id'", "name:'applicantRoleId',required:false,desc:'申请人角色Id'",
			"name:'delegateCompanyId',required:false,desc:'代理人单位Id'", "name:'delegateDeptId',required:false,desc:'代理部门Id'",
			"name:'delegateRoleId',required:false,desc:'代理角色Id'" })
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		String sid = (String) params.get("sid");
		String delegateUser = (String) params.get("delegateUser");
		String id = (String) params.get("id");
		String applicantCompanyId = (String) params.get("applicantCompanyId");
		String applicantDeptId = (String) params.get("applicantDeptId");
		String applicantRoleId = (String) params.get("applicantRoleId");
		String delegateCompanyId = (String) params.get("delegateCompanyId");
		String delegateDeptId = (String) params.get("delegateDeptId");
		String delegateRoleId = (String) params.get("delegateRoleId");
		Long endTime = (Long) params.get("endTime");

		// Null org ids become empty strings so the change call and the response get non-null
		// values. Unlike creation, nothing falls back to the delegate's org records here.
		if (applicantCompanyId == null) {
			applicantCompanyId = "";
		}
		if (applicantDeptId == null) {
			applicantDeptId = "";
		}
		if (applicantRoleId == null) {
			applicantRoleId = "";
		}
		if (delegateCompanyId == null) {
			delegateCompanyId = "";
		}
		if (delegateDeptId == null) {
			delegateDeptId = "";
		}
		if (delegateRoleId == null) {
			delegateRoleId = "";
		}

		UserContext me = UserContext.fromSessionId(sid);

		DelegationModel model = DelegationCache.getModel(id);
		// Only the applicant may edit; any other user gets an error and no change call runs.
		if (!model.getApplicantUser().equals(me.getUID())) {
			return responseObject.err("您无权做此操作");
		}

		// The delegate is switched only when a new delegate user is given. The org ids sent with
		// it are the caller's values, empty where omitted.
		if (!UtilString.isEmpty(delegateUser)) {
			SDK.getDelegationAPI().changeDelegateUser(id, delegateUser, applicantCompanyId, applicantDeptId,
					applicantRoleId, delegateCompanyId, delegateDeptId, delegateRoleId);
		}
		// A given end timestamp in epoch milliseconds becomes a Date for the end-time change.
		if (!UtilString.isEmpty(endTime)) {
			SDK.getDelegationAPI().changeEndtime(id, new Date(endTime));
		}

		// The delegation is read again after the change calls, so the JSON comes from the current
		// cache entry, not the copy used for the ownership check.
		model = DelegationCache.getModel(id);

		// Builds the same fields as one entry of the delegation list, plus six org ids.
		JSONObject json = new JSONObject();
		json.put("applyUser", model.getApplicantUser());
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
		// The six org ids echo the request after the null-to-empty step, not what was stored, so
		// omitted ones come back as empty strings.
		json.put("applicantCompanyId", applicantCompanyId);
		json.put("applicantDeptId", applicantDeptId);
		json.put("applicantRoleId", applicantRoleId);
		json.put("delegateCompanyId", delegateCompanyId);
		json.put("delegateDeptId", delegateDeptId);
		json.put("delegateRoleId", delegateRoleId);
		
		responseObject.put("delegate", json);
		return responseObject;
	}

}
