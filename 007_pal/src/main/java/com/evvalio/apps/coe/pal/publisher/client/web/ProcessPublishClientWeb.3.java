package com.evvalio.apps.coe.pal.publisher.client.web;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.portal.skins.AbstPortalSkins;
import com.evvalio.bpms.commons.portal.skins.PortalSkinsInterface;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Portal skin page that renders the publisher client's process tree and search home pages for the
 * current session user held in _uc, and collects per-user permission sets of repository files.
 */
public class ProcessPublishClientWeb extends AbstPortalSkins implements PortalSkinsInterface{
	private UserContext _uc;

	private String getRelationPublishedControlIds(String wsId, String pid, String methodId) {
		List<PALRepositoryModel> standardList = new ArrayList<>();
		PALRepositoryQueryAPIManager.getInstance().getAllPublishedPalRepositoryModelsByPid(wsId, pid, standardList);
	
		String ids = "";
		// The pid itself is always the first entry, so the result is never empty; with pid "p1"
		// and children "a","b" the output is 'p1','a','b', quoted for use as an SQL IN list.
		StringBuilder sbStandardIds = new StringBuilder("'"+pid+"'");
		if (standardList != null && standardList.size() > 0) {
			for (PALRepositoryModel model : standardList) {
				// A null or empty methodId keeps every published child; otherwise only children
				// whose method id matches exactly are appended.
				if (methodId != null && !"".equals(methodId)) {
					if (!methodId.equals(model.getMethodId()))
						continue;
				}
				sbStandardIds.append(",'").append(model.getId()).append("'");
			}
		}
		ids = sbStandardIds.toString();
		return ids;
	}
	
