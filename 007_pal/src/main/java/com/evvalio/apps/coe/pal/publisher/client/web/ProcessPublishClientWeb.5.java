package com.evvalio.apps.coe.pal.publisher.client.web;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishListHistory;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.skins.AbstPortalSkins;
import com.evvalio.bpms.commons.portal.skins.PortalSkinsInterface;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.IteratorUtils;

public class ProcessPublishClientWeb extends AbstPortalSkins implements PortalSkinsInterface {
	private UserContext _uc;

    /**
     * Returns the workspace's published process entries the role may see, ordered by orderIndex. A
     * top-level model is listed when it is itself visible, or when any descendant is visible; in
     * that case the parent's id and name are still used. The loop stops once three entries have
     * been collected.
     */
    private JSONArray getUsedModelsByPid(String roleId, String wsId, String parentId) {
    	JSONArray result=new JSONArray();
    	if (!UtilString.isEmpty(wsId)) {
    		List<PALRepositoryModel> list= IteratorUtils.toList(PALRepositoryCache.getByPid(wsId, "process"));
    		list = filterPublisherData(list);
    		if (list != null&&list.size()>0) {
    			Collections.sort(list, new Comparator<PALRepositoryModel>() {
    				@Override
    				public int compare(PALRepositoryModel arg0, PALRepositoryModel arg1) {
    					return arg0.getOrderIndex() > arg1.getOrderIndex() ? 1 : (arg0.getOrderIndex() < arg1.getOrderIndex() ? -1 : 0);
    				}
    			});
    			PALRepository dao = new PALRepository();
    			// The workspace id is wrapped in single quotes because the DAO takes it as an SQL
    			// in-list fragment.
    			Set<String> idSet = dao.getRepositoryVersionIdListByPublishRole(roleId, "'"+wsId+"'","process");
    			// Models visible through org permissions are merged into the role's visible set
    			// before matching.
    			Set<String> relationAwsIdSet=getAwsOrgPermRepositoryByUser(_uc, "process", true);
    			if (relationAwsIdSet!=null && relationAwsIdSet.size()>0) {
					for(String awsId:relationAwsIdSet) {
						idSet.add(awsId);	
					}			
				}		
    			int index=0;
    			for(PALRepositoryModel model:list) {
    				boolean flag=false;
    				if (model.isPublish() && idSet.contains(model.getVersionId())) {
    					JSONObject object=new JSONObject();
    					object.put("id", model.getId());
    					object.put("name", model.getName());
    					result.add(object);
    					index++;
    					flag=true;
    				}else {
    					Set<String> ids=new HashSet<String>();
    					List<PALRepositoryModel> subList=new ArrayList<PALRepositoryModel>();
    					// ids is passed in fresh for each model, so descendant collection starts
    					// clean every time.
    					PALRepositoryCache.getAllChildrenModelsByPid(wsId, model.getId(), subList, ids);
    					if (subList!=null && subList.size()>0) {
    						for(PALRepositoryModel childrenModel:subList) {
    							if (childrenModel.isPublish() && idSet.contains(childrenModel.getVersionId())) {
    								JSONObject object=new JSONObject();
    		    					object.put("id", model.getId());
    		    					object.put("name", model.getName());
    		    					result.add(object);
    		    					index++;
    		    					flag=true;
    		    					break;
								}
							}    						
    					}   	
    				}
    				// flag makes the break happen only right after an entry is added, so at most
    				// three entries are returned.
    				if (index>=3&&flag) {
						break;
					}
    			}
    		}
    	}
    	return result;
    }

