/*
 * Expands one node of the organization tree for the session's user. The orgId is looked up both as
 * a company and as a department. A company yields its first-layer departments. A department yields
 * its sub-departments and its contacts: first its own open users, then open concurrently mapped
 * users who are not already listed. Each department entry gets an id, a name and a user count, and
 * userToJson builds each contact with masked phone fields and a mobile photo URL. An invalid
 * session, unknown user, unknown id or exception gives an error response.
 */
package com.evvalio.apps.entaddress.aslp;

import com.evvalio.apps.entaddress.util.HideInfoUtil;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ORGAPI;
import com.evvalio.sdk.local.api.PortalAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 点击组织机构树中的组织名称，获取其子部门和联系人列表
 * 
 * 
 */
public class QuerySubDepartmentAndContacts implements ASLP {
	/**
	 * Written at the start of every call, so it holds the session id of the most recent call on
	 * this instance.
	 */
	private String sid;

	@Meta(parameter = { "name: 'orgId', required: true, desc:'单位ID或部门ID'",
			"name: 'sid', required: true, desc:'会话ID'" })
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String orgId = (String) params.get("orgId");
		sid = (String) params.get("sid");
		try {
			ORGAPI orgApi = SDK.getORGAPI();
			SDK.getPortalAPI();
			JSONObject json = null;
			JSONArray departments = new JSONArray();
			JSONArray contacts = new JSONArray();
			UserContext ctx = UserContext.fromSessionId(sid);
			if (ctx == null) {
				ro.err("会话无效");
				return ro;
			}
			UserModel curUser = ctx.getUserModel();
			if (curUser == null) {
				ro.err("用户不存在");
				return ro;
			}

			CompanyModel companyModel = orgApi.getCompanyById(orgId);
			DepartmentModel departmentModel = orgApi.getDepartmentById(orgId);
			// An id that matches neither a company nor a department is rejected. When it matches a
			// company, the company branch is taken even if a department has the same id.
			if (companyModel == null && departmentModel == null) {
				ro.err("单位或部门不存在");
				return ro;
			}
			List<DepartmentModel> departmentList = new ArrayList<DepartmentModel>();
			if (companyModel == null) {
				// 为部门则获取其子部门
				departmentList = DepartmentCache.getSubDepartments(orgId);
				List<UserModel> userList = orgApi
						.getUsersByDepartment(departmentModel.getId());
				for (UserModel user : userList) {
					if (user.isClosed())
						continue;
					// The clicked department is passed in, so departmentName shows that department
					// while departmentId still comes from the user's own record.
					json = userToJson(ctx, user, departmentModel);
					contacts.add(json);
				}

				// Mapped users are added after the direct users. Anyone closed or already in
				// userList is skipped, so each user appears once, and mapped users get the "(兼)"
				// suffix on their display name.
				List<UserModel> concCserList = orgApi
						.getMapUsersByDepartment(departmentModel.getId());
				for (UserModel userModel : concCserList) {
					if (userModel.isClosed() || userList.contains(userModel))
						continue;
					json = userToJson(ctx, userModel, departmentModel);
					json.put("userName", userModel.getUserName() + "(兼)");
					contacts.add(json);
				}

			} else {
				// 为单位则获取单位下的部门（一级子节点）
				departmentList = DepartmentCache.getDepartmentListOfLayer(1,
						companyModel.getId());
			}
			// For a company, contacts stays empty and only departments is filled.
			int len = departmentList.size();
			for (int i = 0; i < len; i++) {
				DepartmentModel dept = departmentList.get(i);
				json = new JSONObject();
				json.put("id", dept.getId());
				json.put("name", dept.getName());
				json.put("counts",
						orgApi.getUserCountsByDepartment(dept.getId(), true));
				departments.add(json);
			}

			ro.put("departments", departments);
			ro.put("contacts", contacts);

		} catch (Exception e) {
			e.printStackTrace();
			// On any failure, a new error response carrying the exception message replaces the ok
			// response.
			ro = ResponseObject.newErrResponse();
			ro.err(e.getMessage());
		}
		return ro;
	}

	/**
	 * 将用户信息转化为json
	 * 
	 * @param ctx
	 *            用户会话信息
	 * @param user
	 *            人员信息
	 * @param departmentModel
	 *            人员所在部门信息，用户兼部时，这里传递的是兼任部门信息，而非主部门
	 * @return
	 */
	private JSONObject userToJson(UserContext ctx, UserModel user,
			DepartmentModel departmentModel) {
		PortalAPI portalApi = SDK.getPortalAPI();
		JSONObject json = new JSONObject();
		json.put("uniqueId", user.getUniqueId());
		// The UID is written under both the user key and the userId key.
		json.put("user", user.getUID());
		json.put("userId", user.getUID());
		json.put("userName", user.getUserName());
		json.put("departmentId", user.getDepartmentId());
		json.put("departmentName", departmentModel.getName());
		json.put("positionNo", user.getPositionNo());
		json.put("positionName", user.getPositionName());
		json.put("mobile", HideInfoUtil.getMobile(user, ctx.getDeviceType()));
		json.put("officeTel",
				HideInfoUtil.getOfficeTel(user, ctx.getDeviceType()));
		json.put("email", user.getEmail());
		json.put("userPhoto", portalApi.getUserPhoto(ctx, user.getUID()));
		String photoUrl = SDK.getPortalAPI().getUserPhoto(ctx, user.getUID());
		// Drops the first character, then rewrites by prefix. For example, "./df/x.png" ends as
		// mobileUrl + "/r/df/x.png", and "../img/a.png" ends as mobileUrl + "/img/a.png".
		photoUrl = photoUrl.substring(1, photoUrl.length());
		if (photoUrl.startsWith("/df")) {
			photoUrl = SDK.getConfAPI().getMobileUrl() + "/r" + photoUrl;
		} else if (photoUrl.startsWith("./")) {
			photoUrl = photoUrl.substring(1, photoUrl.length());
			photoUrl = SDK.getConfAPI().getMobileUrl() + photoUrl;
		}
		json.put("photoUrl", photoUrl);
		json.put("isOnline", portalApi.isOnline(user.getUID()));
		json.put("preSpell", user.getPreSpell());
		json.put("photoLastModified", user.getPhotoLastModified());
		return json;
	}
}
