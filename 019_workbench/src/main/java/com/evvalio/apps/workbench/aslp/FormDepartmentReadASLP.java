/*
 * Returns the people list of a given user's department as JSON for a participant picker. It looks
 * up the user from the uid parameter and checks whether that user is a super admin. It then finds
 * the department and lets the address-tree helper, chosen by the people-list priority setting,
 * append entries to a JSON array. JSONUtil reshapes that array for the session user. An unknown
 * uid gives an ok response with no data set; a missing department gives an error.
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.workbench.util.JSONUtil;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.addresstree.UserTaskExecuteAddParticipantsAddressTreeWeb;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

public class FormDepartmentReadASLP implements ASLP {
	@Meta(parameter={
			"name:'sid',required:true,desc:'会话ID'",
			"name:'uid',required:true,desc:'用户id'"
	})
	//获取用户所在部门的人员列表
	@Override
	public ResponseObject call(Map<String, Object> params) {
		String userId=params.get("uid").toString();
		String sid=params.get("sid").toString();
		ResponseObject responseObject=ResponseObject.newOkResponse();
		// The listed user comes from uid, while the session user from sid only feeds the helper
		// and JSONUtil, so the two can be different people.
		UserModel user = UserCache.getModel(userId);
		StringBuilder jsonStr = new StringBuilder();
		jsonStr.append('[');
		// isAllUser stays false and is passed unchanged to whichever helper variant runs.
		Boolean isAllUser = false;
		boolean isMaster = false;
		UserContext me=UserContext.fromSessionId(sid);
		UserTaskExecuteAddParticipantsAddressTreeWeb web = new UserTaskExecuteAddParticipantsAddressTreeWeb(
				me);
		// Admin status is taken from the looked-up user, not from the session user.
		if (user != null && GradeSecurityUtil.isSuperMaster(user.getUID())) {
			isMaster = true;
		}
		if (user != null) {
			DepartmentModel departModel = DepartmentCache.getModel(user.getDepartmentId());
			if (departModel == null) {
				responseObject=ResponseObject.newErrResponse("用户所在部门不存在!");
				return responseObject;
			} 
			// A priority setting other than "low" or "high" appends nothing, so the data becomes
			// an empty array.
			if (OrgUtil.getOrgPeopleListPriority().equals("low")) {
				web.getPeopleListPriorityLow(jsonStr, isMaster,
						departModel.getId(), isAllUser, "");
			} else if (OrgUtil.getOrgPeopleListPriority().equals("high")) {
				web.getPeopleListPriorityHigh(jsonStr, isMaster,
						departModel.getId(), isAllUser, "");
			}
			// The final character is cut whenever any comma is present, e.g. "[{a},{b}," becomes
			// "[{a},{b}"; with nothing appended the text stays "[" and ends as "[]".
			if (jsonStr.toString().lastIndexOf(",") > -1) {
				jsonStr.setLength(jsonStr.length() - 1);
			}
			jsonStr.append(']');
			responseObject.setData(JSONUtil.getUsersJsonArray(jsonStr.toString(), me));
		}
		return responseObject;
	}
	/**
	 * Runs the same steps as call with sid and userId given directly and returns the resulting
	 * response.
	 */
	public ResponseObject test(String sid,String userId){
		ResponseObject responseObject=ResponseObject.newOkResponse();
		UserModel user = UserCache.getModel(userId);
		StringBuilder jsonStr = new StringBuilder();
		jsonStr.append('[');
		Boolean isAllUser = false;
		boolean isMaster = false;
		UserContext me=UserContext.fromSessionId(sid);
		UserTaskExecuteAddParticipantsAddressTreeWeb web = new UserTaskExecuteAddParticipantsAddressTreeWeb(
				me);
		if (user != null && GradeSecurityUtil.isSuperMaster(user.getUID())) {
			isMaster = true;
		}
		if (user != null) {
			DepartmentModel departModel = DepartmentCache.getModel(user.getDepartmentId());
			if (departModel == null) {
				responseObject=ResponseObject.newErrResponse("用户所在部门不存在!");
				return responseObject;
			} 
			if (OrgUtil.getOrgPeopleListPriority().equals("low")) {
				web.getPeopleListPriorityLow(jsonStr, isMaster,
						departModel.getId(), isAllUser, "");
			} else if (OrgUtil.getOrgPeopleListPriority().equals("high")) {
				web.getPeopleListPriorityHigh(jsonStr, isMaster,
						departModel.getId(), isAllUser, "");
			}
			if (jsonStr.toString().lastIndexOf(",") > -1) {
				jsonStr.setLength(jsonStr.length() - 1);
			}
			jsonStr.append(']');
			responseObject.setData(JSONUtil.getUsersJsonArray(jsonStr.toString(), me));
		}
		return responseObject;
		
	}
}
