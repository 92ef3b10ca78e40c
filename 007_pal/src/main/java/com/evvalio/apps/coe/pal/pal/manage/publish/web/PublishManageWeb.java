/*
 * Serves the portal administration screens, returning each answer as a ResponseObject JSON string.
 * It covers three areas: browse-user groups with their role and repository permissions, the
 * ordered list of common processes, and the portal theme's logo and banner images. Group methods
 * read active workspaces through CoeWorkSpaceWeb, read groups from PublishUserGroup and the group
 * caches, and on save write the group's permission and role lists through batchPALPerm and
 * batchRole. Common-process rows carry a sort column in which 0 means unordered; reads and saves
 * move those rows to the end and renumber from 1. Theme methods copy uploads from the tmp document
 * profile into the portalTheme profile and list them back as download URLs.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.web;

import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishUserGroupCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishUserGroupPermCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishUserGroupRoleCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishCommonDao;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishUserGroup;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishUserGroupPerm;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishUserGroupRole;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishCommonModel;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishUserGroupModel;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishUserGroupPermModel;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishUserGroupRoleModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.pal.ws.web.CoeWorkSpaceWeb;
import com.evvalio.apps.coe.pal.util.StringHandleUtil;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Timestamp;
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

/**
 * COE-门户资源操作WEB类
 */
public class PublishManageWeb extends ActionWeb {
	/**
	 * Caller's context, used to build CoeWorkSpaceWeb and DCContext instances and to attribute
	 * audit log entries.
	 */
	UserContext _uc;

	public PublishManageWeb(UserContext uc) {
		super(uc);
		_uc = uc;
	}

	/**
	 * 获得门户列表
	 * 
	 * @return
	 */
	public String getPublishList() {
		JSONArray result = new JSONArray();
		CoeWorkSpaceWeb wsWeb = new CoeWorkSpaceWeb(_uc);
		List<CoeWorkSpaceModel> wsList = wsWeb.getActiveCoeWorkSpaceData(); //获得启用的工作空间
		// With no active workspace the groups are never queried, and the response carries an empty
		// array.
		if(wsList != null && wsList.size()>0){
			PublishUserGroup dao = new PublishUserGroup();
			List<String> wsIds = new ArrayList<String>();
			// Maps workspace id to workspace name so that each group row can show the name of its
			// workspace next to its wsId.
			Map<String, String> wsMap = new HashMap<String, String>();
			for(CoeWorkSpaceModel model : wsList){
				wsIds.add(model.getUUId());
				wsMap.put(model.getUUId(), model.getWsName());
			}
			List<PublishUserGroupModel> list = dao.getPublishUserGroupList(wsIds);
			// 进行排序
			Collections.sort(list, new Comparator<PublishUserGroupModel>() {
				@Override
				public int compare(PublishUserGroupModel o1, PublishUserGroupModel o2) {
					if (o1.getCategory().equals(o2.getCategory())) {
						return o1.getCreateDate().compareTo(o2.getCreateDate());
					} else {
						return o1.getCategory().compareTo(o2.getCategory());
					}
				}
			});
			for (PublishUserGroupModel model : list) {
				JSONObject obj = new JSONObject();
				obj.put("id", model.getId());
				obj.put("name", model.getGroupName());
				obj.put("category", model.getCategory());
				obj.put("groupCode", model.getGroupCode());
				obj.put("wsId", model.getWsId());
				obj.put("wsName", wsMap.get(model.getWsId()));
				obj.put("desc", model.getGroupDesc());
				result.add(obj);
			}
		}
		
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.setData(result);
		return ro.toString();
	}

