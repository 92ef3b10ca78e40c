/*
 * Searches, for the session user, departments whose name contains the keyword and contacts whose
 * name, UID or mobile contains it. The search covers the top-layer departments of every company
 * that is the user's own, that appears in the user's concurrent company IDs, or for which
 * hasCompanySec returns true. getDepartmentJSON walks each department tree depth first, adding
 * matching departments to a JSON array and passing each department's members to
 * getContractsByDeptId, which adds matching users to a shared contact list. Each contact is then
 * turned into JSON with masked phones and a rewritten photo URL. If the rongim app context exists,
 * its searchGroup result is added as groups.
 */
package com.evvalio.apps.entaddress.aslp;

import com.evvalio.apps.entaddress.util.HideInfoUtil;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ORGAPI;
import com.evvalio.sdk.local.api.PortalAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class SearchDepartmentsAndContacts implements ASLP {

	/**
	 * Written from the request at the start of each call and read again when the contacts are
	 * rendered.
	 */
	private String sid;
	
	@Meta(parameter = { "name: 'searchValue', required: true, desc:'搜索关键字'",
			"name: 'sid', required: true, desc:'会话ID'" })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String searchValue = (String) params.get("searchValue");
		sid = (String) params.get("sid");
		try {
			JSONArray depts = new JSONArray();
			List<UserModel> contacts = new ArrayList<>();

			// A failure while walking companies is only printed, so the response still carries
			// whatever departments and contacts were gathered before it.
			try {
				ORGAPI orgApi = SDK.getORGAPI();
				UserContext ctx = UserContext.fromSessionId(sid);
				if (ctx == null) {
					ro.err("会话无效");
					return ro;
				}
				UserModel user = ctx.getUserModel();
				if (user == null) {
					ro.err("用户不存在");
					return ro;
				}

				// 当前用户新增所有可看公司的所有直属部门信息
				List<CompanyModel> companys = orgApi.getCompanys();
				CompanyModel curCompany = orgApi.getCompanyByUser(user.getUID());
				List<String> companyIds = orgApi.getConcurrentlyCompanyId(user.getUID());
				int len = companys.size();
				for (int i = 0; i < len; i++) {
					CompanyModel companyModel = companys.get(i);
					// A company is searched if it is the user's own, if hasCompanySec is true for
					// it, or if it is among the concurrent company IDs.
					if (companyModel.getId().equals(curCompany.getId())
							|| orgApi.hasCompanySec(companyModel.getId(), user.getUID())
							|| companyIds.contains(companyModel.getId())) {
						// Layer 1 gives the company's top-level departments; deeper levels are
						// reached by the recursion in getDepartmentJSON.
						List<DepartmentModel> departments = DepartmentCache.getDepartmentListOfLayer(1,
								companyModel.getId());
						if (departments.size() > 0) {
							this.getDepartmentJSON(departments, depts, contacts, searchValue);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			JSONArray contactArray = new JSONArray();
				// The session is resolved again here because the context from the inner try block
				// is out of scope.
				UserContext ctx = UserContext.fromSessionId(sid);
				PortalAPI portalApi = SDK.getPortalAPI();
				for (UserModel user : contacts) {
					JSONObject json = new JSONObject();
					json.put("uniqueId", user.getUniqueId());
					json.put("user", user.getUID());
					json.put("userId", user.getUID());
					json.put("userName", user.getUserName());
					json.put("departmentId", user.getDepartmentId());
					// The department name comes from the cache by the user's own departmentId, not
					// from the department in which the user was found.
					json.put("departmentName", DepartmentCache.getModel(user.getDepartmentId()).getName());
					json.put("positionNo", user.getPositionNo());
					json.put("positionName", user.getPositionName());
					json.put("mobile", HideInfoUtil.getMobile(user, ctx.getDeviceType()));
					json.put("officeTel", HideInfoUtil.getOfficeTel(user, ctx.getDeviceType()));
					json.put("email", user.getEmail());
					json.put("userPhoto", portalApi.getUserPhoto(ctx, user.getUID()));
					String photoUrl = SDK.getPortalAPI().getUserPhoto(ctx, user.getUID());
					// Same path rewrite as for a single user: "./df/a.png" ends as mobileUrl +
					// "/r/df/a.png", and "../img/a.png" ends as mobileUrl + "/img/a.png".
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
					contactArray.add(json);
				}
			// Group search runs only when the rongim app is available; without it the response has
			// no groups key.
			AppContext appContext = SDK.getAppAPI().getAppContext("com.evvalio.apps.rongim");
			if (appContext != null) {
				try {
					Map groupSearchParams = new HashMap();
					groupSearchParams.put("groupName", searchValue);
					groupSearchParams.put("self", true);
					groupSearchParams.put("sid", sid);
					ResponseObject r = SDK.getAppAPI().callASLP(appContext, "aslp://com.evvalio.apps.rongim/searchGroup", groupSearchParams);
					// A failure in this call is printed and leaves groups unset, while departments
					// and contacts are still returned.
					JSONArray groupArray = (JSONArray) r.get("list");
					ro.put("groups", groupArray);
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
			ro.put("departments", depts);
			ro.put("contacts", contactArray);
			return ro;

		} catch (Exception e) {
			e.printStackTrace();
			ro = ResponseObject.newErrResponse();
			ro.err(e.getMessage());
			return ro;
		}
	}


	/**
	 * Visits each department depth first. Its direct members and the users returned by
	 * getMapUsersByDepartment are filtered into contacts, the department is added to depts when
	 * its name contains the keyword, and then its subdepartments are visited. An exception stops
	 * the rest of the loop at that level, but the entries already added are kept.
	 */
	private void getDepartmentJSON(List<DepartmentModel> departments, JSONArray depts, List<UserModel> contacts,
			String value) {
		try {
			ORGAPI orgApi = SDK.getORGAPI();
			for (DepartmentModel departmentModel : departments) {
				List<UserModel> userList = orgApi.getUsersByDepartment(departmentModel.getId());
				List<UserModel> concCserList = orgApi.getMapUsersByDepartment(departmentModel.getId());
				userList.addAll(concCserList);
				this.getContractsByDeptId(userList, contacts, value, departmentModel.getName());
				// The match is a case-sensitive substring test; an empty keyword matches every
				// department, each with its user count from getUserCountsByDepartment.
				if (departmentModel.getName().contains(value)) {
					JSONObject json = new JSONObject();
					json.put("id", departmentModel.getId());
					json.put("name", departmentModel.getName());
					json.put("counts", orgApi.getUserCountsByDepartment(departmentModel.getId(), true));
					depts.add(json);
				}
				List<DepartmentModel> subDepartments = DepartmentCache.getSubDepartments(departmentModel.getId());
				if (subDepartments.size() > 0) {
					this.getDepartmentJSON(subDepartments, depts, contacts, value);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adds each user that is not closed and not already in contacts when the user name, UID or
	 * non-empty mobile contains the keyword. The value "li" does not match "Li", because contains
	 * is case-sensitive. A user who is found in several departments is added once, as long as
	 * UserModel equality identifies that user.
	 */
	private void getContractsByDeptId(List<UserModel> userList, List<UserModel> contacts, String value,
			String departmentName) {
		int len = userList.size();
		for (int i = 0; i < len; i++) {
			UserModel user = userList.get(i);
			if (!user.isClosed() && !contacts.contains(user)
					&& (user.getUserName().contains(value) || user.getUID().contains(value)
							|| (!UtilString.isEmpty(user.getMobile()) && ((user.getMobile()).contains(value))))) {
				contacts.add(user);
			}

		}
	}

}
