/*
 * Builds the JSON objects the workbench returns for tasks, users and departments. getJSONObject
 * turns a task's string map into a list row, using the department and process-definition caches,
 * and calls getOpenTaskUrl for the link that opens the task form. getUsersJsonArray and
 * getDeptJsonArray parse a JSON array string and map each element through getUserJSONObject or
 * getDeptJSONObject. A department entry gets its leader names from getDepartmentMaster, which
 * resolves each manager through getAddressFullName and getUID. Every method is static and keeps no
 * state between calls.
 */
package com.evvalio.apps.workbench.util;

import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.form.engine.FormAPIManager;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON工具类，构建通用的返回值
 */
@SuppressWarnings("unchecked")
public class JSONUtil {
	/**
	 * 根据流程任务实例构建通用的JSONObject
	 * 
	 * @param sid
	 *            会话ID
	 * @param map
	 * @param userContext
	 * @return
	 */
	public static JSONObject getJSONObject(String sid, Map<String,String> map,UserContext userContext) {
		JSONObject object = new JSONObject();
		// The map must contain beginTime, readTime, processInstId, id and state, because these
		// values are dereferenced without null checks.
		String ownerDepartmentId = map.get("ownerDepartmentId");
		// A missing owner department id is replaced before the cache lookup. When no department is
		// found, both the name and the full name become empty strings.
		if(UtilString.isEmpty(ownerDepartmentId))
			ownerDepartmentId = "";
		DepartmentModel ownerDepartment = DepartmentCache.getModel(ownerDepartmentId);
		String ownerDepartmentFullName = ownerDepartment != null ? DepartmentCache.getFullName(ownerDepartment.getId())
				: "";
		String ownerDepartmentName = ownerDepartment != null ? ownerDepartment.getName() : "";
		String readTime = map.get("readTime");
		object.put("EAITask", Boolean.valueOf(map.get("EAITask")));
		object.put("owner", map.get("owner"));
		object.put("title", map.get("title"));
		object.put("ownerDepartment", ownerDepartmentName);
		object.put("ownerDepartmentFullName", ownerDepartmentFullName);
		// A non-empty beginTime must have at least ten characters, and only its first ten are
		// kept.
		object.put("beginTime", !UtilString.isEmpty(map.get("beginTime").toString()) ?map.get("beginTime").substring(0, 10):"");
		object.put("processDefId", map.get("processDefId"));
		object.put("taskInstId", map.get("id"));
		object.put("activityDefId", map.get("activityDefId"));
		object.put("processInstId", map.get("processInstId"));
		// The task counts as read when readTime is longer than one character, so an empty readTime
		// gives false.
		object.put("isRead", Boolean.valueOf(readTime.length() > 1));
		object.put("openState", map.get("state"));
		// isDelete is true only when isDraftRemove is "true", the parent task id equals the fixed
		// constant below, and state is "1".
		object.put("isDelete", Boolean.valueOf("true".equals(map.get("isDraftRemove"))
				&& "00000000-0000-0000-0000-000000000000".equals(map.get("parentTaskInstId"))
				&& "1".equals(map.get("state"))));

		ActivityModel activityModel = ProcessDefUtil.getActivityModel(map.get("processDefId"),
				map.get("activityDefId"));
		// Only user-task activities get a stepNo and the parsed comment list in userTask. Other
		// activities and unknown ids get neither.
		if (activityModel != null
				&& ((Object) activityModel) instanceof UserTaskModel) {
			object.put("stepNo", Integer.valueOf(activityModel.getNo()));
			String s = FormAPIManager.getInstance().getUserTaskCommentList(map.get("processDefId"), map.get("id"),
					map.get("activityDefId"));

			object.put("userTask", JSON.parseArray(s));
		} else {
			object.put("url", "");
		}

		// When the platform property isHideSession is true, the session id is replaced by the
		// literal "ck" before it goes into the URL.
		if (SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "isHideSession", false)) {
			sid = "ck";
		}

		// state must parse as an int. A non-numeric state throws NumberFormatException, and the
		// row is not built.
		String url = getOpenTaskUrl(userContext.isMobileClient(), sid, map.get("processInstId").toString(),
				map.get("id").toString(), Integer.parseInt(map.get("state").toString()));
		object.put("url", url);

