package com.evvalio.apps.coe.pal.publisher.client.web;
import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishHistoryCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishCommonDao;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishFrequencyDao;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishListHistory;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishHistoryModel;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishListHistoryModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.skins.AbstPortalSkins;
import com.evvalio.bpms.commons.portal.skins.PortalSkinsInterface;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProcessPublishClientWeb extends AbstPortalSkins implements PortalSkinsInterface {

	/**
	 * Returns published models first, then in-use models whose versionId has no published model,
	 * so each version group appears once with its published model preferred. A null or empty list
	 * is returned as is.
	 */
	private List<PALRepositoryModel> filterPublisherData(List<PALRepositoryModel> list) {
		if(list != null && list.size() > 0) {
			List<PALRepositoryModel> tempList = new ArrayList<PALRepositoryModel>();
			Set<String> idSet = new HashSet<String>();
			for(PALRepositoryModel model : list) {
				if(model.isPublish()) {
					idSet.add(model.getVersionId());
					tempList.add(model);
				}
			}
			// This second pass runs after idSet is complete, so list order does not decide whether
			// an in-use model is skipped.
			for(PALRepositoryModel model : list) {
				if(model.isUse() && !idSet.contains(model.getVersionId())) {
					tempList.add(model);
				}
			}
			list = tempList;
		}
		return list;
	}
	
	/**
	 * 流程发布的列表查询
	 * @param uc
	 * @param count
	 * @return
	 */
	public String commonProcessQuery(UserContext uc, String count) {
		String category = "process";
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", uc.getSessionId());
		result.put("uid", uc.getUID());
		JSONObject param = getXPagesBasicParam(uc, count);
		String roleId = param.getString("roleId");
		boolean limit = param.getBooleanValue("limit");
		int c = param.getIntValue("c");
		PublishListHistory pHistory = new PublishListHistory();
		JSONArray array = new JSONArray();
		List<Map<String, String>> wsList = getPalAndAwsPermRepositoryVersionIdByUser(uc, roleId, category);
		if(wsList != null && wsList.size() > 0) {
			PublishCommonDao commonDao = new PublishCommonDao();
			StringBuffer wsIds = new StringBuffer();
			String sqlParam = "";
			for(Map<String, String> map : wsList) {
				wsIds.append("'").append(map.get("wsId")).append("'").append(",");
			}
			if(wsIds.length() > 0) {
				// Drops the trailing comma, so two workspaces give 'a','b'. The quoted ids are
				// joined into a string here, so the DAO receives an SQL list fragment and not
				// bound parameters.
				sqlParam = wsIds.substring(0, wsIds.length() - 1);
			}
			Object commons[] = commonDao.getCommonDataByWsIds(sqlParam, category);
			List<String> list = (ArrayList<String>)commons[0];
			JSONObject datas = (JSONObject)commons[1];
			if(list != null && list.size() > 0) {
				PALRepository repositoryDao = new PALRepository();
				Set<String> versionIds = repositoryDao.getRepositoryVersionIdListByPublishRole(roleId, sqlParam, category);
				Set<String> repositoryIds = getAwsOrgPermRepositoryByUser(uc, category, true);
				for(String str : repositoryIds) {
					// A cached model is looked up for every authorised repository id, and a
					// missing cache entry would throw here. AWS-authorised processes are added on
					// top of the role-based set.
					versionIds.add(PALRepositoryCache.getCache().get(str).getVersionId());
				}
				
				int index = 0;
				List<JSONObject> list1 = new ArrayList<JSONObject>();
				for(String id : list) {
					// Stops once c items have been emitted, and only when limit is set. Records
					// with sort == 0 are not counted here, because they are held back for the
					// second loop.
					if(limit && index >= c) {
						break;
					}
					JSONObject data = datas.getJSONObject(id);
					int sort = data.getIntValue("sort");
					// Unsorted records are deferred so that every record with a sort value is
					// listed before them. The shared index keeps the total at no more than c.
					if(sort == 0) {
						list1.add(data);
						continue;
					}
					// Only the first published, permitted model of the version group is emitted,
					// because break leaves the inner loop. If no model qualifies, the record adds
					// nothing and index does not move.
					List<PALRepositoryModel> temps = PALRepositoryCache.getByVersionId(data.getString("wsId"), data.getString("plversionId"));
					if(temps != null && temps.size() != 0) {
						for(PALRepositoryModel model : temps) {
							if(model.isPublish() && versionIds.contains(model.getVersionId())) {
								JSONObject object = new JSONObject();
								object.put("id", model.getId());
								object.put("name", model.getName());
								object.put("versionId", model.getVersionId());
								object.put("method", model.getMethodId());
								object.put("date", model.getPublishDate() == null ? "" : model.getPublishDate());
								String taskId = pHistory.getLastPublishTaskIdByModelId(model.getId());
								object.put("taskId", taskId == null ? "" : taskId);
								array.add(object);
								index++;
								break;
							}
						}
					}
				}
				
				// This is the second pass, over the deferred sort == 0 records, in their original
				// order.
				for(JSONObject data : list1) {
					if(limit && index >= c) {
						break;
					}
					List<PALRepositoryModel> temps = PALRepositoryCache.getByVersionId(data.getString("wsId"), data.getString("plversionId"));
					if(temps != null && temps.size() != 0) {
						for(PALRepositoryModel model : temps) {
							if(model.isPublish() && versionIds.contains(model.getVersionId())) {
								JSONObject object = new JSONObject();
								object.put("id", model.getId());
								object.put("name", model.getName());
								object.put("versionId", model.getVersionId());
								object.put("method", model.getMethodId());
								object.put("date", model.getPublishDate() == null ? "" : model.getPublishDate());
								String taskId = pHistory.getLastPublishTaskIdByModelId(model.getId());
								object.put("taskId", taskId == null ? "" : taskId);
								array.add(object);
								index++;
								break;
							}
						}
					}
				}
			}
		}
		result.put("data", array);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages.common.html", result);
	}
	
	/**
	 * 流程使用频率的列表视图
	 * @param uc
	 * @param count
	 * @return
	 */
	public String frequencyProcessQuery(UserContext uc, String count) {
		String category = "process";
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", uc.getSessionId());
		result.put("uid", uc.getUID());
		JSONObject param = getXPagesBasicParam(uc, count);
		String roleId = param.getString("roleId");
		boolean limit = param.getBooleanValue("limit");
		int c = param.getIntValue("c");
		JSONArray array = new JSONArray();
		List<Map<String, String>> wsList = getPalAndAwsPermRepositoryVersionIdByUser(uc, roleId, category);
		if(wsList != null && wsList.size() > 0) {
			PublishFrequencyDao frequencyDao = new PublishFrequencyDao();
			StringBuffer wsIds = new StringBuffer();
			String sqlParam = "";
			for(Map<String, String> map : wsList) {
				wsIds.append("'").append(map.get("wsId")).append("'").append(",");
			}
			if(wsIds.length() > 0) {
				sqlParam = wsIds.substring(0, wsIds.length() - 1);
			}
			// commons[0] is expected to hold the ordered record ids and commons[1] the data keyed
			// by id. Here the order comes from use count, so the page lists the most used
			// processes first.
			Object frequencyModels[] = frequencyDao.getDatasOrderByCount(sqlParam, category);
			List<String> list = (ArrayList<String>)frequencyModels[0];
			JSONObject datas = (JSONObject)frequencyModels[1];
			PublishListHistory pHistory = new PublishListHistory();
			if(list != null && list.size() > 0) {
				PALRepository repositoryDao = new PALRepository();
				Set<String> versionIds = repositoryDao.getRepositoryVersionIdListByPublishRole(roleId, sqlParam, category);
				Set<String> repositoryIds = getAwsOrgPermRepositoryByUser(uc, category, true);
				for(String str : repositoryIds) {
					versionIds.add(PALRepositoryCache.getCache().get(str).getVersionId());
				}
				
				int index = 0;
				for(String id : list) {
					if(limit && index >= c) {
						break;
					}
					
					JSONObject data = datas.getJSONObject(id);
					List<PALRepositoryModel> temps = PALRepositoryCache.getByVersionId(data.getString("wsId"), data.getString("plversionId"));
					if(temps != null && temps.size() != 0) {
						for(PALRepositoryModel model : temps) {
							if(model.isPublish() && versionIds.contains(model.getVersionId())) {
								JSONObject object = new JSONObject();
								object.put("id", model.getId());
								object.put("name", model.getName());
								object.put("versionId", model.getVersionId());
								// count is copied from the frequency record and not from the
								// model.
								object.put("count", data.getString("count"));
								object.put("method", model.getMethodId());
								object.put("date", model.getPublishDate() == null ? "" : model.getPublishDate());
								String taskId = pHistory.getLastPublishTaskIdByModelId(model.getId());
								object.put("taskId", taskId == null ? "" : taskId);
								array.add(object);
								index++;
								break;
							}
						}
					}
				}
			}
		}
		result.put("data", array);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages.frequency.html", result);
	}
	
	/**
	 * 根据某一个类型进行数据列表查询
	 * @param uc
	 * @param count
	 * @param category
	 * @param page
	 * @return
	 */
	public String queryDataBycategory(UserContext uc, String count, String category, String page) {
		// Rejects any page containing a path separator or "..", because page is spliced into the
		// template name "publish.client.xpages." + page + ".html". A null page passes this check
		// and yields "publish.client.xpages.null.html".
		if(page != null && (page.contains("/") || page.contains("\\") || page.contains(".."))) {
			throw new IllegalArgumentException("Invalid page name: " + page);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", uc.getSessionId());
		result.put("uid", uc.getUID());
		JSONObject param = getXPagesBasicParam(uc, count);
		String roleId = param.getString("roleId");
		boolean limit = param.getBooleanValue("limit");
		int c = param.getIntValue("c");
		JSONArray array = new JSONArray();
		List<Map<String, String>> wsList = getPalAndAwsPermRepositoryVersionIdByUser(uc, roleId, category);
		if(wsList != null && wsList.size() > 0) {
			StringBuffer wsIds = new StringBuffer();
			String sqlParam = "";
			for(Map<String, String> map : wsList) {
				wsIds.append("'").append(map.get("wsId")).append("'").append(",");
			}
			if(wsIds.length() > 0) {
				sqlParam = wsIds.substring(0, wsIds.length() - 1);
			}
			int index = 0;
			PALRepository dao = new PALRepository();
			// The role-based list is merged with the directly authorised repositories. idSet
			// compares model ids here, not versionIds.
			List<PALRepositoryModel> plList =  dao.getRepositoryListByPublishRoleAndCategory(roleId, sqlParam, category);
			//增加授权的数据到列表中，排序
			Set<String> repositoryIds = getAwsOrgPermRepositoryByUser(uc, category, true);
			if(repositoryIds != null && repositoryIds.size() > 0) {
				// The DAO may return null, so a fresh list is created before authorised models are
				// appended.
				if(plList == null) {
					plList = new ArrayList<PALRepositoryModel>();
				}
				Set<String> idSet = new HashSet<String>();
				for(PALRepositoryModel plModel : plList) {
					idSet.add(plModel.getId());
				}
				for(String id : repositoryIds) {
					if(!idSet.contains(id)) {
						plList.add((PALRepositoryModel)PALRepositoryCache.getCache().get(id));
					}
				}
				//排序处理
				Collections.sort(plList, new Comparator<PALRepositoryModel>(){
					@Override
					public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
						Timestamp p1 = o1.getPublishDate();
						Timestamp p2 = o2.getPublishDate();
						if(!p1.equals(p2)) {
							return p2.compareTo(p1);
						}
						int level1 = o1.getLevel();
						int level2 = o2.getLevel();
						if(level1 != level2) {
							return level1 - level2;
						}
						int order1 = o1.getOrderIndex();
						int order2 = o2.getOrderIndex();
						return order1 - order2;
					}
				});
			}
			
			if(plList != null && plList.size() > 0) {
				for(PALRepositoryModel plModel : plList) {
					JSONObject object = new JSONObject();
					object.put("id", plModel.getId());
					object.put("name", plModel.getName());
					object.put("versionId", plModel.getVersionId());
					object.put("date", plModel.getPublishDate() == null ? "" : plModel.getPublishDate());
					object.put("method", plModel.getMethodId());
					object.put("taskId",""); 
					array.add(object);
					index++;
					// The limit check comes after adding, so with limit and c = 0 one item is
					// still emitted.
					if(limit && index >= c) {
						break;
					}
				}
			}
		}
		result.put("data", array);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages." + page + ".html", result);
	}
	
	/**
	 * 流程变更通知列表
	 * @param uc
	 * @return
	 */
	public String queryNotificationData(UserContext uc, String start, String count) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", uc.getSessionId());
		result.put("uid", uc.getUID());
		JSONObject param = getXPagesBasicParam(uc, count);
		String roleId = param.getString("roleId");
		// The parsed start is never read below, and a non-numeric start or count throws
		// NumberFormatException.
		int startNum = -1;
		if(!UtilString.isEmpty(start)) {
			startNum = Integer.parseInt(start);
		}
		// Defaults to 10 entries when count is empty. The cap applies whether or not limit is set.
		int limitNum = 10;
		if(!UtilString.isEmpty(count)) {
			limitNum = Integer.parseInt(count);
		}
		JSONArray array = new JSONArray();
		PublishListHistory dao = new PublishListHistory();
		List<PublishListHistoryModel> modelList = dao.getPublishListHistory();
		if(!isEmpty(modelList)) {
			PALRepository repository = new PALRepository();
			Set<String> palVersionIds = repository.getPalVersionIdByroleId(roleId);
			Set<String> palProcessIds = new HashSet<String>();
			for(String versionId : palVersionIds) {
				List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
				if(!isEmpty(list)) {
					for(PALRepositoryModel model : list) {
						palProcessIds.add(model.getId());
					}
				}
			}
			Set<String> awsProcessIds = getAwsOrgPermRepositoryByUser(uc, null, true);
			for(String id : awsProcessIds) {
				String tempVer = (PALRepositoryCache.getCache().get(id)).getVersionId();
				// palProcessIds holds model ids, yet versionIds of authorised models are added to
				// it. They only match history rows whose repository id equals such a versionId.
				if(!palProcessIds.contains(tempVer)) {
					palProcessIds.add(tempVer);
				}
			}
			int index = 0;
			for(PublishListHistoryModel model : modelList) {
				if(index >= limitNum) {
					break;
				}
				// History rows outside the user's processes, or whose model is gone from the
				// cache, are skipped without counting toward limitNum.
				if(!palProcessIds.contains(model.getPalRepositoryId())) {
					continue;
				}
				PALRepositoryModel repositoryModel = PALRepositoryCache.getCache().get(model.getPalRepositoryId());
				if(repositoryModel == null) {
					continue;
				}
				JSONObject object =  new JSONObject();
				String actionType = model.getActionType();
				object.put("type", actionType);
				object.put("date", model.getPublishDate());
				String intro = "";
				// Action codes N, C and S map to new release, change and stop. Any other code
				// leaves intro empty.
				if("N".equals(actionType)) {
					intro = "新发布";
				} else if("C".equals(actionType)) {
					intro = "变更";
				} else if("S".equals(actionType)) {
					intro = "停用";
				}
				object.put("intro", intro);
				object.put("method", repositoryModel.getMethodId());
				object.put("desc", model.getPublishDesc());
				object.put("pid", model.getpId());
				PublishHistoryModel pModel = PublishHistoryCache.getModel(model.getpId());
				// This assumes the publish history cache holds the pId, and a missing entry would
				// throw here.
				object.put("pDesc", pModel.getPublishDesc());
				object.put("id", model.getPalRepositoryId());
				object.put("name", repositoryModel.getName());
				object.put("version", VersionUtil.getVersionStr(repositoryModel.getVersion()));
				object.put("isPublish", repositoryModel.isPublish() ? "1" : "0");
				String taskId = model.getTaskId();
				object.put("taskId", taskId == null ? "" : taskId);
				array.add(object);
				index++;
			}
		}
		result.put("data", array);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages.notification.html", result);
	}
	
	/**
	 * 获取到流程地图的资产库和组织数据
	 * @param uc
	 * @return
	 */
	public String processmapWsAndOrgDataQuery(UserContext uc) {
		ResponseObject ro = ResponseObject.newOkResponse();
		List<CoeWorkSpaceModel> wsList = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getCoeWorkSpaceModelRecodesNoPage();
		JSONArray wsArray = new JSONArray();
		if(!isEmpty(wsList)) {
			for(CoeWorkSpaceModel ws : wsList) {
				// Only workspaces with state 0 are listed.
				if(ws.getWsState() == 0) {
					JSONObject object = new JSONObject();
					object.put("text", ws.getWsName());
					object.put("id", ws.getUUId());
					wsArray.add(object);
				}
			}
		}
		List<CompanyModel> cList = SDK.getORGAPI().getCompanys();
		JSONArray orgArray = new JSONArray();
		if(!isEmpty(cList)) {
			for(CompanyModel company : cList) {
				JSONObject object = new JSONObject();
				object.put("text", company.getName());
				object.put("id", company.getId());
				orgArray.add(object);
			}
		}
		ro.put("wsData", wsArray);
		ro.put("orgData", orgArray);
		return ro.toString();
	}
	
	/**
	 * 查询流程地图所要的数据
	 * @param uc
	 * @return
	 */
	public String queryProcessmapData(UserContext uc, String wsId, String orgId) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", uc.getSessionId());
		result.put("uid", uc.getUID());
		JSONObject param = getXPagesBasicParam(uc, null);
		String roleId = param.getString("roleId");
		
		List<Map<String, String>> wsList = getPalAndAwsPermRepositoryVersionIdByUser(uc, roleId, "process");
		if(wsList != null && wsList.size() > 0) {
			Set<String> wsIds = new HashSet<String>();
			for(Map<String, String> map : wsList) {
				wsIds.add(map.get("wsId"));
			}
			 
			//默认选择第一个
			if(UtilString.isEmpty(wsId) || !wsIds.contains(wsId)) {
				Map<String, String> wsMap = wsList.get(0);
				wsId = wsMap.get("wsId");
			}
		}
		
		
		JSONArray processData = getUsedModelsByPid(roleId, wsId, "process");
		result.put("processData", processData);
		
		List<CompanyModel> orgList = SDK.getORGAPI().getCompanys();
		if(orgList != null && orgList.size() > 0) {
			Set<String> orgIds = new HashSet<String>();
			for(int i = 0; i < orgList.size(); i++) {
				// The closed flag is checked only when building the allowed set. The fallback
				// takes the first company, even if it is closed.
				if(!orgList.get(i).isClosed()) {
					orgIds.add(orgList.get(i).getId());
				}
			}
			//默认选择第一个
			if(UtilString.isEmpty(orgId) || !orgIds.contains(orgId)) {
				orgId = orgList.get(0).getId();
			}
		}
		JSONArray deptData = getDeptsByCompany(orgId);
		result.put("deptData", deptData);
		result.put("wsId", wsId);
		result.put("orgId", orgId);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages.processmap.html", result);
	}
	
	private JSONArray getDeptsByCompany(String orgId) {
		JSONArray result = new JSONArray();
		//查询组织下面的部门，最多取前三个未关闭的部门
		List<DepartmentModel> list = SDK.getORGAPI().getDepartmentsByCompanyId(1, orgId);
		int index = 0;
		for(DepartmentModel model : list) {
			if(model.isClosed()) {
				continue;
			}
			JSONObject object = new JSONObject();
			object.put("id", model.getId());
			object.put("name", model.getName());
			result.add(object);
			index++;
			if(index >= 3) {
				break;
			}
		}
		return result;
	}
}