	/**
	 * 获得门户新建所需要数据
	 * 
	 * @param id
	 * @return
	 */
	public String getPublishGroupCreateData(String id) {
		// Defaults stay empty strings in create mode, so the dialog opens with blank fields apart
		// from wsId and groupCode.
		String name = "";
		String category = "";
		String desc = "";
		String groupCode = "";
		JSONArray categoryArr = new JSONArray();
		Set<String> roles = new HashSet<String>();
		String wsId = "";
		JSONArray wsArr = new JSONArray();
		JSONArray repositorys = new JSONArray();
		PublishUserGroup dao = new PublishUserGroup();
		// Each existing category value is offered as both label and value, so the dropdown shows
		// and submits the same text.
		List<String> categoryList = dao.getCategoryList();
		if (categoryList != null) {
			for (String c : categoryList) {
				JSONObject jo = new JSONObject();
				jo.put("label", c);
				jo.put("value", c);
				categoryArr.add(jo);
			}
		}
		
		CoeWorkSpaceWeb wsWeb = new CoeWorkSpaceWeb(_uc);
		List<CoeWorkSpaceModel> wsList = wsWeb.getActiveCoeWorkSpaceData(); //获得启用的工作空间
		// Workspace options are listed in both modes; in create mode the first one becomes the
		// default wsId.
		for(CoeWorkSpaceModel model : wsList){
			JSONObject obj = new JSONObject();
			obj.put("label", model.getWsName());
			obj.put("value", model.getUUId());
			wsArr.add(obj);
		}
		// A non-empty id means edit mode: the stored group, its roles and its repository
		// permissions are loaded to pre-fill the dialog.
		if (UtilString.isNotEmpty(id)) {
			PublishUserGroupModel userGroupModel = PublishUserGroupCache.getCache().get(id);
			if (userGroupModel == null) {
				// An id that is not in the cache fails the whole request rather than falling back
				// to create mode.
				throw new AWSException("数据查询失败[id=" + id + "]");
			}
			name = userGroupModel.getGroupName();
			category = userGroupModel.getCategory();
			desc = userGroupModel.getGroupDesc();
			wsId = userGroupModel.getWsId();
			groupCode = userGroupModel.getGroupCode();
			// 角色定义遍历
			Iterator<PublishUserGroupRoleModel> publishUserGroupRoleList = PublishUserGroupRoleCache
					.getByGroupId(id);
			if (publishUserGroupRoleList != null) {
				while (publishUserGroupRoleList.hasNext()) {
					PublishUserGroupRoleModel publishUserGroupRoleModel = publishUserGroupRoleList.next();
					roles.add(publishUserGroupRoleModel.getRoleId());
				}
			}
			//角色组勾选处理
			String[] categoryNames = RoleCache.getCategoryNames();
			// A category name is added to roles only when every role in that category is already
			// selected, so the tree can show the group node as checked. A category with no roles
			// passes the loop unchanged and is therefore always added.
			for (int i = 0; i < categoryNames.length; i++) {
				List<RoleModel> roleList = RoleCache.getListOfGroup(categoryNames[i]);
				boolean checkGroupAll = true;
				for (RoleModel role : roleList) {
					if (!roles.contains(role.getId())) {
						checkGroupAll = false;
						break;
					}
				}
				if (checkGroupAll) {
					roles.add(categoryNames[i]);
				}
			}
			Iterator<PublishUserGroupPermModel> publishUserGroupPermList = PublishUserGroupPermCache
					.getPALListOfGroup(id);
			if (publishUserGroupPermList != null) {
				while (publishUserGroupPermList.hasNext()) {
					PublishUserGroupPermModel publishUserGroupPermModel = publishUserGroupPermList.next();
					// Each permission's resourceId is looked up as a repository version id. Only
					// the first match's versionId is returned, and a permission whose version no
					// longer exists adds nothing.
					PALRepository PALRepositoryDao = new PALRepository();
					List<PALRepositoryModel> palRepositoryModelList = PALRepositoryDao
							.getRepositoryByVersionId(publishUserGroupPermModel.getResourceId());
					if(palRepositoryModelList != null && palRepositoryModelList.size()>0){
						repositorys.add(palRepositoryModelList.get(0).getVersionId());
					}
				}
			}
		} else {
			
			if(wsArr.size()>0){ //默认第一个工作空间
				wsId = wsArr.getJSONObject(0).getString("value");
			}
			// A new group gets a freshly generated code here; the client sends it back to
			// savePublishGroup.
			groupCode = UUIDGener.getUUID();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("name", name);
		ro.put("category", category);
		ro.put("desc", desc);
		ro.put("groupCode", groupCode);
		ro.put("categoryArr", categoryArr);
		ro.put("roles", roles);
		ro.put("wsId", wsId);
		ro.put("wsArr", wsArr);
		ro.put("repositorys", repositorys);
		return ro.toString();
	}
	
	public String getPublishGroupRoleTreeData(String pid) {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray result;
		// Null and empty pid both lead getRoleJSON to return the single root node, which is the
		// first level of the lazy tree.
		if (UtilString.isEmpty(pid)) {
			result = getRoleJSON(null);
		} else {
			result = getRoleJSON(pid);
		}
		ro.setData(result);
		return ro.toString();
	}

	/**
	 * 根据PID，获得所有已启用子节点的资源版本ID
	 * 
	 * @param wsId
	 * @param pid
	 * @return
	 */
	public String getPublishGroupAllRepositoryVersionIdByPid(String wsId, String pid) {
		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		Set<String> idSet = new HashSet<String>();
		// The cache call fills list with the models below pid; only enabled models contribute
		// their version ids to the result.
		PALRepositoryCache.getAllChildrenModelsByPid(wsId, pid, list, idSet);
		JSONArray result = new JSONArray();
		for (PALRepositoryModel model : list) {
			if (model.isUse()) {// 是否启用
				result.add(model.getVersionId());
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.setData(result);
		return ro.toString();
	}

	/**
	 * Trims the text and then deletes every listed character. For example, " a.b c " becomes "a.b
	 * c" after trimming, and "abc" after the space and the dot are removed. Null or empty input
	 * returns "".
	 */
	private String removeSpecialChart(String str) {
		if (str == null || "".equals(str)) {
			return "";
		}
		str = str.trim();
		String[] specialChart = new String[] { " ", "<", "?", "&", "#", "@", "!", "%", "/", ";", "'", "^", "(", ")",
				".", "[", "]", "~", "$", "*", "+", "{", "}", "|", "\"", ":", ">", ",", "\\" };
		for (String c : specialChart) {
			str = str.replace(c, "");
		}
		return str;
	}

	/**
	 * 获得角色树信息
	 * 
	 * @param pid
	 * @return
	 */
	public JSONArray getRoleJSON(String pid) {

		// Builds one level of a lazily loaded tree. Null or "" gives the root node, "root" gives
		// one node per role category, and any other pid is treated as a category name and gives
		// its roles as leaves.
		JSONArray categorys = new JSONArray();
		if (pid == null || "".equals(pid) || "root".equals(pid)) {// 原始节点
			if (pid == null || "".equals(pid)) {
				JSONObject rootNode = new JSONObject();
				rootNode.put("id", "root");
				rootNode.put("label", "岗位角色");
				rootNode.put("type", "root");
				rootNode.put("disabled", true);
				JSONObject role = new JSONObject();
				role.put("code", "&#59208;");
				role.put("color", "rgb(230, 155, 67)");
				rootNode.put("iconFont", role);
				rootNode.put("leaf", false);
				categorys.add(rootNode);
				return categorys;
			}
			// Category nodes use the category name as their id, so expanding one passes that name
			// back as pid to the role branch below.
			if ("root".equals(pid)) {
				String[] categoryNames = RoleCache.getCategoryNames();
				if (categoryNames != null && categoryNames.length > 0) {
					for (String categoryName : categoryNames) {
						JSONObject category = new JSONObject();
						category.put("id", categoryName);
						category.put("label", categoryName);
						category.put("pid", "root");
						category.put("type", "roleGroup");
						JSONObject role = new JSONObject();
						role.put("code", "&#58995;");
						role.put("color", "rgb(230, 155, 67)");
						category.put("iconFont", role);
						category.put("leaf", false);
						categorys.add(category);
					}
				}
			}
		} else {// 角色
			// Leaf roles share one icon code; roleType 0 is drawn grey, and any other type is
			// drawn blue.
			List<RoleModel> roles = RoleCache.getListOfGroup(pid);
			for (RoleModel roleModel : roles) {
				JSONObject role = new JSONObject();
				role.put("id", roleModel.getId());
				role.put("pid", pid);
				role.put("label", roleModel.getName());
				role.put("type", "role");
				JSONObject role2 = new JSONObject();
				if (roleModel.getRoleType() == 0) {
					role2.put("code", "&#xec78;");
					role2.put("color", "#555");
				} else {
					role2.put("code", "&#xec78;");
					role2.put("color", "#008ED5");
				}
				role.put("iconFont", role2);
				role.put("leaf", true);
				categorys.add(role);
			}
		}
		return categorys;
	}

	public String savePublishGroup(String id, String wsId, String groupCode, String category, String groupName,
			String groupDesc, String resourceIds, String roleIds) {
		String r = "";
		ResponseObject ro;
		PublishUserGroup dao = new PublishUserGroup();
		// Create mode assigns the new UUID to id here, so the permission and role rows written
		// below attach to the new group.
		if (UtilString.isEmpty(id)) { // 新建
			PublishUserGroupModel model = new PublishUserGroupModel();
			id = UUIDGener.getUUID();
			model.setId(id);
			model.setWsId(wsId);
			model.setGroupCode(groupCode);
			model.setCategory(category);
			model.setGroupName(groupName);
			model.setGroupDesc(groupDesc);
			// The creator and creation date are set only on create; edit mode keeps the cached
			// values.
			model.setCreateUser(super.getContext().getUID());
			model.setCreateDate(new Timestamp(System.currentTimeMillis()));
			r = String.valueOf(dao.insert(model));
			// Audit entries are written only when the app property IS_RECORD_OP_LOG is true, with
			// false as the default.
			if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) { //是否记录操作日志
				CoEOpLogAPI.auditOkOp(_uc, "PAL门户设置", "create", "新建浏览用户");
			}
		} else { // 修改
			// Edit mode overwrites the editable fields of the cached model and then updates that
			// row.
			PublishUserGroupModel model = PublishUserGroupCache.getModel(id);
			model.setWsId(wsId);
			model.setGroupCode(groupCode);
			model.setCategory(category);
			model.setGroupName(groupName);
			model.setGroupDesc(groupDesc);
			r = String.valueOf(dao.update(model));
			if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) { //是否记录操作日志
				CoEOpLogAPI.auditOkOp(_uc, "PAL门户设置", "update", "更新浏览用户");
			}
		}
		// r holds the row count returned by insert or update. Permissions and roles are written
		// only when at least one group row changed.
		if (Integer.valueOf(r) > 0) {
			ro = ResponseObject.newOkResponse();
			PublishUserGroupPerm publishUserGroupPerm = new PublishUserGroupPerm();
			List<String> resourceIdList = new ArrayList<String>();
			// Keeps only non-empty pieces that are exactly 36 characters long. For example,
			// "x,,<36-char id>" keeps just the id. A null or empty string still passes an empty
			// list to batchPALPerm.
			if (resourceIds != null && !"".equals(resourceIds)) {
				String[] resourceIdArray = resourceIds.split(",");
				for (int i = 0; i < resourceIdArray.length; i++) {
					if (!UtilString.isEmpty(resourceIdArray[i]) && resourceIdArray[i].length() == 36) {
						resourceIdList.add(resourceIdArray[i]);
					}
				}
			}
			publishUserGroupPerm.batchPALPerm(id, resourceIdList);
			PublishUserGroupRole publishUserGroupRole = new PublishUserGroupRole();
			List<String> roleIdList = new ArrayList<String>();
			if (roleIds != null && !"".equals(roleIds)) {
				String[] roleIdArray = roleIds.split(",");
				roleIdList = new ArrayList<String>();
				for (String roleId : roleIdArray) {
					// Role ids that do not resolve through the ORG API are dropped, and a repeated
					// id is kept once. For example, "r1,r1" yields [r1] when r1 exists.
					if (SDK.getORGAPI().getRoleById(roleId) != null && !roleIdList.contains(roleId)) {
						roleIdList.add(roleId);
					}
				}
			}
			publishUserGroupRole.batchRole(id, roleIdList);
		} else {
			ro = ResponseObject.newErrResponse();
		}
		return ro.toString();
	}

	public String deletePublishGroup(String id) {
		String r = "";
		ResponseObject ro;
		PublishUserGroup dao = new PublishUserGroup();
		r = String.valueOf(dao.delete(id));
		// The group's permission and role rows are removed only after the group row itself reports
		// a deletion.
		if (Integer.parseInt(r) > 0) {
			ro = ResponseObject.newOkResponse();
			PublishUserGroupPerm permDao = new PublishUserGroupPerm();
			permDao.deleteByGroupId(id);
			PublishUserGroupRole roleDao = new PublishUserGroupRole();
			roleDao.deleteByGroupId(id);
			if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) { //是否记录操作日志
				CoEOpLogAPI.auditOkOp(_uc, "PAL门户设置", "delete", "删除浏览用户");
			}
		} else {
			ro = ResponseObject.newErrResponse();
		}
		return ro.toString();
	}

