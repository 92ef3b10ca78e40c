/*
 * Turns a flat list of repository models into JSON nodes for a parent-id tree widget, sorted by
 * level and then by order index. Each node carries ids, name, version, method, the duty department
 * and user with display names looked up through the org API, and an icon chosen by whether the
 * method is "default". The node also gets an isParent flag from a query for used children. When
 * checkbox mode is on, a "nocheck" flag is set, driven by checkboxIds. One overload filters by
 * method category and resolves parents up to a workspace root id; the other keeps parent ids as
 * given and adds folder, publish and high-security permission flags.
 */
package com.evvalio.apps.coe.pal.pal.repository.util;

import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessLevelWeb;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RepositoryTreeUtil {

	/**
	 * Shorthand for the filtering overload with checkbox mode off, so nodes get no "nocheck"
	 * field.
	 */
	public static JSONArray list2tree(List<PALRepositoryModel> repositoryList, String wsId, String method){
		  
		return list2tree(repositoryList, wsId,  method,true,false,null);
	}
	
	/**
	 * 
	 * @param repositoryList
	 * @param wsId
	 * @param professionalIcon
	 * @param checkbox
	 * @param checkboxIds  "-" 为所有节点为可点击，空为所有节点都不可以点击，
	 * @return
	 */
	public static JSONArray list2tree(List<PALRepositoryModel> repositoryList, String wsId,String method, boolean professionalIcon,boolean checkbox,String checkboxIds){		
		// Nodes are built from copies of the input models, so rewriting the parent id does not
		// touch the originals.
		JSONArray jsonArray = new JSONArray();
		Map<String,PALRepositoryModel> repositoryMap = new HashMap<String,PALRepositoryModel>();
		
		PALRepositoryModel palModelTmp0 = new PALRepositoryModelImpl();
		// The map is keyed by version id, with the workspace id added as well, so the parent walk
		// below can stop on either.
		repositoryMap.put(wsId, palModelTmp0);
		if(repositoryList==null){
			return jsonArray;
		}
		for(PALRepositoryModel model:repositoryList){
			repositoryMap.put(model.getVersionId(), model);
		}
		
		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		// Only models whose method category contains the method string as a substring are kept.
		for(PALRepositoryModel repository:repositoryList){
			String cat = repository.getMethodCategory();
			if(cat.contains(method)){
				PALRepositoryModelImpl palModelTmp = new PALRepositoryModelImpl();
				palModelTmp.setId(repository.getId());
				palModelTmp.setName(repository.getName());
				palModelTmp.setLevel(repository.getLevel());
				palModelTmp.setMethodCategory(repository.getMethodCategory());
				palModelTmp.setMethodId(repository.getMethodId());
				palModelTmp.setVersionId(repository.getVersionId());
				palModelTmp.setVersion(repository.getVersion());
				palModelTmp.setWsId(repository.getWsId());
				palModelTmp.setDutyDept(repository.getDutyDept());
				palModelTmp.setDutyUser(repository.getDutyUser());
				palModelTmp.setOrderIndex(repository.getOrderIndex());
				
				// Parent ids of 36 or more characters are walked up until one of three cases ends
				// the walk. An id shorter than 36 becomes the workspace root, so "abc" in
				// workspace "ws1" gives "abc_ws1". An id found in the map becomes that model's id.
				// An id missing from the cache is kept as it is.
				if(repository.getParentId().length()>=36){//父id为自定义文件夹
					String pid = repository.getParentId();
					
					while(true){
						if(pid.length()<36){//向上查找到根节点
							palModelTmp.setParentId(pid+"_"+wsId);
							break;
						}
						if(repositoryMap.containsKey(pid)){
							PALRepositoryModel parentModel = repositoryMap.get(pid);
							palModelTmp.setParentId(parentModel.getId());
							break;
						}
						PALRepositoryModel pModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(pid);
						if(pModel==null){
							palModelTmp.setParentId(pid);
							break;
						}
						// Each step moves to the cached parent's own parent id, so nodes whose
						// ancestors are not in the list hang under the nearest one that is.
						pid = pModel.getParentId();
					}
				}else{//父id为根节点
					palModelTmp.setParentId(repository.getParentId()+"_"+wsId);
				}
				
				list.add(palModelTmp);
			}
		}
	
		// Sorting by level first makes parents come before their children, because deeper nodes
		// have higher levels.
		Collections.sort(list,new Comparator1());
		for (PALRepositoryModel palModel:list){
			JSONObject palObject = new JSONObject();	
			palObject.put("id", palModel.getId());
			palObject.put("name", palModel.getName());
			palObject.put("pid", palModel.getParentId());
			palObject.put("versionId", palModel.getVersionId());
			palObject.put("version", palModel.getVersion());
			palObject.put("category", palModel.getMethodCategory());
			palObject.put("method", palModel.getMethodId());
			//责任部门
			palObject.put("dutyDept", palModel.getDutyDept());
			// The display name starts blank and is filled only when the id is set and the org API
			// finds the department.
			palObject.put("dutyDeptName", "");
			if(!UtilString.isEmpty(palModel.getDutyDept())){
				DepartmentModel tmpDeptmodel = SDK.getORGAPI().getDepartmentById(palModel.getDutyDept());
				if(tmpDeptmodel !=null){
					palObject.put("dutyDeptName", tmpDeptmodel.getName());
				}
				
			}
			
			//单元责任人
			palObject.put("dutyUser", palModel.getDutyUser());
			palObject.put("dutyUserName", "");
			if(!UtilString.isEmpty(palModel.getDutyUser())){
				UserModel userModel = SDK.getORGAPI().getUser(palModel.getDutyUser());
				if(userModel!=null){
					palObject.put("dutyUserName", userModel.getUserName());
				}
			}
			
			if(palModel.getMethodId().equals("default")){
				palObject.put("iconFont", "&#59179");
			}else{
				palObject.put("iconFont", "&#59101");
			}
			// A node is marked as a parent only if the query returns at least one used child; only
			// parents get "open" set to false, so they start collapsed.
			List<PALRepositoryModel> children = PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryModelsByPid(palModel.getWsId(), palModel.getId());
			if(children==null||children.size()==0){
				palObject.put("isParent", false);
			}else{
				palObject.put("isParent", true);
				palObject.put("open", false);
			}
			
			if(checkbox){
				// A node cannot be checked when checkboxIds is null, when it is not "-" and does
				// not contain the node id as a substring, or when the node is a "default" folder.
				// For example, "a1,b2" lets node "a1" be checked.
				if(checkboxIds == null || (!checkboxIds.equals("-") && !checkboxIds.contains(palModel.getId())) || palModel.getMethodId().equals("default")){
					palObject.put("nocheck", true);
				}else{
					palObject.put("nocheck", false);
				}
			}
			jsonArray.add(palObject);
		}
		return jsonArray;
	}
	
	
	/**
	 * @param repositoryList
	 * @param wsId
	 * @param professionalIcon
	 * @param checkbox
	 * @param checkboxIds  "-" 为所有节点为可点击，空为所有节点都不可以点击，
	 * @return
	 */
	public static JSONArray list2tree(List<PALRepositoryModel> repositoryList, String wsId, boolean professionalIcon,boolean checkbox,String checkboxIds){		
		// Unlike the method-filtering overload, this one keeps every model and copies its parent
		// id unchanged. It also marks nodes whose method is "default" as folders, and in checkbox
		// mode adds isPublish, which always equals nocheck.
		JSONArray jsonArray = new JSONArray();
		Map<String,PALRepositoryModel> repositoryMap = new HashMap<String,PALRepositoryModel>();
		
		PALRepositoryModel palModelTmp0 = new PALRepositoryModelImpl();
		repositoryMap.put(wsId, palModelTmp0);
		if(repositoryList==null){
			return jsonArray;
		}
		for(PALRepositoryModel model:repositoryList){
			// Keyed by version id, like the other overload.
			repositoryMap.put(model.getVersionId(), model);
		}
		
		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		for(PALRepositoryModel repository:repositoryList){
			PALRepositoryModelImpl palModelTmp = new PALRepositoryModelImpl();
			palModelTmp.setId(repository.getId());
			palModelTmp.setName(repository.getName());
			palModelTmp.setLevel(repository.getLevel());
			palModelTmp.setMethodCategory(repository.getMethodCategory());
			palModelTmp.setMethodId(repository.getMethodId());
			palModelTmp.setVersionId(repository.getVersionId());
			palModelTmp.setVersion(repository.getVersion());
			palModelTmp.setWsId(repository.getWsId());
			palModelTmp.setDutyDept(repository.getDutyDept());
			palModelTmp.setDutyUser(repository.getDutyUser());
			palModelTmp.setParentId(repository.getParentId());
			list.add(palModelTmp);
		}
		
		Collections.sort(list,new Comparator1());
		for (PALRepositoryModel palModel:list){
			JSONObject palObject = new JSONObject();	
			palObject.put("id", palModel.getId());
			palObject.put("name", palModel.getName());
			palObject.put("pid", palModel.getParentId());
			palObject.put("versionId", palModel.getVersionId());
			palObject.put("version", palModel.getVersion());
			palObject.put("category", palModel.getMethodCategory());
			palObject.put("method", palModel.getMethodId());
			//责任部门
			palObject.put("dutyDept", palModel.getDutyDept());
			palObject.put("dutyDeptName", "");
			if(!UtilString.isEmpty(palModel.getDutyDept())){
				DepartmentModel tmpDeptmodel = SDK.getORGAPI().getDepartmentById(palModel.getDutyDept());
				if(tmpDeptmodel !=null){
					palObject.put("dutyDeptName", tmpDeptmodel.getName());
				}
				
			}
			
			//单元责任人
			palObject.put("dutyUser", palModel.getDutyUser());
			palObject.put("dutyUserName", "");
			if(!UtilString.isEmpty(palModel.getDutyUser())){
				UserModel userModel = SDK.getORGAPI().getUser(palModel.getDutyUser());
				if(userModel!=null){
					palObject.put("dutyUserName", userModel.getUserName());
				}
			}
			
			if(palModel.getMethodId().equals("default")){
				palObject.put("iconFont", "&#59179");
			}else{
				palObject.put("iconFont", "&#59101");
			}
			List<PALRepositoryModel> children = PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryModelsByPid(palModel.getWsId(), palModel.getId());
			if(children==null||children.size()==0){
				palObject.put("isParent", false);
			}else{
				palObject.put("isParent", true);
				palObject.put("open", false);
			}
			boolean isFolder = palModel.getMethodId().equals("default");
			palObject.put("isFolder", isFolder);
			if(checkbox){
				// Same rule as the other overload: null checkboxIds, an unlisted id, or a folder
				// makes the node uncheckable.
				if(checkboxIds == null || (!checkboxIds.equals("-") && !checkboxIds.contains(palModel.getId())) || isFolder){
					palObject.put("nocheck", true);
					palObject.put("isPublish", true);
				}else{
					palObject.put("nocheck", false);
					palObject.put("isPublish", false);
				}
				// 高安全
				if(HighSecurityUtil.isON()&& HighSecurityUtil.fileSecuritySwitch()) {
					ResponseObject responseObject = new CoeProcessLevelWeb(DispatcherRequest.getUserContext()).checkFilePemission(palModel.getId());
					// Folders keep their earlier result, because a permission error only disables
					// checkboxes on non-folder nodes.
					if(responseObject.isErr()&&!isFolder) {
						palObject.put("nocheck", true);
					}
				}
			}
			jsonArray.add(palObject);
		}
		return jsonArray;
	}
	
	/**
	 * Orders by level ascending and breaks ties by order index ascending. Both values are unboxed
	 * through compareTo, so both must be non-null for every model being sorted.
	 */
	private static class Comparator1 implements Comparator<PALRepositoryModel> {
		@Override
		public int compare(PALRepositoryModel model1, PALRepositoryModel model2) {
			Integer level1 = model1.getLevel();
			Integer level2 = model2.getLevel();
			int result1 = level1.compareTo(level2);
			if(result1==0){
				Integer index1 = model1.getOrderIndex();
				Integer index2 = model2.getOrderIndex();
				result1 = index1.compareTo(index2);
			}
			return result1;
		}
	}
}