		return object;
	}

	/**
	 * 获取打开任务页面的URL
	 * 
	 * @param isMobile
	 * @param sid
	 * @param processInstId
	 * @param taskInstId
	 * @param openState
	 * @return
	 */
	public static String getOpenTaskUrl(boolean isMobile, String sid, String processInstId, String taskInstId,
			int openState) {
		String mobileUrl = AWSPortalConf.getMobileUrl();
		String url = "";
		// Only a mobile client with a non-blank custom-task-url template uses that template.
		// Desktop clients, and mobile clients without a template, get the form API's main URL
		// built from the mobile URL.
		if (isMobile) {
			String customTaskUrl = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "custom-task-url");
			if ((customTaskUrl != null) && (!UtilString.isEmpty(customTaskUrl.trim())) && (true)) {
				// The placeholders are replaced literally. For example, the template
				// "/x?sid=$sid&s=$openState" with sid "abc" and openState 1 gives
				// "/x?sid=abc&s=1".
				customTaskUrl = customTaskUrl.replace("$sid", sid).replace("$processInstId", processInstId)
						.replace("$taskInstId", taskInstId).replace("$openState", String.valueOf(openState));
				// The template is appended to a base. The base is "./w" when no mobile URL is
				// configured, and otherwise the mobile URL without one trailing slash plus "/r/w",
				// so "base/" becomes "base/r/w".
				if (UtilString.isEmpty(mobileUrl)) {
					mobileUrl = "./w";
				} else {
					if (mobileUrl.endsWith("/")) {
						mobileUrl = mobileUrl.substring(0, mobileUrl.length() - 1);
					}
					mobileUrl = mobileUrl + "/r/w";
				}
				url = mobileUrl + customTaskUrl;
			} else {
				url = SDK.getFormAPI().getFormMainURL(mobileUrl, sid, processInstId, taskInstId, "", openState);
			}
		} else {
			url = SDK.getFormAPI().getFormMainURL(mobileUrl, sid, processInstId, taskInstId, "", openState);
		}

		return url;
	}

	/**
	 * Copies fields from userJSON; the photo and its modify time come from the listed user. An
	 * entry that is no user (a department of the list) keeps those of the current user me, who
	 * must exist in UserCache.
	 */
	private static JSONObject getUserJSONObject(JSONObject userJSON, UserContext me) {
		JSONObject object = new JSONObject();
		UserModel userModel = UserCache.getModel(UtilJson.optString(userJSON, "uid"));
		if (userModel == null) {
			userModel = UserCache.getModel(me.getUID());
		}
		// The copied fields always come from userJSON, so an entry that fell back to me keeps its
		// own id and names and only takes me's photo.
		object.put("id", UtilJson.optString(userJSON, "id"));
		object.put("userName", UtilJson.optString(userJSON, "userName"));
		object.put("type", UtilJson.optString(userJSON, "type"));
		object.put("uid", UtilJson.optString(userJSON, "uid"));
		object.put("deptId", UtilJson.optString(userJSON, "deptId"));
		object.put("deptName", UtilJson.optString(userJSON, "deptName"));
		object.put("userNameAlias", UtilJson.optString(userJSON, "userNameAlias"));
		object.put("UserPhotoUrl", SDK.getPortalAPI().getUserPhoto(me, userModel.getUID()));
		object.put("UserPhotoLastModify", Long.valueOf(userModel.getPhotoLastModified()));
		return object;
	}

	/**
	 * 获取部门对应的JSONObject
	 * 
	 * @param deptJSON
	 *            部门json
	 * @return 部门&人员的的json
	 */
	private static JSONObject getDeptJSONObject(JSONObject deptJSON, UserContext me) {
		JSONObject object = new JSONObject();

		// An entry is handled as a department only when type is exactly "Department". Its id then
		// comes from param1, and the output holds only id, name, type and leader. Any other type
		// is built as a user entry.
		String deptId = UtilJson.optString(deptJSON, "param1");
		String name = UtilJson.optString(deptJSON, "name");
		String type = UtilJson.optString(deptJSON, "type");
		if (type.equals("Department")) {
			// getDepartmentMaster reads the model's id directly, so deptId must name a cached
			// department.
			DepartmentModel deptModel = DepartmentCache.getModel(deptId);
			String leader = getDepartmentMaster(me, deptModel);
			object.put("id", deptId);
			object.put("name", name);
			object.put("type", type);
			object.put("leader", leader);
		} else {
			object = getUserJSONObject(deptJSON, me);
		}
		return object;

	}

	private static String getDepartmentMaster(UserContext me, DepartmentModel model) {
		String master = "";

		// Collects the managers of the department who are not closed and are not me, in iteration
		// order, separated by single spaces. Managers resolving to "a1" and "b1" give "a1 b1", and
		// a department with no such manager gives an empty string.
		Iterator<UserModel> userHash = UserCache.getUserListOfDepartment(model.getId());
		while (userHash.hasNext()) {
			UserModel userModel = userHash.next();
			if ((userModel != null) && (!userModel.isClosed()) && (!userModel.getUID().equals(me.getUID())))
				if (userModel.isManager()) {
					// The first name is appended without a leading space, and continue skips the
					// spaced append below it.
					if (master.equals("")) {
						master = master + getAddressFullName(userModel.getUID());
						continue;
					}
					master = master + " " + getAddressFullName(userModel.getUID());
				}
		}
		return master;
	}

	private static String getAddressFullName(String addressList) {
		StringBuilder fullName = new StringBuilder();

		// Takes a space-separated list of ids, each optionally carrying an alias suffix. It
		// concatenates, with no separator, the name aliases of the ids found in UserCache and
		// skips unknown ids. Called with a single UID, it returns that user's alias.
		addressList = addressList.trim();
		if (addressList.equals(""))
			return "";
		addressList = addressList + " ";
		UtilString myStr = new UtilString(addressList);
		List<String> myArray = myStr.split(" ");
		String uid = "";
		int i = 0;
		try {
			for (i = 0; i < myArray.size(); i++) {
				uid = myArray.get(i);
				if (!uid.trim().equals("")) {
					uid = getUID(uid);
					UserModel model = UserCache.getModel(uid);
					if (model != null) {
						String postionName = "";
						fullName.append(model.getUserNameAlias());
					}
				}
			}
			return fullName.toString().trim();
		} catch (Exception e) {
			// Any exception while resolving yields an empty string rather than a partial name.
			return "";
		}
	}

	private static String getUID(String aliasName) {
		// Strips a "<alias>" or escaped "&lt;alias" suffix, so "u1<Tom>" gives "u1"; values of
		// length one or less are returned unchanged.
		if ((aliasName != null) && (aliasName.length() > 1) && (aliasName.indexOf("<") > -1))
			aliasName = aliasName.substring(0, aliasName.indexOf("<"));
		else if ((aliasName != null) && (aliasName.length() > 1) && (aliasName.indexOf("&lt;") > -1)) {
			aliasName = aliasName.substring(0, aliasName.indexOf("&lt;"));
		}
		return aliasName;
	}

	/**
	 * 包裹在user节点中的人员JSONArray
	 * 
	 * @param arrayStr
	 * @param me
	 * @return
	 */
	public static JSONArray getUsersJsonArray(String arrayStr, UserContext me) {
		JSONArray newJsonArray = new JSONArray();
		// The output has one entry per input element, in the same order, and each element must be
		// a JSON object.
		JSONArray jsonArray = JSON.parseArray(arrayStr);
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject json = jsonArray.getJSONObject(i);
			newJsonArray.add(getUserJSONObject(json, me));
		}
		return newJsonArray;
	}

	/**
	 * 部门及人员的JSONArray
	 * 
	 * @param arrayStr
	 * @param me
	 * @return
	 */
	public static JSONArray getDeptJsonArray(String arrayStr, UserContext me) {
		JSONArray newJsonArray = new JSONArray();
		JSONArray jsonArray = JSON.parseArray(arrayStr);
		for (int i = 0; i < jsonArray.size(); i++) {
			// Each element becomes a department or a user entry, chosen by its type field in
			// getDeptJSONObject.
			JSONObject json = jsonArray.getJSONObject(i);
			newJsonArray.add(getDeptJSONObject(json, me));
		}
		return newJsonArray;
	}
}