	/**
	 * 将查询结果转化为html形式(grid列表)
	 * 
	 * @param list
	 * @return
	 */
	private String obj2html(List<PublishUserGroupModel> list) {
		// Renders one table row per group with a 1-based row number and edit and delete buttons
		// that call client functions with the group id.
		StringBuilder html = new StringBuilder();
		if (list != null) {
			int i = 0;
			for (PublishUserGroupModel model : list) {
				// Even indexes get the base row class and odd indexes add aws-grid-oddRow, which
				// gives the grid alternating row styles.
				String classType = i % 2 == 0 ? "aws-grid-row" : "aws-grid-row aws-grid-oddRow";
				html.append(new StringBuilder().append("<tr class=\"").append(classType).append("\">")
						.append("		<td style=\"height:100%; text-align:center; vertical-align: bottom;\" class=\"width_12 aws-grid-cell\">")
						.append(i + 1).append("</td>")
						.append("		<td style=\"height:100%; text-align:center; vertical-align: bottom;\" class=\"width_18 aws-grid-cell\"><div class=\"width_18 text-overflow\">")
						.append(model.getGroupCode()).append("</div></td>")
						.append("		<td style=\"height:100%; text-align:center; vertical-align: bottom;\" class=\"width_15 aws-grid-cell\"><div class=\"width_15 text-overflow\">")
						.append(model.getCategory()).append("</div></td>")
						.append("		<td style=\"height:100%; text-align:left; vertical-align: middle;\" class=\"width_15 aws-grid-cell\"><div class=\"width_15 text-overflow\">")
						.append(StringHandleUtil.replaceSpecialChart(model.getGroupName()))
						.append("</div></td>")
						.append("		<td style=\"height:100%; text-align:left; vertical-align: middle;\" class=\"width_23 aws-grid-cell\"><div class=\"width_23 text-overflow\">")
						.append(model.getGroupDesc()).append("</div></td>")
						.append("		<td style=\"height:100%; text-align:center; vertical-align: middle;\" class=\"width_17 aws-grid-cell\"><div class=\"width_17 text-overflow\">")
						.append("			<button type=\"button\" class=\"button blue\" onclick=\"openCreateDialog('")
						.append(model.getId()).append("')\">修改</button>")
						.append("			<button type=\"button\" class=\"button red\" onclick=\"deleteGroup('")
						.append(model.getId()).append("', '").append(model.getGroupName().replace("\"", "&quot;"))
						.append("')\">删除</button>").append("		</td>").append("</tr>").toString());
				i++;
			}
		}
		return html.toString();
	}