    public String search(UserContext uc, String text, String type, String templateId, String wsId) {
        Map<String, Object> result = new HashMap<>();
        result.put("sid", uc.getSessionId());
        result.put("uid", uc.getUID());
        result.put("text", text);
        result.put("type", type);
        result.put("templateId", templateId);
      //获取用户的角色
		JSONObject param = getXPagesBasicParam(uc, null);
		String roleId = param.getString("roleId");
		//获取当前登陆角色下的体系
		List<Map<String, String>> wsList = getPalAndAwsPermRepositoryVersionIdByUser(uc,roleId,null);
		JSONArray ws = new JSONArray();
	      if (wsList != null&&wsList.size()>0) {
	          for (int i = 0; i < wsList.size(); i++) {
	              JSONObject object = new JSONObject();
	              object.put("id", wsList.get(i).get("wsId"));
	              object.put("text",wsList.get(i).get("wsName"));
	              // Only the workspace matching the requested wsId is marked for initial display.
	              // A null wsId marks none.
	              if (wsId != null&&wsId.equals(wsList.get(i).get("wsId"))) {
	            	  object.put("initDisplay", "1");
				} else {
					object.put("initDisplay", "0");
				}
	              ws.add(object);
	          }
	      }
          result.put("ws", ws);
          JSONArray scope = new JSONArray();
          JSONObject object = new JSONObject();
          object.put("name", "已发布文件");
          object.put("type", "all");
          scope.add(object);
          //资讯
          String sourceAppId = "com.evvalio.apps.coe.pal.publisher";
          String aslp = "aslp://com.evvalio.apps.addons.xpages/queryCwListByTemplateId";
          Map<String, Object> params = new HashMap<>();
          params.put("templateId", templateId);
          params.put("sid", uc.getSessionId());
          AppAPI appAPI = SDK.getAppAPI();
          ResponseObject xpagesList = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
          // Expects the ASLP response data to contain cwList. Each item's first subList entry
          // supplies the name and url.
          JSONObject data = JSONObject.parseObject(xpagesList.toDataString());
          JSONArray cwList = data.getJSONArray("cwList");
          for (int i = 0; i < cwList.size(); i++) {
              JSONObject obj = cwList.getJSONObject(i).getJSONArray("subList").getJSONObject(0);
              JSONObject obj2 = new JSONObject();
              // Banner items are skipped. For a url such as "...publisher_xpages_news_msg..." the
              // scope type is the text between "xpages_" and "_msg", here "news".
              if (!obj.getString("cwUrl").contains("com.evvalio.apps.publisher_xpages_banner_msg")) {
            	  obj2.put("name", obj.getString("cwName"));
                  String url = obj.getString("cwUrl");
                  if(url.contains("com.evvalio.apps.publisher_xpages_")) {
                  	String type2 = url.substring(url.indexOf("xpages_") + 7, url.indexOf("_msg"));
                  	obj2.put("type", type2);
                      scope.add(obj2);
                  }
			}
          }
          
          result.put("scope", scope);
          JSONObject logoObject = getLogoImgPath(uc);
          result.put("logoImgPath", logoObject.getString("src"));
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.search.html", result);
    }