	/**
	 * Builds the manage home tree: one non-checkable, collapsed root node per category, followed
	 * by that category's root repository files for the user's department.
	 */
	public String getManageHome(String wsId, String categorys) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", _uc.getSessionId());
		JSONArray treeData = new JSONArray();
		// An empty wsId falls back to the DEFAULT_WSID property of the PAL app.
		if (UtilString.isEmpty(wsId)) {
			wsId = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "DEFAULT_WSID");
		}
		result.put("wsId", wsId);
		// categorys must be non-null; "a, b" yields the categories "a" and "b" after trimming, and
		// an empty string yields one category "".
		String[] categoryArray = categorys.split(",");
		for (String category : categoryArray) {
			category = category.trim();
			JSONObject categoryRoot = new JSONObject();
			categoryRoot.put("id", category);
			categoryRoot.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal",category));
			categoryRoot.put("open", false);
			categoryRoot.put("nocheck", true);
			treeData.add(categoryRoot);
			List<PALRepositoryModel> list = PALRepositoryQueryAPIManager.getInstance()
			.getRootPALRepositoryModelsByDeptId(_uc.getUID(), wsId, null, category, true, false);
			List<PALRepositoryModel> newList = new ArrayList<PALRepositoryModel>();
			for (PALRepositoryModel process : list) {
				// The cast assumes the query returns PALRepositoryModelImpl instances;
				// re-parenting each file to the category id hangs it under the category root node
				// in the tree.
				PALRepositoryModelImpl newProcess = (PALRepositoryModelImpl) process;
				newProcess.setNewParentId(category);
				newList.add(newProcess);
			}
			treeData.addAll(PALRepositoryQueryAPIManager.getInstance().list2Json(_uc, newList, true, false));
		}
		
		result.put("treeData", treeData);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.sso.manage.home.html", result);
	}
	
	/**
	 * Same tree as the manage home but built from a repository search per category, and also
	 * returns the comma-joined ids of every file found in filePerms.
	 */
	public String getManageSearchHome(String wsId, String categorys) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", _uc.getSessionId());
		if (UtilString.isEmpty(wsId)) {
			wsId = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "DEFAULT_WSID");
		}
		JSONArray treeData = new JSONArray();
		PALRepositoryQueryAPIManager manager = PALRepositoryQueryAPIManager.getInstance();
		PALRepository dao = new PALRepository();
		String[] categoryList = categorys.split(",");
		StringBuilder filePerms=new StringBuilder("");
		for (String category : categoryList) {
			category = category.trim();
			JSONObject root = new JSONObject();
			root.put("id", category);
			root.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal",category));
			root.put("open", false);
			treeData.add(root);
			List<PALRepositoryModel> repositoryModelList = dao.searchRepositoryList(wsId, null, null, "", -1, null,
					null, null, null, null, null, -1, null, category, null, false, true, "", "", -1,null,"PLNO");
			for(PALRepositoryModel model:repositoryModelList) {
				// Each id is followed by a comma, so filePerms ends with a trailing comma, for
				// example "id1,id2,"; it stays empty when no file matches.
				filePerms.append(model.getId()).append(",");
			}
			List<PALRepositoryModel>	 newList = manager.setNewPid(repositoryModelList);
			treeData.addAll(manager.list2Json(_uc, newList, false, true));
		}
		
		result.put("treeData", treeData);
		result.put("filePerms", filePerms);
		result.put("wsId", wsId);
		result.put("processRootId", SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher", "processRootId"));
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.sso.search.home.html", result);
	}
		

	/**
	 * Variant of the search home that keeps only files whose securityclass equals '内部' or '外部公开',
	 * merged from two separate searches.
	 */
	public String getManageSearchHomeCondition(String wsId, String categorys) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", _uc.getSessionId());
		if (UtilString.isEmpty(wsId)) {
			wsId = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "DEFAULT_WSID");
		}
		JSONArray treeData = new JSONArray();
		PALRepositoryQueryAPIManager manager = PALRepositoryQueryAPIManager.getInstance();
		PALRepository dao = new PALRepository();
		String[] categoryList = categorys.split(",");
		StringBuilder filePerms=new StringBuilder("");
		for (String category : categoryList) {
			category = category.trim();
			JSONObject root = new JSONObject();
			root.put("id", category);
			root.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal",category));
			root.put("open", false);
			treeData.add(root);
			JSONArray params = new JSONArray();
			JSONObject param1 = new JSONObject();
			param1.put("key", "securityclass");
			// The value carries its own comparison operator, so the search layer is expected to
			// append it directly after the key.
			param1.put("value", "='内部'");
			params.add(param1);
			List<PALRepositoryModel> repositoryModelList = dao.searchRepositoryList(wsId, null, null, "", -1, null,
					null, null, null, null, null, -1, null, category, null, false, true, "", "", -1,params,"PLNO");
			
			params = new JSONArray();
			JSONObject param2 = new JSONObject();
			param2.put("key", "securityclass");
			param2.put("value", "='外部公开'");
			params.add(param2);
			
			// The second result is appended to the first, so a file matching both searches would
			// be listed twice; order is internal first, then public.
			repositoryModelList.addAll(dao.searchRepositoryList(wsId, null, null, "", -1, null,
					null, null, null, null, null, -1, null, category, null, false, true, "", "", -1,params,"PLNO"));
			
			
			for(PALRepositoryModel model:repositoryModelList) {
				filePerms.append(model.getId()).append(",");
			}
			List<PALRepositoryModel>	 newList = manager.setNewPid(repositoryModelList);
			treeData.addAll(manager.list2Json(_uc, newList, false, true));
		}
		
		result.put("treeData", treeData);
		result.put("filePerms", filePerms);
		result.put("wsId", wsId);
		result.put("processRootId", SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher", "processRootId"));
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.sso.search.home.html", result);
	}
	
	private boolean isEmpty(List<?> list) {
		return list == null || list.size() == 0;
	}
	

	/**
	 * Collects ids of files the user may see through user or role bindings in the shape relation
	 * cache, plus files the user is duty person for in the given category across normal
	 * workspaces.
	 */
	private Set<String> getAwsOrgPermRepositoryByUser(UserContext uc, String category, boolean isPublish) {
		Set<String> result = new HashSet<String>();
		String userId = uc.getUID();
		Set<String> roleIds = new HashSet<String>();
		RoleModel roleModel = uc.getRoleModel();
		// The user's own role plus every role from the user map make up the set of roles checked
		// against role bindings.
		roleIds.add(roleModel.getId());
		List<UserMapModel> userMapModels = UserMapCache.getMapListOfUser(userId);
		if(!isEmpty(userMapModels)) {
			for(UserMapModel role : userMapModels) {
				roleIds.add(role.getRoleId());
			}
		}
		
		List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByRelationShapeId("00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000");
		if(!isEmpty(list)) {
			for(DesignerShapeRelationModel model : list) {
				// Each relation text is parsed as JSON with "type" and "id" fields; an empty
				// category matches any method category.
				JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
				if("user".equalsIgnoreCase(object.getString("type")) && uc.getUID().equals(object.getString("id")))
				{
					PALRepositoryModel p = (PALRepositoryModel) PALRepositoryCache.getCache().get(model.getFileId());
					if(p != null) 
					{
						// With isPublish set, unpublished files are skipped; otherwise publish
						// state is ignored.
						if(isPublish)
						{
							if(p.isPublish())
							{
								if(UtilString.isEmpty(category)) {
									result.add(p.getId());
								}
								else if(p.getMethodCategory().equals(category)) {
									result.add(p.getId());
								}
							}
						}
						else {
							if(UtilString.isEmpty(category)) {
								result.add(p.getId());
							}
							else if(p.getMethodCategory().equals(category)) {
								result.add(p.getId());
							}
						}
					}
				}
				if("role".equalsIgnoreCase(object.getString("type")) && roleIds.contains(object.getString("id")))
				{
					PALRepositoryModel p = (PALRepositoryModel) PALRepositoryCache.getCache().get(model.getFileId());
					if(p != null) 
					{
						if(isPublish)
						{
							if(p.isPublish())
							{
								if(UtilString.isEmpty(category)) {
									result.add(p.getId());
								}
								else if(p.getMethodCategory().equals(category)) {
									result.add(p.getId());
								}
							}
						}
						else {
							if(UtilString.isEmpty(category)) {
								result.add(p.getId());
							}
							else if(p.getMethodCategory().equals(category)) {
								result.add(p.getId());
							}
						}
					}
				}
				
			}
		}
		
		
		CoeWorkSpace workSpace = new CoeWorkSpace();
		List<CoeWorkSpaceModel> wsList = workSpace.getNormalCoeWorkSpaceModelRecodes();
		if(!isEmpty(wsList)) {
			for(CoeWorkSpaceModel model: wsList) {
				Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(model.getUUId());
				while(iterator.hasNext()) {
					PALRepositoryModel pModel = iterator.next();
					// Unlike the binding checks above, this duty-person part compares category
					// directly, so an empty or null category never matches a non-empty method
					// category.
					if(pModel != null && pModel.getMethodCategory().equals(category))
					{
						if(userId.equals(pModel.getDutyUser()))
						{
							if(isPublish) {
								if(pModel.isPublish()) {
									result.add(pModel.getId());
								}
							}else {
								result.add(pModel.getId());
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Same as getAwsOrgPermRepositoryByUser but without the duty-person part, so only user and
	 * role bindings count.
	 */
	private Set<String> getAwsOrgPermRealtionRepositoryByUser(UserContext uc, String category, boolean isPublish) {
		Set<String> result = new HashSet<String>();
		String userId = uc.getUID();
		Set<String> roleIds = new HashSet<String>();
		RoleModel roleModel = uc.getRoleModel();
		roleIds.add(roleModel.getId());
		List<UserMapModel> userMapModels = UserMapCache.getMapListOfUser(userId);
		if(!isEmpty(userMapModels)) {
			for(UserMapModel role : userMapModels) {
				roleIds.add(role.getRoleId());
			}
		}
		
		List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByRelationShapeId("00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000");
		if(!isEmpty(list)) {
			for(DesignerShapeRelationModel model : list) {
				JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
				if("user".equalsIgnoreCase(object.getString("type")) && uc.getUID().equals(object.getString("id")))
				{
					PALRepositoryModel p = (PALRepositoryModel) PALRepositoryCache.getCache().get(model.getFileId());
					if(p != null) 
					{
						if(isPublish)
						{
							if(p.isPublish())
							{
								if(UtilString.isEmpty(category)) {
									result.add(p.getId());
								}
								else if(p.getMethodCategory().equals(category)) {
									result.add(p.getId());
								}
							}
						}
						else {
							if(UtilString.isEmpty(category)) {
								result.add(p.getId());
							}
							else if(p.getMethodCategory().equals(category)) {
								result.add(p.getId());
							}
						}
					}
				}
				if("role".equalsIgnoreCase(object.getString("type")) && roleIds.contains(object.getString("id")))
				{
					PALRepositoryModel p = (PALRepositoryModel) PALRepositoryCache.getCache().get(model.getFileId());
					if(p != null) 
					{
						if(isPublish)
						{
							if(p.isPublish())
							{
								if(UtilString.isEmpty(category)) {
									result.add(p.getId());
								}
								else if(p.getMethodCategory().equals(category)) {
									result.add(p.getId());
								}
							}
						}
						else {
							if(UtilString.isEmpty(category)) {
								result.add(p.getId());
							}
							else if(p.getMethodCategory().equals(category)) {
								result.add(p.getId());
							}
						}
					}
				}
				
			}
		}
		return result;
	}
	
	/**
	 * Returns only files in the given category, across all normal workspaces, whose duty user is
	 * the current user, filtered by publish state when isPublish is set.
	 */
	private Set<String> getPermRepositoryByDutyPerson(UserContext uc, String category, boolean isPublish) {
		Set<String> result = new HashSet<String>();
		String userId = uc.getUID();
		CoeWorkSpace workSpace = new CoeWorkSpace();
		List<CoeWorkSpaceModel> wsList = workSpace.getNormalCoeWorkSpaceModelRecodes();
		if(!isEmpty(wsList)) {
			for(CoeWorkSpaceModel model: wsList) {
				Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(model.getUUId());
				while(iterator.hasNext()) {
					PALRepositoryModel pModel = iterator.next();
					if(pModel != null && pModel.getMethodCategory().equals(category))
					{
						if(userId.equals(pModel.getDutyUser()))
						{
							if(isPublish) {
								if(pModel.isPublish()) {
									result.add(pModel.getId());
								}
							}else {
								result.add(pModel.getId());
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Collects files bound to the given department; deptId must be non-null.
	 */
	private Set<String> getAwsOrgPermRepositoryByDept(UserContext uc, String category, String deptId, boolean isPublish) {
		Set<String> result = new HashSet<String>();
		List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByRelationShapeId("00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000");
		if(!isEmpty(list)) {
			for(DesignerShapeRelationModel model : list) {
				JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
				if("department".equalsIgnoreCase(object.getString("type")) && deptId.equals(object.getString("id")))
				{
					PALRepositoryModel p = (PALRepositoryModel) PALRepositoryCache.getCache().get(model.getFileId());
					// This outer check already requires the file to be published, so the isPublish
					// flag below never admits unpublished files.
					if(p != null && p.isPublish()) 
					{
						if(isPublish)
						{
							if(p.isPublish())
							{
								if(UtilString.isEmpty(category)) {
									result.add(p.getId());
								}
								else if(p.getMethodCategory().equals(category)) {
									result.add(p.getId());
								}
							}
						}
						else {
							if(UtilString.isEmpty(category)) {
								result.add(p.getId());
							}
							else if(p.getMethodCategory().equals(category)) {
								result.add(p.getId());
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	// 内部作流程权限的工作空间
	private Set<String> getAwsOrgPermWsByUser(UserContext uc, String category) {
		Set<String> wsIds = new HashSet<String>();
		// Only published files count, and a workspace is kept only while it is still active.
		Set<String> repositoryIds = getAwsOrgPermRepositoryByUser(uc, category, true);
		for(String repositoryId: repositoryIds) {
    		PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(repositoryId);
    		if(model != null && PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(model.getWsId()))
    			wsIds.add(model.getWsId());
    	}
		return wsIds;
	}
	
	/*********
	 * PAL权限工作空间 wsList 其数据结构为 map.put("wsId": id) map.put("wsName": name)
	 * 
	 * 
	 * @param uc
	 * @param roleId
	 * @return
	 */
	private List<Map<String, String>> getPermRepositoryVersionIdByUser(UserContext uc, String roleId) {
		PALRepository dao = new PALRepository();
		// Workspaces from the publish-role query with inactive ones removed; the list may be null
		// when the query returns null.
		List<Map<String, String>> wsList = dao.getWorkSpaceListByPublishRole(roleId, true, true);
		if (null != wsList && wsList.size() > 0) {
			List<Map<String, String>> removeList = new ArrayList<Map<String, String>>();
			for (Map<String, String> ws : wsList) {
        	    boolean isActive = PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(ws.get("wsId"));
        	    if(!isActive) {
        	    	removeList.add(ws);
        	    }
        	}
        	// Removal is collected first and applied after the loop to avoid modifying the list
        	// while iterating it.
        	wsList.removeAll(removeList);
		}
		return wsList;
	}
	
	
	/**
	 * Combines the publish-role workspaces with workspaces reached through organization bindings,
	 * without duplicates by wsId, and never returns null.
	 */
	private List<Map<String, String>> getPalAndAwsPermRepositoryVersionIdByUser(UserContext uc, String roleId, String category) {
		PALRepository dao = new PALRepository();
		List<Map<String, String>> wsList = dao.getWorkSpaceListByPublishRole(roleId, false, true);
		if (null != wsList && wsList.size() > 0) {
			List<Map<String, String>> removeList = new ArrayList<Map<String, String>>();
			for (Map<String, String> ws : wsList) {
	    	    boolean isActive = PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(ws.get("wsId"));
	    	    if(!isActive) {
	    	    	removeList.add(ws);
	    	    }
	    	}
	    	wsList.removeAll(removeList);
		}
		// Guarded here because the organization workspaces below are appended to this list.
		if(wsList==null) {
			wsList = new ArrayList<Map<String, String>>();
		}
		Set<String> wsIds = getAwsOrgPermWsByUser(uc, category);
		if(wsIds.size()>0) {
			Set<String> temp = new HashSet<String>();
			for(Map<String, String> ws : wsList) {
				temp.add(ws.get("wsId"));
			}
			CoeWorkSpace wsDao = new CoeWorkSpace();
			for(String wsId : wsIds) {
				// Workspaces already in the list are skipped; those whose record cannot be loaded
				// are dropped.
				if(!temp.contains(wsId)) {
					CoeWorkSpaceModel model = wsDao.getInstance(wsId);
					if(model!=null) {
						Map<String, String> result = new HashMap<String, String>();
						result.put("wsId", model.getUUId());
						result.put("wsName", model.getWsName());
						wsList.add(result);
					}
				}
			}
		}
		return wsList;
	}
	

	/**
	 * Returns roleId, the limit count c and whether a limit applies.
	 */
	private JSONObject getXPagesBasicParam(UserContext uc, String count) {
		String isIntegrationAWSUser = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher", "isIntegrationAWSUser");
		String roleId = "";
		// When isIntegrationAWSUser is exactly "false", role "0" is used instead of the user's
		// role.
		if ("false".equals(isIntegrationAWSUser)) {
			roleId = "0";
		} else {
			roleId = uc.getRoleModel().getId();
		}
		boolean limit = true;
		int c = 0;
		if (!UtilString.isEmpty(count)) {
			// A non-numeric count throws NumberFormatException; an empty count gives c = 0 with
			// limit false.
			c = Integer.parseInt(count);
		} else {
			limit = false;
		}
		JSONObject object = new JSONObject();
		object.put("roleId", roleId);
		object.put("c", c);
		object.put("limit", limit);
		return object;
	}
}