	/**
	 * 获得流程常用所需要数据
	 * 
	 * @return
	 */
	public String getPublishGroupCommonList() {
		JSONArray result = new JSONArray();
		Map<String, JSONArray> map = new HashMap<String, JSONArray>();
		List<CoeWorkSpaceModel> wsList = new ArrayList<CoeWorkSpaceModel>();
		// Reads every workspace record without paging; the loop then drops those whose state is 1.
		List<CoeWorkSpaceModel> records = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getCoeWorkSpaceModelRecodesNoPage();
		int size = records.size();
		for(int i=0;i<size;i++){
	 	    CoeWorkSpaceModel wsModel=records.get(i);
	 	    if(wsModel.getWsState()!=1){ //排除已删除的工作空间
	 	    	wsList.add(wsModel);
	 	    }
		} 
		if(wsList != null && wsList.size()>0){
			List<String> wsIds = new ArrayList<String>();
			for(CoeWorkSpaceModel model : wsList){
				wsIds.add(model.getUUId());
			}
			result = new PublishCommonDao().getCommonDataByPagination(wsIds); //根据工作空间集合获得常用流程列表
			if (result.size() > 0) {
				JSONArray array1 = new JSONArray();
				JSONArray array2 = new JSONArray();
				// Rows with sort 0 are moved after all other rows, and the DAO's order is kept
				// within each part. For example, sorts [0, 2, 1] become [2, 1, 0].
				for (int i = 0; i < result.size(); i++) {
					if (result.getJSONObject(i).getInteger("sort") == 0) {
						array1.add(result.getJSONObject(i));
					} else {
						array2.add(result.getJSONObject(i));
					}
				}
				if (array1.size() > 0) {
					array2.addAll(array1);
					result = array2;
				}
	
				// Renumbers the merged list from 1, so the client can send this order back as-is.
				// It also groups version ids by workspace to mark which items are already checked.
				for (int i = 0; i < result.size(); i++) {
					String wsId = result.getJSONObject(i).getString("wsId");
					String versionId = result.getJSONObject(i).getString("versionId");
					result.getJSONObject(i).put("sort", (i + 1));// 重新进行排序，用于更新
					if (map.containsKey(wsId)) {
						map.get(wsId).add(versionId);
					} else {
						JSONArray array = new JSONArray();
						array.add(versionId);
						map.put(wsId, array);
					}
				}
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", result);
		ro.put("checkedData", map);
		return ro.toString();
	}

	/**
	 * Gives the common-process dialog the active workspaces and a default selection; repositorys
	 * is always returned empty.
	 */
	public String getCommonCreateData() {
		String wsId = "";
		JSONArray wsArr = new JSONArray();
		JSONArray repositorys = new JSONArray();
		CoeWorkSpaceWeb wsWeb = new CoeWorkSpaceWeb(_uc);
		List<CoeWorkSpaceModel> wsList = wsWeb.getActiveCoeWorkSpaceData(); //获得启用的工作空间
		for(CoeWorkSpaceModel model : wsList){
			JSONObject obj = new JSONObject();
			obj.put("label", model.getWsName());
			obj.put("value", model.getUUId());
			wsArr.add(obj);
		}
		if(wsArr.size()>0){ //默认第一个工作空间
			wsId = wsArr.getJSONObject(0).getString("value");
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("wsId", wsId);
		ro.put("wsArr", wsArr);
		ro.put("repositorys", repositorys);
		return ro.toString();
	}

	public String savePublishCommonCreate(String wsId, String resourceIds) {
		PublishCommonDao dao = new PublishCommonDao();
		List<PublishCommonModel> list = dao.getCommonDataByWsId(wsId);
		Map<String, Integer> map = new HashMap<String, Integer>();
		// Remembers the current sort of each existing entry whose version is still in the
		// repository cache. Entries with sort 0 or with a missing version are not remembered, so
		// they are numbered again below.
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				String versionId = list.get(i).getPlversionId();
				int sort = list.get(i).getSort();
				List<PALRepositoryModel> pList = PALRepositoryCache.getByVersionId(versionId);
				if (pList != null && pList.size() > 0) {
					if (sort == 0) {
						continue;
					} else {
						map.put(versionId, sort);
					}
				}
			}
		}
		int maxSort = 0;
		// New entries are numbered after the highest sort returned by getMaxSort(null), which
		// takes no workspace.
		maxSort = dao.getMaxSort(null);
		
		String[] resourceIdArr = resourceIds.split(",");
		List<PublishCommonModel> insertList = new ArrayList<PublishCommonModel>();
		for (int i = 0; i < resourceIdArr.length; i++) {
			String versionId = resourceIdArr[i];
			if (UtilString.isNotEmpty(versionId)) {
				PublishCommonModel model = new PublishCommonModel();
				model.setId(UUIDGener.getUUID());
				model.setWsId(wsId);
				model.setPlversionId(versionId);
				// Example: with maxSort 5 and remembered {v1: 3}, the input "v1,v9" saves v1 with
				// sort 3 and v9 with sort 6. Empty pieces are skipped.
				if (map.containsKey(versionId)) {
					model.setSort(map.get(versionId));
				} else {
					model.setSort(++maxSort);
				}
				insertList.add(model);
			}
		}
		boolean result = dao.batchInsert(wsId, insertList);
		ResponseObject ro;
		if (result) {
			// After a successful save, all rows are renumbered so that sorts stay consecutive
			// across workspaces.
			initPublishGroupCommonSort();
			ro = ResponseObject.newOkResponse();
			if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) { //是否记录操作日志
				CoEOpLogAPI.auditOkOp(_uc, "PAL门户设置", "create", "新建常用流程");
			}
		} else {
			ro = ResponseObject.newErrResponse("保存失败");
		}
		return ro.toString();
	}

