/*
 * Serves the PAL user-management screens: it builds lazily expanded organisation-tree nodes as
 * JSON strings, lists and searches CoE users, and changes the CoE user table by saving grid rows,
 * toggling admin flags, deleting users or replacing the whole user set. Tree requests enter
 * through getPersons, which either returns a fixed root node or hands off to getOrgJson.
 * getOrgJson then assembles company, department and user nodes, and each node's attributes carry
 * the requestType and param1 for the next expansion. The user-context field, set by the
 * one-argument constructor, supplies the caller's UID, session and language. The query,
 * role-change, removal and full-save operations first pass hasModifyPerm, and the three write
 * operations optionally write an audit log entry.
 */
package com.evvalio.apps.coe.pal.team.user.web;

import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.CoeProcessLevelAutoBean;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.ui.ContentPane;
import com.evvalio.apps.coe.pal.team.user.dao.CoeUser;
import com.evvalio.apps.coe.pal.team.user.dao.CoeUserDaoFactory;
import com.evvalio.apps.coe.pal.team.user.model.CoeUserModel;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.commons.session.cache.SessionCache;
import com.evvalio.bpms.commons.session.model.SessionModel;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserWeb extends ActionWeb {
	/**
	 * Caller context used for the UID, session id, user model and photo lookups; only the
	 * one-argument constructor sets it, so methods that read it need an instance built that way.
	 */
	private UserContext _uc;

	public UserWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}

	/**
	 * Leaves the context field null; only methods that never touch it are usable on such an
	 * instance.
	 */
	public UserWeb() {
	}

	/**
	 * Builds a {total, rows} grid payload from the CoE user records, marking any account that no
	 * longer resolves to an active platform user with a warning icon and a highlighted span.
	 */
	@Deprecated
	public String getUserManagerJson(String page, String row) {
		JSONObject json = new JSONObject();

		JSONArray jsonarray = new JSONArray();
		// The loop below reads entries by Integer keys 0 to size-1, so it relies on the map being
		// indexed that way.
		Map record = CoeUserDaoFactory.createUser().getInstance("ID");
		int size = 0;
		if (record != null) {
			size = record.size();
			for (int i = 0; i < size; i++) {

				CoeUserModel userModel = (CoeUserModel) record.get(new Integer(i));
				// One record's user id field may hold several accounts separated by spaces, and
				// each is checked and rendered on its own.
				String[] userNames = userModel.getUserId().split(" ");
				StringBuffer username = new StringBuffer();
				for (int j = 0; j < userNames.length; j++) {
					String waring = "";

					UserModel uModel = UserCache.getModel(SDK.getORGAPI().getUserId(userNames[j]));
					// A missing model and a closed account are treated alike: both get the same
					// warning markup instead of the plain name.
					if (uModel == null || uModel.isClosed()) {

						waring = "<img border='0' src='../aws_img/nondynamic.gif' title='"
								+ I18nRes.findValue("com.evvalio.apps.coe.pal",
										"该用户已经被注销或者删除")
								+ "'/>";

						waring = waring + "<span style=\"background-color:#FFFF66;text-align:'left'\" title='"
								+ I18nRes.findValue("com.evvalio.apps.coe.pal",
										"该用户已经被注销或者删除")
								+ "'>" + userNames[j] + "</span>";
						username.append(waring).append("&nbsp;&nbsp;");

					} else {

						username.append(userNames[j]).append("&nbsp;&nbsp;");
					}
				}

				Map map = new HashMap();
				map.put("userid", userModel.getId());
				map.put("username", username.toString());

				map.put("isadmin", userModel.getIsAdmin());

				jsonarray.add(map);

			}
		}

		// total is the record count, or 0 when the DAO returned no map.
		json.put("total", new Integer(record == null ? 0 : size));
		json.put("rows", jsonarray);

		return json.toString();
	}

	/**
	 * An empty type yields the single organisation root node, whose requestType OrgRoot is what
	 * getOrgJson expects for the first expansion; any other type is passed straight through with
	 * the two parameters.
	 */
	public String getPersons(String type, String parame1, String parame2) {
		String js = "";
		if (type.equals(""))
			js = "[{\"id\":\"AWS_NODE_RT_ID_Org\",\"text\":\"组织机构\",\"state\":\"closed\",\"attributes\":{\"requestType\":\"OrgRoot\",\"param1\":\"0\",\"param2\":\"\",\"param3\":\"\",\"leaf\":\"false\" }}]";
		else {
			String parentid = parame1;
			String param2 = parame2;
			String orgJson = getOrgJson(type, parentid, param2);
			js = orgJson;
		}
		return js;
	}

	/**
	 * Builds a JSON array string of child nodes for one tree expansion. OrgRoot lists permitted
	 * companies, Company lists that company's top-level departments, and Department lists
	 * sub-departments plus, for a department master, its users.
	 */
	public String getOrgJson(String requestType, String param1, String param2) {
		StringBuffer jsonStr = new StringBuffer("[");

		if (requestType.equals("OrgRoot")) {
			Map hCompanyList = new HashMap();
			List<CompanyModel> companyList = CompanyCache.getList();
			int size = companyList.size();
			for (int i = 0; i < size; i++) {
				CompanyModel companyModel = companyList.get(i);
				if (SecurityUtil.hasCompanySec(getContext(), companyModel.getId())) {
					// Keys are assigned 0,1,2… in insertion order so the second loop can read the
					// permitted companies back in their cache order.
					hCompanyList.put(new Integer(hCompanyList.size()), companyModel);
				}
			}
			size = hCompanyList.size();

			for (int i = 0; (hCompanyList != null) && (i < size); i++) {
				CompanyModel companyModel = (CompanyModel) hCompanyList.get(new Integer(i));

				jsonStr.append(getCompanyJson(companyModel)).append(",");
			}
		} else if (requestType.equals("Company")) {
			String companyId = param1;

			// isSetSecurity is true only for the exact value isSetSecurity; it forces department
			// names to render greyed.
			boolean isSetSecurity = param2.equals("isSetSecurity");
			List departmentList = DepartmentCache.getListOfCompany(companyId);

			if (departmentList != null) {
				int size = departmentList.size();
				for (int i = 0; i < size; i++) {
					DepartmentModel model = (DepartmentModel) departmentList.get(new Integer(i));

					// Only departments whose parent id is "0" belong at company level, and the
					// caller must also pass the grade visibility check for each.
					if ((model != null) && (model.getParentDepartmentId().equals("0"))
							&& (GradeSecurityUtil.checkSeeForDepartment(getContext().getUID(), model.getId()))) {

						jsonStr.append(getDepartmentJson(model, SecurityUtil.isDeptMaster(getContext(), model.getId()),
								isSetSecurity)).append(",");
					}
				}
			}
		} else if (requestType.equals("Department")) {
			String rootDepartmentId = param1;
			boolean isSetSecurity = param2.equals("isSetSecurity");
			DepartmentModel rootModel = DepartmentCache.getModel(rootDepartmentId);
			List subDepartmentList = DepartmentCache.getSubDepartments(rootDepartmentId);
			if (subDepartmentList != null) {
				int size = subDepartmentList.size();
				for (int i = 0; i < size; i++) {
					DepartmentModel model = (DepartmentModel) subDepartmentList.get(new Integer(i));
					if (GradeSecurityUtil.checkSeeForDepartment(getContext().getUID(), model.getId())) {
						jsonStr.append(getDepartmentJson(model, SecurityUtil.isDeptMaster(getContext(), model.getId()),
								isSetSecurity)).append(",");
					}
				}
			}

			boolean isMaster = SecurityUtil.isDeptMaster(getContext(), rootModel.getId());
			// Users appear only when the caller masters the root department and param2 is empty,
			// so a request sent with isSetSecurity shows departments only.
			if ((isMaster) && (param2.equals(""))) {
				Iterator<UserModel> userHash = UserCache.getUserListOfDepartment(rootDepartmentId);
				Map<String, String> tmp = new HashMap();
				if (userHash != null) {

					while (userHash.hasNext()) {
						UserModel userModel = userHash.next();
						// The UID is recorded before the closed check, so closed direct members
						// are also excluded from the mapped-user pass below.
						tmp.put(userModel.getUID(), "");
						if (userModel.isClosed()) {
							continue;
						}
						jsonStr.append(getUserJson(userModel, isMaster)).append(",");
					}
				}

				List userMapHash = UserMapCache.getMapListOfDepartment(rootDepartmentId);
				if (userMapHash != null) {
					int size = userMapHash.size();
					for (int i = 0; i < size; i++) {
						UserMapModel userMapModel = (UserMapModel) userMapHash.get(new Integer(i));

						// Mapped users are listed for the department in addition to its direct
						// members.
						UserModel userModel = UserCache.getModel(userMapModel.getUID());

						if (userModel.isClosed()) {
							continue;
						}

						// Skips anyone already emitted or skipped as a direct member, so each user
						// appears at most once per department.
						if (tmp.containsKey(userModel.getUID())) {
							continue;
						}

						jsonStr.append(getUserMapJson(userModel, userMapModel)).append(",");
					}
				}
			}
		}

		// Every node is appended with a trailing comma, so when anything was added the last
		// character is that comma and is cut; with no nodes the buffer is just "[" and stays as
		// is.
		if (jsonStr.toString().lastIndexOf(",") > -1) {
			jsonStr.setLength(jsonStr.length() - 1);
		}
		jsonStr.append("]");

		return jsonStr.toString();
	}

	/**
	 * Builds a leaf user node for a mapped user, using the same OU id prefix and alias name as a
	 * direct member node.
	 */
	private String getUserMapJson(UserModel model, UserMapModel userMapMpdel) {
		StringBuffer jsonStr = new StringBuffer("{");

		jsonStr.append("\"id\":\"AWS_NODE_OU_ID_" + model.getUniqueId() + "\",");
		jsonStr.append("\"text\":\"" + SDK.getORGAPI().getUserAliasNames(model.getUID()) + "\",");

		jsonStr.append(
				"\"attributes\":{\"requestType\":\"User\",\"param1\":\"" + model.getUniqueId() + "\",\"param2\":\"\",\"param3\":\""
						+ SDK.getORGAPI().getUserAliasNames(model.getUID()) + "\"" + ",\"leaf\":\"true\"" + "}");

		jsonStr.append("}");
		return jsonStr.toString();
	}

	private String getUserJson(UserModel model, boolean isMaster) {
		TeamMemberModel teamMemberModel = null;
		return getUserJson(model, teamMemberModel, isMaster);
	}

	/**
	 * The id prefix is OU for an org user and TU when a team member model is given; the
	 * one-argument overload passes null, so tree users always get OU.
	 */
	private String getUserJson(UserModel model, TeamMemberModel teamMemberModel, boolean isMaster) {
		String qtip = "<br/>可直接拖动该用户到其他部门";
		qtip = "";
		String id = "AWS_NODE_OU_ID_" + model.getUniqueId();
		if (teamMemberModel != null) {
			id = "AWS_NODE_TU_ID_" + model.getUniqueId();
		}

		StringBuffer jsonStr = new StringBuffer("{");

		jsonStr.append("\"id\":\"" + id + "\",");
		jsonStr.append("\"text\":\"" + SDK.getORGAPI().getUserAliasNames(model.getUID()) + "\",");

		jsonStr.append(
				"\"attributes\":{\"requestType\":\"User\",\"param1\":\"" + model.getUniqueId() + "\",\"param2\":\"\",\"param3\":\""
						+ SDK.getORGAPI().getUserAliasNames(model.getUID()) + "\"" + ",\"leaf\":\"true\"" + "}");

		jsonStr.append("}");

		return jsonStr.toString();
	}

	private String getCompanyJson(CompanyModel companyModel) {
		String text = "";

		// Super masters and company managers see the plain name; others get a grey font wrapper
		// with a no-access tooltip, though the node stays expandable.
		boolean isMaster = (GradeSecurityUtil.isSuperMaster(getContext().getUID()))
				|| (SecurityUtil.isCompanyManager(getContext(), companyModel.getId()));
		if (isMaster) {
			text = companyModel.getName();
		} else {
			text = "<font color='gray' title='当前账户无权访问'>" + companyModel.getName() + "</font>";
		}

		StringBuffer jsonStr = new StringBuffer("{");
		jsonStr.append("\"id\":\"");
		jsonStr.append("AWS_NODE_OC_ID_" + companyModel.getId());
		jsonStr.append("\",\"text\":\"");
		jsonStr.append(text);
		jsonStr.append("\",\"state\":\"closed\",");

		jsonStr.append("\"attributes\":{\"requestType\":\"Company\",\"param1\":\"" + companyModel.getId()
				+ "\",\"param2\":\"\",\"param3\":\"\"" + ",\"leaf\":\"false\"" + "}");

		jsonStr.append("}");
		return jsonStr.toString();
	}

	private String getDepartmentJson(DepartmentModel model, boolean isMaster, boolean isSetSecurity) {
		String qtip = "";
		String text = "";
		// Plain text requires being department master and not being in security-setting mode;
		// either condition failing greys the name.
		if ((isMaster) && (!(isSetSecurity))) {
			text = model.getName();
		} else {
			qtip = "";
			text = "<font color='gray' title='当前账户无权访问'>" + model.getName() + "</font>";
		}

		StringBuffer jsonStr = new StringBuffer("{");

		jsonStr.append("\"id\":\"AWS_NODE_OD_ID_" + model.getId() + "\", ");
		jsonStr.append("\"text\":\"");
		jsonStr.append(text);
		jsonStr.append("\",\"state\":\"closed\",");

		jsonStr.append("\"attributes\":{\"requestType\":\"Department\",\"param1\":\"" + model.getId()
				+ "\",\"param2\":\"\",\"param3\":\"\"" + ",\"leaf\":\"false\"" + "}");

		jsonStr.append("}");
		return jsonStr.toString();
	}

	public String ten_two(int ten, int grantcount) {
		StringBuffer sb1 = new StringBuffer();
		StringBuffer sb0 = new StringBuffer();
		ArrayList array_int = new ArrayList();
		String out_two = "";
		if (ten != 0) {
			// Stops at 1 rather than 0, so the top bit of ten is never emitted itself; the final 1
			// of the grantcount digits stands in its place.
			while (ten != 1) {
				Integer s = new Integer(ten % 2);
				ten /= 2;
				array_int.add("@" + s);
			}

			// With grantcount 0 nothing is appended here and the result is only the remaining
			// bits; ten=0, grantcount=3 gives 0@0@0 in the other branch.
			for (int z = 0; z < grantcount; z++) {
				if (z != grantcount - 1)
					sb1.append("0@");
				else
					sb1.append("1");
			}
			array_int.add(sb1.toString());
		} else {
			for (int m = 0; m < grantcount; m++) {
				if (m != grantcount - 1)
					sb0.append("0@");
				else
					sb0.append("0");
			}
			array_int.add(sb0.toString());
		}

		// Entries were collected lowest bit first with the digit block last, so walking backwards
		// puts the digit block first and the bits in high-to-low order.
		int size = array_int.size();
		for (int i = size - 1; i > -1; i--) {
			String s1 = array_int.get(i).toString();
			out_two = out_two + s1;
		}
		return out_two;
	}

	/**
	 * Input rows are separated by underscores and fields by commas: field 0 is the record id,
	 * field 1 the user name, possibly followed by a <…> suffix, and field 3 the admin flag, which
	 * must parse as an integer or the method throws. It returns "true" only if every write
	 * reported at least one affected row.
	 */
	public String saveGridDate(String data) {
		String[] arr = data.split("_");

		boolean flag = true;
		for (int i = 0; i < arr.length; i++) {
			String[] datas = arr[i].split(",");

			String username = datas[1];

			String ismanager = datas[3];
			CoeUserModel model = new CoeUserModel();

			String userAccount = "";
			if (username == null) {
				username = "";
			} else if (username.indexOf("<") > 0) {

				userAccount = username.substring(0, username.indexOf("<"));
			} else {
				userAccount = username;
			}

			model.setId(datas[0]);

			model.setUserId(username == null ? "" : (username.indexOf("<") < 0 ? username : username.substring(0, username.indexOf("<"))));

			model.setIsAdmin(Integer.parseInt(ismanager));

			model.setUserAccount(userAccount);
			try {
				// A row with an empty id is created as a new record, and a row with a non-empty id
				// is updated.
				if ((!("0".equals(model.getIsAdmin()))) && (!("".equals(model.getId())))) {
					int r = CoeUserDaoFactory.createUser().update(model);

					StringBuffer msg = new StringBuffer("[操作:修改用户]");
					msg.append("[用户:").append(model.getUserId()).append("]");
					msg.append("[高级管理:").append((model.getIsAdmin() == 1) ? "拥有权限" : "不拥有权限").append("]");
					msg.append("[状态:").append((r > 0) ? "成功]" : "失败]");

					// Once a write fails the flag stays false; later rows are still processed.
					if (flag) {
						flag = (r > 0);
					}
				} else {
					int r = CoeUserDaoFactory.createUser().create(model);

					StringBuffer msg = new StringBuffer("[操作:新添用户]");
					msg.append("[用户:").append(model.getUserId()).append("]");
					msg.append("[高级管理:").append((model.getIsAdmin() == 1) ? "拥有权限" : "不拥有权限").append("]");
					msg.append("[状态:").append((r > 0) ? "成功]" : "失败]");

					if (flag) {
						flag = (r > 0);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
				flag = false;
			}

		}

		return flag + "";
	}

	private String getCoeUserMainItemHtml(CoeUserModel model) {
		String title = I18nRes.findValue("com.evvalio.apps.coe.pal", super.getContext().getLanguage(), "");
		String customAttr = "useruuid='" + model.getId() + "'";
		String imgUrl = "";

		imgUrl = SDK.getPortalAPI().getUserPhoto(this._uc, model.getUserId());
		String name = model.getUserId() + "<" + model.getUserName() + ">";
		// The displayed name ends up as the user name alone, replaced by an empty string when
		// null.
		name = model.getUserName();
		if (name == null) {
			name = "";
		}
		String desc = "";
		String sid = this._uc.getSessionId();

		return ContentPane.getCoeUserPane(title, model.getId() + "", customAttr, imgUrl, name, desc,
				ContentPane.createCoeUserMainBtnGroup(sid, model, super.getContext().getLanguage(), this._uc.getUID()));
	}

	private List<CoeUserModel> getCoeUserMainRecodes(int start, int limit) {
		return CoeWorkSpaceDaoFactory.createCoeWorkSpace().getCoeUserMainRecodes(start, limit);
	}

	public boolean validateIsAccessCOE(String userid) {
		return CoeUserDaoFactory.createUser().validateIsAccessCOE(userid);
	}

	/**
	 * Always reports the table as present.
	 */
	@Deprecated
	public boolean isExistTable() {
		return true;

	}

	/**
	 * Turns matching users into autocomplete beans: name and display markup from the user name,
	 * type from the admin flag as text, and value from the record id.
	 */
	public String searchUser(String name) {
		ResponseObject ro = ResponseObject.newOkResponse();
		List list = new ArrayList();
		List<CoeUserModel> models = CoeWorkSpaceDaoFactory.createCoeWorkSpace().searchUser(name);

		if ((models != null) && (models.size() > 0)) {
			for (CoeUserModel model : models) {
				if (model != null) {
					CoeProcessLevelAutoBean bean = new CoeProcessLevelAutoBean();
					bean.setName(model.getUserName());

					bean.setType(model.getIsAdmin() + "");
					bean.setValue(model.getId());
					bean.setUi("<div style='height:100%'>" + model.getUserName()
							+ "</div><div style='float:right;height:100%'></div>");
					list.add(bean);
				}
			}
		}
		ro.put("result", JSONArray.toJSON(list));
		return ro.toString();
	}

	public String queryCoePalUserData() {
		if (!hasModifyPerm()) {
			return ResponseObject.newErrResponse("当前用户无用户管理权限").toString();
		}
		List<CoeUserModel> records = getCoeUserMainRecodes(0, 0);

		// A record whose user id is admin ranks ahead of the one it is compared with, and all
		// other pairs compare equal, so the stable sort keeps the rest in DAO order.
		Collections.sort(records, new Comparator<CoeUserModel>() {
			@Override
			public int compare(CoeUserModel o1, CoeUserModel o2) {
				if ("admin".equals(o1.getUserId())) {
					return -1;
				}

				return 0;
			}
		});
		boolean isHighSecurity = false;
		List<String> secAdminUserList = null;
		// The secondary-admin list is fetched only when high security is on; otherwise every user
		// is flagged false.
		if (HighSecurityUtil.isON()) {
			isHighSecurity = true;
			secAdminUserList = HighSecurityUtil.getSecAdminList();
		}

		JSONArray result1 = new JSONArray();
		JSONArray result2 = new JSONArray();
		JSONObject object;
		for (CoeUserModel model : records) {
			 object = new JSONObject();
			object.put("id", model.getUserId());
			object.put("name", model.getUserName());
			object.put("userPhoto", SDK.getPortalAPI().getUserPhoto(this._uc, model.getUserId()));
			object.put("role", SDK.getORGAPI().getRoleByUser(model.getUserId()).getNameI18N());

			// Admins (flag 1) go to data1 and all others to data2.
			if (model.getIsAdmin() == 1) {
				result1.add(object);
			} else {
				result2.add(object);
			}

			boolean isSecAdminUser = false;
			if (isHighSecurity) {
				isSecAdminUser = secAdminUserList.contains(model.getUserId());
			}

			// The object is already in one of the arrays; the flag added now still appears because
			// the array holds the same reference.
			object.put("isSecAdminUser", Boolean.valueOf(isSecAdminUser));
		}

		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data1", result1);
		ro.put("data2", result2);
		return ro.toString();
	}

	/**
	 * Toggles the admin flag (0↔1) for each comma-separated user id. isExit is true when the
	 * caller demotes themselves, for example caller u1 with flag 1 in the list ends with flag 0.
	 */
	public String changeCoePalUserRole(String userIds) {
		if (!hasModifyPerm()) {
			return ResponseObject.newErrResponse("当前用户无用户管理权限").toString();
		}

		if (UtilString.isEmpty(userIds)) {
			return ResponseObject.newErrResponse("参数不能为空").toString();
		}

		// The set drops duplicate ids so nobody is toggled twice back to the original value.
		Set<String> userSet = new HashSet(Arrays.asList(userIds.split(",")));
		if (userSet.contains("admin")) {
			return ResponseObject.newErrResponse("admin管理员用户不允许变更").toString();
		}

		CoeUser dao = new CoeUser();

		boolean isExit = false;

		for (String userId : userSet) {
			if (UtilString.isNotEmpty(userId)) {
				PlatformMetaModelBean bean = dao.getInstanceByUserId(userId);
				CoeUserModel model = (CoeUserModel) bean;
				// Checked before the toggle, so it detects a current admin losing the role.
				if ((this._uc.getUserModel().getUID().equals(userId)) && (model.getIsAdmin() == 1)) {
					isExit = true;
				}
				model.setIsAdmin(model.getIsAdmin() == 0 ? 1 : 0);
				dao.update(model);
			}
		}

		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("isExit", Boolean.valueOf(isExit));
		// The audit entry is written only when the app property IS_RECORD_OP_LOG is true,
		// defaulting to false.
		if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
			CoEOpLogAPI.auditOkOp(this._uc, "PAL用户管理", "update", "更新用户");
		}
		return ro.toString();
	}

	private boolean hasModifyPerm() {
		return new CoeUser().isCoEManager(this._uc.getUID());
	}

	/**
	 * Deletes each listed CoE user and, for each successful delete, syncs cooperation members,
	 * ends that user's sessions and releases their locks; isExit tells whether the caller removed
	 * themselves.
	 */
	public String removeCoePalUser(String userIds) {
		if (!hasModifyPerm()) {
			return ResponseObject.newErrResponse("当前用户无用户管理权限").toString();
		}

		if (UtilString.isEmpty(userIds)) {
			return ResponseObject.newErrResponse("参数不能为空").toString();
		}

		Set<String> userSet = new HashSet(Arrays.asList(userIds.split(",")));
		if (userSet.contains("admin")) {
			return ResponseObject.newErrResponse("admin管理员用户不允许删除").toString();
		}

		CoeUser dao = new CoeUser();

		boolean isExit = false;
		for (String userId : userSet) {
			if (UtilString.isNotEmpty(userId)) {
				PlatformMetaModelBean bean = dao.getInstanceByUserId(userId);
				CoeUserModel model = (CoeUserModel) bean;
				String id = model.getId();
				int r = CoeUserDaoFactory.createUser().delete(id);
				if (r > 0) {
					// The sync runs once per deleted user, not once per call.
					CoeCooperationAPIManager.getInstance().syncCooperationMemberFromPal();
					if (this._uc.getUserModel().getUID().equals(userId)) {
						new SSOUtil().destroySession(this._uc.getSessionId());
						isExit = true;
					}
					// Scans every cached session so the removed user is logged out everywhere, not
					// only in the caller's session.
					Iterator<SessionModel> sessions = SessionCache.getCache().iterator();
					while (sessions.hasNext()) {
						SessionModel sessionModel = sessions.next();
						if (sessionModel.getUid().equals(userId)) {
							new SSOUtil().destroySession(sessionModel.getSessionId());
						}
					}

					// Runs only after a successful delete, for the same user id.
					new PALRepository().updateLockUserByLockUser(userId);
				}
			}
		}

		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("isExit", Boolean.valueOf(isExit));
		if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
			CoEOpLogAPI.auditOkOp(this._uc, "PAL用户管理", "delete", "删除用户");
		}
		return ro.toString();
	}

	/**
	 * Replaces the whole CoE user set with the given comma-separated manager and general lists
	 * after dropping empty and duplicate ids.
	 */
	public String saveCoePalUser(String managerUsers, String generalUsers) {
		if (!hasModifyPerm()) {
			return ResponseObject.newWarnResponse("当前用户无用户管理权限").toString();
		}
		Set<String> managerUserSet = new HashSet(Arrays.asList(managerUsers.split(",")));
		Set<String> generalUserSet = new HashSet(Arrays.asList(generalUsers.split(",")));
		List<String> list1 = new ArrayList();
		for (String userId : managerUserSet) {
			if ((UtilString.isNotEmpty(userId)) && (!(list1.contains(userId)))) {
				list1.add(userId);
			}
		}
		List<String> list2 = new ArrayList();
		for (String userId : generalUserSet) {
			if ((UtilString.isNotEmpty(userId)) && (!(list2.contains(userId)))) {
				list2.add(userId);
			}
		}

		// The quota check runs before anything is deleted, so an over-limit request leaves the
		// table unchanged; with a quota of 10, six managers plus five general users (11) is
		// rejected.
		int maxUser = Quota.getMaxCoEPALUser();
		if (maxUser < list1.size() + list2.size()) {
			return ResponseObject.newWarnResponse("用户数已超过许可总数(许可最大用户数" + maxUser + ")").toString();
		}
		CoeUser dao = new CoeUser();
		// All existing records are removed first, so anyone absent from both lists loses access;
		// managers are then inserted with the admin flag and general users without it.
		dao.deleteAll();
		if (list1.size() > 0) {
			dao.batchInsert(list1, true);
		}
		if (list2.size() > 0) {
			dao.batchInsert(list2, false);
		}

		if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
			CoEOpLogAPI.auditOkOp(this._uc, "PAL用户管理", "update", "更新用户");
		}
		
		CoeCooperationAPIManager.getInstance().syncCooperationMemberFromPal();

		return ResponseObject.newOkResponse().toString();
	}
}
