/*
 * Builds department trees for the participant picker used when adding signers. For type "dept" it
 * lists the departments sharing the caller's parent, or the company's top-level departments when
 * there is no parent. For "subDept" it lists the contents of a given department through the
 * address-tree helper, ordered by the configured people-list priority. Both paths fill one
 * StringBuilder with comma-terminated JSON entries, cut the last comma, close the array and let
 * JSONUtil reshape it for the session user.
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.workbench.util.JSONUtil;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.addresstree.UserTaskExecuteAddParticipantsAddressTreeWeb;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

public class FormCounterSignASLP implements ASLP {

	@Meta(parameter={
			"name:'sid',required:true,desc:'会话ID'",
			"name:'type',required:true,desc:'类型(第一次dept)/(子部门subDept)'",
			"name:'deptId',required:true,desc:'当前部门ID'",
	})
	//加签
	@Override
	public ResponseObject call(Map<String, Object> params) {
		String type=params.get("type").toString();
		String sid=params.get("sid").toString();
		// For a type other than "dept" or "subDept" the result stays "", so the response data is
		// an empty string rather than an array.
		String result = "";
		// deptId is read for every type, even though only the subDept path uses it, so it must be
		// present or toString throws.
		String rootDeptId = params.get("deptId").toString();
		//获取用户信息
		UserContext me=UserContext.fromSessionId(sid);
		UserTaskExecuteAddParticipantsAddressTreeWeb web = new UserTaskExecuteAddParticipantsAddressTreeWeb(
				me);
		ResponseObject responseObject=ResponseObject.newOkResponse();
		StringBuilder jsonStr = new StringBuilder();
		jsonStr.append('[');
		//判断类型如果是部门
		if(type.equals("dept")){	
			this.getDept(jsonStr, me, web);
			// Every entry appended by getDept ends in a comma, so "[{a},{b}," becomes "[{a},{b}"
			// before the bracket is added. With no entries no comma exists, and the text becomes
			// "[]".
			if (jsonStr.toString().lastIndexOf(",") > -1) {
				jsonStr.setLength(jsonStr.length() - 1);
			}
			jsonStr.append(']');
			JSONArray newJsonArray = JSONUtil.getDeptJsonArray(jsonStr.toString(),
					me);
			result = newJsonArray.toString();
		//如果子部门	
		}else if(type.equals("subDept")){
			this.getDeptSub(jsonStr, rootDeptId, me.getUID(), web);
			// The final character is cut whenever any comma appears in the text written by the
			// address-tree helper.
			if (jsonStr.toString().lastIndexOf(",") > -1) {
				jsonStr.setLength(jsonStr.length() - 1);
			}
			jsonStr.append(']');
			JSONArray newJsonArray = JSONUtil.getDeptJsonArray(jsonStr.toString(),
					me);
			result = newJsonArray.toString();
		}
		responseObject.setData(result);
		return responseObject;
	}
	/**
	 * Repeats the logic of call with explicit arguments and builds a response that is not
	 * returned.
	 */
	public void test(String sid,String type,String rootDeptId){//加签
		String result = "";
		//获取用户信息
		UserContext me=UserContext.fromSessionId(sid);
		UserTaskExecuteAddParticipantsAddressTreeWeb web = new UserTaskExecuteAddParticipantsAddressTreeWeb(
				me);
		ResponseObject responseObject=ResponseObject.newOkResponse();
		StringBuilder jsonStr = new StringBuilder();
		jsonStr.append('[');
		//判断类型如果是部门
		if(type.equals("dept")){	
			this.getDept(jsonStr, me, web);
			if (jsonStr.toString().lastIndexOf(",") > -1) {
				jsonStr.setLength(jsonStr.length() - 1);
			}
			jsonStr.append(']');
			JSONArray newJsonArray = JSONUtil.getDeptJsonArray(jsonStr.toString(),
					me);
			result = newJsonArray.toString();
		//如果子部门	
		}else if(type.equals("subDept")){
			this.getDeptSub(jsonStr, rootDeptId, me.getUID(), web);
			if (jsonStr.toString().lastIndexOf(",") > -1) {
				jsonStr.setLength(jsonStr.length() - 1);
			}
			jsonStr.append(']');
			JSONArray newJsonArray = JSONUtil.getDeptJsonArray(jsonStr.toString(),
					me);
			result = newJsonArray.toString();
		}
		responseObject.setData(result);
	}
	//第一次被调用、加签部门
	private void getDept(StringBuilder jsonStr, UserContext me, UserTaskExecuteAddParticipantsAddressTreeWeb web) {
		// The department of the session user decides the list: its parent, when one exists,
		// selects which children are shown.
		DepartmentModel departModel = DepartmentCache.getModel(me
				.getUserModel().getDepartmentId());//获取user的部门模型
		//获取上级部门模型
		DepartmentModel parentDepartModel = DepartmentCache
				.getModel(departModel.getParentDepartmentId());
		//如果存在
		if (parentDepartModel != null) {
			List<DepartmentModel> subDepartmentList = DepartmentCache
					.getSubDepartments(parentDepartModel.getId());//获取上级部门的下属部门
			if (subDepartmentList != null && subDepartmentList.size() > 0) {
				for (int i = 0; i < subDepartmentList.size(); i++) {
					DepartmentModel departmentModel = subDepartmentList.get(i);
					// Each department is rendered by the address-tree helper and followed by a
					// comma, which the caller later trims.
					jsonStr.append(web.getJsonOfDepartment(me,
							departmentModel, "0", "")).append(',');
				}
			}
		} else {
			//如果不存在，则获取当前公司的一级部门列表
			List<DepartmentModel> departList = DepartmentCache
					.getListOfCompany(me.getCompanyModel().getId());
			// Without a parent, the company's department list is filtered to entries whose parent
			// ID is "0".
			if(departList!=null && departList.size()>0){
				for (int i = 0; i < departList.size(); i++) {
					DepartmentModel departmentModel = departList.get(i);
					if(departmentModel.getParentDepartmentId().equals("0")){
						jsonStr.append(web.getJsonOfDepartment(me,
								departmentModel, "0", "")).append(',');
					}
				}	
			}
		}
	}
	//获取子部门Json信息
	private void getDeptSub(StringBuilder jsonStr, String rootDeptId,
			String uid, UserTaskExecuteAddParticipantsAddressTreeWeb web) {
		String rootDepartmentId = rootDeptId;
		boolean isMaster = false;
		//判断是否管理员
		if (GradeSecurityUtil.isSuperMaster(uid)) {
			isMaster = true;//是超级管理员
		}
		//判断如果设置为先显示部门
		if (OrgUtil.getOrgPeopleListPriority().equals("low")) {
			web.getPeopleListPriorityLow(jsonStr,
					isMaster, rootDepartmentId,"");
		}
		//判断如果显示优先级高
		else if (OrgUtil.getOrgPeopleListPriority().equals("high")) {
			web.getPeopleListPriorityHigh(jsonStr,
					isMaster, rootDepartmentId, "");
		}
	}
}
