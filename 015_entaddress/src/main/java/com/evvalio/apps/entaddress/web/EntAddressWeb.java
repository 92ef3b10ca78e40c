/*
 * Serves the company address book screen and its data calls: the home page, a flat company and
 * department tree, a filtered and paged member list, member detail with a recently viewed list,
 * CSV export, a print page, and the list of address book managers. Member lists are built by
 * walking departments through the department, user and user-map caches. Each person becomes a JSON
 * object via model2JSON, and checkSearchCondition filters it. Manager rights are records of range
 * type, range id and comma-separated principal UIDs, stored in one profile entry under the "admin"
 * user. They are read back by getEntAddressAuthorityByUID to decide the editable flag. The
 * constructor reads the displayUserMap property once, and every list walk then uses it to decide
 * whether concurrent-post entries appear.
 */
package com.evvalio.apps.entaddress.web;

import com.evvalio.apps.entaddress.util.CSVUtil;
import com.evvalio.apps.entaddress.util.DateUtils;
import com.evvalio.apps.entaddress.util.HideInfoUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.CompanyACCM;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.impl.PhotoProcessor;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.ORGAPI;
import com.evvalio.sdk.local.api.PortalAPI;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class EntAddressWeb extends ActionWeb {

	/**
	 * Mode for concurrent-post (user map) entries in lists: "3" hides them, "2" shows only maps
	 * whose isShow() is true, and any other value shows all of them. The initializer is replaced
	 * by the property value in the constructor.
	 */
	private String displayUserMap = "1";
	
	public EntAddressWeb(UserContext me) {
		super(me);
		// Read once per instance, so a property change only affects instances created afterwards.
		displayUserMap = SDK.getAppAPI().getProperty("com.evvalio.apps.entaddress", "displayUserMap");
	}
	
	/** 工作网络小组中打开通讯录 */
	public String getHome(String teamId){
		return getEntAddressHome();
	}

	/**
	 * Builds the model for entaddress.htm from the current session, the user's recently viewed
	 * contacts, the admin button, and display properties. It then merges the model into the
	 * template and returns the resulting HTML.
	 */
	public String getEntAddressHome(){
		AppAPI appApi = SDK.getAppAPI();
		UserContext me = getContext();
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("sid", me.getSessionId());
		result.put("uid", me.getUID());
		result.put("appId", "com.evvalio.apps.entaddress");
		result.put("companyName", me.getCompanyModel().getName());
		result.put("companyId", me.getCompanyModel().getId());
		result.put("userName", me.getUserName());
		result.put("departmentId", me.getDepartmentModel().getId());
		result.put("departmentName", me.getDepartmentModel().getName());
		PortalAPI portalApi = SDK.getPortalAPI();
		result.put("userPhoto", portalApi.getUserPhoto(me, me.getUID()));
		result.put("userPhotoTmp", PhotoProcessor.getTmpPhotoUrl(me, me.getUID()));
		result.put("sysAppId", "_bpm.platform");
		// The required-info setting is a "|" separated list compared without case. For example
		// "Email|mobile" sets requiredEmail and requiredMobile and leaves requiredOfficeTel false.
		// Unknown tokens are ignored.
		String requiredUserInfo = portalApi.getRequiredUserInfo(me);
		String[] requiredUserInfoArray = requiredUserInfo.split("[|]");
		boolean requiredEmail = false;
		boolean requiredOfficeTel = false;
		boolean requiredMobile = false;
		for(String reqUserInfo : requiredUserInfoArray){
			if("email".equals(reqUserInfo.toLowerCase())){
				requiredEmail = true;
			}else if("officetel".equals(reqUserInfo.toLowerCase())){
				requiredOfficeTel = true;
			}else if("mobile".equals(reqUserInfo.toLowerCase())){
				requiredMobile = true;
			}
		}
		result.put("requiredEmail", requiredEmail);
		result.put("requiredOfficeTel", requiredOfficeTel);
		result.put("requiredMobile", requiredMobile);
		
		// The recently viewed list is kept per viewer in the profile entry that getUserModelById
		// rewrites. A missing "historyRecords" key is treated as an empty array.
		JSONObject json = portalApi.getUserProfileSchema("com.evvalio.apps.entaddress", me.getUID(), "entaddress_history_userid");
		JSONArray historyRecords = (JSONArray) json.get("historyRecords") == null ? new JSONArray() : (JSONArray) json.get("historyRecords");
		int len = 0;
		JSONArray records = new JSONArray();
		if (historyRecords.size() > 0) {
			len = historyRecords.size();
			for (int i = 0; i < len; i++) {
				JSONObject record = historyRecords.getJSONObject(i);
				UserModel u = UserCache.getModelOfUniqueId(record.getString("id"));
				// History entries whose user no longer exists or is closed are dropped from the
				// page but stay in the stored profile.
				if (u==null || u.isClosed()) {
					continue;
				}
				record.put("UID", u.getUID());
				record.put("userPhoto", portalApi.getUserPhoto(me, u.getUID()));
				record.put("userPhotoTmp", PhotoProcessor.getTmpPhotoUrl(me, u.getUID()));
				records.add(record);
			}
		}
		
		result.put("historyRecords", records);
		
		String settingAddressAdminAc = "";
		boolean isAdministraotr = false;
		// The current user counts as an administrator if they are a system administrator, or if
		// the UID of any of their user-map entries is one. Only then is the manager-setting button
		// rendered.
		if(!SDK.getPermAPI().isSystemAdministrator(me.getUID())){
			List<UserMapModel> userMaps = UserMapCache.getMapListOfUser(me.getUID());
			for(UserMapModel userMapModel : userMaps){
				UserModel user = UserCache.getModel(userMapModel.getUID());
				if(SDK.getPermAPI().isSystemAdministrator(user.getUID())){
					isAdministraotr = true;
					break;
				}
			}
		}else{
			isAdministraotr = true;
		}
		if(isAdministraotr){
			settingAddressAdminAc = new StringBuilder("<span id=\"unitAddressManager\" class=\"button blue\" style=\"margin-right: 0;\">")
					.append(appApi.i18NValue("com.evvalio.apps.entaddress",me,"设置通讯录管理员")).append("</span>").toString();
		}
		result.put("settingAddressAdminAc", settingAddressAdminAc);
		
		String rowLimitStr = appApi.getProperty("com.evvalio.apps.entaddress","rowLimit");
		// Falls back to 100 rows when rowLimit is missing or not an integer; the parse failure is
		// only printed.
		int rowLimit = 100;
		try{
			rowLimit = Integer.parseInt(rowLimitStr);
		}catch(Exception e){
			e.printStackTrace();
		}
		result.put("rowLimit", rowLimit);
		
		String defaultShowOpt = appApi.getProperty("com.evvalio.apps.entaddress", "defaultShowOpt");
		result.put("defaultShowOpt", defaultShowOpt);
		
		String allowPrint = appApi.getProperty("com.evvalio.apps.entaddress", "allowPrint");
		String allowExp = appApi.getProperty("com.evvalio.apps.entaddress", "allowExp");
		String allowPrintExpHtml = "";
		// The export and print buttons are wrapped in one button group, which is emitted only if
		// at least one of the two properties is exactly "true".
		if("true".equals(allowPrint)||"true".equals(allowExp)){
			allowPrintExpHtml += "<div class=\"button-group\" style=\"display: inline-block; vertical-align: middle; margin-left: 3px; \">";
			if("true".equals(allowExp)){
				allowPrintExpHtml += "<span id=\"entExpBtn\" class=\"button\">"+
						appApi.i18NValue("com.evvalio.apps.entaddress",me,"导出")+"</span>";
			}
			if("true".equals(allowPrint)){
				allowPrintExpHtml += "<span id=\"entPrintBtn\" class=\"button\">"+
						appApi.i18NValue("com.evvalio.apps.entaddress",me,"打印")+"</span>";
			}
			allowPrintExpHtml += "</div>";
		}
		result.put("allowPrintExpHtml", allowPrintExpHtml);
		
		String searchTips = appApi.i18NValue("com.evvalio.apps.entaddress",me,"请输入姓名部门");
		String positionNameDisplay = appApi.getProperty("com.evvalio.apps.entaddress", "positionNameDisplay");
		result.put("positionNameDisplay", "true".equals(positionNameDisplay));
		// positionName and officeFaxName hold i18n keys for the column captions. They are
		// translated only when their display flag is "true", so the template sees no caption
		// otherwise.
		if("true".equals(positionNameDisplay)){
			String positionName = appApi.getProperty("com.evvalio.apps.entaddress", "positionName");
			result.put("positionName", appApi.i18NValue("com.evvalio.apps.entaddress",me,positionName));
		}
		
		String officeFaxDisplay = appApi.getProperty("com.evvalio.apps.entaddress", "officeFaxDisplay");
		result.put("officeFaxDisplay", "true".equals(officeFaxDisplay));
		if("true".equals(officeFaxDisplay)){
			String officeFaxName = appApi.getProperty("com.evvalio.apps.entaddress", "officeFaxName");
			result.put("officeFaxName", appApi.i18NValue("com.evvalio.apps.entaddress",me,officeFaxName));
		}
		
		result.put("searchTips", searchTips);
		return HtmlPageTemplate.merge("com.evvalio.apps.entaddress", "entaddress.htm", result);
	}
	
	/**
	 * Returns companies and their departments as one flat JSON array, where departments point to
	 * their parent through "pid". Exceptions are printed and whatever was built so far is
	 * returned.
	 */
	public JSONArray getOrgCompanyList(){
		JSONArray array = new JSONArray();
		JSONObject json = new JSONObject();
		try {
			ORGAPI orgApi = SDK.getORGAPI();
			List<CompanyModel> companys = orgApi.getCompanys();
			CompanyModel curCompany = getContext().getCompanyModel();
			List<String> companyIds = getConcurrentlyCompanyId();
			for(CompanyModel companyModel : companys){
				// Companies other than the user's own are listed only when the user has VISIT
				// permission on them or holds a concurrent post in one of their departments.
				if (!companyModel.getId().equals(curCompany.getId())) {
					if(!hasCompanySec(companyModel.getId()) && !companyIds.contains(companyModel.getId())){
						continue;
					}
				}
				json = new JSONObject();
				json.put("id", companyModel.getId());
				json.put("name", companyModel.getName());
				json.put("type", "Company");
				List<DepartmentModel> departments = DepartmentCache.getDepartmentListOfLayer(1, companyModel.getId());
				if(departments.size()>0){
					// "open" is false for nodes with children; the user's own company is forced
					// open.
					json.put("open", false);
				}
				if(curCompany.getId().equals(companyModel.getId())){
					json.put("open", true);
				}
				array.add(json);
				if(departments.size()>0){
					getDepartmentJSON(departments, companyModel.getId(), array, companyModel.getId());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}

	/**
	 * Collects the distinct company ids of the departments in the current user's user-map entries.
	 * Order follows the map list, and each company appears once.
	 */
	private List<String> getConcurrentlyCompanyId() {
		List<String> list = new ArrayList<String>();
		List<UserMapModel> userMaps = UserMapCache.getMapListOfUser(getContext().getUID());
		for(UserMapModel userMapModel : userMaps){
			DepartmentModel dept = DepartmentCache.getModel(userMapModel.getDepartmentId());
			if(!list.contains(dept.getCompanyId())){
				list.add(dept.getCompanyId());
			}
		}
		return list;
	}

	/**
	 * Depth-first walk that appends each department before its sub-departments, so a parent always
	 * precedes its children in the array.
	 */
	private void getDepartmentJSON(List<DepartmentModel> departments, String parentId, JSONArray array, String companyId) {
		try {
			for(DepartmentModel departmentModel : departments){
				DepartmentModel dept = getContext().getDepartmentModel();
				JSONObject json = new JSONObject();
				json.put("id", departmentModel.getId());
				json.put("pid", parentId);
				json.put("name", departmentModel.getName());
				json.put("type", "Dept");
				json.put("companyId", companyId);
				List<DepartmentModel> subDepartments = DepartmentCache.getSubDepartments(departmentModel.getId());
				if(subDepartments.size()>0){
					json.put("open", false);
				}
				// Expands a department when the user's own department path starts with its path,
				// meaning it is an ancestor. The user's own department stays as set above. For
				// example, with user path "A/B/C", node "A/B" opens and node "A/B/C" does not.
				if(dept.getPathNameOfCache().startsWith(departmentModel.getPathNameOfCache()) && !dept.getId().equals(departmentModel.getId())){
					json.put("open", true);
				}
				array.add(json);
				if(subDepartments.size()>0){
					getDepartmentJSON(subDepartments, departmentModel.getId(), array, companyId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes every matching person, without paging, to a CSV file in the per-user temp area and
	 * returns its download URL and file name. On failure the response carries an error and the
	 * exception message.
	 */
	@Mapping("com.evvalio.apps.contacts_exp")
	public String expEntAddress(String companyId, String departmentId, String searchValue, String pyIndex, boolean containSubDept) {
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			DCContext dc = new DCContext(
					getContext(), 
					DCProfileManager.getDCProfile("com.evvalio.apps.entaddress","tmp"), 
					"com.evvalio.apps.entaddress",
					"imp",getContext().getUID());
			// The temp directory may not exist yet, and the CSV writer needs it.
			File f = new File(dc.getPath());
			if (!f.exists()) {
				f.mkdirs();
			}
			
			// The name carries only the current date from DateUtils, so a second export on the
			// same day reuses the same path.
			String fileName = new StringBuilder()
				.append("EntAddress_")
				.append(DateUtils.getCurrentDate())
				.append(".csv").toString();
			
			String fileNamePath = new StringBuilder().append(dc.getPath())
					.append(fileName).toString();
			List<String> uidList = new ArrayList<String>();
			searchValue = DBSql.convertLike(searchValue);
			List<JSONObject> userModelList = findUserListBy(companyId, departmentId, searchValue, pyIndex, containSubDept, uidList);
			String charset = "UTF-8";
			String os = System.getProperty("os.name").toLowerCase();
			// The charset follows the server's operating system, not the client's: GBK on a
			// Windows host, UTF-8 elsewhere.
			if (os.indexOf("windows")>=0) {
				charset = "GBK";
			}
			CSVUtil.writer(getContext(), userModelList, "CSV", Charset.forName(charset), fileNamePath);
			
			dc.setFileName(fileName);
			result.put("url",dc.getDownloadURL());
			result.put("fileName",dc.getFileName());
		} catch (Exception e) {
			e.printStackTrace();
			result.err();
			result.msg(e.getMessage());
		}
		return result.toString();
	}
	
	/**
	 * Renders the print page. It only carries the search parameters and column flags, and the page
	 * fetches its own data with them.
	 */
	public String pointEntAddress(String companyId, String departmentId, String searchValue, String pyIndex, boolean containSubDept) {
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("sid", getContext().getSessionId());
		JSONObject params = new JSONObject();
		params.put("companyId", companyId);
		params.put("departmentId", departmentId);
		searchValue = DBSql.convertLike(searchValue);
		params.put("searchValue", searchValue);
		params.put("pyIndex", pyIndex);
		params.put("containSubDept", containSubDept);
		result.put("params", params);
		
		AppAPI appApi = SDK.getAppAPI();
		String positionNameDisplay = appApi.getProperty("com.evvalio.apps.entaddress", "positionNameDisplay");
		result.put("positionNameDisplay", "true".equals(positionNameDisplay));
		if("true".equals(positionNameDisplay)){
			String positionName = appApi.getProperty("com.evvalio.apps.entaddress", "positionName");
			result.put("positionName", appApi.i18NValue("com.evvalio.apps.entaddress",getContext(),positionName));
		}
		
		String officeFaxDisplay = appApi.getProperty("com.evvalio.apps.entaddress", "officeFaxDisplay");
		result.put("officeFaxDisplay", "true".equals(officeFaxDisplay));
		if("true".equals(officeFaxDisplay)){
			String officeFaxName = appApi.getProperty("com.evvalio.apps.entaddress", "officeFaxName");
			result.put("officeFaxName", appApi.i18NValue("com.evvalio.apps.entaddress",getContext(),officeFaxName));
		}
		
		return HtmlPageTemplate.merge("com.evvalio.apps.entaddress", "entaddress.print.htm", result);
	}
	
	/**
	 * Returns every match without paging, editable flags or online state.
	 */
	public String getEntAddressListUser(String companyId, String departmentId, String searchValue, String pyIndex, boolean containSubDept) {
		ResponseObject result = ResponseObject.newOkResponse();
		List<String> uidList = new ArrayList<String>();
		searchValue = DBSql.convertLike(searchValue);
		List<JSONObject> userModelList = findUserListBy(companyId, departmentId, searchValue, pyIndex, containSubDept, uidList);
		result.put("userModelList", userModelList);
		return result.toString();
	}
	
	/**
	 * Paged list endpoint. It collects all matches, then returns only the slice from start to end,
	 * each marked with online state and whether the current user may edit it. "counts" is the
	 * total before paging.
	 */
	public String findUserListBy(String companyId, String departmentId, String searchValue, String pyIndex, boolean containSubDept, int start, int limit) {
		List<JSONObject> userModelList = new ArrayList<JSONObject>();
		List<String> uidList = new ArrayList<String>();
		searchValue = DBSql.convertLike(searchValue);
		userModelList = findUserListBy(companyId, departmentId, searchValue, pyIndex, containSubDept, uidList);
		PortalAPI portalApi = SDK.getPortalAPI();
		JSONArray userArray = new JSONArray();
		// uidList is filled as a side effect of the search, so online status is fetched in one
		// call for all matches, not just the page.
		Map<String, Boolean> onLines = portalApi.isOnline(uidList.toArray(new String[]{}));
		JSONArray authoritys = getEntAddressAuthorityByUID(getContext().getUID());
		
		int len = userModelList.size();
		// end is capped at the list size. For example start=20, limit=10 and 25 matches gives
		// end=25, so 5 rows are returned with counts=25.
		int end = start+limit>len?len:start+limit;
		for(int i=start;i<end;i++){
			JSONObject user = userModelList.get(i);
			
			user.put("workStatus", onLines.get(user.getString("UID")));
			
			boolean editable = false;
			// The current user can always edit their own entry. Anyone else is editable when any
			// of the current user's manager records covers them: "*" covers everyone, "company"
			// covers a matching company, and "dept" covers a department path prefix. The loop
			// stops at the first record that grants it.
			if(!getContext().getUID().equals(user.get("UID"))){
				int n = authoritys.size();
				for(int j = 0; j < n; j++) {
					JSONObject authority = authoritys.getJSONObject(j);
					if("*".equals(authority.getString("rangeType"))){
						editable = true; 
					}else if("company".equals(authority.getString("rangeType"))){
						// A company range matches either the company of the department the row was
						// found under, or any company the person belongs to through their main or
						// concurrent departments.
						if(user.getString("companyId").equals(authority.getString("rangeId")) 
								|| isContainsCompany (authority.getString("rangeId"), user.getString("UID"))) {
							editable = true;
						}
					} else if("dept".equals(authority.getString("rangeType"))){
						if(isContainsDept(authority.getString("departmentFullName"), user.getString("UID"))){
							editable = true; 
						}
					} 
					if(editable) {
						break;
					}
				}
				user.put("editable", editable);
				userArray.add(user);
			}else{
				user.put("editable", true);
				userArray.add(user);
			}
		}
		
		ResponseObject result = ResponseObject.newOkResponse();
		result.put("userModelList", userArray);
		result.put("counts", len);
		result.put("companyId", companyId);
		result.put("parentId", departmentId);
		result.put("sessionId", getContext().getSessionId());
		return result.toString();
	}
	
	
	/**
	 * True when the user's main department, or any department from their user-map entries, belongs
	 * to the given company.
	 */
	private boolean isContainsCompany(String companyId, String uid){
		UserModel userModel = UserCache.getModel(uid);
		DepartmentModel dept = DepartmentCache.getModel(userModel.getDepartmentId());
		if(companyId.equals(dept.getCompanyId())){
			return true;
		}
		
		List<UserMapModel> userMaps = UserMapCache.getMapListOfUser(uid);
		for (UserMapModel userMapModel : userMaps) {
			dept = DepartmentCache.getModel(userMapModel.getDepartmentId());
			if(companyId.equals(dept.getCompanyId())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Matches by department path prefix, so a range on a department also covers everyone in its
	 * sub-departments. Both the main department and concurrent departments are checked.
	 */
	private boolean isContainsDept(String deptName, String uid){
		UserModel userModel = UserCache.getModel(uid);
		DepartmentModel dept = DepartmentCache.getModel(userModel.getDepartmentId());
		if(dept.getPathNameOfCache().startsWith(deptName)){
			return true;
		}
		
		List<UserMapModel> userMaps = UserMapCache.getMapListOfUser(uid);
		for (UserMapModel userMapModel : userMaps) {
			dept = DepartmentCache.getModel(userMapModel.getDepartmentId());
			if(dept.getPathNameOfCache().startsWith(deptName)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Chooses the scope by which id is given. With neither id, it walks every visible company from
	 * the top department layer. With a company id, it walks that company only when containSubDept
	 * is true and the company is visible, and otherwise returns nothing. With only a department
	 * id, it walks that department. Matching people are appended to userModelList and their UIDs
	 * to uidList.
	 */
	private List<JSONObject> findUserListBy(String companyId, String departmentId, String searchValue, String pyIndex, boolean containSubDept, List<String> uidList) {
		List<JSONObject> userModelList = new ArrayList<JSONObject>();
		JSONObject searchObject = new JSONObject();
		searchValue = DBSql.convertLike(searchValue);
		searchObject.put("searchValue", searchValue);
		searchObject.put("pyIndex", pyIndex);
		
		CompanyModel curCompany = getContext().getCompanyModel();
		ORGAPI orgApi = SDK.getORGAPI();
		if (UtilString.isEmptyByTrim(companyId) && UtilString.isEmptyByTrim(departmentId)) {
			List<CompanyModel> companys = orgApi.getCompanys();
			List<String> companyIds = getConcurrentlyCompanyId();
			for(CompanyModel companyModel : companys){
				if (!companyModel.getId().equals(curCompany.getId())) {
					if(!hasCompanySec(companyModel.getId()) && !companyIds.contains(companyModel.getId())){
						continue;
					}					
				}
				List<DepartmentModel> departments = DepartmentCache.getDepartmentListOfLayer(1, companyModel.getId());
				if(departments.size()>0){
					findUserListByDepartment(departments, userModelList, uidList, true, searchObject);
				}
			}
			return userModelList;
		} else if(!UtilString.isEmptyByTrim(companyId)) {
			CompanyModel companyModel = CompanyCache.getModel(companyId);
			List<String> companyIds = getConcurrentlyCompanyId();
			// The same visibility rule as the tree: the user's own company, a company with VISIT
			// permission, or a company where the user holds a concurrent post.
			if (!companyModel.getId().equals(curCompany.getId())) {
				if(!hasCompanySec(companyModel.getId()) && !companyIds.contains(companyModel.getId())){
					return userModelList;
				}
			}
			
			if(containSubDept) {
				List<DepartmentModel> departments = DepartmentCache.getDepartmentListOfLayer(1, companyModel.getId());
				if(departments.size()>0){
					findUserListByDepartment(departments, userModelList, uidList, true, searchObject);
				}
			}
		} else if(!UtilString.isEmptyByTrim(departmentId)) {
			findUserListByDeptId(departmentId, userModelList, uidList, containSubDept, searchObject);
		}
		
		return userModelList;
	}
	
	/**
	 * Checks the VISIT right of the company access-control model for the current user on the given
	 * company.
	 */
	private boolean hasCompanySec(String companyId){
		return AccessControlAPI.getInstance().havingPermission(getContext(), CompanyACCM.resourceType, 
				companyId, CompanyACCM.VISIT.getType(), true);
	}
	
	/**
	 * Returns one person's details and whether the current user may edit them. As a side effect it
	 * records the person as the newest entry in the viewer's recently viewed list, capped at ten,
	 * and returns that list.
	 */
	public String getUserModelById(String id, String userMapId){
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			UserModel userModel = UserCache.getModelOfUniqueId(id);
			PortalAPI portalApi = SDK.getPortalAPI();
			result.put("UID", userModel.getUID());
			result.put("userPhoto", portalApi.getUserPhoto(getContext(), userModel.getUID()));
			result.put("userPhotoTmp", PhotoProcessor.getTmpPhotoUrl(getContext(), userModel.getUID()));
			DepartmentModel concDept = null;
			// With a user-map id, the concurrent department and its company supply the names
			// shown, and also extend the company range check below.
			if (!UtilString.isEmptyByTrim(userMapId)) {
				UserMapModel userMapModel = UserMapCache.getModel(userMapId);
				concDept = DepartmentCache.getModel(userMapModel.getDepartmentId());
			}
			
			boolean editable = false;
			// Comparison is on unique ids here, while the list endpoints compare UIDs.
			if(!id.equals(getContext().getUniqueId())){
				JSONArray authoritys = getEntAddressAuthorityByUID(getContext().getUID());
				
				DepartmentModel dept = DepartmentCache.getModel(userModel.getDepartmentId());
				CompanyModel company = CompanyCache.getModel(dept.getCompanyId());
				int n = authoritys.size();
				for(int j = 0; j < n; j++) {
					JSONObject authority = authoritys.getJSONObject(j);
					if("*".equals(authority.getString("rangeType"))){
						editable = true; 
					}else if("company".equals(authority.getString("rangeType"))){
						if(company.getId().equals(authority.getString("rangeId")) 
								|| (concDept!=null && concDept.getCompanyId().equals(authority.getString("rangeId")))) {
							editable = true;
						}
					} else if("dept".equals(authority.getString("rangeType"))){
						if(isContainsDept(authority.getString("departmentFullName"), userModel.getUID())) {
							editable = true;
						}
					} 
					if(editable) {
						break;
					}
				}
			}else{
				editable = true;
			}
			
			result.put("editable", editable);
			
			JSONObject userInfo = JSONObject.fromObject(portalApi.getUserInfo(getContext(), userModel.getUID()));
			if("ok".equals(userInfo.get("result"))){
				// Masked mobile and office phone values from HideInfoUtil replace the raw values
				// in the user info data, based on the caller's device type.
				JSONObject data = JSONObject.fromObject(userInfo.get("data"));
				data.put("mobile", HideInfoUtil.getMobile(userModel, getContext().getDeviceType()));
				data.put("officeTel", HideInfoUtil.getOfficeTel(userModel, getContext().getDeviceType()));	
				userInfo.put("data", data);
			}
			result.put("userModel", userInfo.toString());
			if(concDept!=null){
				CompanyModel company = CompanyCache.getModel(concDept.getCompanyId());
				result.put("departmentName", concDept.getName());
				result.put("companyName", company.getName());
			}
			
			JSONObject json = portalApi.getUserProfileSchema("com.evvalio.apps.entaddress", getContext().getUID(), "entaddress_history_userid");
			JSONArray historyRecords =  (JSONArray) json.get("historyRecords") == null ? new JSONArray() : (JSONArray) json.get("historyRecords");
			int len = 0;
			if (historyRecords != null) {
				len = historyRecords.size();
				for (int i = 0; i < len; i++) {
					JSONObject record = historyRecords.getJSONObject(i);
					// Removes an earlier entry for the same person first, so re-viewing moves them
					// to the end instead of duplicating them.
					if(userModel.getUniqueId().equals(record.get("id"))){
						historyRecords.remove(i);
						break;
					}
				}
				len = historyRecords.size();
			}
			
			// Keeps at most ten entries by dropping the oldest at index 0. For example, ten stored
			// entries without this person become nine, and then the new entry makes ten again.
			if (len == 10) {
				historyRecords.remove(0);
				len = historyRecords.size();
			}
			// After the trim above len is below ten, so the new entry is always appended as the
			// newest.
			if (historyRecords == null || len<10) {
				JSONObject record = new JSONObject();
				record.put("viewTime", DateUtils.getCurrentDateTime());
				record.put("id", userModel.getUniqueId());
				record.put("userName", userModel.getUserName());
				historyRecords.add(record);
			}
			
			json.put("historyRecords", historyRecords);
			portalApi.setUserProfileSchema("com.evvalio.apps.entaddress", getContext().getUID(), "entaddress_history_userid", json);
			
			// Closed or missing users are left in the stored history but omitted from the returned
			// list.
			JSONArray records = new JSONArray();
			len = historyRecords.size();
			for (int i = 0; i < len; i++) {
				JSONObject record = historyRecords.getJSONObject(i);
				UserModel u = UserCache.getModelOfUniqueId(record.getString("id"));
				if (u==null || u.isClosed()) {
					continue;
				}
				record.put("UID", u.getUID());
				record.put("userPhoto", portalApi.getUserPhoto(super.getContext(), u.getUID()));
				record.put("userPhotoTmp", PhotoProcessor.getTmpPhotoUrl(super.getContext(), u.getUID()));
				records.add(record);
			}
			result.put("historyRecords", records);
		} catch (Exception e) {
			e.printStackTrace();
			result.err(e.getMessage());
		}
		return result.toString();
	}
	
	/**
	 * Collects everyone across all companies with no search filter and no visibility check.
	 * uidList is local, so only the person list is returned.
	 */
	public List<JSONObject> getEntAddressUser(){
		ORGAPI orgapi = SDK.getORGAPI();
		List<JSONObject> userModelList = new ArrayList<JSONObject>();
		List<CompanyModel> companys = orgapi.getCompanys();
		List<String> uidList = new ArrayList<String>();
		if(companys.size()>0){
			for(int i=0;i<companys.size();i++){
				CompanyModel companyModel = companys.get(i);
				List<DepartmentModel> deptList =DepartmentCache.getDepartmentListOfLayer(1, companyModel.getId());
				if(deptList.size()>0){
					findUserListByDepartment(deptList, userModelList, uidList, true);
				}
			}
			return userModelList;
		}else{
			return userModelList;
		}
	}

	public void findUserListByDepartment(List<DepartmentModel> departments, List<JSONObject> userModelList, List<String> uidList, boolean containSubDept){
		findUserListByDepartment(departments, userModelList, uidList, containSubDept, null);
	}
	
	/**
	 * Recursively collects the direct members and then the concurrent-post members of each
	 * department, then descends into its sub-departments. A null searchObject accepts everyone.
	 * Failures are printed and leave the lists partly filled.
	 */
	public void findUserListByDepartment(List<DepartmentModel> departments, List<JSONObject> userModelList, List<String> uidList, boolean containSubDept, JSONObject searchObject){
		try {
			AppAPI appApi = SDK.getAppAPI();
			JSONObject json = new JSONObject();
			for(DepartmentModel departmentModel : departments){
				Iterator<UserModel> userListIterator = UserCache.getUserListOfDepartment(departmentModel.getId());
				while(userListIterator.hasNext()){
					UserModel user = userListIterator.next();
					// Closed accounts and the "admin" account are never listed.
					if(user.isClosed() || user.getUID().equals("admin")){
						continue;
					}
					
					json = model2JSON(user);
					if(!checkSearchCondition(json, searchObject)) {
						continue;
					}
					
					if(userModelList.contains(json)){
						continue;
					}
					json = model2JSON(user);
					// The JSON is rebuilt before companyId is added, and companyId is the company
					// of the department being walked.
					json.put("companyId", departmentModel.getCompanyId());
					userModelList.add(json);
					uidList.add(user.getUID());
				}
				
				// Concurrent-post entries are added unless displayUserMap is "3". With "2", only
				// maps flagged to show are added.
				if(!displayUserMap.equals("3")){
					List<UserMapModel> userMapList = UserMapCache.getMapListOfDepartment(departmentModel.getId());
					if(userMapList.size()>0){
						for(UserMapModel userMapModel : userMapList){
							UserModel user = UserCache.getModel(userMapModel.getUID());
							if(user == null || user.isClosed() || user.getUID().equals("admin")){
								continue;
							}
							if(displayUserMap.equals("2")){
								if(!userMapModel.isShow()){
									continue;
								}
							}
							
							json = model2JSON(user);
							// The department fields are overwritten with the concurrent department
							// before filtering, so a search on the department path matches the
							// department the person is listed under here.
							json.put("departmentId", departmentModel.getId());
							json.put("departmentName", departmentModel.getName());
							json.put("departmentFullName", departmentModel.getPathNameOfCache());
							
							if(!checkSearchCondition(json, searchObject)) {
								continue;
							}
							
							// Concurrent entries get a translated marker in parentheses after the
							// name and alias. userMapId lets getUserModelById show the concurrent
							// department.
							json.put("userName", new StringBuilder(String.valueOf(user.getUserName())).append("(").append(appApi.i18NValue("com.evvalio.apps.entaddress",getContext(),"兼")).append(")").toString());
							json.put("userNameAlias", new StringBuilder(String.valueOf(user.getUserNameAlias())).append("(").append(appApi.i18NValue("com.evvalio.apps.entaddress",getContext(),"兼")).append(")").toString());
							
							json.put("companyId", departmentModel.getCompanyId());
							json.put("userMapId", userMapModel.getId());
							
							userModelList.add(json);
							uidList.add(user.getUID());
						}
					}
				}
				
				List<DepartmentModel> subDepartments = DepartmentCache.getSubDepartments(departmentModel.getId());
				if(subDepartments.size()>0){
					// Sub-departments are always walked here whatever containSubDept is, because
					// the flag is only passed on.
					findUserListByDepartment(subDepartments, userModelList, uidList, containSubDept, searchObject);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true when the person passes both filters. The pinyin filter compares the lowercased
	 * first letter of preSpell with pyIndex; for example, pyIndex "Z" and preSpell "zhangsan"
	 * pass. The text filter is a substring match against preSpell, name, mobile, office tel,
	 * email, department path, and optionally position and fax.
	 */
	private boolean checkSearchCondition(JSONObject user, JSONObject searchObject) {
		if (searchObject == null) {
			return true;
		}
		String searchValue = searchObject.getString("searchValue");
		searchValue = DBSql.convertLike(searchValue);
		String pyIndex = searchObject.getString("pyIndex");
		if(UtilString.isEmpty(searchValue) && UtilString.isEmpty(pyIndex)) {
			return true;
		}
		
		boolean accordPyIndex = true;
		// An empty preSpell fails any pinyin filter.
		if (!UtilString.isEmptyByTrim(pyIndex)) {
			pyIndex = pyIndex.toLowerCase();
			String py = user.getString("preSpell");
			if (!UtilString.isEmpty(py)) {
				py = py.substring(0, 1).toLowerCase();
				if(pyIndex.equals(py)) {
					accordPyIndex = true;
				} else {
					accordPyIndex = false;
				}
			} else {
				accordPyIndex = false;
			}
		}
		
		// When only pyIndex is given, the letter check decides alone.
		if(UtilString.isEmpty(searchValue)) {
			return accordPyIndex;
		}
		
		searchValue = searchValue.toLowerCase();
		
		if(user.getString("preSpell").toLowerCase().contains(searchValue)) {
			return accordPyIndex;
		}
		
		// Name, phone and fax fields are matched with case kept, while preSpell, email, department
		// path and position are lowercased first. Phone values are the masked ones set in
		// model2JSON.
		if(user.getString("userName").contains(searchValue)) {
			return accordPyIndex;
		}
		
		if(user.getString("mobile").contains(searchValue)) {
			return accordPyIndex;
		}
		
		if(user.getString("officeTel").contains(searchValue)) {
			return accordPyIndex;
		}
		
		if(user.getString("email").toLowerCase().contains(searchValue)) {
			return accordPyIndex;
		}
		
		DepartmentModel department = DepartmentCache.getModel(user.getString("departmentId"));
		if(department.getPathNameOfCache().toLowerCase().contains(searchValue)) {
			return accordPyIndex;
		}
		
		// 职位名称
		AppAPI appApi = SDK.getAppAPI();
		String positionNameDisplay = appApi.getProperty("com.evvalio.apps.entaddress", "positionNameDisplay");
		// Position and fax are searched only while their columns are shown, so hidden fields never
		// produce a match.
		if("true".equals(positionNameDisplay)){
			if(user.getString("positionName").toLowerCase().contains(searchValue)) {
				return accordPyIndex;
			}
		}
		
		// 传真
		String officeFaxDisplay = appApi.getProperty("com.evvalio.apps.entaddress", "officeFaxDisplay");
		if("true".equals(officeFaxDisplay)){
			if(user.getString("officeFax").contains(searchValue)) {
				return accordPyIndex;
			}
		}
		
		return false;
	}
	
	/**
	 * Takes the given department's own members. Sub-departments are walked only when
	 * containSubDept is true, and from there on the whole subtree is included.
	 */
	public void findUserListByDeptId(String departmentId, List<JSONObject> userModelList, List<String> uidList, boolean containSubDept, JSONObject searchObject) {
		getUserList(departmentId, userModelList, uidList, searchObject);
		if(containSubDept){
			List<DepartmentModel> subDepartments = DepartmentCache.getSubDepartments(departmentId);
			if(subDepartments.size()>0){
				findUserListByDepartment(subDepartments, userModelList, uidList, containSubDept, searchObject);
			}
		}
	}
	
	/**
	 * Same member and concurrent-post collection as findUserListByDepartment, but for a single
	 * department without recursion and without the duplicate check. companyId comes from this
	 * department.
	 */
	public void getUserList(String departmentId, List<JSONObject> userModelList, List<String> uidList, JSONObject searchObject) {
		try {
			DepartmentModel departmentModel = DepartmentCache.getModel(departmentId);
			AppAPI appApi = SDK.getAppAPI();
			
			JSONObject json = new JSONObject();
			Iterator<UserModel> users = UserCache.getUserListOfDepartment(departmentId);
			while(users.hasNext()){
				UserModel user = users.next();
				if(user.isClosed() || user.getUID().equals("admin")){
					continue;
				}
				
				json = model2JSON(user);
				if(!checkSearchCondition(json, searchObject)) {
					continue;
				}
				
				json.put("companyId", departmentModel.getCompanyId());
				userModelList.add(json);
				uidList.add(user.getUID());
			}
			
			if(!displayUserMap.equals("3")){
				List<UserMapModel> userMaps = UserMapCache.getMapListOfDepartment(departmentId);
				for(UserMapModel userMapModel : userMaps){
					UserModel user = UserCache.getModel(userMapModel.getUID());
					if(user == null || user.isClosed() || user.getUID().equals("admin")){
						continue;
					}
					if(displayUserMap.equals("2")){
						if(!userMapModel.isShow()){
							continue;
						}
					}
					json = model2JSON(user);
					json.put("departmentId", departmentModel.getId());
					json.put("departmentName", departmentModel.getName());
					json.put("departmentFullName", departmentModel.getPathNameOfCache());
					
					if(!checkSearchCondition(json, searchObject)) {
						continue;
					}
					
					json.put("userName", new StringBuilder(String.valueOf(user.getUserName())).append("(").append(appApi.i18NValue("com.evvalio.apps.entaddress",getContext(),"兼")).append(")").toString());
					json.put("userNameAlias", new StringBuilder(String.valueOf(user.getUserNameAlias())).append("(").append(appApi.i18NValue("com.evvalio.apps.entaddress",getContext(),"兼")).append(")").toString());
					
					json.put("companyId", departmentModel.getCompanyId());
					json.put("userMapId", userMapModel.getId());
					
					userModelList.add(json);
					uidList.add(user.getUID());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Converts a user to JSON with masked phone numbers. It sets departmentName to "Parent/Child",
	 * or to just the department name when the parent id is blank or "0", and departmentFullName to
	 * the cached path. Returns null for a null user.
	 */
	private JSONObject model2JSON(UserModel userModel) {
		if (userModel == null) {
			return null;
		}
		JSONObject json = JSONObject.fromObject(userModel);
		json.put("mobile", HideInfoUtil.getMobile(userModel, getContext().getDeviceType()));
		json.put("officeTel", HideInfoUtil.getOfficeTel(userModel, getContext().getDeviceType()));
		
		DepartmentModel dept = DepartmentCache.getModel(userModel.getDepartmentId());
		
		StringBuffer deptName = new StringBuffer();
		
		if(UtilString.isEmptyByTrim(dept.getParentDepartmentId()) || dept.getParentDepartmentId().equals("0")){
			deptName.append(dept.getName());
		}else{
			DepartmentModel deptParam = DepartmentCache.getModel(dept.getParentDepartmentId());
			deptName.append(new StringBuilder(String.valueOf(deptParam.getName())).append("/").append(dept.getName()).toString());
		}
		json.put("departmentName", deptName.toString());
		json.put("departmentFullName", dept.getPathNameOfCache());
		return json;
	}
	
	/**
	 * Lists the manager records for display, each with a readable range name, the principal
	 * entries for the picker, and principal display names. When rangeId is non-blank, only records
	 * with that range id are returned.
	 */
	@SuppressWarnings("unchecked")
	public String getEntAddressManagerUser(String rangeId) {
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			PortalAPI portalApi = SDK.getPortalAPI();
			AppAPI appApi = SDK.getAppAPI();
			// All manager records share one profile entry stored under the "admin" user, whoever
			// saves them.
			JSONObject json = portalApi.getUserProfileSchema("com.evvalio.apps.entaddress", "admin", "entaddress_range_username");
			JSONArray historyRecords = (JSONArray) json.get("authority") == null ? new JSONArray() : (JSONArray) json.get("authority");
			int len = 0;
			JSONArray records = new JSONArray();
			CompanyModel company = null;
			DepartmentModel dept = null;
			if (historyRecords != null) {
				len = historyRecords.size();
				for (int i = 0; i < len; i++) {
					JSONObject record = historyRecords.getJSONObject(i);
					// rangeName comes from the company name for "company", the department path for
					// "dept", or a translated caption for "*".
					if(!UtilString.isEmptyByTrim(record.getString("rangeType")) && "company".equals(record.getString("rangeType"))){
						company = CompanyCache.getModel(record.getString("rangeId"));
						record.put("rangeName", company.getName());
					}else if(!UtilString.isEmptyByTrim(record.getString("rangeType")) && "dept".equals(record.getString("rangeType"))){
						dept = DepartmentCache.getModel(record.getString("rangeId"));
						record.put("rangeName", dept.getPathNameOfCache());
					}else if(!UtilString.isEmptyByTrim(record.getString("rangeType")) && "*".equals(record.getString("rangeType"))){
						record.put("rangeName", appApi.i18NValue("com.evvalio.apps.entaddress",getContext(),"全部单位"));
					}
					if(!UtilString.isEmptyByTrim(record.getString("principal"))){
						record.put("principal", record.getString("principal"));
						record.put("principalData", getTextBoxData(record.getString("principal")));
					}
					if(!UtilString.isEmptyByTrim(rangeId)) {
						if(record.getString("rangeId").equals(rangeId)) {
							record.put("userNames", SDK.getORGAPI().getUserNames(record.getString("principal"), ","));
							records.add(record);
						}
					} else {
						record.put("userNames", SDK.getORGAPI().getUserNames(record.getString("principal"), ","));
						records.add(record);
					}
				}
			}
			result.put("authority", records);
		} catch (Exception e) {
			e.printStackTrace();
			result.err(e.getMessage());
		}
		
		return result.toString();
	}
	
	@SuppressWarnings("unchecked")
	public JSONArray getEntAddressAuthorityByUID(String uid) {
		JSONArray records = new JSONArray();
		
		try {
			PortalAPI portalApi = SDK.getPortalAPI();
			JSONObject json = portalApi.getUserProfileSchema("com.evvalio.apps.entaddress", "admin", "entaddress_range_username");
			JSONArray authoritys = (JSONArray) json.get("authority") == null ? new JSONArray() : (JSONArray) json.get("authority");
			int len = 0;
			
			if (authoritys != null) {
				len = authoritys.size();
				for (int i = 0; i < len; i++) {
					JSONObject record = authoritys.getJSONObject(i);
					
					if(!UtilString.isEmptyByTrim(uid)){
						List<String> rangeList = getRangeList(record.get("principal").toString());
						if(rangeList.contains(uid)) {
							// Department records get the department's cached path so callers can
							// prefix-match it in isContainsDept.
							if("dept".equals(record.getString("rangeType"))) {
								DepartmentModel dept = DepartmentCache.getModel(record.getString("rangeId"));
								record.put("departmentFullName", dept.getPathNameOfCache());
							}
							records.add(record);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return records;
	}
	
	/**
	 * 当前用户能否修改该用户的信息：本人、系统管理员或管辖该用户的通讯录管理员
	 */
	public boolean isEditable(String uid){
		// Self and system administrators pass before the target is looked up. An unknown or blank
		// uid is refused after that. Otherwise the same range rules as the list apply, with
		// companies checked through main and concurrent departments.
		if(getContext().getUID().equals(uid) || SDK.getPermAPI().isSystemAdministrator(getContext().getUID())){
			return true;
		}
		if(UtilString.isEmptyByTrim(uid) || UserCache.getModel(uid) == null){
			return false;
		}
		JSONArray authoritys = getEntAddressAuthorityByUID(getContext().getUID());
		for(int j = 0; j < authoritys.size(); j++) {
			JSONObject authority = authoritys.getJSONObject(j);
			if("*".equals(authority.getString("rangeType"))
					|| ("company".equals(authority.getString("rangeType")) && isContainsCompany(authority.getString("rangeId"), uid))
					|| ("dept".equals(authority.getString("rangeType")) && isContainsDept(authority.getString("departmentFullName"), uid))){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Upserts the manager record keyed by rangeId. A non-blank principal replaces the principals
	 * of the existing record, a blank principal deletes it, and an unmatched rangeId appends a new
	 * record with the given type. rangeName is not stored.
	 */
	@SuppressWarnings("unchecked")
	public String saveEntAddressManager(UserContext me, String rangeId, String rangeName, String rangeType, String principal) {
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			PortalAPI portalApi = SDK.getPortalAPI();
			JSONObject json = portalApi.getUserProfileSchema("com.evvalio.apps.entaddress", "admin", "entaddress_range_username");
			JSONArray authority = (JSONArray) json.get("authority") == null ? new JSONArray() : (JSONArray) json.get("authority");
			int len = 0;
			boolean isExist = false;
			if (authority.size() > 0){
				len = authority.size();
				for (int i = 0; i < len; i++) {
					JSONObject record = authority.getJSONObject(i);
					// Only the first record with this rangeId is touched, because the loop breaks
					// at the match.
					if (rangeId.equals(record.getString("rangeId"))&& !UtilString.isEmptyByTrim(principal)){
						record.put("principal", principal);
						isExist = true;
						break;
					} else if (rangeId.equals(record.getString("rangeId"))) {
						authority.remove(i);
						isExist = true;
						break;
					}
				}
			}
			
			if (!isExist) {
				JSONObject record = new JSONObject();
				record.put("rangeId", rangeId);
				record.put("rangeType", rangeType);
				record.put("principal",principal);
				authority.add(record);
			}
			
			json.put("authority", authority);
			portalApi.setUserProfileSchema("com.evvalio.apps.entaddress", "admin", "entaddress_range_username", json);
		} catch (Exception e) {
			e.printStackTrace();
			result.err(e.getMessage());
		}
		return result.toString();
	}
	
	/**
	 * With a blank principal, removes the whole record for rangeId. Otherwise it removes that one
	 * UID from the record's list and deletes the record once the list is empty. The profile is
	 * saved even when nothing matched.
	 */
	@SuppressWarnings("unchecked")
	public String delEntAddressManager(UserContext me, String rangeId, String principal) {
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			PortalAPI portalApi = SDK.getPortalAPI();
			JSONObject json = portalApi.getUserProfileSchema("com.evvalio.apps.entaddress", "admin", "entaddress_range_username");
			JSONArray authority = (JSONArray) json.get("authority") == null ? new JSONArray() : (JSONArray) json.get("authority");
			int len = 0;
			
			if (authority != null) {
				len = authority.size();
				for(int i = 0; i < len; i++) {
					JSONObject record = authority.getJSONObject(i);
					if(rangeId.equals(record.getString("rangeId"))) {
						if(UtilString.isEmptyByTrim(principal)){
							authority.remove(i);
							break;
						}else{
							
							// Rejoins the remaining UIDs with commas and cuts the trailing one.
							// For example, removing "b" from "a,b,c" builds "a,c," and stores
							// "a,c".
							List<String> rangeList = getRangeList(record.get("principal").toString());
							if(rangeList.contains(principal)) {
								StringBuffer principalStr = new StringBuffer();
								rangeList.remove(principal);
								if(rangeList.size()>0){
									for(int k=0;k<rangeList.size();k++){
										principalStr.append(rangeList.get(k)).append(",");
									}
								}else{
									authority.remove(i);
									break;
								}
								
								principal = principalStr.toString().substring(0,principalStr.toString().length()-1);
								record.put("principal", principal);
								break;
							}
						}
						
					}
				}
			}
			
			json.put("authority", authority);
			portalApi.setUserProfileSchema("com.evvalio.apps.entaddress", "admin", "entaddress_range_username", json);
		} catch (Exception e) {
			e.printStackTrace();
			result.err(e.getMessage());
		}
		
		return result.toString();
	}
	
	/**
	 * Returns active users whose UID or name contains key, ignoring case, as label/value JSON with
	 * the UID as id and value.
	 */
	@SuppressWarnings("unchecked")
	public String getUserList(String key) {
		JSONArray userJsonArray = new JSONArray();
		List<UserModel> users = UserCache.getActiveList();
		
		for(UserModel userModel : users){
			if(userModel.getUID().toLowerCase().contains(key.toLowerCase())
				||userModel.getUserName().toLowerCase().contains(key.toLowerCase())) {
				JSONObject json = new JSONObject();
				json.put("id", userModel.getUID());
				json.put("label", userModel.getUserName());
				json.put("value", userModel.getUID());
				userJsonArray.add(json);
			}
		}
		
		return userJsonArray.toString();
	}
	
	/**
	 * Turns a comma-separated UID string into entries with id and value set to the UID. label is
	 * the user name, or the UID itself when no such user is cached. Blank items are skipped.
	 */
	private JSONArray getTextBoxData(String uidStr) {
		JSONArray array = new JSONArray();
		
		if (UtilString.isEmptyByTrim(uidStr)) {
			return array;
		}
		String[] uids = uidStr.split(",");
		int len = uids.length;
		for (int i = 0; i < len; i++) {
			if (!UtilString.isEmptyByTrim(uids[i])) {
				JSONObject obj = new JSONObject();
				obj.put("id", uids[i]);
				obj.put("value", uids[i]);
				
				UserModel user = UserCache.getModel(uids[i]);
				if (user!=null) {
					obj.put("label", user.getUserName());
				} else {
					obj.put("label", uids[i]);
				}
				array.add(obj);
			}
		}
		return array;
	}
	
	/**
	 * Splits a principal string on commas, keeping items as they are (no trimming). Callers use
	 * contains and remove on the result, so matches must be exact.
	 */
	public List<String> getRangeList(String range){
		String[] principalStr = range.toString().split(",");
		List<String> principalList = new ArrayList<String>();
		if(principalStr.length>0){
			for(int j=0;j<principalStr.length;j++){
				principalList.add(principalStr[j]);
			}
			return principalList;
		}else{
			return principalList;
		}
	}
	
}