	public String updatePublishCommonData(String resourceIds) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// The order of the JSON array defines the new order. Each version that still exists gets
		// the next index, starting at 1.
		JSONArray array = JSONArray.parseArray(resourceIds);
		List<PublishCommonModel> insertList = new ArrayList<PublishCommonModel>();
		int index = 0;
		for (int i = 0; i < array.size(); i++) {
				String versionId = array.getString(i);
			List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
			// A version missing from the cache is skipped without using up an index, so the
			// numbering stays gapless. Its workspace is taken from the repository model instead of
			// from the request.
			if (list.size() > 0) {
				PublishCommonModel model = new PublishCommonModel();
				model.setId(UUIDGener.getUUID());
				model.setWsId(list.get(0).getWsId());
				model.setPlversionId(versionId);
				model.setSort(++index);
				insertList.add(model);
			}
		}
		if (insertList.size() > 0) {
			new PublishCommonDao().batchInsert(insertList, true);
			if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) { //是否记录操作日志
				CoEOpLogAPI.auditOkOp(_uc, "PAL门户设置", "update", "更新常用流程");
			}
		}
		return ro.toString();
	}

	/**
	 * Loads every common-process row, moves the rows with sort 0 to the end, and rewrites sorts as
	 * 1..n. For example, rows with sorts [3, 0, 7] in DAO order become 1, 3 and 2, because the two
	 * non-zero rows keep their DAO order ahead of the zero row.
	 */
	private void initPublishGroupCommonSort() {
		PublishCommonDao dao = new PublishCommonDao();
		List<PublishCommonModel> zeroList = new ArrayList<PublishCommonModel>();
		List<PublishCommonModel> normalList = new ArrayList<PublishCommonModel>();
		List<PublishCommonModel> list = dao.getAllInstance();
		if (list != null) {
			for (PublishCommonModel model : list) {
				if (model.getSort() == 0) {
					zeroList.add(model);
				} else {
					normalList.add(model);
				}
			}
			if (zeroList.size() > 0) {
				normalList.addAll(zeroList);
			}
			for (int i = 0; i < normalList.size(); i++) {
				normalList.get(i).setSort(i + 1);
			}
		}
		if (normalList.size() > 0) {
			dao.batchInsert(normalList, true);
		}
	}

	public String deletePublishGroupCommon(String ids) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String[] idArray = ids.split(",");
		// Builds a quoted list for the DAO's delete condition and doubles single quotes. For
		// example, "a,,b'c" becomes 'a','b''c'; empty pieces are skipped, and the trailing comma
		// is cut off below.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < idArray.length; i++) {
			if (!UtilString.isEmpty(idArray[i])) {
				// 转义单引号，防止拼入SQL条件时被注入
				sb.append("'").append(idArray[i].replace("'", "''")).append("'").append(",");
			}
		}
		String sqlWhere = "";
		if (sb.length() > 0) {
			sqlWhere = sb.substring(0, sb.length() - 1);
		}
		// If no usable id remains, the call returns an error and nothing is deleted.
		if (sqlWhere.length() == 0) {
			return ResponseObject.newErrResponse("删除失败").toString();
		}
		PublishCommonDao dao = new PublishCommonDao();
		dao.deleteByIds(sqlWhere);
		if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) { //是否记录操作日志
			CoEOpLogAPI.auditOkOp(_uc, "PAL门户设置", "delete", "删除常用流程");
		}
		return ro.toString();
	}

	protected void getFilePath(PALRepositoryModel model, StringBuilder sBuilder, StringBuilder idBuilder,
			Set<String> idSets) {
		// Walks up through parents while the parent id is 36 characters long and has not been
		// visited yet. idSets stops the walk on a cycle. Each ancestor is prepended, so the path
		// reads root first, joined by "&gt;".
		if (model.getParentId().length() == 36 && !idSets.contains(model.getParentId())) {
			String parentId = model.getParentId();
			PALRepositoryModel parentModel = PALRepositoryCache.getCache().get(parentId);
			// A parent that is missing from the cache ends the walk without error, and the path
			// built so far is kept.
			if (parentModel != null) {
				sBuilder.insert(0, parentModel.getName() + "&gt;");
				idBuilder.insert(0, parentModel.getId() + ",");
				idSets.add(parentModel.getId());
				getFilePath(parentModel, sBuilder, idBuilder, idSets);
			}
		}
	}
	
	public String queryPublishGroupThemeData() {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject logo = new JSONObject();
		DCContext logoDcContext = null;
		DCContext bannerDcContext = null; 
		// If the portalTheme profile is missing, both contexts stay null and the response carries
		// an empty logo object and an empty banner list.
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "portalTheme");
		if(dcProfile != null) {
			logoDcContext = new DCContext(_uc, dcProfile, "portal", "logo");
			bannerDcContext = new DCContext(_uc, dcProfile, "portal", "banner");
		}
		if (logoDcContext != null){
			File file = new File(logoDcContext.getPath());
			if (file.exists()) {
				// Only the first entry in the logo folder is returned. saveGroupThemeLogo clears
				// that folder before copying, so it normally holds a single file.
				File[] files = file.listFiles();
				if (files != null && files.length>0) {
					for (File file2 : files) {
						String src = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal", "portal", "logo", file2.getName()).getDownloadURL();
						logo.put("src", src);
						logo.put("name", file2.getName());
						break;
					}
				} 
			}
		}
		ro.put("logoData", logo);
		JSONArray pictures = new JSONArray();
		if (bannerDcContext != null){
			File file = new File(bannerDcContext.getPath());
			if (file.exists()) {
				File[] files = file.listFiles();
				if (files != null) {
					// Arrays.asList is backed by the files array, so sorting fileList also
					// reorders files, and the loop reads the sorted order through files[i].
					List<File> fileList = Arrays.asList(files);// 对数组进行升序排序
					// Directories sort ahead of files, and entries of the same kind sort by name,
					// so banner order follows the file names.
					Collections.sort(fileList, new Comparator<File>() {
						@Override
						public int compare(File o1, File o2) {
							if (o1.isDirectory() && o2.isFile())
								return -1;
							if (o1.isFile() && o2.isDirectory())
								return 1;
							return o1.getName().compareTo(o2.getName());
						}
					});
					for (int i = 0; i < fileList.size(); i++) {
						File file2 = files[i];
						String src = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal", "portal", "banner", file2.getName()).getDownloadURL();
						JSONObject object1 = new JSONObject();
						object1.put("src", src);
						object1.put("name", file2.getName());
						pictures.add(object1);
					}
				} 
			}
		}
		ro.put("bannerData", pictures);
		return ro.toString();
	}
	
	public String savePublishGroupThemeData(String type, String fileName) {
		// Returns OK for logo or banner even when the helper exits early on an empty or rejected
		// name. Any other type returns an error.
		if("logo".equals(type)) {
			saveGroupThemeLogo(fileName);
			return ResponseObject.newOkResponse().toString();

		} else if("banner".equals(type)) {
			saveGroupThemeBanner(fileName);
			return ResponseObject.newOkResponse().toString();
		}
		return ResponseObject.newErrResponse("上传失败").toString();
	}
	
	private void saveGroupThemeLogo(String fileName) {
		// Names that are empty or that could leave the target folder are ignored without any
		// error.
		if(UtilString.isEmpty(fileName) || !isPlainFileName(fileName)) {
			return;
		}
		DCPluginProfile tmpDcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "tmp");
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "portalTheme");
		DCContext logoDcContext = null; 
		if(dcProfile != null) {
			logoDcContext = new DCContext(_uc, dcProfile, "portal", "logo"); 
		}
		if (logoDcContext != null){
			// The whole logo folder is removed before the copy, so only the newly uploaded logo
			// remains.
			UtilFile.removeFile(new File(logoDcContext.getPath()));
		}
		
		DCContext tmpDcContext = null; 
		if(tmpDcProfile != null) {
			tmpDcContext = new DCContext(_uc, tmpDcProfile, "com.evvalio.apps.coe.pal", "portal", "logo", fileName);
		}
		if(tmpDcContext != null) {
			// Copies the uploaded file from the temporary logo location into the portal logo
			// folder.
			SDK.getDCAPI().copyDCFile(tmpDcContext, logoDcContext);
		}
		
		// Removes the temporary logo folder once the copy is done, so the uploaded file is not
		// left behind.
		UtilFile.removeFile(new File(new DCContext(_uc, tmpDcProfile, "portal", "logo").getPath()));
		
		if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) { //是否记录操作日志
			CoEOpLogAPI.auditOkOp(_uc, "PAL门户设置", "create", "新建主题风格模块logo");
		}
	}
	
	private void saveGroupThemeBanner(String fileName) {
		if(UtilString.isEmpty(fileName) || !isPlainFileName(fileName)) {
			return;
		}
		DCPluginProfile tmpDcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "tmp");
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "portalTheme");
		DCContext tmpDcContext = null;
		DCContext bannerDcContext = null;
		// The copy runs only when both the tmp and portalTheme profiles exist. Existing banners
		// are kept, so each save adds one more image.
		if(dcProfile != null && tmpDcProfile != null) {
			bannerDcContext = new DCContext(_uc, dcProfile, "portal", "banner");
			tmpDcContext = new DCContext(_uc, tmpDcProfile, "com.evvalio.apps.coe.pal", "portal", "banner", fileName);
			if(tmpDcContext != null && bannerDcContext != null) {
				SDK.getDCAPI().copyDCFile(tmpDcContext, bannerDcContext);
			}
		}
		// Only this upload's temporary file is removed; other pending temporary banners stay in
		// place.
		UtilFile.removeFile(new File(new DCContext(_uc, tmpDcProfile, "portal", "banner", fileName).getPath()));

		if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) { //是否记录操作日志
			CoEOpLogAPI.auditOkOp(_uc, "PAL门户设置", "create", "新建主题风格模块轮播图");
		}
	}
	
	private boolean isPlainFileName(String fileName) {
		// Accepts a bare file name only. For example, "b.png" passes, while "a/b.png", "a\b.png",
		// "." and ".." are rejected.
		return fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0 && !".".equals(fileName) && !"..".equals(fileName);
	}
	
	public String removePublishGroupThemeData(String type, String fileName) {
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "portalTheme");
		// For logo the fileName is ignored and the whole logo folder is removed. For banner only
		// the named file is deleted. Other types, and banner requests with an empty or rejected
		// name, return an error.
		if("logo".equals(type)) {
			DCContext logoDcContext = null; 
			if(dcProfile != null) {
				logoDcContext = new DCContext(_uc, dcProfile, "portal", "logo"); 
			}
			if (logoDcContext != null){
				UtilFile.removeFile(new File(logoDcContext.getPath()));
			}
			
			if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) { //是否记录操作日志
				CoEOpLogAPI.auditOkOp(_uc, "PAL门户设置", "delete", "删除主题风格模块logo");
			}
			return ResponseObject.newOkResponse().toString();
		} else if("banner".equals(type) && UtilString.isNotEmpty(fileName) && isPlainFileName(fileName)) {
			DCContext bannerDcContext = null; 
			if(dcProfile != null) {
				bannerDcContext = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal", "portal", "banner", fileName);
				if(bannerDcContext != null) {
					bannerDcContext.delete();
				}
			}
			
			if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) { //是否记录操作日志
				CoEOpLogAPI.auditOkOp(_uc, "PAL门户设置", "delete", "删除主题风格模块轮播图");
			}
			return ResponseObject.newOkResponse().toString();
		}
		return ResponseObject.newErrResponse("删除失败").toString();
	}
}
