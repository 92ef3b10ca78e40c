package com.evvalio.apps.coe.pal.publisher.client.web;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.publisher.client.dao.PublisherClientDao;
import com.evvalio.apps.coe.pal.team.user.dao.CoeUser;
import com.evvalio.apps.coe.pal.team.user.dao.CoeUserDaoFactory;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.skins.AbstPortalSkins;
import com.evvalio.bpms.commons.portal.skins.PortalSkinsInterface;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProcessPublishClientWeb extends AbstPortalSkins implements PortalSkinsInterface {

	private UserContext _uc;
	/**
	 * Builds the JSON for every third-level process node under the workspace's "process" root. A
	 * null type or "publish" lists only published nodes; any other type lists enabled nodes
	 * together with a privilege flag.
	 */
	public String queryThirdLevelRepositoryDataJson(UserContext me, String wsId,String type) {
		JSONArray result = new JSONArray();
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.setData(result);
		// Version ids of first-level nodes already walked, so several versions of one first-level
		// node are expanded only once.
		Set<String> versionIds = new HashSet<String>();
		List<PALRepositoryModel> firstLevelModels = PALRepositoryCache.getAllSubModelsByPid(wsId, "process");
		// With no first-level nodes, the reply is an OK response with an empty data array.
		if (isEmpty(firstLevelModels)) {
			return ro.toString();
		}
		CoeUser coeUserDao = CoeUserDaoFactory.createUser();
		boolean isCoEManager = coeUserDao.isCoEManager(me.getUID());
		PublisherClientDao publisherDao = new PublisherClientDao();
		List<String> resourceIds = publisherDao.getTeamUserPerms(me.getUID());
		for (PALRepositoryModel model : firstLevelModels) {
			// The first model seen for a version id wins, and later models with that id are
			// skipped whole.
			if (versionIds.contains(model.getVersionId())) {
				continue;
			}
			List<PALRepositoryModel> secendLevelModels = PALRepositoryCache.getAllSubModelsByPid(wsId, model.getId());
			if (isEmpty(secendLevelModels)) {
				continue;
			}
			for (PALRepositoryModel sModel : secendLevelModels) {
				List<PALRepositoryModel> thirdLevelModels = PALRepositoryCache.getAllSubModelsByPid(wsId, sModel.getId());
				if (isEmpty(thirdLevelModels)) {
					continue;
				}
				for (PALRepositoryModel tModel : thirdLevelModels) {
					// Every type except null and "publish" takes this branch, so the two branches
					// count by different flags: isUse here, isPublish below.
					if(type != null && !"publish".equals(type)) {
						if(tModel.isUse()) {
							List<PALRepositoryModel> possessionList = new ArrayList<>();
							// Collects every descendant at any depth, not only the direct
							// children, for the privilege check and the count.
							getAllPalRepositoryModelsByPid(wsId, tModel.getId(), possessionList);
							int privalige = 1;//是否有权限
							//非CoE管理员仅在拥有其下某个已启用流程模型的权限时可选
							if(!isCoEManager) {
								privalige = 0;
								// Only an enabled process.bpmn2 descendant that the user holds a
								// team permission on grants access. Folders or disabled models
								// with permission do not.
								for(int i=0;i<possessionList.size();i++) {
									PALRepositoryModel mo = possessionList.get(i);
									if("process.bpmn2".equals(mo.getMethodId()) && mo.isUse()
											&& resourceIds.contains(mo.getId())) {
										privalige = 1;
										break;
									}
								}
							}
							long possessionCount = 0;//拥有业务模型的数量
							// For example, two enabled process.bpmn2 leaves and one disabled one
							// under this node give a possessionCount of 2.
							for(int m=0;m<possessionList.size();m++) {
								PALRepositoryModel mo = possessionList.get(m);
								if("process.bpmn2".equals(mo.getMethodId()) && mo.isUse()) {
									possessionCount++;
								}
							}
							JSONObject object = new JSONObject();
							object.put("id", tModel.getId());
							object.put("name", tModel.getName());
							object.put("level", tModel.getLevel());
							object.put("parentId", tModel.getParentId());
							object.put("method", tModel.getMethodId());
							object.put("category", tModel.getMethodCategory());
							object.put("parentName", sModel.getName());
							object.put("isPublish", tModel.isPublish());
							object.put("possessionCount", possessionCount);
							// CoE managers always get privilege 1, whatever the descendants hold.
							if(isCoEManager) {
								object.put("privilege", 1);
							}else {
								object.put("privilege", privalige);
							}
							
							result.add(object);
						}
						
					}else {
						//可见
						if(tModel.isPublish() || "default".equals(tModel.getMethodId())) {
							List<PALRepositoryModel> possessionList = new ArrayList<>();
							getAllPalRepositoryModelsByPid(wsId, tModel.getId(), possessionList);
							long possessionCount = 0;//拥有业务模型的数量
							for(int m=0;m<possessionList.size();m++) {
								PALRepositoryModel mo = possessionList.get(m);
								// Unlike the branch above, this counts published process.bpmn2
								// descendants, not enabled ones.
								if("process.bpmn2".equals(mo.getMethodId()) && mo.isPublish()) {
									possessionCount++;
								}
							}
							JSONObject object = new JSONObject();
							object.put("id", tModel.getId());
							object.put("name", tModel.getName());
							object.put("level", tModel.getLevel());
							object.put("parentId", tModel.getParentId());
							object.put("method", tModel.getMethodId());
							object.put("category", tModel.getMethodCategory());
							object.put("parentName", sModel.getName());
							object.put("isPublish", tModel.isPublish());
							object.put("possessionCount", possessionCount);
							object.put("privilege", 1);
							result.add(object);
						}
						
					}
				}
			}
			// Marked only after all its subtrees are walked, so a repeat later in the list is
			// skipped.
			versionIds.add(model.getVersionId());
		}
		return ro.toString();
	}
	/**
	 * Depth-first walk that appends each child and then its subtree to the caller's list. For
	 * children A and B, where A has child A1, the order is A, B, A1 (each level is added before
	 * recursing).
	 */
	private void getAllPalRepositoryModelsByPid(String wsId,String pid,List<PALRepositoryModel> list) {
		List<PALRepositoryModel> children = PALRepositoryCache.getAllSubModelsByPid(wsId,pid);
		if(children !=null && children.size()>0) {
			list.addAll(children);
			for(PALRepositoryModel model : children) {
				getAllPalRepositoryModelsByPid(wsId, model.getId(), list);
			}
		}
	}
	/**
	 * Lists the active teams in every network that the session user is a member of. Membership and
	 * the session id come from _uc, not from the me argument.
	 */
	public String queryJoinedTeamByUserId(UserContext me) {
		JSONArray result = new JSONArray();
		JSONArray networks = getAllNetworks();
		for (Object object : networks) {
			JSONObject network = (JSONObject)object;
			String networkId = network.getString("id");
			// Keyed by team id, so a repeated id replaces the earlier team but keeps its first
			// position.
			Map<String, JSONObject> teamMap = new LinkedHashMap<>();
			AppAPI appAPI = SDK.getAppAPI();
			Map<String, Object> params = new HashMap<>();
			String aslp = "aslp://com.evvalio.apps.network/queryTeamsByNetwork";
			params.put("networkId", networkId);
			params.put("sid", _uc.getSessionId());
			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.coe.pal.publisher"), aslp, params);
			if(ro.toJsonObject().get("data") != null ) {
				JSONArray teams = JSONObject.parseObject(ro.toJsonObject().toString()).getJSONObject("data").getJSONArray("teams");
				if(teams !=null && teams.size()>0) {
					for(int i=0;i<teams.size();i++) {
						JSONObject team = teams.getJSONObject(i);
						// Only teams whose teamStatus is "1" are kept.
						if("1".equals(team.getString("teamStatus"))) {
							teamMap.put(team.getString("id"), team);
						}
					}
				}
				
				for(Map.Entry<String, JSONObject> entry : teamMap.entrySet() ) {
					JSONObject team = entry.getValue();
					String id = team.getString("id");
					Map<String,Object> numberMap = new HashMap<>();
					numberMap.put("teamId", id);
					numberMap.put("sid", _uc.getSessionId());
					ResponseObject teamNumberRo = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.coe.pal.publisher"), "aslp://com.evvalio.apps.network/queryTeamMemberByTeamId", numberMap);
					if(teamNumberRo.toJsonObject().get("data") != null ) {
						JSONArray teamNumbers = JSONObject.parseObject(teamNumberRo.toJsonObject().toString()).getJSONObject("data").getJSONArray("teamMembers");
						boolean flag = false;
						// Membership is decided by the member list from the network app, not by
						// the team record.
						for(Object o4 : teamNumbers) {
							JSONObject teamNumber = (JSONObject)o4;
							if(teamNumber.getString("userId").equals(_uc.getUID())) {
								flag = true;
								break;
							}
						}
						// Teams the user has not joined are left out here, which is the opposite
						// of queryNotJoinTeamByUserId.
						if(!flag) {
							continue;
						}
						String teamName = team.getString("teamName");
						String teamType = team.getString("teamType");
						String teamTypeIcon = "../apps/com.evvalio.apps.network/img/team/type_"+teamType+".png";
						String teamTypeName = "";
						if("1".equals(teamType)) {
							teamTypeName = "公共";
						}else if("2".equals(teamType)) {
							teamTypeName = "私有";
						}else if("3".equals(teamType)) {
							teamTypeName = "私密";
						}
						String teamLogo = team.getString("teamLogo");
						// Only an empty string falls back to the default logo. A missing logo
						// stays null.
						String teamLogoSrc = "".equals(teamLogo)?"../apps/com.evvalio.apps.network/img/team/logo_2.png":teamLogo;
						// A missing memberAmount is reported as 0.
						int teamMembersNum = team.getInteger("memberAmount") == null ? 0 : team.getInteger("memberAmount");
						
						List<String> numbers = new ArrayList<>();
						for(Object o4 : teamNumbers) {
							JSONObject teamNumber = (JSONObject)o4;
							numbers.add(teamNumber.getString("userName"));
						}
						// Member names are sorted before joining, so the "numbers" string is
						// stable, e.g. "a,b,c".
						Collections.sort(numbers);
						JSONObject teamData = new JSONObject();
						teamData.put("id", id);
						teamData.put("name", teamName);
						teamData.put("teamType", teamType);
						teamData.put("teamTypeIcon", teamTypeIcon);
						teamData.put("teamTypeName", teamTypeName);
						teamData.put("teamLogoSrc", teamLogoSrc);
						teamData.put("teamMembersNum", teamMembersNum);
						teamData.put("numbers", String.join(",", numbers));
						result.add(teamData);
					}
					
				}
				
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.setData(result);
		return ro.toString();
	}
	/**
	 * Lists active, non-"3" teams in every network that the session user has not joined. Unlike
	 * the joined list, member names are not included.
	 */
	public String queryNotJoinTeamByUserId(UserContext me) {
		JSONArray result = new JSONArray();
		JSONArray networks = getAllNetworks();
		for (Object object : networks) {
			JSONObject network = (JSONObject)object;
			String networkId = network.getString("id");
			Map<String, JSONObject> teamMap = new LinkedHashMap<>();
			AppAPI appAPI = SDK.getAppAPI();
			Map<String, Object> params = new HashMap<>();
			String aslp = "aslp://com.evvalio.apps.network/queryTeamsByNetwork";
			params.put("networkId", networkId);
			params.put("sid", _uc.getSessionId());
			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.coe.pal.publisher"), aslp, params);
			if(ro.toJsonObject().get("data") != null ) {
				JSONArray teams = JSONObject.parseObject(ro.toJsonObject().toString()).getJSONObject("data").getJSONArray("teams");
				if(teams !=null && teams.size()>0) {
					for(int i=0;i<teams.size();i++) {
						JSONObject team = teams.getJSONObject(i);
						if("1".equals(team.getString("teamStatus"))) {
							teamMap.put(team.getString("id"), team);
						}
					}
				}
				
				//处理公共和私有的部门或群组
				for(Map.Entry<String, JSONObject> entry : teamMap.entrySet() ) {
					JSONObject team = entry.getValue();
					String id = team.getString("id");
					String teamType = team.getString("teamType");
					// Teams of type "3" are dropped before any member lookup, so the "3" label
					// below is never set on this path.
					if("3".equals(teamType)) {
						continue;
					}
					Map<String,Object> numberMap = new HashMap<>();
					numberMap.put("teamId", id);
					numberMap.put("sid", _uc.getSessionId());
					ResponseObject teamNumberRo = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.coe.pal.publisher"), "aslp://com.evvalio.apps.network/queryTeamMemberByTeamId", numberMap);
					if(teamNumberRo.toJsonObject().get("data") != null ) {
						JSONArray teamNumbers = JSONObject.parseObject(teamNumberRo.toJsonObject().toString()).getJSONObject("data").getJSONArray("teamMembers");
						boolean flag = false;
						for(Object o4 : teamNumbers) {
							JSONObject teamNumber = (JSONObject)o4;
							if(teamNumber.getString("userId").equals(_uc.getUID())) {
								flag = true;
								break;
							}
						}
						// A team with the user among its members is excluded.
						if(flag) {
							continue;
						}
						String teamName = team.getString("teamName");
						String teamTypeIcon = "../apps/com.evvalio.apps.network/img/team/type_"+teamType+".png";
						String teamTypeName = "";
						if("1".equals(teamType)) {
							teamTypeName = "公共";
						}else if("2".equals(teamType)) {
							teamTypeName = "私有";
						}else if("3".equals(teamType)) {
							teamTypeName = "私密";
						}
						String teamLogo = team.getString("teamLogo");
						String teamLogoSrc = "".equals(teamLogo)?"../apps/com.evvalio.apps.network/img/team/logo_2.png":teamLogo;
						int teamMembersNum = team.getInteger("memberAmount") == null ? 0 : team.getInteger("memberAmount");
						
						JSONObject teamData = new JSONObject();
						teamData.put("id", id);
						teamData.put("name", teamName);
						teamData.put("teamType", teamType);
						teamData.put("teamTypeIcon", teamTypeIcon);
						teamData.put("teamTypeName", teamTypeName);
						teamData.put("teamLogoSrc", teamLogoSrc);
						teamData.put("teamMembersNum", teamMembersNum);
						result.add(teamData);
					}
					
				}
				
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.setData(result);
		return ro.toString();
	}
	/**
	 * Returns only the name and id of each network. It returns an empty array when the network app
	 * sends no data.
	 */
	private JSONArray getAllNetworks() {
		JSONArray result = new JSONArray();
		String sourceAppId = "com.evvalio.apps.coe.pal.publisher";
		String aslp = "aslp://com.evvalio.apps.network/queryAllNetwork";
        Map<String, Object> params = new HashMap<>();
        params.put("sid", _uc.getSessionId());
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        if(ro.toJsonObject().get("data") != null) {
        	JSONArray networks = JSONObject.parseObject(ro.toJsonObject().toString()).getJSONObject("data").getJSONArray("networks");
        	for(Object object : networks) {
        		JSONObject obj = (JSONObject)object;
        		JSONObject temp = new JSONObject();
        		temp.put("networkName",obj.getString("networkName"));
        		temp.put("id",obj.getString("id"));
        		result.add(temp);
        	}
        }
        return result;
	}
	
	 /**
	  * Appends every descendant department in pre-order, each one followed by its own subtree.
	  */
	 private void getSubDepartments(List<DepartmentModel> list, String parentId){
	     List<DepartmentModel> subDeptList = SDK.getORGAPI().getSubDepartments(parentId);
	     if (!isEmpty(subDeptList)){
	     	for (DepartmentModel model : subDeptList) {
				list.add(model);
				getSubDepartments(list, model.getId());
			}
	     }
	 }

	    /**
	     * Returns the viewer's department followed by the permitted departments, plus the
	     * processes found for each of them.
	     */
	    public String openProcessMapOrgDeptData(UserContext me, String wsId, String departmentId){

	        JSONObject result = new JSONObject();
	        //根据用户ID 查询对于应用的权限
	        String category = "process";
	        JSONObject param = getXPagesBasicParam(me, null);
	        String roleId = param.getString("roleId");
	        PALRepository repository = new PALRepository();
	        // 发布到角色的业务模型
	        Set<String> palVersionIds = repository.getPalVersionIdByroleId(roleId);
	        Set<String> palProcessIds = new HashSet<>();
	        for (String versionId : palVersionIds){
	            List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
	            if (isEmpty(list)){
	                continue;
	            }
	            for (PALRepositoryModel model : list) {
	                if (model.isPublish() && model.getMethodCategory().equals(category)){
	                    palProcessIds.add(model.getId());
	                }
	            }
	        }

	        // Adds process ids that the organisation permissions grant, so the set is the union of
	        // both sources.
	        Set<String> awsProcessIds = this.getAwsOrgPermRepositoryByUser(_uc, category, true);
	        palProcessIds.addAll(awsProcessIds);
	        Set<String> deptIds = new HashSet<>();
	        for (String id : palProcessIds) {
	            PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
	            if (model != null){
	                // Only models in the requested workspace that name a duty department
	                // contribute a department id.
	                if (model.getWsId().equals(wsId)) {
	                    String deptId = model.getDutyDept();
	                    if (UtilString.isEmpty(deptId)){
	                        continue;
	                    }
	                    deptIds.add(deptId);
	                }
	            }
	        }
	        List<DepartmentModel> deptList = new ArrayList<>();
	        this.getPermDepartment(deptList, deptIds, departmentId);
	        JSONArray deptArr = new JSONArray();
	        JSONObject selfDeptObj = new JSONObject();
	        SDK.getORGAPI().getDepartmentById(departmentId);
	        selfDeptObj.put("id", departmentId);
	        selfDeptObj.put("departmentName", SDK.getORGAPI().getDepartmentById(departmentId).getName());
	        // The requested department always comes first in the list, ahead of the permitted
	        // ones.
	        deptArr.add(selfDeptObj);
	        for (DepartmentModel dept : deptList) {
	            JSONObject deptObj = new JSONObject();
	            deptObj.put("id", dept.getId());
	            deptObj.put("departmentName", dept.getName());
	            deptArr.add(deptObj);

	        }
	        result.put("department", deptArr);
	        //根据部门ID 查询流程图
	        JSONArray repositoryArr = new JSONArray();
	        // One set is shared across all department lookups so that each call can see the ids
	        // gathered by the earlier calls.
	        Set<String> repositoryModel_Ids = new HashSet<>();
	        if (deptArr != null && deptArr.size() > 0) {
	            for (Object obj : deptArr) {
	                JSONObject deptObj = (JSONObject) obj;
	                JSONArray processArray = this.openProcessMapOrgDeptDataBySelfSubDept(me, wsId, deptObj.getString("id"), repositoryModel_Ids);
	                for (Object processObj : processArray) {
	                    repositoryArr.add(processObj);
	                }
	            }
	        }
	        result.put("process", repositoryArr);
	        ResponseObject ro = ResponseObject.newOkResponse();
	        ro.setData(result);
	        return ro.toString();
	    }

	}