    public String searchData(UserContext uc, String searchText, String searchType, String searchWsId, int start, int pageLimit) {
		JSONObject param = getXPagesBasicParam(uc, null);
		// 获取用户的角色
		String roleId = param.getString("roleId");
		
		//获取当前登陆角色下的体系
		String wsIdsql="";
		// wsIdsql becomes a comma-separated quoted list, for example "'a','b'". For a specific
		// searchWsId, it is set only if the user may see that workspace; otherwise it stays empty.
		if (UtilString.isEmpty(searchWsId)) {
			List<Map<String, String>> wsList = getPalAndAwsPermRepositoryVersionIdByUser(uc,roleId,null);
			if (wsList != null && wsList.size() > 0) {
				StringBuffer wsIds = new StringBuffer();
				for (Map<String, String> map : wsList) {
					wsIds.append("'").append(map.get("wsId")).append("'").append(",");
				}
				if (wsIds.length() > 0) {
					wsIdsql = wsIds.substring(0, wsIds.length() - 1);
				}
			}
		} else {
			List<Map<String, String>> wsList = getPalAndAwsPermRepositoryVersionIdByUser(uc,roleId,null);
			if (wsList != null && wsList.size() > 0) {
				for (Map<String, String> map : wsList) {
					if (searchWsId.equals(map.get("wsId"))) {
						wsIdsql = "'" + map.get("wsId") + "'";
						break;
					}
				}
			}
		}
		
        // "common" and "frequency" use dedicated queries restricted to processes. The other types
        // map to a category for the generic query, and unknown types fall through to publish
        // notifications.
        switch (searchType) {
            case "all":
                return getAllPublishedData(searchText, wsIdsql,roleId, start, pageLimit, null);
            case "common":
                return getPublishedCommonData(searchText,wsIdsql,roleId,start, pageLimit, "process");
            case "frequency":
                return getPublishedFrequencyData(searchText,wsIdsql,roleId,start, pageLimit,"process");
            case "system":
                return getAllPublishedData(searchText,wsIdsql,roleId, start, pageLimit,"itsystem");
            case "data":
                return getAllPublishedData(searchText,wsIdsql,roleId, start, pageLimit,"data");
            case "control":
                return getAllPublishedData(searchText, wsIdsql,roleId,start, pageLimit,"control");
            case "org":
                return getAllPublishedData(searchText,wsIdsql, roleId, start, pageLimit,"org");
            case "processmap":
                return getAllPublishedData(searchText,wsIdsql, roleId, start, pageLimit,"process");
            default:
                return getPublishNotificationData(searchText, wsIdsql,roleId, start, pageLimit, null);
        }
    }
    
    //获取发布通知的数据
	private String getPublishNotificationData(String searchText, String wsIdsql, String roleId, int start, int pageLimit, String category) {
		ResponseObject ro = ResponseObject.newOkResponse();
		PublishListHistory dao = new PublishListHistory();
		List<JSONObject> modelList=dao.getPublishListHistoryByRole(roleId,null,wsIdsql,searchText);
		PALRepository repository=new PALRepository();
		Set<String> palVersionIds =repository.getPalVersionIdByroleId(roleId);
		Set<String> palProcessIds=new HashSet<String>();
		//最终符合条件的process的id
		for(String versionId:palVersionIds) {
			List<PALRepositoryModel> list=PALRepositoryCache.getByVersionId(versionId);
			if (!isEmpty(list)) {
				for(PALRepositoryModel model:list) {
					palProcessIds.add(model.getId());
				}
			}
		}
		//获取aws中对于组织架构权限的process 的id
		Set<String> awsProcessIds=getAwsOrgPermRepositoryByUser(_uc,null,true);
		//把aws中对于组织架构的repository转换为绑定PAL
		for(String id:awsProcessIds) {
			// The cache lookup is cast and dereferenced directly, so every id returned here must
			// be present in PALRepositoryCache.
			String tempVer =((PALRepositoryModel) PALRepositoryCache.getCache().get(id)).getVersionId();
			if (!palProcessIds.contains(tempVer)) {
				palProcessIds.add(tempVer);
			}
		}
		List<JSONObject> list=new ArrayList<JSONObject>();
		for(JSONObject object:modelList) {
			String repositoryId=object.getString("repositoryId");
			// History rows are matched against version ids here: palProcessIds holds both
			// repository ids from the role's versions and version ids from the org permission set.
			if (palProcessIds.contains(repositoryId)) {
				list.add(object);
			}
		}
		List<JSONObject> subList = null;
		// Manual paging over the filtered list. Example: size 25, start 20, pageLimit 10 gives end
		// 30 > 25, so items 20..24 are returned. With start at or past size, the page is empty.
		// The reported count is the page size, not the total.
		int end = start + pageLimit;
		// With an empty list, size-1 is -1, so any start >= 0 takes the empty branch.
		if (start > list.size() - 1) {
			subList = new ArrayList<JSONObject>();
		} else if (list.size() >= end) {
			subList = list.subList(start, end);
		} else {
			subList = list.subList(start, list.size());
		}
		JSONArray result = new JSONArray();
		for (JSONObject object:subList) {
			JSONObject object2=new JSONObject();
			String repositoryId=object.getString("repositoryId");
			//得到当前的走了发布流程的model
			PALRepositoryModel palModel=(PALRepositoryModel) PALRepositoryCache.getCache().get(repositoryId);
			object2.put("id", palModel.getId());
			object2.put("version", palModel.getVersion());
			String userName="";
			if (UserCache.getModel(object.getString("userId"))!=null) {
				userName=UserCache.getModel(object.getString("userId")).getUserName();
			}
			String actionType=object.getString("actionType");
			String intro="";
			// Any action type other than "N" or "C" is labelled as disabled.
			switch (actionType) {
			case "N":
				intro="新发布";
				break;
			case "C":
				intro="变更";
				break;			
			default:
				intro="停用";
				break;
			}
			object2.put("name", palModel.getName()+"["+intro+"]");
			object2.put("user", userName);
			object2.put("dept", getDeptPath(object.getString("userId")));
			object2.put("date", object.getTimestamp("publishDate"));	
			object2.put("desc", object.getString("publishDesc"));
			object2.put("isPublish", palModel.isPublish()?"1":"0");
			object2.put("taskId", object.containsKey("taskId")?object.getString("taskId"):"");
			StringBuilder sBuilder = new StringBuilder();
			Set<String> idSets=new HashSet<String>();
			sBuilder.append(palModel.getName());
			idSets.add(palModel.getId());
			getFilePath(palModel, sBuilder,idSets);
			object2.put("path", sBuilder.toString());
			result.add(object2);
		}
		ro.put("data", result);
		ro.put("count", result.size());
		return ro.toString();
	}
	
