/*
 * Builds a display list of whom a resource's access-control grants cover. getAcUserArray fetches
 * the grants for a resource and access type, then turns each company, department, role, user or
 * team assignment into a JSON object with "name" and "type". Alongside the array it fills a list
 * of name strings, which getDepartmentJSON extends by walking sub-departments depth-first and
 * adding their users. removeDuplicateWithOrder then deduplicates that list. All lookups go through
 * the organisation caches.
 */
package com.evvalio.apps.addons.xpages.util;

import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 企业信息门户应用 <br>
 * 
 */
public class XpagesAcUserUtils {

	// 获取资源访问控制的授权对象列表
	public static JSONArray getAcUserArray(String fileId, String acType) {
		JSONArray jsonArray = new JSONArray();

		List<String> userModelList = new ArrayList<String>();

		try {
			// A grant whose company, department or role is missing from its cache is skipped.
			// Any exception stops the loop. The entries collected so far are still returned.
			List<AccessControlModel> flagList = SDK.getPermAPI().getACListByResource(acType, fileId, 0);

			if (flagList.size() > 0) {
				for (int i = 0; i < flagList.size(); i++) {
					AccessControlModel model = flagList.get(i);

					JSONObject json = new JSONObject();

					// Assignment types are compared exactly, and a type outside these five adds
					// nothing.
					if (model._assignmentType.equals("company")) {
						CompanyModel comModel = CompanyCache.getModel(model._assignmentId);
						if (comModel == null) continue;
						StringBuilder strUserList = new StringBuilder();
						strUserList.append(comModel.getName());

						userModelList.add(strUserList.toString());

						json.put("name", strUserList.toString());
						json.put("type", "单位");

						jsonArray.add(json);
					} else if (model._assignmentType.equals("department")) {

						DepartmentModel depModel = DepartmentCache.getModel(model._assignmentId);
						if (depModel == null) continue;
						CompanyModel comModel = CompanyCache.getModel(depModel.getCompanyId());
						if (comModel == null) continue;

						StringBuilder strUserList = new StringBuilder();
						// The name is the company name, then "/", then the department's cached
						// path name, giving for example "C/D".
						strUserList.append(comModel.getName() + "/" + depModel.getPathNameOfCache());

						userModelList.add(strUserList.toString());

						json.put("name", strUserList.toString());
						json.put("type", "部门");

						jsonArray.add(json);

						// Expansion starts at the granted department's sub-departments, and every
						// level below is reached through recursion in getDepartmentJSON.
						List<DepartmentModel> subDepartments = DepartmentCache.getSubDepartments(model._assignmentId);
						if (subDepartments.size() > 0) {
							getDepartmentJSON(subDepartments, userModelList, model._assignmentId);
						}

					} else if (model._assignmentType.equals("role")) {
						RoleModel role = RoleCache.getModel(model._assignmentId);
						if (role == null) continue;
						StringBuilder strUserList = new StringBuilder();
						strUserList.append(role.getName());

						userModelList.add(strUserList.toString());

						json.put("name", strUserList.toString());
						json.put("type", "角色");

						jsonArray.add(json);

					} else if (model._assignmentType.equals("user")) {

						UserModel userModel = UserCache.getModel(model._assignmentId);
						if (userModel != null) {
							DepartmentModel depModel = DepartmentCache.getModel(userModel.getDepartmentId());
							if (depModel == null) continue;
							CompanyModel comModel = CompanyCache.getModel(depModel.getCompanyId());
							if (comModel == null) continue;

							StringBuilder strUserList = new StringBuilder();
							// The user alias is appended straight after the department path, with
							// no separator in between.
							strUserList.append(comModel.getName() + "/" + depModel.getPathNameOfCache()).append(userModel.getUserNameAlias());
							userModelList.add(strUserList.toString());

							json.put("name", strUserList.toString());
							json.put("type", "用户");

							jsonArray.add(json);
						} else {
							userModelList.add("/" + model._assignmentId);

							json.put("name", "/" + model._assignmentId);
							json.put("type", "用户");

						}
					} else if (model._assignmentType.equals("team")) {
						TeamModel tm = TeamCache.getModel(model._assignmentId);
						StringBuilder strUserList = new StringBuilder();

						// A team missing from the cache still produces an entry, with an empty
						// name.
						String orgName = (tm != null ? tm.getName() : "");

						strUserList.append(orgName);
						userModelList.add(strUserList.toString());

						json.put("name", strUserList.toString());
						json.put("type", "团队");

						jsonArray.add(json);
					}
				}
			}

			// Keeps the first occurrence of each name and preserves order.
			removeDuplicateWithOrder(userModelList);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonArray;
	}

	/**
	 * Adds one name per user of each department, then one per mapped (secondary) user, then
	 * recurses into sub-departments. Because each call has its own catch, a failure in a nested
	 * call ends only that call, and the caller's loop moves on to its next department.
	 */
	public static void getDepartmentJSON(List<DepartmentModel> departments, List<String> userModelList,String deptparmentId) {
		try {  
			int len = departments.size();
			
			for (int i = 0; i < len; i++) {
				DepartmentModel dept = departments.get(i);

				Iterator<UserModel> userIteraor2 = UserCache.getUserListOfDepartment(dept.getId());
				while (userIteraor2.hasNext()) {
					UserModel user2 = userIteraor2.next();

					if (user2 != null) {

						DepartmentModel depModel2 = DepartmentCache.getModel(user2.getDepartmentId());
						CompanyModel comModel2 = CompanyCache.getModel(depModel2.getCompanyId());

						StringBuilder strUserList2 = new StringBuilder();
						strUserList2.append(comModel2.getName() + "/" + depModel2.getPathNameOfCache()).append(user2.getUserNameAlias());
						userModelList.add(strUserList2.toString());
					}
				}

				List<UserMapModel> userMaps = UserMapCache.getMapListOfDepartment(dept.getId());
				for (int j = 0; j < userMaps.size(); j++) {
					UserMapModel userMapModel = userMaps.get(j);
					if (userMapModel != null) {
						UserModel user = UserCache.getModel(userMapModel.getUID());

						if (user != null) {
							DepartmentModel depModel = DepartmentCache.getModel(user.getDepartmentId());
							CompanyModel comModel = CompanyCache.getModel(depModel.getCompanyId());

							StringBuilder strUserList = new StringBuilder();
							// Mapped users are labelled with the path of the department being
							// walked rather than their main department, and they get the "(兼)"
							// suffix.
							strUserList.append(comModel.getName() + "/" + dept.getPathNameOfCache()).append(user.getUserNameAlias()).append("(兼)");
							userModelList.add(strUserList.toString());

						}
					}
				}

				List<DepartmentModel> subDepartments = DepartmentCache.getSubDepartments(dept.getId());
				if (subDepartments.size() > 0) {
					getDepartmentJSON(subDepartments, userModelList,dept.getId());
				}
 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects user UIDs, each followed by a space, from a department's users, its mapped users
	 * and then its sub-departments recursively. A UID is skipped when "uid " already appears in
	 * the string.
	 */
	public void getDepartmentJSONByVoteId(List<DepartmentModel> departments, String userModelName,String deptparmentId) {
		try {
			int len = departments.size();

			for (int i = 0; i < len; i++) {
				DepartmentModel dept = departments.get(i); 
				
				Iterator<UserModel> userIteraor2 = UserCache.getUserListOfDepartment(dept.getId());
				while (userIteraor2.hasNext()) {
					UserModel user = userIteraor2.next();

					if (user == null) {
						continue;
					}
					if (!userModelName.contains(user.getUID() + " ")) {
						userModelName += user.getUID() + " ";
					}

				}

				List<UserMapModel> userMaps = UserMapCache.getMapListOfDepartment(dept.getId());
				for (int j = 0; j < userMaps.size(); j++) {
					UserMapModel userMapModel = userMaps.get(j);
					UserModel user = UserCache.getModel(userMapModel.getUID());
					if (user == null) {
						continue;
					}
					if (!userModelName.contains(user.getUID() + " ")) {
						userModelName += user.getUID() + " ";
					}
				}

				List<DepartmentModel> subDepartments = DepartmentCache.getSubDepartments(dept.getId());
				if (subDepartments.size() > 0) {
					getDepartmentJSONByVoteId(subDepartments, userModelName,dept.getId());
				}
 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the list in place, keeping first occurrences by equals and hashCode. For example,
	 * [a, b, a, c] becomes [a, b, c].
	 */
	private static void removeDuplicateWithOrder(List list) {
		Set set = new HashSet();
		List newList = new ArrayList();
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			Object element = iter.next();
			if (set.add(element))
				newList.add(element);
		}
		list.clear();
		list.addAll(newList);
	}

}
