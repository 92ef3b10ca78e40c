package com.evvalio.apps.coe.pal.pal.repository;

import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PALRepositoryQueryAPIManager {
	/**
	 * Holder class: the singleton is created on first getInstance call, and class initialization
	 * makes that thread-safe.
	 */
	private static class Inner {
		private static final PALRepositoryQueryAPIManager instance = new PALRepositoryQueryAPIManager();
	}
	 public List<PALRepositoryModel> getPALRepositoryModelList(){
		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		Iterator<PALRepositoryModel> iterator= PALRepositoryCache.getCache().iterator();
		while(iterator.hasNext()){
			list.add(iterator.next());
		}
		return list;
	}
	 public List<PALRepositoryModel> getPALRepositoryModelList(String wsId){
	    	List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
	    	Iterator<PALRepositoryModel> iterator= PALRepositoryCache.getCache().iterator();
	    	while(iterator.hasNext()){
	    		PALRepositoryModel model =iterator.next();
	    		// Throws if a cached model has a null wsId. The null-wsId branch below can only
	    		// return an empty list, since equals(null) never matches.
	    		if(model.getWsId().equals(wsId)){
				list.add(model);
	    		}
	    	}
	    	if(wsId!=null){
	    		List<PALRepositoryModel> list1 = new ArrayList<PALRepositoryModel>();
	    		for(PALRepositoryModel model: list){
	    			if (wsId.equals(model.getWsId())){
	    				list1.add(model);
	    			}
	    		}
	    		return list1;
	    	}
	    	return list;
	    	
	    }
	 public List<PALRepositoryModel> list(boolean sortType,String orderByField,String wsId,Map<String,Object> map) {
			Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getCache().iterator();
			List<PALRepositoryModel> list =new ArrayList<PALRepositoryModel>();
			// With no criteria this returns every model of wsId. sortType and orderByField are not
			// used.
			if(map.size()>0){
				PALRepositoryModel model;
				while (iterator.hasNext()) {
					model  = iterator.next();
					if(isExistModel(model,map)) {
						list.add(model);
					}
				}
				if(wsId!=null){
	    			List<PALRepositoryModel> list1 = new ArrayList<PALRepositoryModel>();
	    			for(PALRepositoryModel model1: list){
	    				if (wsId.equals(model1.getWsId())){
	    					list1.add(model1);
	    				}
	    			}
	    			return list1;
	    		}
			} else {
				list=getPALRepositoryModelList(wsId);
			}
				return list;
		}
		 private void orderByFieldName(List<PALRepositoryModel> list,String sortType,String orderByField)
		 { }
	 private boolean isExistModel(PALRepositoryModel model,Map<String,Object> map) {
		 	Map<String,Object> map1 = new HashMap<>();
			map1.put("parentId", model.getParentId());
			map1.put("fileId", model.getId());
			map1.put("fileNo", model.getNo());
			map1.put("fileName", model.getName());
			map1.put("version", model.getVersion());
			map1.put("fileLevel", model.getLevel()); 
			map1.put("fileDesc", model.getDesc());
			map1.put("fileInput", model.getInput());
			map1.put("fileOutput", model.getOutput());
			map1.put("fileOwnerUser", model.getOwnerUser());
			map1.put("fileOwnerDept", model.getOwnerDept());
			map1.put("fileExecType", model.getExecType());
			map1.put("fileSystemName", model.getSystemName());
			map1.put("fileColor", model.getColor());
			map1.put("fileMethodCategory", model.getMethodCategory());
			map1.put("fileMethodId", model.getMethodId());
			map1.put("fileIsUse", model.isUse());
			map1.put("fileIsPublish", model.isPublish());
			map1.put("fileIsSystem", model.isSystemFile());
			map1.put("wsId", model.getWsId()); 
			Iterator<String> iterator =map.keySet().iterator();
			Set<Boolean> set = new HashSet<>(2);
			while(iterator.hasNext()) {
				String key =iterator.next();
				Object obj =map.get(key);
				// Null criterion values are skipped rather than treated as matching null fields.
				if(obj==null)continue;
				String className = obj.getClass().getName();
				// Dispatch is on the simple class name, so any class whose name contains "list" is
				// treated as a List.
				className=className.substring(className.lastIndexOf(".")+1);
				queryResult(map1,set,key,obj,className);
			}
			// Collects each criterion's outcome as true or false; a mix means some criterion
			// failed. With no comparable criteria the set is empty, and the model does not match.
			if(set.size()>1)return false;
			
			return set.size()==1&&set.contains(true);
		}
		private void queryResult(Map<String, Object> map1,Set<Boolean> set, String key, Object obj, String className) {
			if("Integer".equals(className)) {
				int i = (Integer) obj;	
				
				// Unboxes the model's value; a key that is absent or not an Integer field throws.
				set.add(i==(Integer)map1.get(key));
			}else if("Boolean".equals(className)) {
				boolean b = ((Boolean)obj).booleanValue();
				set.add(b==((Boolean)map1.get(key)).booleanValue());
			}else if("String".equals(className)){
				String text =(String) map1.get(key);
				if(text!=null) {
					// String criteria match by substring. A model field that is null contributes
					// nothing, so it neither passes nor fails.
					set.add(text.contains((String)obj));
				}
				
			}else if(className.toLowerCase().contains("list")){
				List list = (List)obj;
				Object obj1 = map1.get(key);
				// An empty list criterion is ignored; otherwise the model's value must be an
				// element of it.
				if(list.size()>0) {
					set.add(list.contains(obj1));
				}
			}
		}
		public List<PALRepositoryModelImpl> getRepositoryModelToList(String wsId) {
			List<PALRepositoryModelImpl> list = new ArrayList<>();
			Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getCache().iterator();
			PALRepositoryModel model;
			while(iterator.hasNext()) {
				model = iterator.next();
				if(model.getWsId().equals(wsId)) {
					list.add((PALRepositoryModelImpl) model);
				}
			}
			return list;
		}
		/**
		 * Builds the JSON nodes of the direct children of pid whose method matches methodType.
		 */
		public List<JSONObject> getJsonToList(String pid,String wsId,String language,String methodType) {
			List<JSONObject> listJsonArr = new ArrayList<>();
			List<PALRepositoryModelImpl> list = getRepositoryModelToList(wsId);
			for (PALRepositoryModelImpl model : list) {
				// Matches when either method id contains the other, so methodType may be a single
				// id or a concatenation of several. A null parent id or method id is handled by
				// the first checks only for the parent id.
				if(model.getParentId()!=null&&!"".equals(model.getParentId())&&model.getParentId().equals(pid)&&(model.getMethodId().contains(methodType)||methodType.contains(model.getMethodId()))) {
					// isParent takes the node's own id here, so the flag says whether this node
					// has children in the workspace.
					listJsonArr.add(getJSon(model, language,isParent(model.getId(),list)));
				}
				
			}
			return listJsonArr;
		}
		public JSONArray getRepositoryModelToJson(String wsId,String language) {
			
			List<PALRepositoryModelImpl> list = new ArrayList<>();
			Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getCache().iterator();
			PALRepositoryModel model;
			 JSONArray jsonArray = new JSONArray();
			while(iterator.hasNext()) {
				model = iterator.next();
				if(model.getWsId().equals(wsId)) {
					list.add((PALRepositoryModelImpl) model);
				}
			}
			for (PALRepositoryModelImpl models : list) {				
				// Emits, for every model in the workspace, its direct children; each model appears
				// once under its parent, yielding a flat list the client can assemble into a tree.
				putAllNodeJsonToJsonArr(models.getId(),jsonArray,language,list);
			}
			return jsonArray;
			
		}
		public List<JSONObject> getRepositoryModelToJson(String wsId,String language,String methodId) {
			
			List<PALRepositoryModelImpl> list = new ArrayList<>();
			Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getCache().iterator();
			PALRepositoryModel model;
			List<JSONObject> listJsonArr = new ArrayList<>();
			while(iterator.hasNext()) {
				model = iterator.next();
				// Only models whose method id contains methodId take part, both as parents and as
				// children.
				if(model.getWsId().equals(wsId)&&model.getMethodId().contains(methodId)) {
				    list.add((PALRepositoryModelImpl) model);
				}
			}
			for (PALRepositoryModelImpl models : list) {				
				 putAllNodeJson(models.getId(), listJsonArr, language, list);
			}
			return listJsonArr;
			
		}
		private void putAllNodeJsonToJsonArr(String id,JSONArray jsonArray,String language,List<PALRepositoryModelImpl> models) {
			int size = models.size();

			for(int i=0;i<size;i++) {
				PALRepositoryModel model = models.get(i);
				String parentId = model.getParentId();
				if(parentId!=null&&!"".equals(parentId)&&parentId.equals(id)) {
					// isParent receives id, the parent being expanded, not the child, so every
					// emitted child carries the flag of its parent. In this call that flag is
					// always true.
					JSONObject json = getJSon(model,language,isParent(id,models));
					jsonArray.add(json);
				}
			}
		}
		private void putAllNodeJson(String id,List<JSONObject> jsonArray,String language,List<PALRepositoryModelImpl> models) {
			int size =models.size();

			for(int i =0;i<size; i++) {
				PALRepositoryModel model = models.get(i);
				String parentId = model.getParentId();
				if(parentId!=null&&!"".equals(parentId)&&parentId.equals(id)) {
					JSONObject json = getJSon(model,language,isParent(id,models));
					jsonArray.add(json);
				}
				
			}
		}
		private boolean isParent(String id,List<PALRepositoryModelImpl> models) {
			for (PALRepositoryModelImpl model : models) {
				String parentId = model.getParentId();
				if (parentId != null && !"".equals(parentId) && parentId.equals(id)) {
					return true;
				}
			}
			return false;
		}
		private JSONObject getJSon(PALRepositoryModel model,String language,boolean flag) {
			JSONObject rootJson = new JSONObject();
			rootJson.put("id", model.getId().trim());
			// Callers only pass models with a non-empty parent id, so trim() is safe here.
			rootJson.put("pid", model.getParentId().trim());
			rootJson.put("plNo", CoeProcessLevelUtil.getProcessLevelNoByUUId(model.getId(), model.getWsId()).trim());
			rootJson.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal",language,model.getName()).trim());
			PALMethodModel  methodModel =PALMethodCache.getPALMethodModelById(model.getMethodId());
			// Folders and models with unknown methods get no version suffix and use the default
			// icon.
			if (methodModel!= null && !methodModel.isFolder()) {
				rootJson.put("title", rootJson.get("name")+" "+VersionUtil.getVersionStrV(model.getVersion()).trim()); 
			}
			else
			{
				 rootJson.put("title",rootJson.get("name"));
			}
			rootJson.put("drop", false);
			rootJson.put("isSystemFile", model.isSystemFile());
			rootJson.put("plMethodId",model.getMethodId().trim()); 
			if (methodModel!= null && !methodModel.isFolder()) {
				rootJson.put("icon",
						"../apps/" + PALMethodCache.getPALMethodModelById(model.getMethodId()).getApp().getId()
								+ "/img/method/" + model.getMethodId() + "/16.png");
			} else {
				rootJson.put("icon","../apps/com.evvalio.apps.coe.pal/img/method/default/16.png");
			}
			// isParent and open are set only for nodes with children. The field is left absent,
			// not false, otherwise.
			if (flag) {
				rootJson.put("isParent", true);
				rootJson.put("open", false);
			}
			rootJson.put("plLevel", model.getLevel());
			rootJson.put("plOrdexIndex", model.getOrderIndex());
			rootJson.put("plCategory", model.getMethodCategory());
			return rootJson;
		}
		public List<PALRepositoryModel> getFileList(String ids){
			List<PALRepositoryModel> newList = new ArrayList<PALRepositoryModel>();
			Iterator<PALRepositoryModel> iterator= PALRepositoryCache.getCache().iterator();;
			while(iterator.hasNext()) {
				PALRepositoryModel model = iterator.next();
				// ids is one string searched by substring, so an id contained inside another
				// listed id also matches.
				if(ids.contains(model.getId())) {
					newList.add(model);
				}
			}
			return newList;
		}
		public List<PALRepositoryModel> getSubList(String pid)
		{
			List<PALRepositoryModel> newList = new ArrayList<PALRepositoryModel>();
			Iterator<PALRepositoryModel> iterator= PALRepositoryCache.getCache().iterator();;
			while(iterator.hasNext()) {
				PALRepositoryModel model = iterator.next();
				// Only direct children, from every workspace.
				if(pid.equals(model.getParentId())) {
					newList.add(model);
				}
			}
			return newList;
		}
    public List<PALRepositoryModel> getHavingRepositoryAccessList(String wsId,String teamId,String userId) {
        return CoeProcessLevelUtil.getPermRepositoryList(wsId, teamId, userId, null, null,true,false);
    }
    public List<PALRepositoryModel> getAccessPalModel(String wsid, String teamId, String userId, String category) {
        return CoeProcessLevelUtil.getPermRepositoryList(wsid, teamId, userId, category, null,true,false);
    }
    public List<PALRepositoryModel> getRepositoryModelByWsid(String wsId) {
    	List<PALRepositoryModel> list = new ArrayList<>();
    	Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getCache().iterator();
    	while(iterator.hasNext()) {
    		PALRepositoryModel model =iterator.next();
    		// Only models that are in use.
    		if(model.getWsId().equals(wsId)&&model.isUse()) {
    			list.add(model);
    		}
    	}
    	return list;
    }
    public List<PALRepositoryModel> getRepositoryModelByWsid(String wsId,String category) {
    	List<PALRepositoryModel> list = new ArrayList<>();
    	Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getCache().iterator();
    	while(iterator.hasNext()) {
    		PALRepositoryModel model =iterator.next();
    		if(model.getWsId().equals(wsId)&&model.getMethodCategory().equals(category)) {
    			list.add(model);
    		}
    	}
    	return list;
    } 
    
    public List<PALRepositoryModel> getRepositoryModelByWsid1(String wsId,String category,boolean isUse,boolean isPublish) {
    	List<PALRepositoryModel> list = new ArrayList<>();
    	Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getCache().iterator();
    	while(iterator.hasNext()) {
    		PALRepositoryModel model =iterator.next();
    		// category is matched as a substring container of the method id, so a comma-joined
    		// list of method ids also works. isUse requires the model to be in use, and isPublish
    		// requires it to be published. Both are ignored when false.
    		if(model.getWsId().equals(wsId)&&category.contains(model.getMethodId())) {
    			boolean flag = true;
    			if(isUse) {
    				flag=model.isUse();
    			}
    			if(isPublish) {
    				if(!model.isPublish()) {
    					flag =false;
    				}
    			}
    			if(flag) {
    			  list.add(model);
    			}
    		}
    	}
    	return list;
    }
    public List<PALRepositoryModel> getAccessPALFile(String wsId,String teamId,String userId, String category) {
    	List<PALRepositoryModel> modelList = getAccessPalModel(wsId,teamId,userId,category);
		// One list per starting model: the model itself followed by its permitted ancestors,
		// nearest first.
		List<ArrayList<PALRepositoryModel>> list = new ArrayList<>();
		int size = modelList.size();
		for(int i=0;i<size;i++) {
			forEachList(wsId,teamId, userId,modelList, list, i);
		}
		return createResult(list);
	}
    public List<PALRepositoryModel> getAccessPALFile(String wsid, String category) {
    	List<PALRepositoryModel> modelList = null;
		List<ArrayList<PALRepositoryModel>> list = new ArrayList<>();
		modelList = getAccessPALFileByWsid(wsid,category);
		Map<String ,PALRepositoryModel > tempMap = new HashMap<String, PALRepositoryModel>();
		int size = modelList.size();
		PALRepositoryModel m;
		for(int i=0;i<size;i++) {
			m  = modelList.get(i);
			// Keyed by model id, while eachList looks up by version id.
			tempMap.put(m.getId(),m);
		}
		int size1 = modelList.size();
		for(int i=0;i<size1;i++) {
			eachList(wsid, tempMap, modelList, list, i);
		}
		return createResult(list);
        
    }
    public List<PALRepositoryModel> getAccessPALFile1(String wsid, String category,boolean isUse,boolean isPublish) {
    	List<PALRepositoryModel> modelList = null;
		List<ArrayList<PALRepositoryModel>> list = new ArrayList<>();
		modelList = getRepositoryModelByWsid1(wsid,category,isUse,isPublish);
		Map<String ,PALRepositoryModel > tempMap = new HashMap<String, PALRepositoryModel>();
		int size = modelList.size();
		PALRepositoryModel m;
		for(int i=0;i<size;i++) {
			m  = modelList.get(i);
			// Keyed by version id, matching the lookup in eachList.
			tempMap.put(m.getVersionId(),m);
		}
		int size1 = modelList.size();
		for(int i=0;i<size1;i++) {
			eachList(wsid, tempMap, modelList, list, i);
		}
		return createResult(list);
        
    }
    private List<PALRepositoryModel> createResult(List<ArrayList<PALRepositoryModel>> list) {
    	  List<ArrayList<PALRepositoryModelImpl>> softList = new ArrayList<>();
          Map<String,PALRepositoryModelImpl> map = new HashMap<>();
          Set<String> parentIds =getSoftList(list, softList, map);
          Set<String> keys = map.keySet();
          List<PALRepositoryModel> result = new ArrayList<>();
          for(String key:keys) {
          	resultModel(map, parentIds, result, key);
          } 	
          // Final order is by level, then order index. Both getters are boxed, so a null in either
          // throws.
          Collections.sort(result,new Comparator1());
  		return result;
  	}
	private void resultModel(Map<String, PALRepositoryModelImpl> map, Set<String> parentIds,
			List<PALRepositoryModel> result, String key) {
		PALRepositoryModelImpl m = map.get(key);
		// Any model that some copy names as its parent is marked published, even when the source
		// model was not.
		if(parentIds.contains(key)) {
			m.setPublish(true);
		}
		// Ids shorter than 16 characters get level -1, which makes Comparator1 sort them ahead of
		// real levels.
		if(m.getId().length()<16){
			m.setLevel(-1);
		}
		result.add(m);
	}

	private  String addModelToList (ArrayList<PALRepositoryModel> models, List<PALRepositoryModel> modelList, int i) {
		
		PALRepositoryModel coeProcessLevelModel = modelList.get(i);
		models.add(coeProcessLevelModel);
		return coeProcessLevelModel.getParentId();
	}
	private void forEachList(String wsid, String teamId, String userId,List<PALRepositoryModel> modelList, List<ArrayList<PALRepositoryModel>> list,
			int i) {
		ArrayList<PALRepositoryModel> models = new ArrayList<>();
		String ruuid =addModelToList(models, modelList, i);
		
		// Looked up once per starting model, so the permission set is recomputed on every
		// iteration of the caller's loop.
		Set<String> permVerIds = CoeProcessLevelUtil.getPermRepositoryVersionIds(wsid, teamId, userId, null, null);
		PALRepositoryModel model;
		// Walks up the parent chain through the cache until a parent id is not found; each
		// ancestor is added only if its version id is among the user's permitted version ids, but
		// the walk continues past unpermitted ones.
		while((model =(PALRepositoryModel) PALRepositoryCache.getCache().get(ruuid))!=null) {
			if(permVerIds.contains(model.getVersionId())) {
				models.add(model);
			}
			ruuid=model.getParentId();
		}
		// When the walk ends on an id the cache does not know and that id is shorter than 36
		// characters, a placeholder model whose id and name are that id is added as the top of the
		// chain. A null parent id would throw here.
		if(ruuid.length()<36) {
			createModelValue(models, ruuid);
		}
		list.add(models);
		
	}
	private void createModelValue(ArrayList<PALRepositoryModel> models, String ruuid) {
		PALRepositoryModelImpl cplm = new PALRepositoryModelImpl();
		cplm.setId(ruuid);		
		cplm.setName(ruuid);
		models.add(cplm);
	}

	private void eachList(String wsid, Map<String, PALRepositoryModel> tempMap, List<PALRepositoryModel> modelList,
			List<ArrayList<PALRepositoryModel>> list, int i) {
		ArrayList<PALRepositoryModel> models = new ArrayList<>();
		String ruuid =addModelToList(models, modelList, i);
		PALRepositoryModel model;
		while((model =(PALRepositoryModel) PALRepositoryCache.getCache().get(ruuid))!=null) {
			// Ancestors are kept only if they are in use and their version id is a key of tempMap.
			// getAccessPALFile(wsid, category) keys tempMap by model id, so there this only
			// matches where an ancestor's version id equals some listed model's id.
			if(tempMap.get(model.getVersionId())!=null&&model.isUse()) {
				models.add(model);
			}
			ruuid=model.getParentId();
		}
		if(ruuid.length()<36) {
			createModelValue(models, ruuid);
		}
		list.add(models);
	}
	private Set<String> getSoftList(List<ArrayList<PALRepositoryModel>> list,
			List<ArrayList<PALRepositoryModelImpl>> softList, Map<String, PALRepositoryModelImpl> map) {
		 for(ArrayList<PALRepositoryModel> arrayList:list) {
         	ArrayList<PALRepositoryModelImpl> subList = new ArrayList<>();
         	for(PALRepositoryModel palRepositoryModel:arrayList) {
         		addSubList(subList, palRepositoryModel);
         	}
         softList.add(subList);
         }
         Set<String> parentIds = new HashSet<>();
         for(ArrayList<PALRepositoryModelImpl> arrayList:softList) {
         	// Sorting each ancestor chain here rewrites the copies' parent ids and publish flags
         	// through ComparatorLevel; parentIds below is collected after that rewrite, so it
         	// reflects the rewritten links.
         	Collections.sort(arrayList,new ComparatorLevel());
         	for(PALRepositoryModelImpl palRepositoryModel:arrayList) {
				parentIds.add(palRepositoryModel.getParentId());
				// Keyed by id, so a model reached through several chains keeps only the copy from
				// the last chain processed.
				map.put(palRepositoryModel.getId(), palRepositoryModel);
         	}
         }
		return parentIds;
	}
	private void addSubList(ArrayList<PALRepositoryModelImpl> subList, PALRepositoryModel palRepositoryModel) {
		PALRepositoryModelImpl model = new PALRepositoryModelImpl();
		model.setId(palRepositoryModel.getId());
		model.setParentId(palRepositoryModel.getParentId());
		model.setName(palRepositoryModel.getName());
		model.setLevel(palRepositoryModel.getLevel());
		  model.setMethodCategory(palRepositoryModel.getMethodCategory());
		  model.setMethodId(palRepositoryModel.getMethodId());
		  model.setVersion(palRepositoryModel.getVersion());
		subList.add(model);
	}
	private PALRepositoryQueryAPIManager() {};
    public static PALRepositoryQueryAPIManager getInstance() {
		return Inner.instance;
	} 
    private class Comparator1 implements Comparator<PALRepositoryModel>{

		@Override
		public int compare(PALRepositoryModel model1, PALRepositoryModel model2) {
			Integer level1 = model1.getLevel();
			Integer level2 = model2.getLevel();
			int result =level1.compareTo(level2);
			if(result==0) {
				Integer index1 = model1.getOrderIndex();
				Integer index2 =model2.getOrderIndex();
				result = index1.compareTo(index2);
			}
			return result;
		}
    	
    }
    // Orders by level and, while comparing, links model2 under model1 and marks model1 as published.
    private class ComparatorLevel implements Comparator<PALRepositoryModelImpl>{

		@Override
		public int compare(PALRepositoryModelImpl model1, PALRepositoryModelImpl model2) {
			Integer level1 = model1.getLevel();
			Integer level2 = model2.getLevel();
			int result =level1.compareTo(level2);
			// Runs as a side effect of Collections.sort: whichever pairs the sort happens to
			// compare decide the parent ids, so the resulting links depend on the sort's
			// comparison order, not only on the levels.
			model2.setParentId(model1.getId());
			model1.setPublish(true);
			return result;
		}
    	
    }
}