	/**
	 * Returns "" for an empty userId. For a non-empty one, the result is the user's department
	 * prefixed by its ancestors, each followed by "&gt;".
	 */
	private String getDeptPath(String userId) {
		StringBuilder sBuilder=new StringBuilder();
		Set<String> idSets=new HashSet<String>();
		if (!UtilString.isEmpty(userId)) {
			DepartmentModel model=SDK.getORGAPI().getDepartmentByUser(userId);
			sBuilder.append(model.getName());
			idSets.add(model.getId());
			getDeptPath(model, sBuilder,idSets);
		}	
		return sBuilder.toString();
	}
	
	/**
	 * Prepends ancestor department names until the department with id "0" is reached. idSets stops
	 * a cycle, and a missing parent ends the path silently without a root prefix.
	 */
	private void getDeptPath(DepartmentModel model,StringBuilder sBuilder,Set<String> idSets) {
		if(!"0".equals(model.getId())) {
			if (!idSets.contains(model.getParentDepartmentId())) {//防死循环
				String parentId =model.getParentDepartmentId();
				DepartmentModel parentModel=SDK.getORGAPI().getDepartmentById(parentId);
				if (parentModel!=null) {
					sBuilder.insert(0, parentModel.getName() + "&gt;");
					idSets.add(parentModel.getId());
					getDeptPath(parentModel, sBuilder,idSets);
				}
			}
		}else {
			// The root department's own name is prepended, so a path reaching "0" starts with the
			// root name.
			sBuilder.insert(0, model.getName() + "&gt;");
		}
	}
    
