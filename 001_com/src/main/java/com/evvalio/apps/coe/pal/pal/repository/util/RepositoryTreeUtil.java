/*
 * Turns a flat list of repository models into a flat JSON array of tree nodes, each with its own
 * id and a pid that links it to its parent. Each list2tree overload copies the models into new
 * PALRepositoryModelImpl objects and sorts them with Comparator1. It then builds one JSON object
 * per model, resolving department and user names through the SDK org API and asking
 * PALRepositoryQueryAPIManager whether the node has children. The method-filtered overload
 * rewrites parent ids so each node points at a shown ancestor or a workspace-suffixed top-level
 * id. The other overload keeps parent ids as stored and can apply file-security checks to the
 * checkbox state.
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
	 * @param wsId 空间Id
	 * @description 用于树形结构的展示数据源
	 */
	public static JSONArray list2tree(List<PALRepositoryModel> repositoryList, String wsId, String method) {

		// Shorthand with checkboxes off, so no node gets a nocheck key.
		return list2tree(repositoryList,wsId, method, true,false, null);
	}

	/**
	 * @param wsId 空间Id
	 * @description 用于树形结构的展示数据源
	 */
	public static JSONArray list2tree(List<PALRepositoryModel> repositoryList, String wsId, String method, boolean professionalIcon, boolean checkbox,
			String checkboxIds) {
		JSONArray jsonArray = new JSONArray();
		// Keyed by versionId rather than id, so the parent lookup below reads a stored parentId as
		// the parent's versionId and swaps in that parent's id.
		Map<String, PALRepositoryModel> repositoryMap = new HashMap<String, PALRepositoryModel>();
		
		PALRepositoryModel rootModel = new PALRepositoryModelImpl();
		repositoryMap.put(wsId,rootModel);
		// A null list yields an empty array.
		if (repositoryList == null) 
			return jsonArray;
		 
		// 全部数据
		for (PALRepositoryModel model : repositoryList) {
			repositoryMap.put(model.getVersionId(), model);
		}

		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		for (PALRepositoryModel repository : repositoryList) {
			// Keeps only models whose methodCategory contains the method string as a substring, so
			// the rest are left out of the tree. This is why parent ids have to be resolved past
			// missing ancestors below.
			if(repository.getMethodCategory().contains(method)){
			PALRepositoryModelImpl object = new PALRepositoryModelImpl();
			object.setId(repository.getId());
			object.setName(repository.getName());
			object.setLevel(repository.getLevel());
			object.setMethodCategory(repository.getMethodCategory());
			object.setMethodId(repository.getMethodId());
			object.setVersionId(repository.getVersionId());
			object.setVersion(repository.getVersion());
			object.setWsId(repository.getWsId());
			object.setDutyDept(repository.getDutyDept());
			object.setDutyUser(repository.getDutyUser());
			object.setOrderIndex(repository.getOrderIndex());
			// A parentId of 36 or more characters is treated as a reference to another entry. A
			// shorter one marks the top level and gets "_" plus wsId appended, so parentId abc in
			// workspace ws1 becomes abc_ws1.
			if (repository.getParentId().length() >= 36) {
				String pid = repository.getParentId();
				// Walks up the ancestry until it reaches an entry in the input list, a short
				// top-level id, or an id the cache does not hold. For example, if parent P was
				// filtered out but the cache holds P with parentId abc, the loop moves to abc and
				// the node lands under abc_ws1.
				while (true)
				{
					if (pid.length() < 36) {
						object.setParentId(pid+"_"+wsId); // 在顶层
						break;
					}
					if (repositoryMap.containsKey(pid)) {
						PALRepositoryModel parentModel = repositoryMap.get(pid);
						object.setParentId(parentModel.getId());
						break;
					}

					// Ancestors that are not in the input list are read from the shared
					// PALRepositoryCache.
					PALRepositoryModel pModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(pid);
					if (pModel == null) {
						object.setParentId(pid); // 若本地空间无，则保持原样
						break;
					}
					pid = pModel.getParentId();
				}
			}
			else
				object.setParentId(repository.getParentId()+"_"+wsId);
			list.add(object);
			}
		}

		// 按节点等级排序，将最顶层的节点排在前面
		Collections.sort(list, new Comparator1());

		// Name fields start as empty strings and stay empty when the id is empty or the org API
		// returns null.
		for (PALRepositoryModel palModel : list) {
			JSONObject palObject = new JSONObject();
			palObject.put("id", palModel.getId());
			palObject.put("name", palModel.getName());
			palObject.put("pid", palModel.getParentId());
			palObject.put("versionId", palModel.getVersionId());
			palObject.put("version", palModel.getVersion());
			palObject.put("category", palModel.getMethodCategory());
			palObject.put("method", palModel.getMethodId());
			palObject.put("dutyDept", palModel.getDutyDept());
			palObject.put("dutyDeptName", "");
			if (!UtilString.isEmpty(palModel.getDutyDept())) {
				DepartmentModel model = SDK.getORGAPI().getDepartmentById(palModel.getDutyDept());
				if (model != null) {
					palObject.put("dutyDeptName", model.getName());
				}
			}

			palObject.put("dutyUser", palModel.getDutyUser());
			palObject.put("dutyUserName", "");
			if (!UtilString.isEmpty(palModel.getDutyUser())) {
				UserModel model = SDK.getORGAPI().getUser(palModel.getDutyUser());
				if (model != null) {
					palObject.put("dutyUserName", model.getUserName());
				}
			}

			// A methodId of default gets one icon glyph and every other value gets the other.
			// methodId must be non-null here.
			if (palModel.getMethodId().equals("default")) {
				palObject.put("iconFont", "&#59179");
			} else {
				palObject.put("iconFont", "&#59101");
			}

			// Children are queried by the node's id within its own workspace, with one query per
			// node. Any result marks the node as a parent that starts collapsed.
			List<PALRepositoryModel> children = PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryModelsByPid(palModel.getWsId(),
					palModel.getId());
			if (children == null || children.size() == 0) 
				palObject.put("isParent", false);
			else {
				palObject.put("isParent",  true);
				palObject.put("open", false);
			}

			// A node is checkable only if checkboxIds is non-null, is either - (every node) or
			// contains the node's id as a substring, and the node's methodId is not default.
			if(checkbox) {
				if(checkboxIds != null && (checkboxIds.equals("-") || checkboxIds.contains(palModel.getId())) && !palModel.getMethodId().equals("default"))
					palObject.put("nocheck", false);
				else
					palObject.put("nocheck", true);
			}
			jsonArray.add(palObject);
		}
		return jsonArray;
	}
	/**
	 * @param wsId 空间Id
	 * @description 用于树形结构的展示数据源
	 */
	public static JSONArray list2tree(List<PALRepositoryModel> repositoryList, String wsId, boolean professionalIcon, boolean checkbox,
			String checkboxIds) {
		JSONArray jsonArray = new JSONArray();
		Map<String, PALRepositoryModel> repositoryMap = new HashMap<String, PALRepositoryModel>();
		
		PALRepositoryModel rootModel = new PALRepositoryModelImpl();
		repositoryMap.put(wsId,rootModel);
		if (repositoryList == null) 
			return jsonArray;
		 
		// 全部数据
		for (PALRepositoryModel model : repositoryList) {
			repositoryMap.put(model.getVersionId(), model);
		}

		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		// Unlike the method overload, every model is kept and parentId is copied unchanged: there
		// is no ancestor walk and no _wsId suffix, so pid is exactly the stored parentId.
		for (PALRepositoryModel repository : repositoryList) {
			PALRepositoryModelImpl object = new PALRepositoryModelImpl();
			object.setId(repository.getId());
			object.setName(repository.getName());
			object.setLevel(repository.getLevel());
			object.setMethodCategory(repository.getMethodCategory());
			object.setMethodId(repository.getMethodId());
			object.setVersionId(repository.getVersionId());
			object.setVersion(repository.getVersion());
			object.setWsId(repository.getWsId());
			object.setDutyDept(repository.getDutyDept());
			object.setDutyUser(repository.getDutyUser());
			object.setOrderIndex(repository.getOrderIndex());
			object.setParentId(repository.getParentId());
			list.add(object);
		}

		Collections.sort(list, new Comparator1());

		for (PALRepositoryModel palModel : list) {
			JSONObject palObject = new JSONObject();
			palObject.put("id", palModel.getId());
			palObject.put("name", palModel.getName());
			palObject.put("pid", palModel.getParentId());
			palObject.put("versionId", palModel.getVersionId());
			palObject.put("version", palModel.getVersion());
			palObject.put("category", palModel.getMethodCategory());
			palObject.put("method", palModel.getMethodId());
			palObject.put("dutyDept", palModel.getDutyDept());
			palObject.put("dutyDeptName", "");
			if (!UtilString.isEmpty(palModel.getDutyDept())) {
				DepartmentModel model = SDK.getORGAPI().getDepartmentById(palModel.getDutyDept());
				if (model != null) {
					palObject.put("dutyDeptName", model.getName());
				}
			}

			palObject.put("dutyUser", palModel.getDutyUser());
			palObject.put("dutyUserName", "");
			if (!UtilString.isEmpty(palModel.getDutyUser())) {
				UserModel model = SDK.getORGAPI().getUser(palModel.getDutyUser());
				if (model != null) {
					palObject.put("dutyUserName", model.getUserName());
				}
			}

			if (palModel.getMethodId().equals("default")) {
				palObject.put("iconFont", "&#59179");
			} else {
				palObject.put("iconFont", "&#59101");
			}

			List<PALRepositoryModel> children = PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryModelsByPid(palModel.getWsId(),
					palModel.getId());
			if (children == null || children.size() == 0) 
				palObject.put("isParent", false);
			else {
				palObject.put("isParent",  true);
				palObject.put("open", false);
			}

			// The same default-methodId test as the icon choice, sent to the client and reused in
			// the checkbox rule.
			boolean isFolder = palModel.getMethodId().equals("default");
			palObject.put("isFolder", isFolder);
			if(checkbox) {
				// Here isPublish is always set to the same value as nocheck. The security check
				// below may later force nocheck to true without changing isPublish.
				if(checkboxIds != null && (checkboxIds.equals("-") || checkboxIds.contains(palModel.getId())) && !isFolder) {
					palObject.put("nocheck", false);
					palObject.put("isPublish", false);
				}
				else {
					palObject.put("nocheck", true);
					palObject.put("isPublish", true);
				}
					
				// 文件密评开启时，无文件权限的非文件夹节点不可勾选
				if (HighSecurityUtil.isON() && HighSecurityUtil.fileSecuritySwitch()) {
					 // Runs as the current request's user, once per node when checkboxes are on.
					 // An error response on a non-default node overrides any nocheck false set
					 // above.
					 ResponseObject responseObject = new CoeProcessLevelWeb(DispatcherRequest.getUserContext()).checkFilePemission(palModel.getId());
						if (responseObject.isErr() && !isFolder) { // 有密评
							palObject.put("nocheck", true);
						}
				}
			}
			jsonArray.add(palObject);
		}
		return jsonArray;
	}
	/**
	 * Orders by level ascending, then by orderIndex ascending. Both are compared with
	 * Integer.compareTo, so a null level or orderIndex throws NullPointerException. For example,
	 * levels 1 and 2 compare negative without checking the index, and between two level-2 models
	 * with indices 5 and 3, the index-3 one sorts first.
	 */
	@SuppressWarnings("rawtypes")
	private static class Comparator1 implements Comparator {
		public int compare(Object obj1, Object obj2) {
			PALRepositoryModel model1 = (PALRepositoryModel) obj1;
			PALRepositoryModel model2 = (PALRepositoryModel) obj2;
			Integer level1 = model1.getLevel();
			Integer level2 = model2.getLevel();
			int result = level1.compareTo(level2);
			if(result == 0) {
				Integer index1 = model1.getOrderIndex();
				Integer index2 = model2.getOrderIndex();
				result = index1.compareTo(index2);
			}

			return result;
		}
	}
}
