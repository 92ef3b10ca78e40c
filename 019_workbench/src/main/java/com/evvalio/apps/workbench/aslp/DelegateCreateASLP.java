/*
 * Creates a delegation from the session user, the applicant, to another user. Parameters are read
 * first, with defaults for scopeType and scopeArray. The delegate user and their department are
 * then looked up in the org caches, and if either lookup fails the call returns an error before
 * anything is built. The comma-separated scope becomes one DelegationScopeModel per entry, and
 * blank delegate org ids fall back to the delegate's own records. The assembled DelegationModel is
 * then passed to the delegation API.
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.evvalio.bpms.commons.security.delegation.model.DelegationScopeModel;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 新建委托
 */
public class DelegateCreateASLP implements ASLP {

	@Override
	@Meta(parameter = { "name:'delegateUser',required:true,desc:'代理人'",
			"name:'beginTime',required:true,desc:'开始时间戳'", "name:'endTime',required:true,desc:'结束时间戳'",
			"name:'delegateReason',required:false,desc:'委托原因'", "name:'applicantCompanyId',required:false,desc:'申请人单位Id'",
			"name:'applicantDeptId',required:false,desc:'申请人部门Id'", "name:'applicantRoleId',required:false,desc:'申请人角色Id'",
			"name:'delegateCompanyId',required:false,desc:'代理人单位Id'", "name:'delegateDeptId',required:false,desc:'代理部门Id'",
			"name:'scopeType',required:false,desc:'0:全部流程 1:部分流程 2:发起部门 3:流程节点 默认值0'",
			"name:'scopeArray',required:false,desc:'scopeType=0时 scopeArray=空 scopeType=1时 scopeArray=流程版本id scopeType=2时 scopeArray=部门id scopeType=3时 scopeArray=节点定义id ；多个用逗号隔开'" })
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		String sid = (String) params.get("sid");
		String delegateUser = (String) params.get("delegateUser");
		String delegateReason = (String) params.get("delegateReason");
		// Both timestamps are epoch milliseconds boxed as Long; they become Timestamp objects
		// further down.
		Long beginTime = (Long) params.get("beginTime");
		Long endTime = (Long) params.get("endTime");
		String applicantCompanyId = (String) params.get("applicantCompanyId");
		String applicantDeptId = (String) params.get("applicantDeptId");
		String applicantRoleId = (String) params.get("applicantRoleId");
		String delegateCompanyId = (String) params.get("delegateCompanyId");
		String delegateDeptId = (String) params.get("delegateDeptId");
		String delegateRoleId = (String) params.get("delegateRoleId");
		// A default applies only when the key is absent. A key that is present with a null value
		// replaces the default with null.
		String scopeType = "0";
		if (params.containsKey("scopeType")) {
			scopeType = (String) params.get("scopeType");
		}
		String scopeArrayStr = "";
		if (params.containsKey("scopeArray")) {
			scopeArrayStr = (String) params.get("scopeArray");
		}
		UserContext me = UserContext.fromSessionId(sid);

		UserModel delegateUserModel = UserCache.getModel(delegateUser);
		if (delegateUserModel == null) {
			return responseObject.err("代理人账户不存在");
		}
		DepartmentModel delegateDeptModel = DepartmentCache.getModel(delegateUserModel.getDepartmentId());
		if (delegateDeptModel == null) {
			return responseObject.err("代理人所在部门不存在");
		}

		// Example: scopeType "1" with scopeArray "p1,p2" gives two scope entries, each typed "1",
		// with resource ids p1 and p2. An empty scopeArray leaves the list empty.
		List<DelegationScopeModel> scopeList = new ArrayList<>();
		if (UtilString.isNotEmpty(scopeArrayStr)) {
			String[] scopeArray = scopeArrayStr.split(",");
			for (int i = 0; i < scopeArray.length; i++) {
				DelegationScopeModel scopeModel = new DelegationScopeModel();
				scopeModel.setResourceType(scopeType);
				scopeModel.setResourceId(scopeArray[i]);
				scopeList.add(scopeModel);
			}
		}
		DelegationModel model = new DelegationModel();
		model.setApplicantUser(me.getUID());
		model.setCreateTime(new Timestamp(System.currentTimeMillis()));
		model.setBeginTime(new Timestamp(beginTime));
		model.setEndTime(new Timestamp(endTime));
		model.setDelegateReason(delegateReason);

		model.setDelegateUser(delegateUser);
		model.setScopeType(scopeType);
		model.setScope(scopeList);

		// Delegate-side ids the caller left empty are filled in: company and department ids come
		// from the delegate's department, and the role id comes from the delegate's user record.
		if (UtilString.isEmpty(delegateCompanyId)) {
			delegateCompanyId = delegateDeptModel.getCompanyId();
		}
		if (UtilString.isEmpty(delegateDeptId)) {
			delegateDeptId = delegateDeptModel.getId();
		}
		if (UtilString.isEmpty(delegateRoleId)) {
			delegateRoleId = delegateUserModel.getRoleId();
		}
		model.setDelegateCompanyId(delegateCompanyId);
		model.setDelegateDeptId(delegateDeptId);
		model.setDelegateRoleId(delegateRoleId);

		// Applicant-side ids get no lookup; a missing value is stored as an empty string instead
		// of null.
		model.setApplicantCompanyId(applicantCompanyId == null ? "" : applicantCompanyId);
		model.setApplicantDeptId(applicantDeptId == null ? "" : applicantDeptId);
		model.setApplicantRoleId(applicantRoleId == null ? "" : applicantRoleId);

		// The response carries only the OK status; the created delegation is not returned.
		SDK.getDelegationAPI().create(model);
		return responseObject;
	}
}