	private String getPublishedFrequencyData(String searchText,String wsIdsql,String roleId, int start, int pageLimit,String category) {
		ResponseObject ro = ResponseObject.newOkResponse();
		PALRepository dao = new PALRepository();
		List<PALRepositoryModel> list = dao.getRepositoryFrequencyListByPublishRole(wsIdsql,roleId,searchText,category);
		if (list == null) {
			list = new ArrayList<PALRepositoryModel>();
		}
		Set<String> idSet = new HashSet<String>();
		for (PALRepositoryModel model : list) {
			idSet.add(model.getId());
		}
		boolean flag=false;
		Set<String> awsProcessIds = getAwsOrgPermRepositoryByUser(_uc, category, true);
		if (awsProcessIds != null && awsProcessIds.size() > 0) {
			for (String processId : awsProcessIds) {
				PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(processId);
				// Org-permitted models are appended only when their workspace id occurs in the
				// quoted wsIdsql text, the name contains searchText, and they are not already
				// listed. A null searchText would throw here.
				if (model != null &&(wsIdsql.indexOf(model.getWsId())>-1)&& !idSet.contains(model.getId()) && (model.getName().indexOf(searchText) > -1)) {
					list.add(model);
					idSet.add(model.getId());
					flag=true;
				}
			}
		}
		// The list is re-sorted only when entries were appended, so DAO order is otherwise kept.
		if (flag) {
			Collections.sort(list, new MyComparator());
		}

		List<PALRepositoryModel> subList = null;
		int end = start + pageLimit;
		if (start > list.size() - 1) {
			subList = new ArrayList<PALRepositoryModel>();
		} else if (list.size() >= end) {
			subList = list.subList(start, end);
		} else {
			subList = list.subList(start, list.size());
		}
		JSONArray result = assembleData(subList);
		ro.put("data", result);
		ro.put("count", result.size());
		return ro.toString();
	}

	private String getPublishedCommonData(String searchText, String wsIdsql, String roleId, int start, int pageLimit, String category) {
		ResponseObject ro = ResponseObject.newOkResponse();
		PALRepository dao = new PALRepository();
		List<PALRepositoryModel> list = dao.getRepositoryCommonListByPublishRole(wsIdsql, roleId, searchText,category);
		if (list == null) {
			list = new ArrayList<PALRepositoryModel>();
		}
		Set<String> idSet = new HashSet<String>();
		for (PALRepositoryModel model : list) {
			idSet.add(model.getId());
		}
		boolean flag = false;
		Set<String> awsProcessIds = getAwsOrgPermRepositoryByUser(_uc, category, true);
		if (awsProcessIds != null && awsProcessIds.size() > 0) {
			for (String processId : awsProcessIds) {
				PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(processId);
				if (model != null &&(wsIdsql.indexOf(model.getWsId())>-1)&& !idSet.contains(model.getId()) && (model.getName().indexOf(searchText) > -1)) {
					list.add(model);
					idSet.add(model.getId());
					flag = true;
				}
			}
		}
		if (flag) {
			Collections.sort(list, new MyComparator());
		}
		List<PALRepositoryModel> subList = null;
		int end = start + pageLimit;
		if (start > list.size() - 1) {
			subList = new ArrayList<PALRepositoryModel>();
		} else if (list.size() >= end) {
			subList = list.subList(start, end);
		} else {
			subList = list.subList(start, list.size());
		}
		JSONArray result = assembleData(subList);
		ro.put("data", result);
		ro.put("count", result.size());
		return ro.toString();
	}

	private String getAllPublishedData(String searchText,String wsIdsql, String roleId, int start, int pageLimit,String category) {
		ResponseObject ro = ResponseObject.newOkResponse();
		PALRepository dao = new PALRepository();
		List<PALRepositoryModel> list = dao.getRepositoryListByPublishRole( wsIdsql,roleId, searchText,category);
		if (list == null) {
			list = new ArrayList<PALRepositoryModel>();
		}
		Set<String> idSet = new HashSet<String>();
		for (PALRepositoryModel model : list) {
			idSet.add(model.getId());
		}
		boolean flag = false;
		Set<String> awsProcessIds = getAwsOrgPermRepositoryByUser(_uc, category, true);
		if (awsProcessIds != null && awsProcessIds.size() > 0) {
			for (String processId : awsProcessIds) {
				PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(processId);
				if (model != null &&(wsIdsql.indexOf(model.getWsId())>-1)&& !idSet.contains(model.getId()) && (model.getName().indexOf(searchText) > -1)) {
					list.add(model);
					idSet.add(model.getId());
					flag = true;
				}
			}
		}
		if (flag) {
			Collections.sort(list, new MyComparator());
		}

		List<PALRepositoryModel> subList = null;
		int end = start + pageLimit;
		if (start > list.size() - 1) {
			subList = new ArrayList<PALRepositoryModel>();
		} else if (list.size() >= end) {
			subList = list.subList(start, end);
		} else {
			subList = list.subList(start, list.size());
		}
		JSONArray result = assembleData(subList);
		ro.put("data", result);
		ro.put("count", result.size());
		return ro.toString();
	}

