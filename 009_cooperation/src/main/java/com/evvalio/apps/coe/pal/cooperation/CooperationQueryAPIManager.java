/*
 * Builds repository tree nodes as JSON for a cooperation team, limiting what is shown to the
 * models the team has permission on. The root level holds one node per method category, and deeper
 * levels come from a recursive walk of the repository cache that keeps only permitted models. When
 * no team is given, the calls fall back to the unfiltered repository queries. A single shared
 * instance is reached through getInstance. It holds no fields, so repeated calls are independent.
 */
package com.evvalio.apps.coe.pal.cooperation;

import com.evvalio.apps.coe.pal.cooperation.util.CooperationUtil;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CooperationQueryAPIManager {
	private CooperationQueryAPIManager() {
	}

	/**
	 * Holder idiom: Inner is loaded, and the instance created, on the first call; class loading
	 * makes that creation happen once.
	 */
	public static CooperationQueryAPIManager getInstance() {
		return Inner.instance;
	}

	/**
	 * 获取协同库根节点
	 */
	public JSONArray getPalRepositoryTreeRoot(String wsId, String categorys, String teamId) {
		JSONArray result = new JSONArray();
		String[] categoryArray;
		// With no categories given, every method category is offered, narrowed by team permission
		// when teamId is set. Otherwise the comma list is used as is, e.g. "a,b" gives two root
		// nodes, a and b.
		if(UtilString.isEmpty(categorys)) {
			List<String> palMethodList = PALMethodCache.getPALMethodList(true);
			if(!UtilString.isEmpty(teamId)) {
				palMethodList = PALMethodCache.getPALMethodList(true);
				List<String> list = new ArrayList<>();
				List<PALRepositoryModel> list1 = CooperationUtil.getPermRepositoryList(wsId,teamId,null,null,true,false);
				// Keeps a category only if at least one permitted model has that method category,
				// and keeps the order of the cached method list; break stops after the first
				// match.
				for (String str: palMethodList) {
					for (PALRepositoryModel model:list1) {
						if (model.getMethodCategory().equals(str)) {
							list.add(str);
							break;
						}
					}
				}
				palMethodList = list;
			}
			categoryArray = new String[palMethodList.size()];
			palMethodList.toArray(categoryArray);
		} else {
			categoryArray = categorys.split(",");
		}
		for (String category : categoryArray) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", category);
			jsonObject.put("versionId", category);
			String name = I18nRes.findValue("com.evvalio.apps.coe.pal", category);
			jsonObject.put("name", name);
			JSONObject icon = new JSONObject();
			icon.put("icon", "");
			icon.put("color", "red");
			jsonObject.put("icon", icon);
			jsonObject.put("plCategory", category);
			// A category node is a leaf when the team has no permitted model in it, so the client
			// never tries to expand an empty category.
			List<PALRepositoryModel> list = CooperationUtil.getPermRepositoryList(wsId, teamId, category, null, true, false);
			if (list != null && list.size() > 0) {
				jsonObject.put("leaf", false);
			} else {
				jsonObject.put("leaf", true);
			}
			result.add(jsonObject);
		}
		return result;
	}

	/**
	 * 获取协同库相应层级的模型
	 */
	 public JSONArray getUsedPalRepositoryTreeDataByPidNew(String wsId, String teamId, String pid) {
		 List<PALRepositoryModel> childrenList = getUsedPalRepositoryModelsByPidNew(wsId, teamId, pid);
		 CooperationUtil.sortByLevelAndOrderIndex(childrenList);
		 return list2JsonNew(childrenList);
	 }

	public List<PALRepositoryModel> getUsedPalRepositoryModelsByPidNew(String wsId, String teamId, String pid) {
		// 检索方法节点:Default 返回：用到的那一层级
		if(UtilString.isEmpty(teamId)) {
			return PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryModelsByPid(wsId, pid);
		} else {
			List<PALRepositoryModel> result = new ArrayList<>();
			// An empty permission set gives an empty result without walking the tree.
			Set<String> versionIds = CoeCooperationAPIManager.getInstance().queryCooperationTeamPermVerIds(teamId);
			if(versionIds.size() > 0) {
				// Called with isUse true and isPublish false, so only the in-use branch of the
				// walk applies.
				getPermRepositoryByPid(wsId,pid,versionIds,true,false,new HashSet<String>(),result);
			}
			return result;
		}
	}

	/**
	 * Depth-first walk: verIds records visited version ids so that a second model with the same
	 * versionId is skipped. In the in-use mode, a permitted model is added without descending into
	 * it, a model that is in use but not permitted is descended into, and a model not in use is
	 * dropped along with its subtree. Example: P → A (in use, not permitted) → B (in use,
	 * permitted) yields [B]. If both flags are false, nothing is added.
	 */
	private void getPermRepositoryByPid(String wsId, String pid, Set<String> permVersionIds, boolean isUse, boolean isPublish, Set<String> verIds, List<PALRepositoryModel> result) {
		List<PALRepositoryModel> childList = PALRepositoryCache.getAllSubModelsByPid(wsId, pid);
		if(childList != null && childList.size() > 0) {
			for (PALRepositoryModel model: childList) {
				if(verIds.contains(model.getVersionId())) {
					continue;
				}
				if(isUse) {
					if(model.isUse()) {
						verIds.add(model.getVersionId());
						if(permVersionIds.contains(model.getVersionId())) {
							result.add(model);
						} else {
							getPermRepositoryByPid(wsId,model.getId(),permVersionIds,isUse,isPublish,verIds,result);
						}
					}
				} else if(isPublish) {
					if(model.isPublish() && permVersionIds.contains(model.getVersionId())) {
						verIds.add(model.getVersionId());
						result.add(model);
					} else {
						getPermRepositoryByPid(wsId,model.getId(),permVersionIds,isUse,isPublish,verIds,result);
					}
				}
			}
		}
	}

	private JSONArray list2JsonNew(List<PALRepositoryModel> list) {
		JSONArray jsonArray = new JSONArray();
		for (PALRepositoryModel model : list) {
			JSONObject object = new JSONObject();
			object.put("id", model.getVersionId().trim());
			object.put("plNo", CoeProcessLevelUtil.getProcessLevelNoByUUId(model.getId(), model.getWsId()).trim());
			object.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal", model.getName()).trim());
			object.put("wsId", model.getWsId());
			object.put("isSystemFile", model.isSystemFile());
			object.put("plMethodId", model.getMethodId().trim());
			JSONObject icon = new JSONObject();
			// The orange icon marks both the "default" method and a method id no longer found in
			// the method cache; only a method still in the cache gets the grey icon.
			if (!"default".equals(model.getMethodId())) {
				if (PALMethodCache.getPALMethodModelById(model.getMethodId()) == null) {
					//模型文件被删除直接设置显示
					object.put("iconFont", "&#58930;");
					icon.put("icon", "&#58930;");
					icon.put("color", "#ff9421");
				} else {
					object.put("iconFont", "&#59101;");
					icon.put("icon", "&#xe705;");
					icon.put("color", "#909399");
				}
			} else {
				object.put("iconFont", "&#58930;");
				icon.put("icon", "&#58930;");
				icon.put("color", "#ff9421");
			}
			object.put("icon", icon);
			List<PALRepositoryModel> children = null;
			// Leaf status comes from whether the cache has any direct child, not from permission,
			// so a node may expand into an empty list.
			if(PALRepositoryCache.getByPid(model.getWsId(),model.getId()).hasNext()) {
				object.put("leaf", false);
			} else {
				object.put("leaf", true);
			}
			object.put("plLevel", model.getLevel());
			// The order index is sent under both plOrdexIndex and orderIndex, and isSystemFile
			// under both isSystemFile and isDrops, so clients can read either key.
			object.put("plOrdexIndex", model.getOrderIndex());
			object.put("plDiagramUrl", model.getDiagramUrl());
			object.put("isDrops", model.isSystemFile());
			object.put("isPublish", model.isPublish());
			object.put("isStop", model.isStop());
			object.put("isApproval", model.isApproval());
			object.put("ext1", model.getExt1());
			object.put("ext2", model.getExt2());
			object.put("ext3", model.getExt3());
			object.put("ext4", model.getExt4());
			object.put("isUse", model.isUse());
			object.put("plCategory", model.getMethodCategory());
			object.put("versionId", model.getVersionId());
			object.put("orderIndex", model.getOrderIndex());
			object.put("isBottomLevel",model.isBottomLevel());
			jsonArray.add(object);
		}
		return jsonArray;
	}

	private static class Inner {
		private static final CooperationQueryAPIManager instance = new CooperationQueryAPIManager();
	}
}
