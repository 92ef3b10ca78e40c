/*
 * Builds the JSON nodes of a lazily expanded repository tree, optionally narrowed to what one team
 * may see. getPalRepositoryTreeRoot makes the root nodes, one per method category. Each deeper
 * level comes from getUsedPalRepositoryTreeDataByPidNew, which fetches the in-use children of a
 * parent id, sorts them, and counts each child's own children so list2JsonNew can set the leaf
 * flag before serializing. With a team id, children come from a recursive walk that keeps only
 * permitted versions; without one, the unfiltered query is used. The manager keeps no state and is
 * reached through a lazily created singleton.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CooperationQueryAPIManager {
    private CooperationQueryAPIManager() {
    }

    /**
     * Holder-class idiom: the instance is built when Inner is first loaded, on the first
     * getInstance call, and class initialization makes it a single instance across threads.
     */
    public static CooperationQueryAPIManager getInstance() {
        return CooperationQueryAPIManager.Inner.instance;
    }

    private static class Inner {
        private static final CooperationQueryAPIManager instance = new CooperationQueryAPIManager();
    }
    
    /**
     * Returns one root node per category. An empty categorys takes every category from the method
     * cache; a non-empty one is split on commas as given, with no trimming, so "a,b" yields nodes
     * a and b. Each node uses the category as both id and versionId.
     */
    public JSONArray getPalRepositoryTreeRoot(String wsId,String categorys, String teamId) {
    	JSONArray result = new JSONArray();
    	
	    String[] categoryArray;
	    if(UtilString.isEmpty(categorys)) {
	    	List<String> palMethodList = PALMethodCache.getPALMethodList(true);
	    	// With a team, keeps only categories that at least one permitted repository model
	    	// belongs to. The inner break stops at the first match, so each category is added at
	    	// most once, in method-cache order.
	    	if(!UtilString.isEmpty(teamId)) {
	    		palMethodList = PALMethodCache.getPALMethodList(true);
	    		List<String> list = new ArrayList<>();
	    		List<PALRepositoryModel> list1 = CooperationUtil.getPermRepositoryList(wsId, teamId, null, null, true, false);
	    		for(String methodCategory : palMethodList) {
	    			for(PALRepositoryModel model : list1) {
	    				if(model.getMethodCategory().equals(methodCategory)) {
	    					list.add(new String(methodCategory));
	    					break;
	    				}
	    			}
	    		}
	    		palMethodList = list;
	    	}
	    	
	    	categoryArray = new String[palMethodList.size()];
	        palMethodList.toArray(categoryArray);
	    }else {
	    	categoryArray = categorys.split(",");
	    }
	    
	    for (String category : categoryArray) {
	        JSONObject jsonObject = new JSONObject();
	        jsonObject.put("id",category);
	        jsonObject.put("versionId",category);
	        String name = I18nRes.findValue("com.evvalio.apps.coe.pal", category);
	        jsonObject.put("name",name);
	        JSONObject icon = new JSONObject();
            icon.put("icon","");
            icon.put("color","red");
	        jsonObject.put("icon",icon);
	        jsonObject.put("plCategory", category);
	        
	        // A category is a leaf when the team-filtered query for it returns null or an empty
	        // list, so the client does not offer to expand it.
	        List<PALRepositoryModel> list = CooperationUtil.getPermRepositoryList(wsId, teamId, category, null, true, false);
    		if(list !=null && list.size()>0) {
    			jsonObject.put("leaf",false);
    		}else {
    			jsonObject.put("leaf",true);
    		}
    		
    		result.add(jsonObject);
	    }
	    
		return result;
    }
    
    /**
     * Fetches two levels: the children of pid, and for each child its own children, only to count
     * them. The count map, keyed by model id, lets list2JsonNew mark a node non-leaf when its
     * count is above zero. This costs one extra lookup per child.
     */
    public JSONArray getUsedPalRepositoryTreeDataByPidNew(String wsId,String teamId, String pid) {
		List<PALRepositoryModel> childrenList = getUsedPalRepositoryModelsByPidNew(wsId,teamId,pid);
		CooperationUtil.sortByLevelAndOrderIndex(childrenList);

		Map<String,Integer> grandChildrenCountMap = new HashMap<>();
		for (PALRepositoryModel chlidModel : childrenList) {
			List<PALRepositoryModel> grandChildrenList = getUsedPalRepositoryModelsByPidNew(wsId,teamId,chlidModel.getId());
			grandChildrenCountMap.put(chlidModel.getId(),grandChildrenList.size());
		}
		
		return list2JsonNew(childrenList,grandChildrenCountMap);
	}
    
    /**
     * Without a team id, delegates to the unfiltered in-use query. With one, an empty permitted
     * version set returns an empty list without walking the tree.
     */
    public List<PALRepositoryModel> getUsedPalRepositoryModelsByPidNew(String wsId,String teamId, String pid) {
		if(UtilString.isEmpty(teamId)) {
			return PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryModelsByPid(wsId, pid);
		}else {
			List<PALRepositoryModel> result = new ArrayList<>();
			Set<String> permVerIds = CooperationUtil.getPermRepositoryVersionIds(wsId, teamId,null,null);
			if(permVerIds.size() > 0) {
				// A fresh seen-version set on each call keeps dedup state from carrying over
				// between requests.
				getPermRepositoryByPid(wsId, pid, permVerIds, true,false,new HashSet<String>(),result);
			}
			
			return result;
		}
	}
    
    /**
     * Depth-first walk below pid that collects permitted models into result. verIds records
     * visited version ids, so a version reached again through another model is skipped. In use
     * mode, a model not in use is dropped along with its whole subtree. A permitted in-use model
     * is added and not descended into, while a non-permitted one is passed through so its
     * permitted descendants surface at this level. Example: A (in use, not permitted) with child B
     * (in use, permitted) yields [B]. With both flags false nothing is collected.
     */
    private void getPermRepositoryByPid(String wsId,String pid,Set<String> permVersionIds,boolean isUse,boolean isPublish,Set<String> verIds,List<PALRepositoryModel> result) {
    	List<PALRepositoryModel> childList = PALRepositoryCache.getAllSubModelsByPid(wsId,pid);
		if(childList != null && childList.size()>0) {
			for(PALRepositoryModel model : childList) {
				if(verIds.contains(model.getVersionId())) {
					continue;
				}
				
				if(isUse) {
					if(model.isUse()) {
	    				verIds.add(model.getVersionId());
	    				if(permVersionIds.contains(model.getVersionId())) {
	    					result.add(model);
	    				}else {
	    					getPermRepositoryByPid(wsId,model.getId(),permVersionIds,isUse,isPublish,verIds,result);
	    				}
	    			}
				}else if(isPublish){
					if(model.isPublish() && permVersionIds.contains(model.getVersionId())) {
						verIds.add(model.getVersionId());
						result.add(model);
	    			}else {
	    				getPermRepositoryByPid(wsId,model.getId(),permVersionIds,isUse,isPublish,verIds,result);
					}
				}
			}
		}
    }
    
    /**
     * Turns each model into a tree node. The id, plNo, name and method id values are trimmed, so
     * none of them may be null.
     */
    private JSONArray list2JsonNew(List<PALRepositoryModel> list,Map<String,Integer> childrenCountMap) {
		JSONArray jsonArray = new JSONArray();

		for (PALRepositoryModel model : list) {
			JSONObject object = new JSONObject();
			object.put("id",model.getVersionId().trim());
			object.put("plNo",CoeProcessLevelUtil.getProcessLevelNoByUUId(model.getId(),model.getWsId()).trim());
			object.put("name",I18nRes.findValue("com.evvalio.apps.coe.pal", model.getName()).trim());
			object.put("wsId",model.getWsId());
			object.put("isSystemFile", model.isSystemFile());
			object.put("plMethodId", model.getMethodId().trim());
			
			JSONObject icon = new JSONObject();
			// The "default" method id and any method id missing from the method cache share one
			// icon and color; a method found in the cache gets the other pair.
			if("default".equals(model.getMethodId())){
				object.put("iconFont", "&#58930;");
				icon.put("icon","&#58930;");
				icon.put("color","#ff9421");
			}else {
				if(PALMethodCache.getPALMethodModelById(model.getMethodId()) == null){
					object.put("iconFont", "&#58930;");
					icon.put("icon","&#58930;");
					icon.put("color","#ff9421");
				}else {
					object.put("iconFont", "&#59101;");
					icon.put("icon","&#xe705;");
					icon.put("color","#909399");
				}
			}
			object.put("icon",icon);
			List<PALRepositoryModel> children = null;
			// A model absent from the count map is treated as a leaf, the same as one with zero
			// children.
			if(childrenCountMap.containsKey(model.getId()) && childrenCountMap.get(model.getId()) > 0)
				object.put("leaf",false);
			else
				object.put("leaf",true);
			object.put("plLevel",model.getLevel());
			object.put("plOrdexIndex",model.getOrderIndex());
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
			object.put("isBottomLevel", model.isBottomLevel());
			jsonArray.add(object);
		}
		return jsonArray;
	}
}
