package com.evvalio.apps.coe.pal.pal.repository;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessLevelWeb;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PALRepositoryQueryAPIManager {

	public JSONArray getPermPalRepositoryTreeData(UserContext me, String wsid, String teamId, String caseType) {
		JSONArray jsonArray = new JSONArray();
		List<PALRepositoryModel> list = null;
		boolean isUsed = false;
		boolean isPublished = false;
		// Any caseType other than "isUsed" or "isPublished", including null, leaves both flags
		// false.
		if ("isUsed".equals(caseType)) {
			isUsed = true;
		} else if ("isPublished".equals(caseType)) {
			isPublished = true;
		}
		list = getPalRepositoryModelsByTeamId(wsid, me.getUID(), teamId, isUsed, isPublished);

		// Parents have a lower level, so they sort ahead of their children; setNewPid receives
		// this order.
		Collections.sort(list, new Comparator1());

		// list2Json reads getNewParentId() for each node's "pid", so this must run before
		// list2Json.
		List<PALRepositoryModel> list2 = setNewPid(list);
		List<String> methodList = PALMethodCache.getPalMehtodList(teamId, me.getUID(),isUsed, isPublished,true);
		int i = 1;
		for (String methodId : methodList) {
			JSONObject obj = new JSONObject();
			obj.put("id", methodId);
			String name = I18nRes.findValue("com.evvalio.apps.coe.pal",methodId);
			obj.put("name", name);
			obj.put("icon", "../apps/com.evvalio.apps.coe.pal/img/method/"+methodId+".png");
			obj.put("menu", false);
			obj.put("url", "./w?sid="+me.getSessionId()+"&cmd=com.evvalio.apps.coe.pal_pl_repository_portal_page&ruuid="+methodId+"&type=0&wsid="+wsid);
			// Only the first method directory starts expanded.
			obj.put("open", i == 1);
			jsonArray.add(obj);
			i++;
		}
		jsonArray.addAll(list2Json(me, list2, isUsed, isPublished));
		return jsonArray;
	}
	
	public JSONArray getPermPalRepositoryTreeDataByUser(UserContext me, String wsid, String teamId, String caseType,String uuid) {
		JSONArray jsonArray = new JSONArray();
		List<PALRepositoryModel> list = null;
		boolean isUsed = false;
		boolean isPublished = false;
		if ("isUsed".equals(caseType)) {
			isUsed = true;
		} else if ("isPublished".equals(caseType)) {
			isPublished = true;
		}
		list = getPalRepositoryModelsByTeamId(wsid, me.getUID(), teamId, isUsed, isPublished);

		Collections.sort(list, new Comparator1());

		List<PALRepositoryModel> list2 = setNewPid(list);
		List<String> methodList = PALMethodCache.getPalMehtodList(teamId, me.getUID(),isUsed, isPublished,true);
		int i = 1;
		for (String methodId : methodList) {
			JSONObject obj = new JSONObject();
			obj.put("id", methodId);
			String name = I18nRes.findValue("com.evvalio.apps.coe.pal",methodId);
			obj.put("name", name);
			obj.put("icon", "../apps/com.evvalio.apps.coe.pal/img/method/"+methodId+".png");
			obj.put("menu", false);
			obj.put("url", "./w?sid="+me.getSessionId()+"&cmd=com.evvalio.apps.coe.pal_pl_repository_portal_page&ruuid="+methodId+"&type=0&wsid="+wsid);
			obj.put("open", i == 1);
			jsonArray.add(obj);
			i++;
		}
		jsonArray.addAll(list2Json(me, list2, isUsed, isPublished));
		return jsonArray;
	}

    /**
     * 根据不同的资源进行不同的树节点操作
     *
     * @param me
     * @param wsid
     * @param teamId
     * @param caseType
     * @param methods
     * @return
     */
    public JSONArray getPermPalRepositoryTreeDataByMethods(UserContext me, String wsid, String teamId, String caseType,String methods) {
        JSONArray jsonArray = new JSONArray();
        List<PALRepositoryModel> list = null;
        boolean isUsed = false;
        boolean isPublished = false;
        // "designer" loads the same in-use resources as "isUsed"; published ones are filtered out
        // just below and again for children in list2Json.
        if ("isUsed".equals(caseType) || "designer".equals(caseType)) {
            isUsed = true;
        } else if ("isPublished".equals(caseType)) {
			isPublished = true;
        }

        //根据当前用户权限获取所有的资源
        list = getPalRepositoryModelsByTeamId(wsid, me.getUID(), teamId, isUsed, isPublished);
        // An empty list keeps the sort, filter and id loops below working when nothing is
        // returned.
        if (list == null) {
            list = new ArrayList<PALRepositoryModel>();
        }

        StringBuilder sb = new StringBuilder();

        // 当caseType参数为designer时,排除掉已发布的资源
        if("designer".equals(caseType) && list != null && list.size() > 0){
            List<PALRepositoryModel> tempList = new ArrayList<>();
            for (PALRepositoryModel palRepositoryModel : list) {
                if(!palRepositoryModel.isPublish()){
                    tempList.add(palRepositoryModel);
                }
            }
            list = tempList;
        }
        Collections.sort(list, new Comparator1());
        List<PALRepositoryModel> list2 = setNewPid(list);

        List<String> methodList = PALMethodCache.getPalMehtodList(teamId, me.getUID(), isUsed, isPublished, true);
        int i = 1;
        for (String methodId : methodList) {
            //methods参数不为空时只显示其包含的目录, data.form 和 control.policy 时显示 process 目录
            if (methods != null && !"".equals(methods)) {
                // This is a substring match on the raw methods string, so a list such as
                // "process,data.form" keeps every listed method. Only when methods is exactly
                // "data.form" or "control.policy" is the "process" directory shown instead. A null
                // or empty methods keeps every directory.
                if (methods.indexOf(methodId) != -1) {

                } else if ("data.form".equals(methods)) {
                    if (!methodId.equals("process")) {
                        continue;
                    }
                } else if ("control.policy".equals(methods)) {
                    if (!methodId.equals("process")) {
                        continue;
                    }
                } else {
                    continue;
                }
            }
            JSONObject obj = new JSONObject();
            obj.put("id", methodId);
            obj.put("nocheck", true);

            String name = I18nRes.findValue("com.evvalio.apps.coe.pal", methodId);
            obj.put("name", name);
            obj.put("icon", "../apps/com.evvalio.apps.coe.pal/img/method/" + methodId + ".png");
            obj.put("menu", false);
            obj.put("url", "./w?sid=" + me.getSessionId() + "&cmd=com.evvalio.apps.coe.pal_pl_repository_portal_page&ruuid=" + methodId + "&type=0&wsid=" + wsid);
            obj.put("open", i == 1);
            jsonArray.add(obj);
            i++;
        }

        // 构建不可勾选的树节点的id
        for (PALRepositoryModel palRepositoryModel : list) {
            // Resources whose methodId is not named in methods become a comma-joined id list.
            // list2Json marks those nodes nocheck, so they still show for navigation but cannot be
            // picked. When methods is null nothing is added and every node stays checkable.
            if (methods != null && !methods.contains(palRepositoryModel.getMethodId())) {
                sb.append(palRepositoryModel.getId()).append(",");
            }
        }

        jsonArray.addAll(list2Json(me, list2, isUsed, isPublished, sb.toString(),caseType));
        return jsonArray;
    }

	
	
	/**
	 * 获取数据资源库某个节点下的资源列表,pid为空时返回分类目录
	 * 
	 * @param me
	 * @param methods
	 * @param wsid
	 * @param teamId
	 * @param pid
	 * @return
	 */
	public JSONArray getSubRepositoryListByPid(UserContext me, String methods ,String wsid, String teamId, String pid) {
		JSONArray jsonArray = new JSONArray();
		// methods must be non-null here; it is split on commas whether or not pid is set.
		String[] methodArr = methods.split(",");
		// With no pid, only the top-level method directories are returned, one per entry in
		// methods, all nocheck and collapsed.
		if (UtilString.isEmpty(pid)) {
			for (String methodId : methodArr) {
				JSONObject obj = new JSONObject();
				obj.put("id", methodId);
				obj.put("nocheck", true);

				String name = I18nRes.findValue("com.evvalio.apps.coe.pal", methodId);
				obj.put("name", name);
				obj.put("icon", "../apps/com.evvalio.apps.coe.pal/img/method/" + methodId + ".png");
				obj.put("open", false);
				jsonArray.add(obj);
			}
			return jsonArray;
		} else {
			List<PALRepositoryModel> tmpList = new ArrayList<PALRepositoryModel>();
			Set<String> resourcePermList = new HashSet<String>();
			//当前用户的资源权限列表,包含当前用户具有的所有的资源类型的权限
			if(!UtilString.isEmpty(teamId)) {
				resourcePermList=CoeProcessLevelUtil.getPermRepositoryVersionIds(wsid, teamId, me.getUID(), null, null);
			}
			Set<String> ids = new HashSet<String>();
			// ids is shared across the whole recursive search so each unpermitted version is
			// expanded at most once.
			getSubPalListByPidAndTeamId(wsid, teamId,resourcePermList , pid, tmpList,ids);
			Collections.sort(tmpList, new Comparator1());
			list2Json(me, tmpList, jsonArray, pid);			
		}
		return jsonArray;
	}
	/**
	 * 
	 * 获取该pid节点下已使用的资源;有团队时只取有权限的资源,无权限的节点继续向下查找
	 * 
	 * @param wsid
	 * @param teamId
	 * @param resourcePermList
	 * @param pid
	 * @param result
	 * @param ids
	 */
	public void getSubPalListByPidAndTeamId(String wsid, String teamId, Set<String> resourcePermList,String pid, List<PALRepositoryModel> result, Set<String> ids) {
		List<PALRepositoryModel> list = PALRepositoryCache.getAllSubModelsByPid(wsid, pid);
		if (list != null) {
			// Without a team, only direct in-use children are returned; there is no permission
			// check and no deeper search.
			if(UtilString.isEmpty(teamId)) {
				for (PALRepositoryModel subModel : list) {
					if(subModel.isUse()) {
						result.add(subModel);
					}
				}
			}else {
				List<PALRepositoryModel> tmpList=new ArrayList<PALRepositoryModel>();
				for (PALRepositoryModel subModel : list) {
					if(subModel.isUse()) {
						tmpList.add(subModel);
					}
				}
				for (PALRepositoryModel tmp : tmpList) {
					//判断该节点是否在权限列表中
					if (resourcePermList.contains(tmp.getVersionId())) {
						result.add(tmp);
					}else {
						// Recursion goes only through in-use nodes the user has no permission on,
						// so permitted descendants still surface under the requested pid. The ids
						// set records each versionId once, so a version reached twice is not
						// searched again.
						if (!ids.contains(tmp.getVersionId())) {
							ids.add(tmp.getVersionId());
							getSubPalListByPidAndTeamId(wsid, teamId, resourcePermList, tmp.getId(),result, ids);
						}
					}
				}
						
			}
		}
	}


	
	public void list2Json(UserContext me, List<PALRepositoryModel> list, JSONArray jsonArray,String pid) {
		for (PALRepositoryModel model : list) {
			JSONObject obj = new JSONObject();
			obj.put("id", model.getId().trim());
			// The requested pid is written, not the model's own parent. Resources found several
			// levels down by the recursive search therefore show as direct children of the node
			// that was expanded.
			obj.put("pid", pid);
			obj.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal",me.getLanguage(), model.getName()).trim());
			obj.put("wsId", model.getWsId());
			obj.put("methodId", model.getMethodId().trim());

			PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(model.getMethodId());
			// A missing method model is treated like a folder for the icon.
			if (methodModel != null && !methodModel.isFolder()) {
				obj.put("iconFont", "&#59101;");
			} else {
				obj.put("iconFont", "&#58930;");
			}

			obj.put("open", false);
			obj.put("versionId", model.getVersionId());
			obj.put("version", model.getVersion());
			obj.put("isUse", model.isUse());
			obj.put("level", model.getLevel());
			obj.put("ordexIndex", model.getOrderIndex());
			obj.put("isPublish", model.isPublish());
			obj.put("isStop", model.isStop());
			obj.put("isApproval", model.isApproval());
			obj.put("ext1", model.getExt1());
			obj.put("ext2", model.getExt2());
			obj.put("ext3", model.getExt3());
			obj.put("ext4", model.getExt4());
			obj.put("isUse", model.isUse());
			obj.put("category", model.getMethodCategory());
			jsonArray.add(obj);
		}
	}

	public JSONArray list2Json(UserContext me, List<PALRepositoryModel> list,boolean isUsed, boolean isPublished) {
		return list2Json(me, list, isUsed, isPublished, null,null);
	}

	private JSONArray list2Json(UserContext me, List<PALRepositoryModel> list, boolean isUsed, boolean isPublished, String removeIds,String caseType) {
		JSONArray jsonArray = new JSONArray();
		for (PALRepositoryModel model : list) {
			JSONObject obj = new JSONObject();
			obj.put("id", model.getId().trim());
			obj.put("pid", model.getNewParentId().trim());

			// Any node whose id appears in the comma-joined removeIds string cannot be checked. A
			// null removeIds, as passed by the public overload, leaves every node checkable here.
			if (removeIds != null && removeIds.contains(model.getId().trim())) {
				obj.put("nocheck", true);
			} else {
				obj.put("nocheck", false);
			}

			obj.put("plNo", CoeProcessLevelUtil.getProcessLevelNoByUUId(model.getId(), model.getWsId()).trim());
			obj.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal",me.getLanguage(), model.getName()).trim());
			obj.put("wsId", model.getWsId());
			PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(model.getMethodId());
			// File nodes get the version appended to the title; folders and unknown methods show
			// the name only.
			if (methodModel != null && !methodModel.isFolder()) {
				obj.put("title", obj.get("name")+" "+ VersionUtil.getVersionStrV(model.getVersion()).trim());
			} else {
				obj.put("title", obj.get("name"));
			}
			
			//高安全权限限制
			if(HighSecurityUtil.isON()&&HighSecurityUtil.fileSecuritySwitch()) {
				ResponseObject response = new CoeProcessLevelWeb(DispatcherRequest.getUserContext()).checkFilePemission(model.getId());
		    	if(response.isErr()) {
		    		if (methodModel != null && !methodModel.isFolder()) {
			    		obj.put("nocheck", true);
		    		}
		    	}
			}
			obj.put("drop", false);
			obj.put("isSystemFile", model.isSystemFile());
			obj.put("plMethodId", model.getMethodId().trim());
			if (methodModel != null && !methodModel.isFolder()) {
				obj.put("iconFont", "&#59101;");
			} else {
				obj.put("iconFont", "&#58930;");
			}
			List<PALRepositoryModel> children = null;
			if (isUsed) {
				children = getUsedPalRepositoryModelsByPid(model.getWsId(), model.getId());
				
				// 当caseType参数为designer时,排除掉已发布的子资源
		        if("designer".equals(caseType) && children != null && children.size() > 0){
		            List<PALRepositoryModel> tempList = new ArrayList<>();
		            for (PALRepositoryModel palRepositoryModel : children) {
		                if(!palRepositoryModel.isPublish()){
		                    tempList.add(palRepositoryModel);
		                }
		            }
		            children = tempList;
		        }
				
			} else if (isPublished) {
				children = getPublishedPalRepositoryModelsByPid(model.getWsId(), model.getId());
			}
			// Children are looked up only for isUsed or isPublished. With neither flag set every
			// node is sent as a leaf.
			if (children == null || children.size() == 0) {
				obj.put("isParent", false);
				obj.put("leaf", true);
			} else {
				obj.put("isParent", true);
				obj.put("open", false);
			}
			obj.put("plLevel", model.getLevel());
			obj.put("plOrdexIndex", model.getOrderIndex());
			obj.put("plDiagramUrl", model.getDiagramUrl());
			obj.put("isDrops", model.isSystemFile());
			obj.put("isPublish", model.isPublish());
			obj.put("isStop", model.isStop());
			obj.put("isApproval", model.isApproval());
			obj.put("ext1", model.getExt1());
			obj.put("ext2", model.getExt2());
			obj.put("ext3", model.getExt3());
			obj.put("ext4", model.getExt4());
			obj.put("isUse", model.isUse());

			obj.put("url","./w?sid="+me.getSessionId()+"&cmd=com.evvalio.apps.coe.pal_pl_repository_portal_page&ruuid="+model.getId()+"&type=1&wsid="+model.getWsId());
			obj.put("plCategory", model.getMethodCategory());
			obj.put("versionId", model.getVersionId());
			obj.put("orderIndex", model.getOrderIndex());
			obj.put("isBottomLevel",model.isBottomLevel());
			
			String dutyDeptId = model.getDutyDept();
			obj.put("dutyDeptId", dutyDeptId==null?"":dutyDeptId);
			
			String plDutyDeptName=dutyDeptId;
			if(!UtilString.isEmpty(dutyDeptId)) {
				if(SDK.getORGAPI().getDepartmentById(dutyDeptId)!=null) {
					plDutyDeptName=SDK.getORGAPI().getDepartmentById(dutyDeptId).getName();
				} 
			}
			// If the department id is set but no department is found, the raw id is shown as the
			// name.
			obj.put("dutyDeptName", UtilString.isEmpty(dutyDeptId)?"":plDutyDeptName);
			String plDutyPerson=model.getDutyUser();
			obj.put("dutyPersonId", model.getDutyUser()==null?"":model.getDutyUser());
			obj.put("dutyPersionName", UtilString.isEmpty(plDutyPerson)?"":SDK.getORGAPI().getUserAliasNames(plDutyPerson));
			jsonArray.add(obj);
		}
		return jsonArray;
	}
	
	public  JSONArray list2JsonByuuid(UserContext me, List<PALRepositoryModel> list, boolean isUsed, boolean isPublished,String attrId ,String uuid) {
		return list2JsonByuuid(me, list, isUsed, isPublished, null,null,attrId,uuid);
	}
	
	/**
	 * Sorts by level, then by orderIndex within a level. Both are unboxed Integers, so every model
	 * must carry non-null values.
	 */
	private class Comparator1 implements Comparator<PALRepositoryModel> {

		@Override
		public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
			Integer level1 = o1.getLevel();
			Integer level2 = o2.getLevel();
			int result = level1.compareTo(level2);
			if (result == 0) {
				Integer index1 = o1.getOrderIndex();
				Integer index2 = o2.getOrderIndex();
				result = index1.compareTo(index2);
			}
			return result;
		}
	}
}