	/**
	 * Newer publish dates sort first. When either date is null or both are equal, ordering falls
	 * back to ascending level, then ascending orderIndex.
	 */
	private class MyComparator implements Comparator<PALRepositoryModel> {

		@Override
		public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
			Timestamp p1 = o1.getPublishDate();
			Timestamp p2 = o2.getPublishDate();
			if (p1 != null && p2 != null&&!p1.equals(p2)) {
				return p2.compareTo(p1);
			} else {
				int level1 = o1.getLevel();
				int level2 = o2.getLevel();

				if (level1 != level2) {
					return level1 - level2;
				} else {
					int order1 = o1.getOrderIndex();
					int order2 = o2.getOrderIndex();
					return order1 - order2;
				}
			}
		}
	}

	private JSONArray assembleData(List<PALRepositoryModel> list) {
		PublishListHistory pHistory = new PublishListHistory();
		JSONArray result = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			PALRepositoryModel model = list.get(i);
			// With no publish history, user, dept, date, desc and taskId are all blank strings.
			JSONObject object = pHistory.getLastPublishByModelId(model.getId());

			JSONObject object2 = new JSONObject();
			if (object != null) {
				String userId = object.getString("userId");
				String userName = "";
				if (UserCache.getModel(userId) != null) {
					userName = UserCache.getModel(userId).getUserName();
				}
				object2.put("user", userName);
				object2.put("dept", getDeptPath(userId));
				object2.put("date", object.getTimestamp("date"));
				object2.put("desc", UtilString.isEmpty(object.getString("desc"))?"":object.getString("desc"));
				object2.put("taskId", object.containsKey("taskId")?object.getString("taskId"):"");
			}else {
				object2.put("user", "");
				object2.put("dept", "");
				object2.put("date","");
				object2.put("desc", "");
				object2.put("taskId", "");
			}			
			object2.put("id", model.getId());
			object2.put("name", model.getName());
			object2.put("version", model.getVersion());
			StringBuilder sBuilder = new StringBuilder();
			Set<String> idSets=new HashSet<String>();
			sBuilder.append(model.getName());
			idSets.add(model.getId());
			getFilePath(model, sBuilder,idSets);
			object2.put("path", sBuilder.toString());			
			result.add(object2);
		}
		return result;
	}

	/**
	 * Builds the breadcrumb by walking parent links upward and prepending each name, so the root
	 * ends up first. A 36-character parent id is taken as a repository id; any other parent id is
	 * treated as an i18n key of the pal app and ends the walk. idSets holds the ids already
	 * visited, so a cycle in parent links stops instead of recursing forever.
	 */
	private void getFilePath(PALRepositoryModel model, StringBuilder sBuilder,Set<String> idSets) {
		if (model.getParentId().length() == 36) {
			if (!idSets.contains(model.getParentId())) {//防死循环
				String parentId =model.getParentId();
				PALRepositoryModel parentModel=(PALRepositoryModel) PALRepositoryCache.getCache().get(parentId);
				if (parentModel!=null) {
					sBuilder.insert(0, parentModel.getName() + "&gt;");
					idSets.add(parentModel.getId());
					getFilePath(parentModel, sBuilder,idSets);
				}
			}
		} else {
			sBuilder.insert(0,I18nRes.findValue("com.evvalio.apps.coe.pal", model.getParentId()) + "&gt;");
		}
	}
}
