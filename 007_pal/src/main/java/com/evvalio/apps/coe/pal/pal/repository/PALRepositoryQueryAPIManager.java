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
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessLevelWeb;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.sdk.local.SDK;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.apps.coe.pal.pal.output.OutPutReportWeb;
import com.evvalio.apps.coe.pal.pal.output.OutputAPIManager;
import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.util.StringHandleUtil;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.api.AppAPI;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishFrequencyDao;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishFrequencyModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.CoeDesignerImageCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.io.image.CoeDesignerImage;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.bpms.util.UUIDGener;
import com.alibaba.fastjson.JSON;
import org.apache.commons.collections4.IteratorUtils;
import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishListHistory;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelCorrelateCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.adapter.CoeDesginerAdapter;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BPMNModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.designer.web.CoeDesignerWeb;
import com.evvalio.apps.coe.pal.pal.repository.model.CoeProcessLevelCorrelateModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIO;
import com.evvalio.bpms.bpmn.modeler.util.BPMNFileUtil;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.util.Base64;
import java.nio.charset.StandardCharsets;
import com.evvalio.apps.coe.pal.pal.method.PALMethodManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bpmn.modeler.constant.BPMNConstant;
import java.lang.reflect.Field;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import org.apache.commons.lang.StringUtils;

public class PALRepositoryQueryAPIManager {
	/**
	 * Holder idiom: the JVM initialises Inner, and so creates the single instance, only on the
	 * first getInstance call, and class initialisation runs that creation once even when several
	 * threads call getInstance at the same time.
	 */
	private static class Inner {
		private static final PALRepositoryQueryAPIManager instance = new PALRepositoryQueryAPIManager();
	}
	 /**
	  * Copies every cached model of every workspace into a new list in the cache iterator's order;
	  * adding to or removing from the returned list does not change the cache.
	  */
	 public List<PALRepositoryModel> getPALRepositoryModelList(){
		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		Iterator<PALRepositoryModel> iterator= PALRepositoryCache.getCache().iterator();
		while(iterator.hasNext()){
			list.add(iterator.next());
		}
		return list;
	}
	 /**
	  * Keeps the cached models whose workspace id equals wsId. Each model's getWsId() is
	  * dereferenced, so every cached model must carry a workspace id. For a non-null wsId the
	  * result is rebuilt by a second pass with the same test.
	  */
	 public List<PALRepositoryModel> getPALRepositoryModelList(String wsId){
	    	List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
	    	Iterator<PALRepositoryModel> iterator= PALRepositoryCache.getCache().iterator();
	    	while(iterator.hasNext()){
	    		PALRepositoryModel model =iterator.next();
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
	 /**
	  * Filters the cache by a criteria map. With at least one entry, every cached model is tested
	  * by isExistModel and, when wsId is given, the matches are narrowed to that workspace. With
	  * an empty map the call falls back to getPALRepositoryModelList(wsId). The map itself must
	  * not be null.
	  */
	 public List<PALRepositoryModel> list(boolean sortType,String orderByField,String wsId,Map<String,Object> map) {
			Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getCache().iterator();
			List<PALRepositoryModel> list =new ArrayList<PALRepositoryModel>();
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
	 /**
	  * Matches one model against the query criteria. The model's fields are first copied into map1
	  * under the criterion names callers use (fileName, fileLevel, fileIsUse, wsId and so on), so
	  * a criterion key outside that set finds a null value. Each non-null criterion adds the
	  * outcome of its test to a set of booleans, and the model matches only when that set is
	  * exactly {true}.
	  */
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
				// Null criteria are skipped, so {fileName: null} constrains nothing.
				if(obj==null)continue;
				// Keeps only the simple class name: java.lang.Integer becomes Integer, and
				// java.util.ArrayList becomes ArrayList, which queryResult sends to its list
				// branch because the lower-cased name contains list.
				String className = obj.getClass().getName();
				className=className.substring(className.lastIndexOf(".")+1);
				queryResult(map1,set,key,obj,className);
			}
			// True and false both present means at least one criterion failed. Example: {fileName:
			// "Order", fileIsUse: true} against a model named "Order handling" that is not in use
			// gives {true, false} and is rejected. If the same model is in use the set is {true}
			// and it matches.
			if(set.size()>1)return false;
			
			// An empty set counts as no match. This happens when every criterion was null or added
			// no result, such as a String criterion against a null field or an empty list.
			return set.size()==1&&set.contains(true);
		}
		/**
		 * Evaluates one criterion against the snapshot value under the same key and records true
		 * or false; types other than Integer, Boolean, String and lists are ignored. Integer and
		 * Boolean criteria cast and unbox the snapshot value, so their key must name a set field
		 * of that type, such as fileLevel or fileIsUse.
		 */
		private void queryResult(Map<String, Object> map1,Set<Boolean> set, String key, Object obj, String className) {
			if("Integer".equals(className)) {
				int i = (Integer) obj;	
				
				set.add(i==(Integer)map1.get(key));
			}else if("Boolean".equals(className)) {
				boolean b = ((Boolean)obj).booleanValue();
				set.add(b==((Boolean)map1.get(key)).booleanValue());
			}else if("String".equals(className)){
				// String criteria are substring tests, not equality tests: fileName "Order"
				// matches both "Order handling" and "Purchase Order". A null snapshot field adds
				// no result.
				String text =(String) map1.get(key);
				if(text!=null) {
					set.add(text.contains((String)obj));
				}
				
			}else if(className.toLowerCase().contains("list")){
				// List criteria test whether the snapshot value is a member of the list, so
				// {fileMethodId: ["process.epc", "process.bpmn2"]} accepts either method. An empty
				// list adds no result.
				List list = (List)obj;
				Object obj1 = map1.get(key);
				if(list.size()>0) {
					set.add(list.contains(obj1));
				}
			}
		}
		/**
		 * Returns the models of one workspace cast to PALRepositoryModelImpl, in cache order;
		 * every cached model must be of that implementation or the cast fails.
		 */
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
			// The whole workspace list is kept so that isParent can check each candidate for
			// children without a second cache scan.
			List<PALRepositoryModelImpl> list = getRepositoryModelToList(wsId);
			for (PALRepositoryModelImpl model : list) {
				// The method filter is a two-way substring test. methodType "process" accepts
				// method id "process.epc" because the id contains it, and methodType
				// "process.bpmn2,process.epc" accepts "process.epc" because the list string
				// contains the id. Models with a null or empty parent never match.
				if(model.getParentId()!=null&&!"".equals(model.getParentId())&&model.getParentId().equals(pid)&&(model.getMethodId().contains(methodType)||methodType.contains(model.getMethodId()))) {
					// The third argument tells getJSon whether this model has children of its own
					// in the workspace; that flag adds the isParent and open keys used for lazy
					// expansion.
					listJsonArr.add(getJSon(model, language,isParent(model.getId(),list)));
				}
				
			}
			return listJsonArr;
		}
		/**
		 * Builds a flat JSON array in which every workspace model whose parent is another
		 * workspace model appears once: for each model, its direct children are appended. Models
		 * whose parent id is not the id of a workspace model, such as those placed directly under
		 * a category, are not emitted.
		 */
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
			// Each model triggers one full pass over the list, so the work grows with the square
			// of the workspace size.
			for (PALRepositoryModelImpl models : list) {				
				putAllNodeJsonToJsonArr(models.getId(),jsonArray,language,list);
			}
			return jsonArray;
			
		}
		/**
		 * Same as the two-argument variant, except that parents and children are both limited to
		 * models whose method id contains methodId, so a child under a parent of another method is
		 * left out.
		 */
		public List<JSONObject> getRepositoryModelToJson(String wsId,String language,String methodId) {
			
			List<PALRepositoryModelImpl> list = new ArrayList<>();
			Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getCache().iterator();
			PALRepositoryModel model;
			List<JSONObject> listJsonArr = new ArrayList<>();
			while(iterator.hasNext()) {
				model = iterator.next();
				if(model.getWsId().equals(wsId)&&model.getMethodId().contains(methodId)) {
				    list.add((PALRepositoryModelImpl) model);
				}
			}
			for (PALRepositoryModelImpl models : list) {				
				 putAllNodeJson(models.getId(), listJsonArr, language, list);
			}
			return listJsonArr;
			
		}
		/**
		 * Appends a node for every model in models whose parent id equals id; a null or empty
		 * parent id never matches.
		 */
		private void putAllNodeJsonToJsonArr(String id,JSONArray jsonArray,String language,List<PALRepositoryModelImpl> models) {
			int size = models.size();

			for(int i=0;i<size;i++) {
				PALRepositoryModel model = models.get(i);
				String parentId = model.getParentId();
				if(parentId!=null&&!"".equals(parentId)&&parentId.equals(id)) {
					JSONObject json = getJSon(model,language,isParent(id,models));
					jsonArray.add(json);
				}
			}
		}
		/**
		 * Same walk as putAllNodeJsonToJsonArr, collecting into a List of JSONObject instead of a
		 * JSONArray.
		 */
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
		/**
		 * True when at least one model in the list names id as its parent; this is a linear scan
		 * on every call.
		 */
		private boolean isParent(String id,List<PALRepositoryModelImpl> models) {
			for (PALRepositoryModelImpl model : models) {
				String parentId = model.getParentId();
				if (parentId != null && !"".equals(parentId) && parentId.equals(id)) {
					return true;
				}
			}
			return false;
		}
		/**
		 * Builds one tree node for a model. The parent id, number and translated name are all
		 * trimmed, so the model needs a non-null parent id and the number lookup must return a
		 * value. Non-folder methods get the version appended to the title and an icon from the
		 * method's own app; folders and unknown methods get the plain name and the default icon.
		 */
		private JSONObject getJSon(PALRepositoryModel model,String language,boolean flag) {
			JSONObject rootJson = new JSONObject();
			rootJson.put("id", model.getId().trim());
			rootJson.put("pid", model.getParentId().trim());
			rootJson.put("plNo", CoeProcessLevelUtil.getProcessLevelNoByUUId(model.getId(), model.getWsId()).trim());
			rootJson.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal",language,model.getName()).trim());
			PALMethodModel  methodModel =PALMethodCache.getPALMethodModelById(model.getMethodId());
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
			// isParent and open are written only when the caller reports children; leaf nodes
			// carry neither key.
			if (flag) {
				rootJson.put("isParent", true);
				rootJson.put("open", false);
			}
			rootJson.put("plLevel", model.getLevel());
			rootJson.put("plOrdexIndex", model.getOrderIndex());
			rootJson.put("plCategory", model.getMethodCategory());
			return rootJson;
		}
		/**
		 * ids is treated as one string, and a cached model is kept when its id occurs anywhere in
		 * it. So "a1,b2" selects ids a1 and b2, and it would also select any id that is a
		 * substring of that text. Models from all workspaces are searched.
		 */
		public List<PALRepositoryModel> getFileList(String ids){
			List<PALRepositoryModel> newList = new ArrayList<PALRepositoryModel>();
			Iterator<PALRepositoryModel> iterator= PALRepositoryCache.getCache().iterator();;
			while(iterator.hasNext()) {
				PALRepositoryModel model = iterator.next();
				if(ids.contains(model.getId())) {
					newList.add(model);
				}
			}
			return newList;
		}
		/**
		 * Returns the direct children of pid across all workspaces, in cache order; pid must not
		 * be null.
		 */
		public List<PALRepositoryModel> getSubList(String pid)
		{
			List<PALRepositoryModel> newList = new ArrayList<PALRepositoryModel>();
			Iterator<PALRepositoryModel> iterator= PALRepositoryCache.getCache().iterator();;
			while(iterator.hasNext()) {
				PALRepositoryModel model = iterator.next();
				if(pid.equals(model.getParentId())) {
					newList.add(model);
				}
			}
			return newList;
		}
    /**
     * Makes the same call as getPalRepositoryModelsByTeamId(wsId, userId, teamId, true, false).
     */
    public List<PALRepositoryModel> getHavingRepositoryAccessList(String wsId,String teamId,String userId) {
        return CoeProcessLevelUtil.getPermRepositoryList(wsId, teamId, userId, null, null,true,false);
    }
    /**
     * As getHavingRepositoryAccessList, but category is passed as the fourth argument to narrow
     * the permitted models.
     */
    public List<PALRepositoryModel> getAccessPalModel(String wsid, String teamId, String userId, String category) {
        return CoeProcessLevelUtil.getPermRepositoryList(wsid, teamId, userId, category, null,true,false);
    }
    /**
     * Returns the in-use models of one workspace, in cache order.
     */
    public List<PALRepositoryModel> getRepositoryModelByWsid(String wsId) {
    	List<PALRepositoryModel> list = new ArrayList<>();
    	Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getCache().iterator();
    	while(iterator.hasNext()) {
    		PALRepositoryModel model =iterator.next();
    		if(model.getWsId().equals(wsId)&&model.isUse()) {
    			list.add(model);
    		}
    	}
    	return list;
    }
    /**
     * Returns every model of one workspace whose method category equals category exactly, in use
     * or not; each model must have a category set, because it is dereferenced.
     */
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
    
    /**
     * Here category is a list of method ids, and a model is kept when its method id occurs in that
     * string, so "process.bpmn2,process.epc" keeps models of either method. isUse requires the
     * model to be in use and isPublish requires it to be published. Both flags together require
     * both, and with both false every match is kept.
     */
    public List<PALRepositoryModel> getRepositoryModelByWsid1(String wsId,String category,boolean isUse,boolean isPublish) {
    	List<PALRepositoryModel> list = new ArrayList<>();
    	Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getCache().iterator();
    	while(iterator.hasNext()) {
    		PALRepositoryModel model =iterator.next();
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
    /**
     * Builds the permitted model list for a tree. For each permitted model, forEachList collects
     * the model plus its permitted ancestors up to the category root into one chain. createResult
     * then merges all chains into de-duplicated copies with rebuilt parent links, sorted by level
     * and order index.
     */
    public List<PALRepositoryModel> getAccessPALFile(String wsId,String teamId,String userId, String category) {
    	List<PALRepositoryModel> modelList = getAccessPalModel(wsId,teamId,userId,category);
		List<ArrayList<PALRepositoryModel>> list = new ArrayList<>();
		int size = modelList.size();
		// Builds one chain per permitted model; models that share ancestors produce overlapping
		// chains, which createResult merges by id.
		for(int i=0;i<size;i++) {
			forEachList(wsId,teamId, userId,modelList, list, i);
		}
		return createResult(list);
	}
    /**
     * Variant without permission checks: the category's models in the workspace supply both the
     * starting points and the set of allowed ancestors.
     */
    public List<PALRepositoryModel> getAccessPALFile(String wsid, String category) {
    	List<PALRepositoryModel> modelList = null;
		List<ArrayList<PALRepositoryModel>> list = new ArrayList<>();
		modelList = getAccessPALFileByWsid(wsid,category);
		// The map is keyed by version id, so an ancestor is allowed whenever some record of its
		// version is in the category list, not only that exact record.
		Map<String ,PALRepositoryModel > tempMap = new HashMap<String, PALRepositoryModel>();
		int size = modelList.size();
		PALRepositoryModel m;
		for(int i=0;i<size;i++) {
			m  = modelList.get(i);
			tempMap.put(m.getVersionId(),m);
		}
		int size1 = modelList.size();
		for(int i=0;i<size1;i++) {
			eachList(wsid, tempMap, modelList, list, i);
		}
		return createResult(list);
        
    }
    /**
     * Same as the two-argument getAccessPALFile, but the starting set comes from
     * getRepositoryModelByWsid1. There, category is a list of method ids, and the use and publish
     * flags narrow both the starting models and the allowed ancestors.
     */
    public List<PALRepositoryModel> getAccessPALFile1(String wsid, String category,boolean isUse,boolean isPublish) {
    	List<PALRepositoryModel> modelList = null;
		List<ArrayList<PALRepositoryModel>> list = new ArrayList<>();
		modelList = getRepositoryModelByWsid1(wsid,category,isUse,isPublish);
		Map<String ,PALRepositoryModel > tempMap = new HashMap<String, PALRepositoryModel>();
		int size = modelList.size();
		PALRepositoryModel m;
		for(int i=0;i<size;i++) {
			m  = modelList.get(i);
			tempMap.put(m.getVersionId(),m);
		}
		int size1 = modelList.size();
		for(int i=0;i<size1;i++) {
			eachList(wsid, tempMap, modelList, list, i);
		}
		return createResult(list);
        
    }
    /**
     * Merges ancestor chains into one sorted list. getSoftList copies every chain, sorts each copy
     * by level and records ids and parent ids; when two chains hold the same id, the copy from the
     * later chain wins. Copies that end up as someone's parent are marked published, ids shorter
     * than 16 characters get level -1 so they sort first, and the result is ordered by level, then
     * by order index.
     */
    private List<PALRepositoryModel> createResult(List<ArrayList<PALRepositoryModel>> list) {
    	  List<ArrayList<PALRepositoryModelImpl>> softList = new ArrayList<>();
          Map<String,PALRepositoryModelImpl> map = new HashMap<>();
          Set<String> parentIds =getSoftList(list, softList, map);
          Set<String> keys = map.keySet();
          List<PALRepositoryModel> result = new ArrayList<>();
          for(String key:keys) {
          	resultModel(map, parentIds, result, key);
          } 	
          Collections.sort(result,new Comparator1());
  		return result;
  	}
	private void resultModel(Map<String, PALRepositoryModelImpl> map, Set<String> parentIds,
			List<PALRepositoryModel> result, String key) {
		PALRepositoryModelImpl m = map.get(key);
		// The published flag on the copy is reused here to mean "has children";
		// createTreeModelForEach reads it to decide the open state.
		if(parentIds.contains(key)) {
			m.setPublish(true);
		}
		// Category placeholders made by createModelValue carry the short root id as their id;
		// level -1 places them ahead of every real model in Comparator1.
		if(m.getId().length()<16){
			m.setLevel(-1);
		}
		result.add(m);
	}

	/**
	 * Appends the i-th model to the chain and returns its parent id, where the ancestor walk
	 * starts.
	 */
	private  String addModelToList (ArrayList<PALRepositoryModel> models, List<PALRepositoryModel> modelList, int i) {
		
		PALRepositoryModel coeProcessLevelModel = modelList.get(i);
		models.add(coeProcessLevelModel);
		return coeProcessLevelModel.getParentId();
	}
	/**
	 * Builds one chain: the i-th model, followed by each cached ancestor whose version is
	 * permitted for the user. Ancestors without permission are left out, but the walk still
	 * continues through them.
	 */
	private void forEachList(String wsid, String teamId, String userId,List<PALRepositoryModel> modelList, List<ArrayList<PALRepositoryModel>> list,
			int i) {
		ArrayList<PALRepositoryModel> models = new ArrayList<>();
		String ruuid =addModelToList(models, modelList, i);
		
		// The permitted version set is fetched again for every chain.
		Set<String> permVerIds = CoeProcessLevelUtil.getPermRepositoryVersionIds(wsid, teamId, userId, null, null);
		PALRepositoryModel model;
		// Follows parent links until an id is no longer a cached model; the placeholder check
		// below examines that last id.
		while((model =(PALRepositoryModel) PALRepositoryCache.getCache().get(ruuid))!=null) {
			if(permVerIds.contains(model.getVersionId())) {
				models.add(model);
			}
			ruuid=model.getParentId();
		}
		// An id shorter than 36 characters is taken as a category root and becomes a placeholder
		// whose id and name are that string. A longer id that is missing from the cache ends the
		// chain without a root.
		if(ruuid.length()<36) {
			createModelValue(models, ruuid);
		}
		list.add(models);
		
	}
	/**
	 * The placeholder carries only an id and a name; level, method id and every other field keep
	 * the defaults of a new object.
	 */
	private void createModelValue(ArrayList<PALRepositoryModel> models, String ruuid) {
		PALRepositoryModelImpl cplm = new PALRepositoryModelImpl();
		cplm.setId(ruuid);		
		cplm.setName(ruuid);
		models.add(cplm);
	}

	/**
	 * Same walk as forEachList, with the permission test replaced by the use and version rule
	 * stated in the comment below.
	 */
	private void eachList(String wsid, Map<String, PALRepositoryModel> tempMap, List<PALRepositoryModel> modelList,
			List<ArrayList<PALRepositoryModel>> list, int i) {
		ArrayList<PALRepositoryModel> models = new ArrayList<>();
		String ruuid =addModelToList(models, modelList, i);
		PALRepositoryModel model;
		while((model =(PALRepositoryModel) PALRepositoryCache.getCache().get(ruuid))!=null) {
			// Ancestors are kept only if they are in use and their version id is a key of tempMap.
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
	/**
	 * Copies each chain through addSubList, so the later re-parenting and flag changes never reach
	 * the cached models. Each copy is then sorted with ComparatorLevel, whose compare calls
	 * rewrite parent ids and set the published flag. parentIds is collected after sorting, so it
	 * holds the rewritten parents, and map keeps the last copy seen for each id.
	 */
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
         	// The rewritten parent links depend on which pairs the sort happens to compare, not
         	// only on the final order.
         	Collections.sort(arrayList,new ComparatorLevel());
         	for(PALRepositoryModelImpl palRepositoryModel:arrayList) {
				parentIds.add(palRepositoryModel.getParentId());
				map.put(palRepositoryModel.getId(), palRepositoryModel);
         	}
         }
		return parentIds;
	}
	/**
	 * Only the id, parent id, name, level, method category, method id and version are copied; the
	 * use and publish flags, the version id and the order index keep the new object's defaults.
	 */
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
	/**
	 * Private, so the holder's instance is the only one.
	 */
	private PALRepositoryQueryAPIManager() {};
    public static PALRepositoryQueryAPIManager getInstance() {
		return Inner.instance;
	} 
    /**
     * Orders models by level ascending, then by order index ascending. Example: (level 1, index 5)
     * against (level 1, index 2) compares positive, so the index-2 model comes first.
     */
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

		/**
		 * The returned value reflects level only, and the side effects happen on every comparison
		 * whatever its result.
		 */
		@Override
		public int compare(PALRepositoryModelImpl model1, PALRepositoryModelImpl model2) {
			Integer level1 = model1.getLevel();
			Integer level2 = model2.getLevel();
			int result =level1.compareTo(level2);
			model2.setParentId(model1.getId());
			model1.setPublish(true);
			return result;
		}
    	
    }

	
    /**
     * Appends tree nodes for the user's permitted models of methodType, together with their
     * permitted ancestors and category placeholders.
     */
    public void createTreeModel(String methodType,String wsid,JSONArray jsonArray,String teamId,String userId){
    	List<PALRepositoryModel> list = getAccessPALFile(wsid,teamId,userId,methodType);
    	createTreeModelForEach(methodType,jsonArray,list);
	}
    
    /**
     * Appends tree nodes without any permission check, filtered by the method id list and the use
     * and publish flags.
     */
    public void createTreeModel1(String methodType,String wsid,JSONArray jsonArray,boolean isUse, boolean isPublish){
    	List<PALRepositoryModel> list = getAccessPALFile1(wsid,methodType,isUse,isPublish);
    	createTreeModelForEach(methodType,jsonArray,list);
	}
    
    /**
     * Appends tree nodes for the category, then drops models according to versionType. isUsed
     * removes models not in use. isPublish removes models that are neither published in the cache
     * nor flagged as parents by createResult. Any other value keeps all models.
     */
    public void createTreeModelByVersionType(String methodType,String wsid,JSONArray jsonArray, String versionType){
    	List<PALRepositoryModel> list = getAccessPALFile(wsid,methodType);
    	List<PALRepositoryModel> removeList = new ArrayList<PALRepositoryModel>();
    	if((list != null) && (versionType != null) && (!"".equals(versionType))) {
    		for(PALRepositoryModel temp : list) {    			
    			// The list holds copies that carry no use flag and are marked published only as
    			// parents, so the flags are read from the cached model. Category placeholders
    			// are not cached and stay.
    			PALRepositoryModel cached = (PALRepositoryModel) PALRepositoryCache.getCache().get(temp.getId());
    			if(cached == null) {
    				continue;
    			}
    			if("isUsed".equals(versionType)) {
    				if(!cached.isUse()) {
    					removeList.add(temp);
    				}
    			} else if("isPublish".equals(versionType)) {
    				if(!temp.isPublish() && !cached.isPublish()) {
    					removeList.add(temp);
    				}
    			}
    		}
    		list.removeAll(removeList);
    	}
    	
    	createTreeModelForEach(methodType,jsonArray,list);
	}
    
	/**
	 * Converts models to flat tree nodes. Categories (ids shorter than 16 characters) get a
	 * category icon. Files get their method icon, their translated method name as fileType and a
	 * version string. pid is added only when the model has a parent id.
	 */
	public void createTreeModelForEach(String methodType,JSONArray jsonArray,List<PALRepositoryModel> list){
		  for(PALRepositoryModel model:list){
        		JSONObject json = new JSONObject();
               	json.put("id",model.getId());
               	String name = I18nRes.findValue("com.evvalio.apps.coe.pal",model.getName());
               	json.put("name",name);
               	
               	if(model.getId().length()<16){
               		//流程有特殊处理
               		if("process.bpmn2,process.epc,process.flowchart".equals(methodType)){
                  		// For the combined process method list, the category icon is process.png
                  		// under the placeholder's method folder; for any other methodType the icon
                  		// file is named after methodType, so "control" gives
                  		// .../img/method/<methodId>/control.png.
                  		json.put("icon","../apps/com.evvalio.apps.coe.pal/img/method/"+model.getMethodId()+"/process.png");
                  	}else{
                  		json.put("icon","../apps/com.evvalio.apps.coe.pal/img/method/"+model.getMethodId()+"/"+methodType+".png");
                  	}
               	}else{
               		json.put("icon","../apps/com.evvalio.apps.coe.pal/img/method/"+model.getMethodId()+"/16.png");
               		
               		json.put("fileType",I18nRes.findValue("com.evvalio.apps.coe.pal",model.getMethodId()));
               		json.put("fileVersion",VersionUtil.getVersionStrV(model.getVersion()));
               	}
               	
               	// These checks run after the icon was set above, so EPC and flowchart models
               	// always end up with the icon from their own method apps, whether they are
               	// categories or not.
               	if(model.getMethodId().contains("epc")){
               		json.put("icon","../apps/com.evvalio.apps.coe.method.process.epc/img/method/"+model.getMethodId()+"/16.png");
               	}
               	
               	if(model.getMethodId().contains("flowchart")){
               		json.put("icon","../apps/com.evvalio.apps.coe.method.process.flowchart/img/method/"+"process.flowchart"+"/16.png");
               	}
               	
               	// Models flagged as published start closed, except category placeholders, which
               	// start open; models that are not flagged get no open key at all.
               	if(model.isPublish()){
               		json.put("open", false);
               		if(model.getId().length()<16){
               			json.put("open", true);
               		}
               	}
            	if(model.getParentId()!=null){
            		json.put("pid", model.getParentId());
            	}
            	jsonArray.add(json);
        }
	}
	
	/**
	 * 按方法类别构建用户有权限访问的文件树
	 * @param jsonArray json数组
	 * @param methodType 方法类别
	 * @param wsId 资产库id
	 * @param teamId 团队id
	 * @param userId 用户Id
	 * @return jsonArray
	 */
	public JSONArray getLimitPALTree(JSONArray jsonArray,String methodType,String wsId,String versionType,String teamId,String userId ){
		// With a team, the combined process list and "process" both collapse to the single
		// category process.
		if("process.bpmn2,process.epc,process.flowchart".equals(methodType)||"process".equals(methodType)){
    		createTreeModel("process",wsId,jsonArray,teamId,userId);
    	}else{ 	
    		createTreeModel(methodType,wsId,jsonArray,teamId,userId);
    	}
		return jsonArray;
	}
	
	public JSONArray getLimitPALTree(JSONArray jsonArray,String methodType,String wsid,String versionType ){

    	// Without a team, versionType picks the flag passed on: isUsed keeps used models,
    	// isPublish keeps published ones, and any other value applies neither filter. Process
    	// trees always query the combined process method list.
    	if("process.bpmn2,process.epc,process.flowchart".equals(methodType)||"process".equals(methodType)){
    		boolean isUsed = false;
    		boolean isPublish = false;
    		if("isUsed".equals(versionType)) {
    			isUsed = true;
    		} else if("isPublish".equals(versionType)) {
    			isPublish = true;
    		}
    		createTreeModel1("process.bpmn2,process.epc,process.flowchart",wsid,jsonArray,isUsed,isPublish);
    	}else{ 	
    		// Other categories go through createTreeModelByVersionType, which filters after the
    		// tree list has been built.
    		createTreeModelByVersionType(methodType,wsid,jsonArray, versionType);
    	}
		return jsonArray;
	}
	
	/**
	 * No permission check is applied here; the call returns getRepositoryModelByWsid(wsid,
	 * category).
	 */
	public List<PALRepositoryModel> getAccessPALFileByWsid(String wsid,String category){
		return getRepositoryModelByWsid(wsid,category);

	}
	
	/**
	 * Removes duplicates by id, keeping the last model for each id; the result follows HashMap
	 * iteration order, not the input order.
	 */
	private List<PALRepositoryModel> getResultByWsid(List<PALRepositoryModel> list){
		List<PALRepositoryModel>  result =new ArrayList<PALRepositoryModel>();
		Map<String,PALRepositoryModel> map = new HashMap<String,PALRepositoryModel>();
		for(PALRepositoryModel m:list){
			map.put(m.getId(), m);
		}		
		Set<String> set = map.keySet();
		for(String key :set){
			result.add(map.get(key));
		}
		return result;
	} 
    
    /**
     * Delegates to the workspace DAO, creating a new DAO object on each call.
     */
    public boolean isActiveWorkSpace(String wsid){
     	boolean result=false;
     	CoeWorkSpace coeWorkSpace = new CoeWorkSpace();
     	result=coeWorkSpace.isActiveWorkSpace(wsid);
     	return result;
    }
    
    /**
     * Copies the cache's per-workspace iterator into a list.
     */
    public List<PALRepositoryModel> getPalRepositoryModelsByWsId(String wsId){
    	List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
    	Iterator<PALRepositoryModel> pals = PALRepositoryCache.getByWsId(wsId);
    	while (pals.hasNext()) {
			PALRepositoryModel model = pals.next();
			list.add(model);
		}  	   	
    	return list;
    }
    
    /**
     * Returns clones of the sub models that the cache lists under pid, each with newParentId set
     * to pid so that the list2Json builders attach it there. A model whose clone fails is printed
     * and left out, and a null cache result gives an empty list.
     */
    public List<PALRepositoryModel> getPalRepositoryModelsByPid(String wsId,String pid){
    	List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
    	List<PALRepositoryModel> repositoryModelList = PALRepositoryCache.getAllSubModelsByPid(wsId, pid);
    	if(repositoryModelList!=null){
    		for (PALRepositoryModel model : repositoryModelList) {
    			try {
    				PALRepositoryModelImpl newModel = ((PALRepositoryModelImpl)model).clone();
    				newModel.setNewParentId(pid);
        			list.add(newModel);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}   			
    		}
    	}    	
    	return list;
    }
    
    /**
     * Collects the subtree under pid depth first: each level's clones are appended before their
     * own children are visited, so a parent always comes before its descendants in list.
     */
    public void getAllPalRepositoryModelsByPid(String wsId,String pid,List<PALRepositoryModel> list){
    	List<PALRepositoryModel> children=getPalRepositoryModelsByPid(wsId,pid);
    	if(children!=null&&children.size()>0){
    		list.addAll(children);
    	}		
    	for (PALRepositoryModel model : children) {
    		getAllPalRepositoryModelsByPid(wsId,model.getId(),list);
		}
    }
    /**
     * Wraps the permission query. The parameter order differs: userId comes before teamId here but
     * after it in the utility call.
     */
    public List<PALRepositoryModel> getPalRepositoryModelsByTeamId(String wsId,String userId,String teamId,boolean isUsed,boolean isPublished){
    	return CoeProcessLevelUtil.getPermRepositoryList(wsId, teamId,userId, null, null, isUsed, isPublished);
    }
    
    /**
     * Returns the in-use models of a workspace. A methodId containing a dot is matched exactly
     * against method ids ("process.epc"), one without a dot is matched against method categories
     * ("process"), and a null or empty methodId keeps every in-use model.
     */
    public List<PALRepositoryModel> getUsedPalRepositoryModelsByWsId(String wsId , String methodId) {
    	List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
    	
    	Iterator<PALRepositoryModel> pals = PALRepositoryCache.getByWsId(wsId);
    	while (pals.hasNext()) {
    		PALRepositoryModel model = pals.next();
    		
    		if(model.isUse()) {
    			if( (methodId != null) && (!"".equals(methodId)) ) {
        			if(methodId.indexOf(".") != -1) {
        				if( model.getMethodId().equals(methodId)  ) {
        					list.add(model);
        				}
        			} else {
        				if( model.getMethodCategory().equals(methodId) ) {
        					list.add(model);
        				}
        			}
        		} else {
        			list.add(model);
        		}
    		}
		}
    	
    	return list;
    }
    
    /**
     * Same filter as getUsedPalRepositoryModelsByWsId, without the use check.
     */
    public List<PALRepositoryModel> getPalRepositoryModelsByWsIdAndMethodId(String wsId , String methodId) {
    	List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
    	
    	Iterator<PALRepositoryModel> pals = PALRepositoryCache.getByWsId(wsId);
    	while (pals.hasNext()) {
    		PALRepositoryModel model = pals.next();
    		
    		if( methodId != null && !UtilString.isEmpty(methodId) ) {
    			if(methodId.indexOf(".") != -1) {
    				if( model.getMethodId().equals(methodId)  ) {
    					list.add(model);
    				}
    			} else {
    				if( model.getMethodCategory().equals(methodId) ) {
    					list.add(model);
    				}
    			}
    		} else {
    			list.add(model);
    		}
		}
    	
    	return list;
    }
    
    /**
     * Collects into newList, depth first, every model whose newParentId equals newParentId, each
     * followed by its own children found by the same rule.
     */
    private static void recurPermChild(List<PALRepositoryModel> repidList,List<PALRepositoryModel> newList,String newParentId){
		if(repidList!=null){
			for (int i = 0; i < repidList.size(); i++) {
				PALRepositoryModel model = repidList.get(i);		
				if(model.getNewParentId()!=null&&!model.getNewParentId().equals("")&&model.getNewParentId().equals(newParentId)){
					newList.add(model);
					recurPermChild(repidList, newList, model.getId());
				}
			}			
		}
		
	}
   
    /**
     * Returns the used sub models of pid as clones re-parented to pid, sorted by level, then by
     * order index.
     */
    public List<PALRepositoryModel> getUsedPalRepositoryModelsByPid(String wsId,String pid){
    	List<PALRepositoryModel> list = getPalRepositoryModelsByPid(wsId,pid);
    	List<PALRepositoryModel> removeList= new ArrayList<PALRepositoryModel>();
    	if(list!=null){
    		
    	
	    	for (PALRepositoryModel model : list) {
				if(!model.isUse()){
					removeList.add(model);					
				}			
			}
    	}
    	
    	// list is never null here, because getPalRepositoryModelsByPid always returns a new list.
    	list.removeAll(removeList);
    	Collections.sort(list ,new Comparator1());
    	
    	
    	return list;
    }
    
    /**
     * Depth-first walk that descends only into used children, so an unused folder hides everything
     * below it.
     */
    public void getAllUsedPalRepositoryModelsByPid(String wsId,String pid,List<PALRepositoryModel> list){
    	List<PALRepositoryModel> children=getUsedPalRepositoryModelsByPid(wsId,pid);
    	if(children!=null&&children.size()>0){
    		list.addAll(children);
    		for (PALRepositoryModel model : children) {
    			getAllUsedPalRepositoryModelsByPid(wsId,model.getId(),list);
    		}
    	}		
    }
    
    /**
     * Works on one level only: appends the used sub models of pid without recursion.
     */
    public void getUsedListPalRepositoryModelsByPid(String wsId,String pid,List<PALRepositoryModel> list){
    	List<PALRepositoryModel> children=getUsedPalRepositoryModelsByPid(wsId,pid);
    	if(children!=null&&children.size()>0){
    		list.addAll(children);
    	}		
    }
    
    /**
     * Returns the published models of a workspace, using the same method id or category rule as
     * getUsedPalRepositoryModelsByWsId.
     */
    public List<PALRepositoryModel> getPublishedPalRepositoryModelsByWsId(String wsId,String methodId){
    	List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
    	Iterator<PALRepositoryModel> pals = PALRepositoryCache.getByWsId(wsId);
    	while (pals.hasNext()) {
			PALRepositoryModel model = pals.next();
			if(model.isPublish()) {
				if( (methodId != null) && (!"".equals(methodId)) ) {
	    			if(methodId.indexOf(".") != -1) {
	    				if( model.getMethodId().equals(methodId)  ) {
	    					list.add(model);
	    				}
	    			} else {
	    				if( model.getMethodCategory().equals(methodId) ) {
	    					list.add(model);
	    				}
	    			}
	    		} else {
	    			list.add(model);
	    		}
			}
			
		}    	   	
    	return list;
    }
    
    /**
     * Returns the published sub models of pid as clones re-parented to pid; unlike the used
     * variant, this list is not sorted.
     */
    public List<PALRepositoryModel> getPublishedPalRepositoryModelsByPid(String wsId,String pid){
    	List<PALRepositoryModel> list = getPalRepositoryModelsByPid(wsId,pid);
    	if(list!=null){
	    	List<PALRepositoryModel> removeList= new ArrayList<PALRepositoryModel>();
	    	for (PALRepositoryModel model : list) {
				if(!model.isPublish()){
					removeList.add(model);					
				}			
			}
	    	list.removeAll(removeList);
    	}
    	return list;
    }
    
    /**
     * The recursion follows every cached child, published or not, so published models below an
     * unpublished folder are still collected.
     */
    public void getAllPublishedPalRepositoryModelsByPid(String wsId,String pid,List<PALRepositoryModel> list){
    	List<PALRepositoryModel> publishedChildren=getPublishedPalRepositoryModelsByPid(wsId,pid);
    	if(publishedChildren!=null&&publishedChildren.size()>0){
    		list.addAll(publishedChildren);
    	}	
    	Iterator<PALRepositoryModel> children=PALRepositoryCache.getByPid(wsId, pid);
    	List<PALRepositoryModel> li = Cache.iteratorToList(children);
    	for (PALRepositoryModel model : li) {
    		getAllPublishedPalRepositoryModelsByPid(wsId,model.getId(),list);
		}

    }
    
    /**
     * Builds a checkbox tree: one root node per distinct category named in methods (or the five
     * default categories when methods is empty), each followed by its models. type picks the
     * models: isUsed and designer take used ones, isPublished takes published ones, and any other
     * value yields the root nodes only. Models are re-parented with setNewPid, sorted and
     * converted by list2Json; ids collected in removeIds are shown as not checkable.
     */
    public JSONArray getPalRepositoryTreeData(UserContext context,String wsId,String methods,String type){
    	JSONArray result = new JSONArray();
    	String[] methodArray = null;
    	if(methods!=null && !"".equals(methods)){
    		methodArray=methods.split(",");    		  		
    	}else{
    		methodArray = new String[]{"process","org","data","itsystem","control"};
    	}
    	// i counts only the roots actually emitted, so only the first distinct category starts
    	// open.
    	int i = 1;   
    	Set<String> methodSet=new HashSet<String>();
    	for(String method:methodArray){
    		String category="";
    		// The category is the text before the first dot: "process.epc" and "process.bpmn2"
    		// both give process, and the set stops that category from being emitted twice.
    		if(method.indexOf(".")!=-1){
    			category=method.substring(0,method.indexOf("."));
    		}else{
    			category=method;
    		}
    		if(!methodSet.contains(category)){
    			methodSet.add(category);
    			 JSONObject jsonObject = new JSONObject();
    		     jsonObject.put("id", category);
    		     String name = I18nRes.findValue("com.evvalio.apps.coe.pal",category);
    		     jsonObject.put("name", name);
    		     jsonObject.put("icon", "../apps/com.evvalio.apps.coe.pal/img/method/"+category+".png");
    		     jsonObject.put("menu", false);
    		     // The root's URL opens the category portal page (type=0) for this workspace in
    		     // the caller's session.
    		     jsonObject.put("url", "./w?sid="+context.getSessionId()+"&cmd=com.evvalio.apps.coe.pal_pl_repository_portal_page&ruuid="+category+"&type=0&wsid="+wsId);
    		     jsonObject.put("open", i == 1);
    		     jsonObject.put("nocheck", true);  
    		     result.add(jsonObject);
    		     List<PALRepositoryModel> modelList = new ArrayList<PALRepositoryModel>();
    		     boolean isUsed = false;
    		     boolean isPublished = false;
    		     if("isUsed".equals(type) || "designer".equals(type)){
    		    	 modelList = getUsedPalRepositoryModelsByWsId(wsId,category);
    		    	 isUsed =true;
    		     }else if("isPublished".equals(type)){
    		    	 modelList = getPublishedPalRepositoryModelsByWsId(wsId,category);
    		    	 isPublished = true;
    		     }
    		     StringBuilder removeIds=new StringBuilder();
    		     // With an explicit methods list, models that do not match stay in the tree but
    		     // are marked nocheck. For a dotted entry the model's method id must occur in
    		     // methods; for a bare entry the model's category must equal the entry.
    		     if(modelList.size()>0&&methods!=null && !"".equals(methods)){
    		    	 List<PALRepositoryModel> removeList= new ArrayList<PALRepositoryModel>();
    		    	 for(PALRepositoryModel model:modelList){
    		    		 if((method.indexOf(".")!=-1&&methods.indexOf(model.getMethodId())==-1)||(method.indexOf(".")==-1&&!method.equals(model.getMethodCategory()))){
    		    			 removeList.add(model);
        		    		 removeIds.append(model.getId()).append(",");
    		    		 }
    		    	 }
    		     }
    		     // The designer view leaves out published models, so only unpublished ones remain.
    		     if("designer".equals(type) && modelList.size()>0) {
    		    	 List<PALRepositoryModel> tempList = new ArrayList<PALRepositoryModel>();
    		    	 for(PALRepositoryModel model : modelList) {
    		    		 if(!model.isPublish()) {
    		    			 tempList.add(model);
    		    		 }
    		    	 }
    		    	 modelList = tempList;
    		     } 
    		     // setNewPid may drop models whose ancestor chain leaves the cache, and re-parents
    		     // the others to their nearest listed ancestor or to a category.
    		     List<PALRepositoryModel> newList = setNewPid(modelList);
    		     Collections.sort(newList ,new Comparator1());
    		     result.addAll(list2Json(context, newList, isUsed,isPublished,removeIds.toString(),type));
    		     i++; 
    		}
    		
    	}
    	
        return result;
    }
    
    /**
     * Root-level tree data: one node per entry in methods, without de-duplication. Each node is
     * followed by the used or published sub models that the cache lists under that entry; any
     * other type adds roots only.
     */
    public JSONArray getPalRepositoryTreeRootData(UserContext context,String wsId,String methods,String type){
    	JSONArray result = new JSONArray();
    	String[] methodArray = null;
    	if(methods!=null && !"".equals(methods)){
    		methodArray=methods.split(",");    		  		
    	}else{
    		methodArray = new String[]{"process","org","data","itsystem","control"};
    	}
    	int i = 1;     	
    	for(String method:methodArray){
    		 JSONObject jsonObject = new JSONObject();
    		 jsonObject.put("id", method);
    		 String name = I18nRes.findValue("com.evvalio.apps.coe.pal",method);
    		 jsonObject.put("name", name);
    		 jsonObject.put("icon", "../apps/com.evvalio.apps.coe.pal/img/method/"+method+".png");
    		 jsonObject.put("menu", false);
    		 jsonObject.put("url", "./w?sid="+context.getSessionId()+"&cmd=com.evvalio.apps.coe.pal_pl_repository_portal_page&ruuid="+method+"&type=0&wsid="+wsId);
    		 jsonObject.put("open", i == 1);
    		 jsonObject.put("plCategory", method);
   		     result.add(jsonObject);
   		     if("isUsed".equals(type)){
    		    	 result.addAll(getUsedPalRepositoryTreeDataByPid(context,wsId,method));
    		     }else if("isPublished".equals(type)){
    		    	 result.addAll(getPublishedPalRepositoryTreeDataByPid(context,wsId,method));
    		     }
    		    i++;       		    
    	}   	
        return result;
    }
    
    /**
     * Builds category roots for a lazily loaded tree. With no categories given, the category list
     * from PALMethodCache is used and, when a team is set, narrowed to categories in which the
     * user has at least one permitted model. The data category is always skipped, and each root's
     * leaf flag records whether the permission query for that category returned any model.
     */
    public JSONArray getPalRepositoryTreeRoot(UserContext uc,String wsId,String categorys,String teamId){
    	JSONArray result = new JSONArray();
    	String[] categoryArray = null;
    	if(UtilString.isEmpty(categorys)){    		
    		List<String> palMethodList =PALMethodCache.getPALMethodList(true);
    		if(!UtilString.isEmpty(teamId)){
    			palMethodList =PALMethodCache.getPALMethodList(true);
    			List<String> list=new ArrayList<String>();
    			List<PALRepositoryModel> list1=CoeProcessLevelUtil.getPermRepositoryList(wsId, teamId,uc.getUID(), null, null, true, false);
    			// The order follows palMethodList, and break stops at the first permitted model of
    			// a category so that the category is added once.
    			for(String str :palMethodList){
    				for(PALRepositoryModel model:list1){
    					if(model.getMethodCategory().equals(str)){
        					list.add(str);
        					break;
        				}
    				}
    			}
	    		palMethodList = list;    			
    		}
    		categoryArray=new String[palMethodList.size()];
    		palMethodList.toArray(categoryArray);
    	}else{
    		categoryArray=categorys.split(",");
    	}
    	for(String category:categoryArray){
    		if(!category.equals("data")){
    			JSONObject jsonObject = new JSONObject();
       		     jsonObject.put("id", category);
       		     jsonObject.put("currId", category);
       		     jsonObject.put("versionId", category);
       		     String name = I18nRes.findValue("com.evvalio.apps.coe.pal",category);
       		     jsonObject.put("name", name);
      		     JSONObject icon = new JSONObject();
       		     icon.put("icon", "");
       		     icon.put("color", "red");
      		     jsonObject.put("icon", icon);
      		     jsonObject.put("plCategory",category);
      		     jsonObject.put("plMethodId","");
   		         // Runs one permission query per category root, used only to set leaf.
   		         List<PALRepositoryModel> list= CoeProcessLevelUtil.getPermRepositoryList(wsId, teamId,uc.getUID(), category, null, true, false);
   		         if(list!=null&&list.size()>0){
   		         	 jsonObject.put("leaf",false);
   		         }else{
   		        	 jsonObject.put("leaf",true);
   		         }
   		         
   		         result.add(jsonObject);  
    		}
   		    
    	}   	
        return result;
    }
    
    /**
     * Converts the used sub models of pid into list2Json nodes; the used-children rule decides
     * isParent.
     */
    public JSONArray getUsedPalRepositoryTreeDataByPid(UserContext context,String wsId,String pid){
    	List<PALRepositoryModel> list = getUsedPalRepositoryModelsByPid(wsId,pid);    	
    	 Collections.sort(list , new Comparator1());
    	return list2Json(context,list,true,false);
    }
    
    /**
     * Same as getUsedPalRepositoryTreeDataByPid, but only control.kpi and org.role models whose
     * stored EXT2 equals [methodId, uuid] are returned.
     */
    public JSONArray getUsedPalRepositoryTreeDataByPidAnduuid(UserContext context,String wsId,String pid,String attrId,String uuid){
    	List<PALRepositoryModel> list = getUsedPalRepositoryModelsByPid(wsId,pid);    	
    	Collections.sort(list , new Comparator1());
    	return list2JsonByuuid(context,list,true,false,attrId,uuid);
    }
    
    /**
     * Converts the published sub models of pid into list2Json nodes; child counts also follow the
     * published rule.
     */
    public JSONArray getPublishedPalRepositoryTreeDataByPid(UserContext context,String wsId,String pid){
    	List<PALRepositoryModel> list = getPublishedPalRepositoryModelsByPid(wsId,pid);
    	
    	 Collections.sort(list , new Comparator1());
    	return list2Json(context,list,false,true);
    }

	/**
	 * Builds the full permitted tree for a team: the models permitted under caseType's flags,
	 * sorted and re-parented, preceded by one root node per method category that
	 * PALMethodCache.getPalMehtodList returns for the user. Only the first root starts open.
	 */
	public JSONArray getPermPalRepositoryTreeData(UserContext me, String wsid, String teamId, String caseType) {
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
		// The root nodes come from the method category list for the user, whether or not any model
		// was found in them.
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
        // designer is treated as used, and published models are also removed below. isPublished
        // switches to published models. Any other value passes both flags as false to the
        // permission query.
        if ("isUsed".equals(caseType) || "designer".equals(caseType)) {
            isUsed = true;
        } else if ("isPublished".equals(caseType)) {
			isPublished = true;
        }

        //根据当前用户权限获取所有的资源
        list = getPalRepositoryModelsByTeamId(wsid, me.getUID(), teamId, isUsed, isPublished);
        // A null permission result is replaced by an empty list, so the loops and the sort below
        // need no null check.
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
                // Filters roots by methods: a root is shown when its id occurs in methods. When
                // methods is exactly data.form or control.policy, the process root is shown too;
                // data.form therefore shows data (the string contains it) plus process. Every
                // other root is skipped, and a null or empty methods shows all roots.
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
            // Models whose method id does not occur in methods are collected as not checkable;
            // with methods null, nothing is collected.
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
		// methods is split on commas, so it must not be null even when only category roots are
		// wanted.
		JSONArray jsonArray = new JSONArray();
		String[] methodArr = methods.split(",");
		// Without a pid the caller is at the top level: one closed, non-checkable node is returned
		// per entry of methods.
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
				// Without a team the permission set stays empty, and getSubPalListByPidAndTeamId
				// does not consult it.
				resourcePermList=CoeProcessLevelUtil.getPermRepositoryVersionIds(wsid, teamId, me.getUID(), null, null);
			}
			Set<String> ids = new HashSet<String>();
			// ids records the versions already descended into, so each non-permitted folder is
			// expanded only once.
			getSubPalListByPidAndTeamId(wsid, teamId,resourcePermList , pid, tmpList,ids);
			Collections.sort(tmpList, new Comparator1());
			// Every result node gets pid as its parent, so permitted models found below
			// non-permitted folders appear as direct children of pid.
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
		// Collects the used sub models of pid. Without a team, every used one is taken. With a
		// team, permitted ones (matched by version id) are taken and non-permitted ones are
		// searched through recursively, so permitted descendants appear in place of the folders
		// that hide them. Example: pid > folder F (not permitted) > file A (permitted) gives [A].
		List<PALRepositoryModel> list = PALRepositoryCache.getAllSubModelsByPid(wsid, pid);
		if (list != null) {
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
						if (!ids.contains(tmp.getVersionId())) {
							ids.add(tmp.getVersionId());
							getSubPalListByPidAndTeamId(wsid, teamId, resourcePermList, tmp.getId(),result, ids);
						}
					}
				}
						
			}
		}
	}


	
	/**
	 * Node builder for getSubRepositoryListByPid. Every node gets the supplied pid rather than its
	 * own parent, and the icon, the flags and the ext fields are copied as stored.
	 */
	public void list2Json(UserContext me, List<PALRepositoryModel> list, JSONArray jsonArray,String pid) {
		for (PALRepositoryModel model : list) {
			JSONObject obj = new JSONObject();
			obj.put("id", model.getId().trim());
			obj.put("pid", pid);
			obj.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal",me.getLanguage(), model.getName()).trim());
			obj.put("wsId", model.getWsId());
			obj.put("methodId", model.getMethodId().trim());

			// The icon font code depends only on whether the method is a known non-folder method;
			// unknown methods get the folder code.
			PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(model.getMethodId());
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

	/**
	 * Public entry with no nocheck ids and no case type, so no node is marked by id and the
	 * designer child filter is off.
	 */
	public JSONArray list2Json(UserContext me, List<PALRepositoryModel> list,boolean isUsed, boolean isPublished) {
		return list2Json(me, list, isUsed, isPublished, null,null);
	}

	/**
	 * Converts models into lazily expandable tree nodes. pid comes from newParentId, which
	 * setNewPid or getPalRepositoryModelsByPid must already have set because it is trimmed.
	 * nocheck is true when the id occurs in the comma-joined removeIds string, or when high
	 * security is on and the request's user fails the file check on a non-folder model. isParent
	 * and leaf come from a child lookup under the same used or published rule, which costs one
	 * cache query per node.
	 */
	private JSONArray list2Json(UserContext me, List<PALRepositoryModel> list, boolean isUsed, boolean isPublished, String removeIds,String caseType) {
		JSONArray jsonArray = new JSONArray();
		for (PALRepositoryModel model : list) {
			JSONObject obj = new JSONObject();
			obj.put("id", model.getId().trim());
			obj.put("pid", model.getNewParentId().trim());

			if (removeIds != null && removeIds.contains(model.getId().trim())) {
				obj.put("nocheck", true);
			} else {
				obj.put("nocheck", false);
			}

			obj.put("plNo", CoeProcessLevelUtil.getProcessLevelNoByUUId(model.getId(), model.getWsId()).trim());
			obj.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal",me.getLanguage(), model.getName()).trim());
			obj.put("wsId", model.getWsId());
			PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(model.getMethodId());
			if (methodModel != null && !methodModel.isFolder()) {
				obj.put("title", obj.get("name")+" "+ VersionUtil.getVersionStrV(model.getVersion()).trim());
			} else {
				obj.put("title", obj.get("name"));
			}
			
			//高安全权限限制
			if(HighSecurityUtil.isON()&&HighSecurityUtil.fileSecuritySwitch()) {
				// The permission check uses the request's user context from DispatcherRequest, not
				// the me argument.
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
			// With neither flag set, children stays null and every node becomes a leaf.
			if (isUsed) {
				children = getUsedPalRepositoryModelsByPid(model.getWsId(), model.getId());
				
				// 当caseType参数为designer时,排除掉已发布的子资源
		        if("designer".equals(caseType) && children != null && children.size() > 0){
		            // In designer mode published children are not counted, so a folder whose
		            // children are all published shows as a leaf.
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

			// This portal URL opens the model itself (type=1); category roots elsewhere use
			// type=0.
			obj.put("url","./w?sid="+me.getSessionId()+"&cmd=com.evvalio.apps.coe.pal_pl_repository_portal_page&ruuid="+model.getId()+"&type=1&wsid="+model.getWsId());
			obj.put("plCategory", model.getMethodCategory());
			obj.put("versionId", model.getVersionId());
			obj.put("orderIndex", model.getOrderIndex());
			obj.put("isBottomLevel",model.isBottomLevel());
			
			String dutyDeptId = model.getDutyDept();
			obj.put("dutyDeptId", dutyDeptId==null?"":dutyDeptId);
			
			// When the duty department id no longer resolves, the raw id is shown as the
			// department name; when it does resolve, the department is looked up twice.
			String plDutyDeptName=dutyDeptId;
			if(!UtilString.isEmpty(dutyDeptId)) {
				if(SDK.getORGAPI().getDepartmentById(dutyDeptId)!=null) {
					plDutyDeptName=SDK.getORGAPI().getDepartmentById(dutyDeptId).getName();
				} 
			}
			obj.put("dutyDeptName", UtilString.isEmpty(dutyDeptId)?"":plDutyDeptName);
			String plDutyPerson=model.getDutyUser();
			obj.put("dutyPersonId", model.getDutyUser()==null?"":model.getDutyUser());
			// Alias names come from the org API for the stored user string, and an empty user
			// gives an empty name.
			obj.put("dutyPersionName", UtilString.isEmpty(plDutyPerson)?"":SDK.getORGAPI().getUserAliasNames(plDutyPerson));
			jsonArray.add(obj);
		}
		return jsonArray;
	}
	
	/**
	 * Public entry with no nocheck ids and no designer filter.
	 */
	public  JSONArray list2JsonByuuid(UserContext me, List<PALRepositoryModel> list, boolean isUsed, boolean isPublished,String attrId ,String uuid) {
		return list2JsonByuuid(me, list, isUsed, isPublished, null,null,attrId,uuid);
	}

    /**
     * Variant of list2Json that keeps only control.kpi and org.role models whose EXT2 column
     * equals the string form of [methodId, uuid]; every other model is skipped. Each candidate
     * costs one database query before its node is built.
     */
    private JSONArray list2JsonByuuid(UserContext context, List<PALRepositoryModel> list, boolean isUsed, boolean isPublished, String removeIds, String param, String attrId, String uuid) {
        // 返回json对象
        JSONArray jsonArray = new JSONArray();
        for (PALRepositoryModel model : list) {
            // 只处理KPI和角色类型，且EXT2与[方法ID, uuid]匹配的文件
            if (model.getMethodId().equals("control.kpi") || model.getMethodId().equals("org.role")) {
                // List.toString joins the elements with a comma and a space inside brackets, so
                // for an org.role model and uuid u1 the compared value is "[org.role, u1]"; EXT2
                // must have been stored in exactly that form.
                List<String> data = new ArrayList();
                data.add(0, model.getMethodId());
                data.add(1, uuid);
                RowMap rowMap = DBSql.getMap("SELECT EXT2 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=? AND EXT2=?", new Object[] {model.getId(), data.toString()});
                if (rowMap != null) {
                    JSONObject object = new JSONObject();
                    object.put("id", model.getId().trim());
                    object.put("pid", model.getNewParentId().trim());
                    if (removeIds != null && removeIds.contains(model.getId().trim())){
                        object.put("nocheck", true);
                    } else {
                        object.put("nocheck", false);
                    }
                    object.put("plNo", CoeProcessLevelUtil.getProcessLevelNoByUUId(model.getId(),model.getWsId()).trim());
                    object.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal", context.getLanguage(), model.getName()).trim());
                    object.put("wsId", model.getWsId());
                    PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(model.getMethodId());
                    if (methodModel != null && !methodModel.isFolder()) {
                        object.put("title", object.get("name") + " " + VersionUtil.getVersionStrV(model.getVersion()).trim());
                    } else {
                        object.put("title", object.get("name"));
                    }
                    if (HighSecurityUtil.isON() && HighSecurityUtil.fileSecuritySwitch()) {
                        ResponseObject responseObject = new CoeProcessLevelWeb(DispatcherRequest.getUserContext()).checkFilePemission(model.getId());
                        //没权限则设置为不可选择
                        if (responseObject.isErr() && methodModel != null && !methodModel.isFolder()) {
                            object.put("nocheck", true);
                        }
                    }
                    object.put("drop", false);
                    object.put("isSystemFile", model.isSystemFile());
                    object.put("plMethodId", model.getMethodId().trim());
                    if (methodModel != null && !methodModel.isFolder()) {
                        object.put("iconFont", "&#59101;");
                    } else {
                        object.put("iconFont", "&#58930;");
                    }
                    List<PALRepositoryModel> children = null;
                    if (isUsed) {
                        children = this.getUsedPalRepositoryModelsByPid(model.getWsId(), model.getId());
                        //设计器中只保留未发布的子流程
                        if (param != null && "designer".equals(param)) {
                            if (children != null && children.size() > 0) {
                                List<PALRepositoryModel> tempChildren = new ArrayList<>();
                                for (PALRepositoryModel model2 : children) {
                                    if (!model2.isPublish()) {
                                        tempChildren.add(model2);
                                    }
                                }
                                children = tempChildren;
                            }
                        }
                    } else if (isPublished) {
                        children = this.getPublishedPalRepositoryModelsByPid(model.getWsId(), model.getId());
                    }
                    if (children == null || children.size() == 0) {
                        object.put("isParent", false);
                        object.put("leaf", true);
                    } else {
                        object.put("isParent", true);
                        object.put("open", false);
                    }
                    object.put("plLevel", model.getLevel());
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
                    object.put("url", "./w?sid=" + context.getSessionId() + "&cmd=com.evvalio.apps.coe.pal_pl_repository_portal_page&ruuid=" + model.getId() + "&type=1" + "&wsid=" + model.getWsId());
                    //方法种类
                    object.put("plCategory", model.getMethodCategory());
                    object.put("versionId", model.getVersionId());
                    object.put("orderIndex", model.getOrderIndex());
                    object.put("isBottomLevel", model.isBottomLevel());

                    String dutyDeptId = model.getDutyDept();
                    object.put("dutyDeptId", dutyDeptId == null ? "" :dutyDeptId);
                    String plDutyDeptName = dutyDeptId;
                    if (!UtilString.isEmpty(dutyDeptId)) {
                        if(SDK.getORGAPI().getDepartmentById(dutyDeptId)!= null) {
                            plDutyDeptName = SDK.getORGAPI().getDepartmentById(dutyDeptId).getName();
                        }
                    }
                    object.put("dutyDeptName", UtilString.isEmpty(dutyDeptId) ?"" : plDutyDeptName);
                    String plDutyPerson = model.getDutyUser();
                    object.put("dutyPersonId", model.getDutyUser() == null ? "" : model.getDutyUser());
                    object.put("dutyPersionName",UtilString.isEmpty(plDutyPerson) ? "" : SDK.getORGAPI().getUserAliasNames(plDutyPerson));

                    jsonArray.add(object);
                }
            } else {
                continue;
            }
        }
        return jsonArray;
    }

    /*** 此处被添加的节点的father id 要再一次修改 使其在此被搜索出来的list中也是0级以上的*/
    public List<PALRepositoryModel> setNewPid(List<PALRepositoryModel> list) {
        List<PALRepositoryModel> newList = new ArrayList<>();
        // versionIdMap lets an ancestor be matched by version, so whichever listed record has the
        // ancestor's version becomes the new parent.
        Map<String, PALRepositoryModel> versionIdMap = new HashMap<>();
        if (list != null && list.size() > 0) {
            for (PALRepositoryModel model : list) {
                versionIdMap.put(model.getVersionId(), model);
            }
            // Each model is cloned and given a newParentId. A parent id shorter than 36 characters
            // is a category root and is kept. Otherwise the walk climbs through the cache until it
            // meets an ancestor whose version is listed, whose listed id becomes the new parent,
            // or reaches a category id. Example: the list holds A and P0, A's parent P1 is not
            // listed and P1's parent is P0, so A's new parent is P0's id.
            for (PALRepositoryModel model : list) {
                try {
                    PALRepositoryModelImpl modelImpl = ((PALRepositoryModelImpl) model).clone();
                    String pid = model.getParentId();
                    modelImpl.setNewParentId(pid);
                    if (pid.length() < 36) {
                        newList.add(modelImpl);
                    } else {
                        boolean flag = false;
                        while (!flag) {
                            if (pid.length() < 36) {
                                modelImpl.setNewParentId(pid);
                                flag = true;
                                newList.add(modelImpl);
                            } else {
                                PALRepositoryModel pModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(pid);
                                // An ancestor missing from the cache ends the walk without adding
                                // the clone, so that model is left out of the result.
                                if (pModel == null) {
                                    break;
                                } else {
                                    if (versionIdMap.containsKey(pModel.getVersionId())) {
                                        modelImpl.setNewParentId(versionIdMap.get(pModel.getVersionId()).getId());
                                        newList.add(modelImpl);
                                        flag = true;
                                    } else {
                                        pid = pModel.getParentId();
                                    }
                                }

                            }
                        }
                    }
                } catch (CloneNotSupportedException e) {
                    // A failed clone is printed and that model is left out.
                    e.printStackTrace();
                }
            }
        }
        return newList;
    }

    /**
     * The name search is done by the DAO, not against the cache.
     */
    public List<PALRepositoryModel> getCoeProcessLevelByName(String name, String wsId, String methodId) {
        PALRepository dao = new PALRepository();
        return dao.getCoeProcessLevelByName(name, wsId, methodId);
    }

    /**
     * Sorts the given list in place with Comparator1 and returns the same list object.
     */
    public List<PALRepositoryModel> sortListByLevel(List<PALRepositoryModel> list) {
        Collections.sort(list, new Comparator1());
        return list;
    }

    /**
     * 过滤部门级别流程
     */
    public List<PALRepositoryModel> getRootPALRepositoryModelsByDeptId(String uid, String wsId, String methodId, String category, boolean isUsed, boolean isPublish) {

        // The department scope is the quoted id list built by getDeptIdsInSql.
        String deptIds = this.getDeptIdsInSql(uid);

        List<PALRepositoryModel> list = new PALRepository().getRootPALRepositoryModelsByDeptId(deptIds, wsId, methodId, category, isUsed, isPublish);

        List<PALRepositoryModel> rootList = new ArrayList<>();

        // A model is a root of the scoped list when climbing from its parent id reaches an id
        // whose length is not 36 without passing a parent id equal to one of the listed version
        // ids. Parent ids are looked up as version ids, and the first record of that version
        // supplies the next parent; a version missing from the cache drops the model.
        if (list != null && list.size() > 0) {
            Set<String> versionIds = new HashSet<>();
            for (PALRepositoryModel model : list) {
                versionIds.add(model.getVersionId());
            }
            for (PALRepositoryModel model : list) {
                boolean flag = true;
                String pid = model.getParentId();
                while (pid.length() == 36) {
                    if (versionIds.contains(pid)) {
                        flag = false;
                        break;
                    } else {
                        List<PALRepositoryModel> pList = PALRepositoryCache.getByVersionId(model.getWsId(), pid);
                        if (pList == null || pList.size() == 0) {
                            flag = false;
                            break;
                        } else {
                            pid = pList.get(0).getParentId();
                        }
                    }
                }
                if (flag) {
                    rootList.add(model);
                }
            }
        }
        return rootList;
    }

    /**
     * 过滤部门级别流程
     */
    public List<PALRepositoryModel> getAllPALRepositoryModelsByDeptId(String uid, String wsId, String methodId, String category, boolean isUsed, boolean isPublish) {

        String deptIds = this.getDeptIdsInSql(uid);
        return new PALRepository().getAllPALRepositoryModelsByDeptId(deptIds, wsId, methodId, category, isUsed, isPublish);
    }

    /**
     * 查询条件中的部门范围
     **/
    public String getDeptIdsInSql(String uid) {
        // PLDEPT_LAYER must parse as an integer; a missing or non-numeric value throws
        // NumberFormatException here.
        String plDeptLayerS = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "PLDEPT_LAYER");
        int plDeptLayer = Integer.parseInt(plDeptLayerS);
        String deptId = "";
        String deptIds = "";
        // The user's department must exist, since its id and layer are read unconditionally.
        DepartmentModel dept = SDK.getORGAPI().getDepartmentByUser(uid);
        //配置属性为"-1"时取用户所在部门
        if ("-1".equals(plDeptLayerS)) {
            deptId = dept.getId();
        } else {
            int deptLayer = dept.getLayer();
            if (deptLayer == plDeptLayer) {
                deptId = dept.getId();
            } else if (deptLayer > plDeptLayer) {
                // A department deeper than the configured layer climbs through its parents until
                // it reaches that layer. Example: with layer 2 configured, a user in a layer-4
                // department whose parent is at layer 3 and whose grandparent G is at layer 2 gets
                // deptId G. If a parent cannot be found, the climb stops and deptId is not set.
                while (deptLayer > plDeptLayer) {
                    String pDeptId = dept.getParentDepartmentId();
                    dept = SDK.getORGAPI().getDepartmentById(pDeptId);
                    if (dept == null)
                        break;
                    deptLayer = dept.getLayer();
                }
                if (deptLayer == plDeptLayer) {
                    deptId = dept.getId();
                }
            } else if (deptLayer < plDeptLayer) {
                // A department above the configured layer is used as it is.
                deptId = dept.getId();
            }
        }
        List<DepartmentModel> departmentList = new ArrayList<>();
        DepartmentCache.getAllDepartmentList(deptId, departmentList);
        // Builds a quoted, comma-separated list that starts with deptId and continues with every
        // department DepartmentCache.getAllDepartmentList adds for it, for example 'G','D1','D2'.
        StringBuilder ids = new StringBuilder("'" + deptId + "'");
        for (DepartmentModel model : departmentList) {
            ids.append(",'").append(model.getId()).append("'");
        }
        deptIds = ids.toString();
        return deptIds;
    }

    //按责任部门过滤流程
    public List<PALRepositoryModel> getDutyDeptRepository(String uid, List<PALRepositoryModel> searchList) {
        // Keeps the models whose duty department lies in the user's department scope. A model with
        // its own duty department is kept or dropped by that department alone. A model without one
        // is kept when some ancestor's duty department is in scope and dropped when none is.
        List<PALRepositoryModel> list = new ArrayList<>();
        String deptIds = this.getDeptIdsInSql(uid);
        if (searchList != null && searchList.size() > 0) {
            for (PALRepositoryModel model : searchList) {
                String dutyDept = model.getDutyDept();
                // Scope membership is a substring test on the quoted id list, so a duty department
                // id counts as found when it occurs anywhere in that text.
                if (!UtilString.isEmpty(dutyDept) && deptIds.indexOf(dutyDept) > -1) {
                    list.add(model);
                } else if (!UtilString.isEmpty(dutyDept) && deptIds.indexOf(dutyDept) == -1) {
                    continue;
                } else {
                    String pid = model.getParentId();
                    // The climb needs every ancestor id of 36 or more characters to be in the
                    // cache, and it ends at a shorter id.
                    while (pid.length() >= 36) {
                        PALRepositoryModel parentModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(pid);
                        if (!UtilString.isEmpty(parentModel.getDutyDept()) && deptIds.indexOf(parentModel.getDutyDept()) > -1) {
                            list.add(model);
                            break;
                        }
                        pid = parentModel.getParentId();
                    }
                }

            }
        }
        return list;
    }


    //过滤所有发布流程
    public String getPublishProcessIsVisibleModelList(UserContext context, String wsId, String pid, String uuid) {
        // Merges the published and used sub models of pid. A used child is replaced by the
        // published record of the same version when one exists, and used children without a
        // published version stay as they are. The merged list is sorted and converted under the
        // used-children rule.
        List<PALRepositoryModel> subPublishList = this.getPublishedPalRepositoryModelsByPid(wsId, pid);
        List<PALRepositoryModel> subUseList = this.getUsedPalRepositoryModelsByPid(wsId, pid);
        List<PALRepositoryModel> list = new ArrayList<>();
        Map<String, PALRepositoryModel> map = new HashMap<>();
        for (int i = 0; i < subPublishList.size(); i++) {
            PALRepositoryModel model = subPublishList.get(i);
            map.put(model.getVersionId(), model);
        }

        List<PALRepositoryModel> removeList = new ArrayList<>();
        if (subUseList != null && subUseList.size() > 0) {
            // The backward loop only changes the order in which replacements are added; the sort
            // below sets the final order.
            for (int j = subUseList.size() - 1; j >= 0; j--) {
                PALRepositoryModel model = subUseList.get(j);
                if (map.containsKey(model.getVersionId())) {
                    list.add(map.get(model.getVersionId()));
                    removeList.add(model);
                }
            }
            subUseList.removeAll(removeList);

        }
        list.addAll(subUseList);
        Collections.sort(list, new Comparator1());
        JSONArray result = this.list2Json(context, list, true, false);
        return result.toString();
    }

    //返回部门范围内的根流程
    public List<PALRepositoryModel> getRootRepositoryModelListByDept(String uid, String wsId, String methodId, String category, boolean isUse, boolean isPublish) {
        // Finds the roots of the department-scoped search: a model is kept when climbing through
        // cached parents reaches an id shorter than 36 characters. The model is not kept when a
        // parent id equals a version id in the search result or when a parent is not cached.
        List<PALRepositoryModel> rootUseList = new ArrayList<>();
        PALRepository dao = new PALRepository();
        String deptIds = this.getDeptIdsInSql(uid);
        List<PALRepositoryModel> deptList = dao.searchRepositoryListForProcessTree(wsId, methodId, category, isUse, isPublish, deptIds, null);
        Map<String, PALRepositoryModel> map = new HashMap<>();
        if (deptList != null && deptList.size() > 0) {
            for (PALRepositoryModel model : deptList) {
                map.put(model.getVersionId(), model);
            }
        }
        if (deptList != null && deptList.size() > 0) {
            for (PALRepositoryModel model : deptList) {
                String pid = model.getParentId();
                while (pid.length() >= 36) {
                    if (map.containsKey(pid)) {
                        break;
                    } else {
                        PALRepositoryModel tempModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(pid);
                        if (tempModel == null) {
                            break;
                        } else {
                            pid = tempModel.getParentId();
                        }
                    }
                }
                if (pid.length() < 36) {
                    rootUseList.add(model);
                }
            }
        }
        return rootUseList;
    }

    //过滤出符合部门的所有发布流程
    public List<PALRepositoryModel> getPublishProcessIsVisibleModelListByDept(String uid, String wsId, String methodId, String category, boolean isUsed, boolean isPublish) {
        // For each scoped root, the first published record of the same version, if any, replaces
        // it. Replacements are added in reverse root order, followed by the roots that had no
        // published version, in their original order.
        List<PALRepositoryModel> list = new ArrayList<>();
        List<PALRepositoryModel> rootUseList = this.getRootRepositoryModelListByDept(uid, wsId, methodId, category, isUsed, isPublish);
        List<PALRepositoryModel> removeList = new ArrayList<>();
        if (rootUseList != null && rootUseList.size() > 0) {
            for (int i = rootUseList.size() - 1; i >= 0; i--) {
                PALRepositoryModel model = rootUseList.get(i);
                List<PALRepositoryModel> curModelList = PALRepositoryCache.getByVersionId(model.getWsId(), model.getVersionId());
                for (int j = 0; j < curModelList.size(); j++) {
                    PALRepositoryModel curModel = curModelList.get(j);
                    if (curModel.isPublish()) {
                        list.add(curModel);
                        removeList.add(model);
                        break;
                    }
                }
            }
            rootUseList.removeAll(removeList);
        }
        list.addAll(rootUseList);
        return list;
    }

    //过滤出符合部门的所有发布流程
    public List<PALRepositoryModel> getAllPublishProcessIsVisibleModelListByDept(String uid, String wsId, String methodId, String category, boolean isUsed, boolean isPublish) {
        // Applies the same replacement as getPublishProcessIsVisibleModelListByDept to every
        // scoped model rather than only the roots, walking forward so that replacements keep the
        // scoped list's order. A null DAO result gives an empty list.
        List<PALRepositoryModel> list = new ArrayList<>();
        List<PALRepositoryModel> allDeptList = this.getAllPALRepositoryModelsByDeptId(uid, wsId, methodId, category, isUsed, isPublish);
        if (allDeptList == null) {
            return list;
        }
        List<PALRepositoryModel> removeList = new ArrayList<>();
        if (allDeptList.size() > 0) {
            for (int i = 0; i < allDeptList.size(); i++) {
                PALRepositoryModel model = allDeptList.get(i);
                List<PALRepositoryModel> curModelList = PALRepositoryCache.getByVersionId(model.getWsId(), model.getVersionId());
                for (int j = 0; j < curModelList.size(); j++) {
                    PALRepositoryModel curModel = curModelList.get(j);
                    if (curModel.isPublish()) {
                        list.add(curModel);
                        removeList.add(model);
                        break;
                    }
                }
            }
            allDeptList.removeAll(removeList);
        }
        list.addAll(allDeptList);
        return list;
    }

    //返回部门范围内所有发布的流程
    public List<PALRepositoryModel> getPublishProcessIsHiddenModelListByDept(String uid, String wsId, String methodId, String category, boolean isUsed, boolean isPublish) {
        // Returns the published scoped roots plus every published model below each root, found by
        // getAllPublishedPalRepositoryModelsByPid even through unpublished folders. Unpublished
        // roots are left out themselves, but their published descendants are kept.
        List<PALRepositoryModel> list = new ArrayList<>();
        List<PALRepositoryModel> publishRootList = this.getRootRepositoryModelListByDept(uid, wsId, methodId, category, isUsed, isPublish);
        if (publishRootList != null && publishRootList.size() > 0) {
            for (PALRepositoryModel rootModel : publishRootList) {
                if (rootModel.isPublish()) {
                    list.add(rootModel);
                }
                List<PALRepositoryModel> childrenList = new ArrayList<>();
                this.getAllPublishedPalRepositoryModelsByPid(rootModel.getWsId(), rootModel.getId(), childrenList);
                list.addAll(childrenList);
            }
        }

        return list;
    }

    /**
     * The department scope is applied only when processType is dept; palName is passed to the DAO
     * search.
     */
    public List<PALRepositoryModel> searchPALRepositoryByName(UserContext context, String wsId, String methodId, String category, String processType, boolean isUse, boolean isPublish, String palName) {
        String deptIds = "";
        if (!UtilString.isEmpty(processType) && processType.equals("dept")) {
            deptIds = this.getDeptIdsInSql(context.getUID());
        }
        return new PALRepository().searchRepositoryListForProcessTree(wsId, methodId, category, isUse, isPublish, deptIds, palName);

    }

    public JSONArray searchList2Json(UserContext context, List<PALRepositoryModel> list, boolean isUsed, boolean isPublished) {
        return this.searchList2Json(context, list, isUsed, isPublished, null);
    }

    /**
     * Builds search-result nodes. In addition to the list2Json fields, each node gets an icon path
     * (its method app's 16.png, or the default one), a leaf icon when it has no children, and
     * currentPath, the translated names from the category root down to the model.
     */
    private JSONArray searchList2Json(UserContext context, List<PALRepositoryModel> list, boolean isUsed, boolean isPublished, String removeIds) {
        JSONArray jsonArray = new JSONArray();
        for (PALRepositoryModel model : list) {
            JSONObject object = new JSONObject();

            object.put("id", model.getId().trim());
            object.put("pid", model.getNewParentId().trim());
            if (removeIds != null && removeIds.contains(model.getId().trim())) {
                object.put("nocheck", true);
            } else {
                object.put("nocheck", false);
            }

            object.put("plNo", CoeProcessLevelUtil.getProcessLevelNoByUUId(model.getId(), model.getWsId()).trim());
            object.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal", context.getLanguage(), model.getName()).trim());
            object.put("wsId", model.getWsId());
            PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(model.getMethodId());
            if (methodModel != null && !methodModel.isFolder()) {
                object.put("title", object.get("name") + " " + VersionUtil.getVersionStrV(model.getVersion()).trim());
            } else {
                object.put("title", object.get("name"));
            }
            object.put("drop", false);
            object.put("isSystemFile", model.isSystemFile());
            //setting zTree icon
            object.put("plMethodId", model.getMethodId().trim());
            if (methodModel != null && !methodModel.isFolder()) {
                object.put("icon", "../apps/" + PALMethodCache.getPALMethodModelById(model.getMethodId()).getApp().getId() + "/img/method/" + model.getMethodId() + "/16.png");
            } else {
                object.put("icon", "../apps/com.evvalio.apps.coe.pal/img/method/default/16.png");
            }
            //isParent
            List<PALRepositoryModel> children = null;
            if (isUsed) {
                children = this.getUsedPalRepositoryModelsByPid(model.getWsId(), model.getId());
            } else if (isPublished) {
                children = this.getPublishedPalRepositoryModelsByPid(model.getWsId(), model.getId());
            }
            if ((children == null) || (children.size() == 0)) {
                object.put("isParent", false);
                String icon = object.getString("icon");
                // Leaf icons swap the file name 16.png for 16.leaf.png, so
                // .../img/method/process.epc/16.png becomes .../process.epc/16.leaf.png.
                object.put("icon", icon.replace("16.png", "16.leaf.png"));
            } else {
                object.put("isParent", true);
                object.put("open", false);
            }

            object.put("plLevel", model.getLevel());
            object.put("plOrdexIndex", model.getOrderIndex());
            object.put("plDiagramUrl", model.getDiagramUrl());
            object.put("isDrops", model.isSystemFile());
            object.put("isPublish", model.isPublish());
            object.put("isUse", model.isUse());
            object.put("url", "./w?sid=" + context.getSessionId() + "&cmd=com.evvalio.apps.coe.pal_pl_repository_portal_page&ruuid=" + model.getId() + "&type=1&wsid=" + model.getWsId());

            //鼠标滑过提示
            object.put("plCategory", model.getMethodCategory());
            object.put("versionId", model.getVersionId());
            object.put("orderIndex", model.getOrderIndex());
            object.put("isBottomLevel", model.isBottomLevel());
            String dutyDeptId = model.getDutyDept();
            object.put("dutyDeptId", dutyDeptId == null ? "" : dutyDeptId);
            String plDutyDeptName = dutyDeptId;
            if (!UtilString.isEmpty(dutyDeptId)) {
                if (SDK.getORGAPI().getDepartmentById(dutyDeptId) != null)
                    plDutyDeptName = SDK.getORGAPI().getDepartmentById(dutyDeptId).getName();
            }
            object.put("dutyDeptName", UtilString.isEmpty(dutyDeptId) ? "" : plDutyDeptName);
            String plDutyPerson = model.getDutyUser();
            object.put("dutyPersonId", model.getDutyUser() == null ? "" : model.getDutyUser());
            object.put("dutyPersionName", UtilString.isEmpty(plDutyPerson) ? "" : SDK.getORGAPI().getUserAliasNames(plDutyPerson));
            //当前路径
            List<PALRepositoryModel> models = new ArrayList<>();
            models.add(model);
            String parentId = model.getParentId();
            while (true) {
                PALRepositoryModel tempModel = PALRepositoryCache.getCache().get(parentId);
                if (tempModel == null) {
                    break;
                } else {
                    models.add(tempModel);
                    parentId = tempModel.getParentId();
                }
            }

            // A remaining id shorter than 36 characters is the category root; a placeholder named
            // after it is added so that the path starts with the translated category.
            if (parentId.length() < 36) {
                PALRepositoryModelImpl cplm = new PALRepositoryModelImpl();
                cplm.setId(parentId);
                cplm.setName(parentId);
                models.add(cplm);
            }
            StringBuffer sb = new StringBuffer();
            // The models are appended in reverse, so the path reads from the root down to the
            // model. Names are joined by the HTML entity for '>'; for example, a root, a folder
            // and the model become "root&gt;folder&gt;model".
            for (int ii = models.size() - 1; ii >= 0; ii--) {
                PALRepositoryModel plModel = models.get(ii);
                sb.append(I18nRes.findValue("com.evvalio.apps.coe.pal", plModel.getName()));
                if (ii != 0) {
                    sb.append("&gt;");
                }
            }
            object.put("currentPath", sb.toString());

            jsonArray.add(object);
        }
        return jsonArray;
    }

    /**
     * 根据部门ID,工作空间ID获取指定流程手册根节点
     *
     * @param deptIds
     * @param wsId
     * @param methodId
     * @param category
     * @param isUsed
     * @param isPublish
     * @return
     */
    public List<PALRepositoryModel> getRootPALRepositoryModelsByBP(String deptIds, String wsId, String methodId, String category, boolean isUsed, boolean isPublish) {
        // Uses the same root rule as getRootPALRepositoryModelsByDeptId, but the caller supplies
        // the department id list instead of it being derived from a user.
        PALRepository dao = new PALRepository();
        List<PALRepositoryModel> list = dao.getRootPALRepositoryModelsByDeptId(deptIds, wsId, methodId, category, isUsed, isPublish);
        List<PALRepositoryModel> rootList = new ArrayList<PALRepositoryModel>();

        if ((list != null) && (list.size() > 0)) {
            Set<String> versionIds = new HashSet<String>();
            for (PALRepositoryModel model : list) {
                versionIds.add(model.getVersionId());
            }

            for (PALRepositoryModel model : list) {
                boolean flag = true;
                String pid = model.getParentId();

                while (true) {
                    if (pid.length() != 36) {
                        break;
                    }

                    if (versionIds.contains(pid)) {
                        flag = false;
                        break;
                    }

                    List<PALRepositoryModel> pList = PALRepositoryCache.getByVersionId(model.getWsId(), pid);

                    if ((pList == null) || (pList.size() == 0)) {
                        flag = false;
                        break;
                    } else {
                        pid = pList.get(0).getParentId();
                    }
                }

                if (flag == true) {
                    rootList.add(model);
                }
            }
        }

        return rootList;
    }


    /**
     * 获取指定层级数据
     *
     * @param _uc        用户上下文
     * @param wsId       工作空间ID
     * @param methodId   模型类型ID
     * @param category   类别
     * @param isUsed     是否使用
     * @param isPublish  是否发布
     * @param level      层级
     * @return
     */
    public JSONArray getSpecityLevelRepository(UserContext _uc, String wsId, String methodId, String category, boolean isUsed, boolean isPublish, int level) {
        // Returns the models of one level in the user's department scope, each serialised through
        // toJson and given a viewer openUrl.
        JSONArray array = new JSONArray();
        PALRepository dao = new PALRepository();

        String deptId = getDeptIdsInSql(_uc);
        List<PALRepositoryModel> list = dao.getSpecityLevelByDeptId(deptId, wsId, methodId, category, isUsed, isPublish, level);
        if ((list != null) && (list.size() > 0)) {

            // filePerms lists every returned id, each followed by a comma, and the same list goes
            // into every URL; ids a and b give filePerms=a,b, for both nodes.
            StringBuilder filePerms = new StringBuilder();
            for (PALRepositoryModel model : list) {
                filePerms.append(model.getId()).append(",");
            }

            for (int i = 0; i < list.size(); i++) {
                PALRepositoryModel model = list.get(i);
                JSONObject obj = JSONObject.parseObject(model.toJson());
                String openUrl = "./w?sid=" + _uc.getSessionId()
                        + "&cmd=com.evvalio.apps.coe.pal_pl_repository_designer_viewer"
                        + "&uuid=" + model.getId()
                        + "&openType=0&processDefId=" + model.getVersionId()
                        + "&collaboration=1&teamId=&perms=v"
                        + "&filePerms=" + filePerms;
                obj.put("openUrl", openUrl);

                array.add(obj);
            }
        }

        return array;
    }

    //获取本次查询的部门返回值wherer in的形式
    public String getDeptIdsInSql(UserContext uc) {
        // Uses the same layer resolution as getDeptIdsInSql(String uid), starting from the
        // context's user.
        String plDeptLayerS = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "PLDEPT_LAYER");
        int plDeptLayer = Integer.parseInt(plDeptLayerS);
        String deptId = "";
        String deptIds = "";
        DepartmentModel dept = SDK.getORGAPI().getDepartmentByUser(uc.getUID());
        if ("-1".equals(plDeptLayerS)) {
            deptId = dept.getId();
        } else {
            int deptLayer = dept.getLayer();
            if (deptLayer == plDeptLayer) {
                deptId = dept.getId();
            } else if (deptLayer > plDeptLayer) {
                while (deptLayer > plDeptLayer) {
                    String pDeptId = dept.getParentDepartmentId();
                    dept = SDK.getORGAPI().getDepartmentById(pDeptId);
                    if(dept==null){
                        break;
                    }
                    deptLayer = dept.getLayer();

                }
                if (deptLayer == plDeptLayer) {
                    deptId = dept.getId();
                }
            } else if (deptLayer < plDeptLayer) {
                //指定的层数低于用户的层数, 放大用户层数到指定层数
                deptId = dept.getId();
            }
        }
        List<DepartmentModel> departmentList = new ArrayList<DepartmentModel>();
        DepartmentCache.getAllDepartmentList(deptId, departmentList);
        StringBuilder ids = new StringBuilder("'" + deptId + "'");
        for (DepartmentModel model : departmentList) {
            ids.append(",'").append(model.getId()).append("'");
        }
        deptIds = ids.toString();
        return deptIds;
    }

    /**
     * Offers the diagram image <filePath>/<id>.png as a download. Returns null when the DAO finds
     * no model, and an empty URL when the model's file path is empty or the image does not exist.
     * Otherwise the image is copied into a temporary file context named after the model, and the
     * portal URL of that context is returned.
     */
    public String getPalRepositoryModelPicture(UserContext _uc, String uuid) {
        PALRepositoryModel cplm = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
        if (cplm == null) return null;
        String p = cplm.getFilePath();
        String url = "";
        if (!"".equals(p)) {
            UtilFile file = new UtilFile(p + "/" + cplm.getId() + ".png");
            if (file.exists()) {
                DCContext dcContext = null;
                DCUtil.getInstance();
                dcContext = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal", "Designer", "PNG", "png"); //文件缓存目录
                // Line breaks are removed from the name, and filenameFilter replaces whatever it
                // rejects with - to form the download file name.
                String cplmName = cplm.getName().replace("\n", "");
                cplmName = StringHandleUtil.filenameFilter(cplmName, "-");
                dcContext.setFileName(cplmName + ".png"); //设置下载文件名称(含后缀）

                File ff = new File(dcContext.getFilePath());
                FileOutputStream fos = null;
                // A write failure is only printed; the URL is still built and returned.
                try {
                    fos = new FileOutputStream(ff);
                    fos.write(file.readBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                dcContext.setSession(_uc);
                // The relative ./ prefix of the download URL is dropped before the URL is joined
                // to the portal URL and /r/.
                url = SDK.getConfAPI().getPortalUrl() + "/r/" + dcContext.getDownloadURL().replace("./", "");
            }
        }
        return url;
    }

    /**
     * Creates a process manual report for fileId. DEFAULT_REPORT_PR chooses the profile: cross,
     * empty or unset choose the 步骤横表 profile, vertical chooses 步骤竖表, and any other value chooses
     * the first profile with neither title. The report is saved through OutPutReportWeb as an
     * executed task, and on an ok response the returned task is passed to updateIsDisplayStatus;
     * the raw response string is returned in every case.
     */
    public String createOutputReportPr(String wsId, String userId, String teamId, String fileId) {
        UserContext _uc = UserContext.fromUID(userId);
        OutPutReportWeb web = new OutPutReportWeb(_uc);
        //判断模版是否已经创建
        String appId = "com.evvalio.apps.coe.pal.output.pr";
        //config
        boolean shapeNumberSort = SDK.getAppAPI().getPropertyBooleanValue(appId, "SHAPE_NUMBER_SORT", true);
        // The config string is single-quoted JSON, and orderNuberFirst follows SHAPE_NUMBER_SORT,
        // which defaults to true.
        String config = "{'isItReport':true,'orderNuberFirst':" + shapeNumberSort + ",'orderNametwo':false,'reportNameIsItName':'%fileName%_%fileVersion%'}";

        //获取默认的模版
        String defaultReportPr = SDK.getAppAPI().getProperty(appId, "DEFAULT_REPORT_PR");
        String title = "";
        if ("cross".equals(defaultReportPr) || (defaultReportPr == null) || "".equals(defaultReportPr)) {
            title = "步骤横表";
        }

        if ("vertical".equals(defaultReportPr)) {
            title = "步骤竖表";
        }

        List<OutputAppProfile> list = web.getOutputAppByAppId(appId);
        OutputAppProfile outputAppProfile = null;
        for (OutputAppProfile profile : list) {
            if (("".equals(title)) && (!"步骤横表".equals(profile.getTitle())) && (!"步骤竖表".equals(profile.getTitle()))) {
                outputAppProfile = profile;
                break;
            } else if (!"".equals(title) && (title.equals(profile.getTitle()))) {
                outputAppProfile = profile;
                break;
            }
        }
        // If no profile matches, report creation stops with an exception.
        if (outputAppProfile == null) {
            throw new AWSException("创建流程手册失败,未找到报告模版");
        }
        String profileId = outputAppProfile.getId();
        String taskName = outputAppProfile.getTitle();
        // A profile without a language defaults to cn.
        String language = "".equals(outputAppProfile.getLang())?"cn":outputAppProfile.getLang();
        String isExecute = "Y";
        String targetShape = "";
        String relationFileId = "";
        String isModify = "false";
        String taskId = "";
        String result = web.reportSaveByCallable(language, taskName, userId, teamId, profileId, wsId,
                isExecute, config, fileId, targetShape, relationFileId, isModify, taskId);
        //创建成功,标记状态
        ResponseObject ro = ResponseObject.parse(result);
        if (ro.isOk()) {
            JSONObject object = (JSONObject) ro.getData();
            String id = object.getString("taskId");
            OutputTask outputTask = new OutputTask();
            outputTask.updateIsDisplayStatus(id);
        }

        return result;
    }

    /**
     * 创建表单手册（报告App com.jalmevik.user.apps.coe.pal.output.bd）
     */
    public String createOutputReportBd(String wsId, String userId, String teamId, String fileId) {
        return createOutputReportOfApp("com.jalmevik.user.apps.coe.pal.output.bd", wsId, userId, teamId, fileId);
    }

    /**
     * 创建制度手册（报告App com.jalmevik.user.apps.coe.pal.output.zd）
     */
    public String createOutputReportZd(String wsId, String userId, String teamId, String fileId) {
        return createOutputReportOfApp("com.jalmevik.user.apps.coe.pal.output.zd", wsId, userId, teamId, fileId);
    }

    /**
     * 以报告App的第一个报告生成器为文件生成手册，手册不在报告列表中显示
     */
    private String createOutputReportOfApp(String appId, String wsId, String userId, String teamId, String fileId) {
        // Unlike createOutputReportPr, this uses the first profile of the given app whatever its
        // title, and the config always puts numbers first.
        OutPutReportWeb web = new OutPutReportWeb(UserContext.fromUID(userId));
        List<OutputAppProfile> list = web.getOutputAppByAppId(appId);
        if (list.isEmpty()) {
            throw new AWSException("创建手册失败,未找到报告模版");
        }
        OutputAppProfile profile = list.get(0);
        String config = "{'reportNameIsItName':'%fileName%_%fileVersion%','orderNuberFirst':true}";
        String result = web.reportSaveByCallable("".equals(profile.getLang()) ? "cn" : profile.getLang(), profile.getTitle(), userId, teamId,
                profile.getId(), wsId, "Y", config, fileId, "", "", "false", "");
        ResponseObject ro = ResponseObject.parse(result);
        if (ro.isOk()) {
            new OutputTask().updateIsDisplayStatus(((JSONObject) ro.getData()).getString("taskId"));
        }
        return result;
    }

    /**
     * Returns a ResponseObject string for previewing the task's first .doc file. An unknown task
     * gives a plain ok response, a missing output directory gives an error, and a directory with
     * files but no .doc gives an error; an empty directory gives ok without a url. When the online
     * document app is active, its ASLP filePreview call supplies the url; otherwise the
     * conversion-unavailable error is returned.
     */
    public String outputReportPreview(UserContext _uc, String taskId) {
        OutputTaskModel model = new OutputTask().getTaskReportById(taskId);

        ResponseObject result = ResponseObject.newOkResponse();
        if (model != null) {
            try {
                UtilFile file = OutputAPIManager.getInstance().getFilePath(model.getWsId(), taskId, model.getProfileId());
                if (file.exists()) {
                    File[] fileList = file.listFiles();
                    if (fileList.length > 0) {
                        //获取doc后缀的文件
                        File docFile = null;
                        for (File file2 : fileList) {
                            // The extension is the text after the last dot and must be exactly
                            // doc: report.doc matches, while report.docx does not.
                            if (file2.isFile() && "doc".equals(file2.getName().substring(file2.getName().lastIndexOf(".") + 1))) {
                                docFile = file2;
                                break;
                            }
                        }
                        if (docFile == null) {
                            return ResponseObject.newErrResponse("没有找到文件").toString();
                        }

                        if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.onlinedoc")) {
                            //预览doc文件
                            DCContext sourceDc = null;
                            String sourceAppId = "com.evvalio.apps.coe.pal.output.pr";
                            String filename = docFile.getName();
                            // The source file context always uses the pr output app id and its
                            // output DC profile, addressed by workspace id, task id and file name.
                            sourceDc = new DCContext(_uc, DCProfileManager.getDCProfile(sourceAppId, "output"), sourceAppId, model.getWsId(), taskId, filename);
                            Map<String, Object> aslpParams = new HashMap<String, Object>();
                            aslpParams.put("sid", _uc.getSessionId());
                            aslpParams.put("fileNameOriginal", filename);//原始文件名
                            aslpParams.put("sourceDc", sourceDc);        //原始文件所在的DCContext实例
                            aslpParams.put("isShowDefaultToolbar", true);//显示文件预览工具栏
                            aslpParams.put("isShowBackbtn", false);      //不显示文件预览的返回按钮
                            aslpParams.put("isEncrypt", true);           //加密生成的在线文档
                            aslpParams.put("isCopy", true);              //允许复制转换后的在线文档
                            aslpParams.put("isPrint", true);             //允许打印转换后的在线文档
                            aslpParams.put("isDownload", true);             //允许下载转换后的在线文档

                            // 由其它应用发起文档预览
                            AppAPI appAPI = SDK.getAppAPI();

                            ResponseObject responseObject = appAPI.callASLP(appAPI.getAppContext(sourceAppId), "aslp://com.evvalio.apps.addons.onlinedoc/filePreview", aslpParams);
                            // A null ASLP response leaves the ok response without a url.
                            if (responseObject != null) {
                                if (responseObject.isOk()) {
                                    String url = responseObject.get("url").toString();
                                    result.put("url", url);
                                    result.put("filename", filename);
                                } else {
                                    result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
                                }
                            }
                        } else {
                            result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
                        }

                    }
                } else {
                    result = ResponseObject.newErrResponse("没有可预览文件");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception during lookup or conversion yields a generic error response.
                return ResponseObject.newErrResponse().toString();
            }
        }

        return result.toString();
    }

    /**
     * Builds a download URL for the task's first .doc file with the same file search as
     * outputReportPreview; the online document app is not needed here.
     */
    public String outputReportDownload(UserContext _uc, String taskId) {

        OutputTaskModel model = new OutputTask().getTaskReportById(taskId);

        ResponseObject result = ResponseObject.newOkResponse();
        if (model != null) {
            try {
                UtilFile file = OutputAPIManager.getInstance().getFilePath(model.getWsId(), taskId, model.getProfileId());
                if (file.exists()) {
                    File[] fileList = file.listFiles();
                    if (fileList.length > 0) {
                        //获取doc后缀的文件
                        File docFile = null;
                        for (File file2 : fileList) {
                            if (file2.isFile() && "doc".equals(file2.getName().substring(file2.getName().lastIndexOf(".") + 1))) {
                                docFile = file2;
                                break;
                            }
                        }
                        if (docFile == null) {
                            return ResponseObject.newErrResponse("没有找到文件").toString();
                        }

                        //生成doc文件下载地址
                        DCContext sourceDc = null;
                        String sourceAppId = "com.evvalio.apps.coe.pal.output.pr";
                        String filename = docFile.getName();
                        sourceDc = new DCContext(_uc, DCProfileManager.getDCProfile(sourceAppId, "output"), sourceAppId, model.getWsId(), taskId, filename);

                        String downUrl = SDK.getConfAPI().getPortalUrl() + "/r/" + sourceDc.getDownloadURL().replace("./", "");

                        result.put("url", downUrl);
                    }
                } else {
                    result = ResponseObject.newErrResponse("没有可预览文件");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return ResponseObject.newErrResponse().toString();
            }
        }
        return result.toString();
    }
	
	/**
	 * 更新发布次数
	 * @param plModel
	 */
	public void UpDatePublishCount(PALRepositoryModel plModel) {
		// The first recorded view of a version creates its record with count 1. Later calls hand
		// the existing record to dao.update, and this method does not change the count itself.
		PublishFrequencyDao dao = new PublishFrequencyDao();
		PublishFrequencyModel model = dao.getDataByVersionId(plModel.getVersionId());
		if(model == null) { // 新增
			PublishFrequencyModel model2 = new PublishFrequencyModel();
			model2.setId(UUIDGener.getUUID());
			model2.setWsId(plModel.getWsId());
			model2.setPlversionId(plModel.getVersionId());
			model2.setCount(1);
			dao.insert(model2);
		}else { // 修改
			dao.update(model);
		}
	}
	
	/**
	 * 输出预览并更新计数
	 * @param _uc
	 * @param taskId
	 * @param uuid
	 * @return
	 */
	public String outputReportPreviewAndUpdatePublishCount(UserContext _uc,String taskId,String uuid) {
		// Order of checks: the model must be cached and published before the count is recorded,
		// and the count is recorded before the preview runs, so a failed preview still counts.
		PALRepositoryModel plModel = PALRepositoryCache.getCache().get(uuid);
		if (plModel == null) {
			throw new AWSException("该流程未找到，预览失败");
		}
		if (!plModel.isPublish()) {
			throw new AWSException("该流程当前状态为未发布状态，不允许打开");
		}
		
		UpDatePublishCount(plModel);
		return outputReportPreview(_uc, taskId);
	}
	
	
	/**
	 * 获取发布频率最高的流程
	 * @param wsid
	 * @param category
	 * @param methodId
	 * @param count
	 * @return
	 */
	public List<PALRepositoryModel> getFrequenceProcess(String wsid,String category,String methodId,int count) {
		// 是否有分类id
		boolean hasCategory = false;
		// Returns the most frequently published models. Frequency records are read in the order
		// the DAO returns them, each version contributes at most one published record that matches
		// the optional category and method filters, and count limits the total, with -1 meaning no
		// limit.
		if(!UtilString.isEmpty(category)) {
			hasCategory = true;
		}
		// 是否有方法id
		boolean hasMehtod= false;
		if(!UtilString.isEmpty(methodId)) {
			hasMehtod = true;
		}
		
		// 获取出现频率
		PublishFrequencyDao dao = new PublishFrequencyDao();
		List<PublishFrequencyModel> list = dao.getDataOrderByCount(wsid);
		int index = 0;
		Set<String> versionIds = new HashSet<String>();
		List<PALRepositoryModel> result = new ArrayList<PALRepositoryModel>();
		if(list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				// The limit is checked before each frequency record, not inside the inner loop;
				// versionIds allows only one model per version.
				if(count != -1 && index == count) { // 获取数量满足条件则跳出
					break;
				}
				
				PublishFrequencyModel model = list.get(i);
				List<PALRepositoryModel> plModels = PALRepositoryCache.getByVersionId(wsid,model.getPlversionId());
				if(plModels == null || plModels.size() == 0) {
					continue;
				}
				
				for (int j = 0; j < plModels.size(); j++) {
					PALRepositoryModel plModel = plModels.get(j);
					if(!plModel.isPublish()) { // 未发布的不计入
						continue;
					}
					
					// 验证数据是否符合要求
					boolean flag = false;
					if(hasCategory && hasMehtod) {
						if(category.equals(plModel.getMethodCategory()) && methodId.equals(plModel.getMethodId())) {
							flag = true;
						}
					}else if(hasCategory) {
						if(category.equals(plModel.getMethodCategory())) {
							flag = true;
						}
					}else if(hasMehtod) {
						if(methodId.equals(plModel.getMethodId())) {
							flag = true;
						}
					}else {
						flag = true;
					}
					
					// versionIds keeps one model per version across both passes.
					if(flag && !versionIds.contains(plModel.getVersionId())) {
						index = index +1;
						versionIds.add(plModel.getVersionId());
						result.add(plModel);
					}
				}
			}
		}
		
		// When the frequency records give fewer than count models, published matching models of
		// the workspace fill the rest in cache order; count 5 with 3 models from frequency adds at
		// most 2 more. A count of -1 or 0 skips this pass, and count 0 also stops the first pass
		// at once, so the result is empty.
		if(index < count) { // 不够则再从工作空间的流程中获取
			List<PALRepositoryModel> list2 = IteratorUtils.toList(PALRepositoryCache.getByWsId(wsid));
			if(list2 != null && list2.size() > 0) {
				for (int j = 0; j < list2.size(); j++) {
					if(count != -1 && index == count) { // 获取数量满足条件则跳出
						break;
					}
					
					PALRepositoryModel plModel = list2.get(j);
					if(!plModel.isPublish()) { // 未发布的不计入
						continue;
					}
					
					// 验证数据是否符合要求
					boolean flag = false;
					if(hasCategory && hasMehtod) {
						if(category.equals(plModel.getMethodCategory()) && methodId.equals(plModel.getMethodId())) {
							flag = true;
						}
					}else if(hasCategory) {
						if(category.equals(plModel.getMethodCategory())) {
							flag = true;
						}
					}else if(hasMehtod) {
						if(methodId.equals(plModel.getMethodId())) {
							flag = true;
						}
					}else {
						flag = true;
					}
					
					if(flag && !versionIds.contains(plModel.getVersionId())) {
						index = index +1;
						versionIds.add(plModel.getVersionId());
						result.add(plModel);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * 保存图片
	 * @param uuid
	 * @param bigImage
	 * @param smallImage
	 */
	public void saveImage(String uuid, boolean bigImage, boolean smallImage) {
		// Regenerates the diagram images. The latest definition is loaded (BPMN models through the
		// BPMN loader), its shape configuration is refreshed, a blank text shape may be added, and
		// the big and/or small images are saved.
		PALRepositoryModel plModel = PALRepositoryCache.getCache().get(uuid);
		BaseModel model = null;
		if (plModel != null) {

			if (plModel.getMethodId().contains("bpmn")) {
				model = CoeDesignerAPIManager.getInstance().getDefinitionOfBpmn(uuid, 0);
			} else {
				model = CoeDesignerAPIManager.getInstance().getDefinition(uuid, 0);
			}

			if (model != null) {
				// updateShapeConfig returns the definition text that is parsed and edited below;
				// the edited text is set on the model handed to the image writer.
				String define = CoeDesignerShapeAPIManager.getInstance().updateShapeConfig(uuid, model.getDefinition());
				boolean addEmptyFlag = false;
				String str = "";
				int maxX = 0;
				int maxY = 0;
				int maxW = 0;
				boolean isRight = false;
				JSONObject defineObj = JSON.parseObject(define);
				if (defineObj.containsKey("elements")) {
					JSONObject elements = defineObj.getJSONObject("elements");
					for (String key : elements.keySet()) {
						JSONObject shapeObj = elements.getJSONObject(key);

						if(null !=shapeObj && shapeObj.containsKey("dataAttributes")) {
							JSONArray dataAttributes = shapeObj.getJSONArray("dataAttributes");
							for (int i = 0; i < dataAttributes.size(); i++) {
								JSONObject dataAttribute = dataAttributes.getJSONObject(i);
								// A data attribute counts when its dataShowConfig has a non-empty
								// value array. The longest configured value sets the offset, and
								// that value's horizontal alignment sets the side: containing
								// right places the blank shape to the right.
								if(null !=dataAttribute && null!=dataAttribute.getJSONObject("dataShowConfig") && null!=dataAttribute.getJSONObject("dataShowConfig").getJSONArray("value") && dataAttribute.getJSONObject("dataShowConfig").getJSONArray("value").size()>0) {
									addEmptyFlag = true;
									JSONArray configs = dataAttribute.getJSONObject("dataShowConfig").getJSONArray("value");
									for (int i1 = 0; i1 < configs.size(); i1++) {
										JSONObject config = configs.getJSONObject(i1);
										if(null!=config) {
											String value = config.getString("value");
											// Every config whose value is longer than the current
											// longest one must also have a horizontal entry,
											// because it is read at once.
											if(value.length()>str.length()) {
												str = value;
												String horizontal = config.getString("horizontal");
												isRight = horizontal.contains("right");
											}
										}
									}
								}
							}
						}

						if(null !=shapeObj && shapeObj.containsKey("props")) {
							JSONObject props = shapeObj.getJSONObject("props");
							if(null==props) {
								continue;
							}
							Integer x = props.getInteger("x");
							// Tracks the shape with the largest x and keeps its w and y, which
							// must be present whenever x is.
							if(null!=x && x.intValue()>maxX) {
								maxX = x;
								maxW = props.getInteger("w");
								maxY = props.getInteger("y");
							}
						}
					}
					if(addEmptyFlag) {
						// 在流程图最右侧图形的左边或右边添加空白文本对象
						String textShapeString = "{\"parent\":\"\",\"textBlockFinal\":{\"w\":91,\"x\":0,\"h\":50,\"y\":0},\"link\":\"\",\"shapeStyle\":{\"alpha\":1},\"anchors\":[],\"textBlock\":{\"w\":\"w\",\"x\":0,\"h\":\"h\",\"y\":0},\"title\":\"\",\"fontStyle\":{\"orientation\":\"vertical\",\"fontFamily\":\"Arial\",\"size\":14,\"color\":\"50,50,50\",\"underline\":false,\"textAlign\":\"center\",\"bold\":false,\"italic\":false,\"vAlign\":\"middle\"},\"dataAttributes\":[{\"relevanceShapes\":[],\"attributesContent\":\"\",\"type\":\"string\",\"attributesJsonArray\":[],\"linksArray\":[],\"shapeDesc\":\"\",\"privateAttributeContent\":[],\"name\":\"AWSProperties\",\"privateShapesName\":[],\"id\":\"obj_c9e885014030000150f7ed506b48d010\",\"category\":\"default\",\"value\":\"\",\"upFilesArray\":[],\"privateAttribute\":[],\"isCopy\":\"\",\"shapeGroupId\":\"\"}],\"props\":{\"zindex\":51,\"w\":91,\"x\":629,\"h\":50,\"y\":250,\"angle\":0},\"path\":[{\"lineStyle\":{\"lineWidth\":0},\"fillStyle\":{\"type\":\"none\"},\"actions\":[{\"x\":\"0\",\"action\":\"move\",\"y\":\"0\"},{\"x\":\"w\",\"action\":\"line\",\"y\":\"0\"},{\"x\":\"w\",\"action\":\"line\",\"y\":\"h\"},{\"x\":\"0\",\"action\":\"line\",\"y\":\"h\"},{\"action\":\"close\"}]}],\"lineStyle\":{\"lineStyle\":\"solid\",\"lineColor\":\"50,50,50\",\"lineWidth\":1},\"children\":[],\"resizeDir\":[\"tl\",\"tr\",\"br\",\"bl\"],\"name\":\"standardText\",\"orderIndex\":0,\"fillStyle\":{\"color\":\"255,255,255\",\"type\":\"solid\"},\"id\":\"obj_c9e885014020000183f8bc75be204580\",\"text\":\"\",\"attribute\":{\"container\":false,\"rotatable\":false,\"visible\":true,\"editable\":true,\"linkable\":false,\"markerOffset\":5},\"resizeable\":\"1\",\"locked\":false,\"category\":\"standard\",\"group\":\"\"}";
						JSONObject textShape = JSON.parseObject(textShapeString);
						if(textShape !=null && textShape.containsKey("props")) {
							JSONObject props = textShape.getJSONObject("props");
							// The blank shape is 100 by 50 at the right-most shape's y. On the
							// right it starts at maxX + maxW + 2 × the length of the longest
							// value, otherwise at maxX − 2 × that length. Example: maxX 600, maxW
							// 120 and a right-aligned longest value of 10 characters give x = 600
							// + 120 + 20 = 740.
							props.put("w", 100);
							props.put("y", maxY);
							props.put("h", 50);
							if(isRight) {
								props.put("x", maxX+maxW+str.length()*2);
							}else {
								props.put("x", maxX-str.length()*2);
							}
							// The template's own id is used as the element key, so every save adds
							// or overwrites that same element.
							elements.put(textShape.getString("id"),textShape);
						}
					}
				}
				model.setDefinition(defineObj.toString());

				CoeDesignerImage.saveImage(model, bigImage, smallImage);
			}
		}

		// The image cache entry is dropped only when both sizes were regenerated; a single-size
		// save leaves it in place.
		if(bigImage && smallImage) {
			CoeDesignerImageCache.getCache().remove(uuid);
		}
	}


	/**
	 * 保存图片
	 *
	 * @param uuid
	 * @param bigImage
	 * @param smallImage
	 * @param title
	 */
	public void saveImage(String uuid, boolean bigImage, boolean smallImage, String title) {
		// Like saveImage, but the big image gets a title text shape above the diagram, and the
		// title defaults to the model name when empty.
		PALRepositoryModel plModel = PALRepositoryCache.getCache().get(uuid);
		BaseModel model = null;
		if (plModel != null) {

			if (plModel.getMethodId().contains("bpmn")) {
				model = CoeDesignerAPIManager.getInstance().getDefinitionOfBpmn(uuid, 0);
			} else {
				model = CoeDesignerAPIManager.getInstance().getDefinition(uuid, 0);
			}

			if (model != null) {
				// The small image is written from the unchanged model, so the title never appears
				// on it.
				if (smallImage) {
					CoeDesignerImage.saveImage(model, false, true);
				}
				if (bigImage) {
					if (UtilString.isEmpty(title)) {
						title = plModel.getName();
					}
					// The big image is drawn from a field-by-field copy, so the title shape added
					// to the copy's definition leaves the loaded model's definition unchanged.
					BaseModel copyModel = new BaseModel();
					copyModel.setUUID(model.getUUID());
					copyModel.setDefinition(model.getDefinition());
					copyModel.setPath(model.getPath());
					copyModel.setType(model.getType());
					copyModel.setMethodId(model.getMethodId());
					copyModel.setVer(model.getVer());
					copyModel.setDraw(model.getDraw());
					copyModel.setAction(model.getAction());
					copyModel.setCreateHistory(model.isCreateHistory());
					copyModel.setUpdateTime(model.getUpdateTime());
					copyModel.setVersionUuid(model.getVersionUuid());
					copyModel.setFileName(model.getFileName());
					copyModel.setDefinition(createTextTitle(copyModel, title));
					CoeDesignerImage.saveImage(copyModel, true, false);
				}
			}
		}

		if (bigImage && smallImage) {
			CoeDesignerImageCache.getCache().remove(uuid);
		}
	}

	/**
	 * 创建标题
	 *
	 * @param model
	 * @param title
	 */

	private String createTextTitle(BaseModel model, String title) {
		// Adds a title text shape as wide as the diagram above its top edge: x = minX, y = minY −
		// 50 (40 for the shape plus a 10 gap), width maxX − minX, height 40. Example: bounds minX
		// 100, minY 200 and maxX 700 give a 600 by 40 shape at (100, 150). A diagram without
		// bounds returns its definition unchanged.
		JSONObject position = getDefinitionPosition(model);
		if (position == null) {
			return model.getDefinition();
		}
		int minX = Integer.valueOf(position.getInteger("minX"));
		int minY = Integer.valueOf(position.getInteger("minY"));
		int maxX = Integer.valueOf(position.getInteger("maxX"));
		String standardText = "{\"name\":\"standardText\",\"title\":\"\",\"category\":\"standard\",\"group\":\"\",\"groupName\":null,\"locked\":false,\"link\":\"\",\"children\":[],\"parent\":\"\",\"orderIndex\":0,\"resizeDir\":[\"tl\",\"tr\",\"br\",\"bl\"],\"attribute\":{\"container\":false,\"visible\":true,\"rotatable\":false,\"linkable\":false,\"editable\":true,\"markerOffset\":5},\"dataAttributes\":[{\"name\":\"AWSProperties\",\"type\":\"string\",\"value\":\"\",\"category\":\"default\",\"linksArray\":[],\"attributesContent\":\"\",\"attributesJsonArray\":[],\"privateAttribute\":[],\"privateAttributeContent\":[],\"privateShapesName\":[],\"shapeGroupId\":\"\",\"isCopy\":\"\",\"shapeDesc\":\"\",\"upFilesArray\":[],\"relevanceShapes\":[]}],\"props\":{\"x\":117,\"y\":130,\"w\":220,\"h\":32,\"zindex\":1,\"angle\":0},\"shapeStyle\":{\"alpha\":1},\"lineStyle\":{\"lineWidth\":2,\"lineColor\":\"50,50,50\",\"lineStyle\":\"solid\"},\"fillStyle\":{\"type\":\"solid\",\"color\":\"255,255,255\"},\"fontStyle\":{\"fontFamily\":\"Arial\",\"size\":20,\"color\":\"50,50,50\",\"bold\":false,\"italic\":false,\"underline\":false,\"textAlign\":\"center\",\"vAlign\":\"middle\",\"orientation\":\"vertical\"},\"path\":[{\"lineStyle\":{\"lineWidth\":0},\"fillStyle\":{\"type\":\"none\"},\"actions\":[{\"action\":\"move\",\"x\":\"0\",\"y\":\"0\"},{\"action\":\"line\",\"x\":\"w\",\"y\":\"0\"},{\"action\":\"line\",\"x\":\"w\",\"y\":\"h\"},{\"action\":\"line\",\"x\":\"0\",\"y\":\"h\"},{\"action\":\"close\"}]}],\"textBlock\":{\"x\":0,\"y\":0,\"w\":\"w\",\"h\":\"h\"},\"textBlockFinal\":{\"x\":0,\"y\":0,\"w\":220,\"h\":32},\"anchors\":[],\"resizeable\":\"1\"}";
		JSONObject shape = JSONObject.parseObject(standardText);
		// Fresh object ids for the shape and each of its data attributes keep repeated calls from
		// colliding with existing elements.
		String shapeId = UUIDGener.getObjectId();
		shape.put("id", shapeId);
		shape.put("text", title);
		JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
		for (int index = 0; index < dataAttributes.size(); index++) {
			dataAttributes.getJSONObject(index).put("id", UUIDGener.getObjectId());
		}
		shape.put("dataAttributes", dataAttributes);
		JSONObject props = shape.getJSONObject("props");
		props.put("x", minX);
		props.put("y", minY - 40 - 10);
		props.put("w", maxX - minX);
		props.put("h", 40);
		shape.put("props", props);
		JSONObject textBlockFinal = shape.getJSONObject("textBlockFinal");
		if (textBlockFinal != null) {
			textBlockFinal.put("w", maxX - minX);
			textBlockFinal.put("h", 40);
		}
		shape.put("textBlockFinal", textBlockFinal);
		String define = model.getDefinition();
		JSONObject definition = JSONObject.parseObject(define);
		JSONObject elements = definition.getJSONObject("elements");
		elements.put(shapeId, shape);
		definition.put("elements", elements);
		return definition.toString();

	}

	/**
	 * Computes the bounding box of all elements. Linkers contribute their points and their from
	 * and to ends; other shapes contribute their props rectangle (x to x+w, y to y+h). The ±99999
	 * starting values mark unset bounds, and if any bound keeps its starting value, null is
	 * returned.
	 */
	private JSONObject getDefinitionPosition(BaseModel model) {
		int minX = 99999;
		int minY = 99999;
		int maxX = -99999;
		int maxY = -99999;

		String define = model.getDefinition();
		JSONObject definition = JSONObject.parseObject(define);
		JSONObject elements = definition.getJSONObject("elements");
		Iterator it = elements.keySet().iterator();
		while (it.hasNext()) {
			String elementId = (String) it.next();
			JSONObject shape = elements.getJSONObject(elementId);
			String shapeName = shape.getString("name");
			if (shapeName.equals("linker")) {
				JSONArray points = shape.getJSONArray("points");
				if (points != null && points.size() > 0) {
					for (int i = 0; i < points.size(); i++) {
						JSONObject point = points.getJSONObject(i);
						// Linker point coordinates can be fractional and are truncated toward zero
						// by intValue, so 12.7 becomes 12.
						int x = point.getDouble("x").intValue();
						int y = point.getDouble("y").intValue();
						if (minX > x) {
							minX = x;
						}
						if (minY > y) {
							minY = y;
						}
						if (maxX < x) {
							maxX = x;
						}
						if (maxY < y) {
							maxY = y;
						}
					}
				}
				JSONObject from = shape.getJSONObject("from");
				if (from != null && from.size() > 0) {
					int x = from.getInteger("x");
					int y = from.getInteger("y");
					if (minX > x) {
						minX = x;
					}
					if (minY > y) {
						minY = y;
					}
					if (maxX < x) {
						maxX = x;
					}
					if (maxY < y) {
						maxY = y;
					}
				}
				JSONObject to = shape.getJSONObject("to");
				if (to != null && to.size() > 0) {
					int x = to.getInteger("x");
					int y = to.getInteger("y");
					if (minX > x) {
						minX = x;
					}
					if (minY > y) {
						minY = y;
					}
					if (maxX < x) {
						maxX = x;
					}
					if (maxY < y) {
						maxY = y;
					}
				}
			} else {
				// Every element that is not a linker must have integer props x, y, w and h.
				JSONObject props = shape.getJSONObject("props");
				int x = props.getInteger("x");
				int y = props.getInteger("y");
				int w = props.getInteger("w");
				int h = props.getInteger("h");
				if (minX > x) {
					minX = x;
				}
				if (minY > y) {
					minY = y;
				}
				if (maxX < (x + w)) {
					maxX = x + w;
				}
				if (maxY < (y + h)) {
					maxY = y + h;
				}
			}
		}
		if ((minX == 99999) || (minY == 99999) || (maxX == -99999) || (maxY == -99999)) {
			return null;
		} else {
			JSONObject object = new JSONObject();
			object.put("minX", minX);
			object.put("minY", minY);
			object.put("maxX", maxX);
			object.put("maxY", maxY);
			return object;
		}

	}
	
	
	
	/**
	 * 保存图片
	 * @param uuid
	 * @param bigImage
	 * @param smallImage
	 */
	public void checkImage(String uuid, boolean bigImage, boolean smallImage) {
		// Always regenerates the images; nothing is checked before saveImage is called.
		saveImage(uuid, bigImage, smallImage);
	}

	/**
	 * 保存图片
	 *
	 * @param uuid
	 * @param bigImage
	 * @param smallImage
	 * @param title
	 */
	public void checkImage(String uuid, boolean bigImage, boolean smallImage, String title) {
		saveImage(uuid, bigImage, smallImage, title);
	}

	/**
	 * @Title: getPublishPortalHtml
	 * @Description:获取门户发布流程
	 * @param uc        用户信息
	 * @param uuid      流程存储表主键id
	 * @param taskId    文件夹路径
	 * @param checkPublish 检查发布
	 * @return
	 */
	public String getPublishPortalHtml(UserContext uc, String uuid, String taskId, boolean checkPublish) {
		// This overload turns visit recording on.
		return getPublishPortalHtml(uc, uuid, taskId, checkPublish, true);
	}

	
	/**
	 * 
	 * @Title: getPublishPortalHtml
	 * @Description:获取门户发布流程
	 * @param uc        用户信息
	 * @param uuid      流程存储表主键id
	 * @param taskId    文件夹路径
	 * @return
	 */
	public String getPublishPortalHtml(UserContext uc, String uuid, String taskId) {
		// Checks publication and records the visit.
		return getPublishPortalHtml(uc, uuid, taskId, true, true);
	}

	/**
	 * Renders the portal viewer page for a model. The file-security check comes first and returns
	 * a warning page instead of throwing. Then the model must be cached, must not use the default
	 * folder method and, when checkPublish is set, must be published. A missing taskId is taken
	 * from the model's last publish, the access is audited when IS_RECORD_OP_LOG is on, and the
	 * designer web renders the page with upVisit.
	 */
	public String getPublishPortalHtml(UserContext uc,String uuid,String taskId,boolean checkPublish,boolean upVisit){
		/*------增加文件夹的安全策略start-------*/
		if(HighSecurityUtil.isON() && HighSecurityUtil.fileSecuritySwitch()){
			CoeProcessLevelWeb web = new CoeProcessLevelWeb(uc);
			ResponseObject responseObject = web.checkFilePemission(uuid);
			if(responseObject.isErr()){
				return AlertWindow.getWarningMessagePage("打开失败", responseObject.getMsg());
			}
		}
		/*------增加文件夹的安全策略end-------*/
		PALRepositoryModel model = (PALRepositoryModel)PALRepositoryCache.getCache().get(uuid);
		if(model == null){
			throw new AWSException("该流程未找到，打开失败");
		}
		
		if("default".equals(model.getMethodId())){
			throw new AWSException("文件夹类型不支持打开");
		}
		
		if(checkPublish){
			if(!model.isPublish()){
				throw new AWSException("该流程当前状态为未发布状态，不允许打开");
			}
		}
		
		if(UtilString.isEmpty(taskId)){
			// For a model that is neither published nor stopped, taskId stays null.
			taskId = this.getProcessReportTaskId(model);
		}

		CoeDesignerWeb web = new CoeDesignerWeb(uc);
		if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG",false)){
			CoEOpLogAPI.auditOkOp(uc, "PAL模型管理", "access", "访问模型");
		}
		return web.getPortalDesignerHtml(uuid, upVisit, taskId);
	}
	
	/**
	 * Published or stopped models return the task id of their last publish from the publish
	 * history; any other model, or null, returns null.
	 */
	public String getProcessReportTaskId(PALRepositoryModel model){
		if(model == null){
			return null;
		}
		
		if(model.isPublish() || model.isStop()){
			PublishListHistory pl = new PublishListHistory();
			return pl.getLastPublishTaskIdByModelId(model.getId());
		}
		return null;
	}

	/**
	 * Opens the designer page for a non-folder model under a server-side session. An empty uid
	 * means admin, and with high security on the uid is replaced by the first space-separated name
	 * of the configured system administrator. The session is registered for that uid with language
	 * cn, the loopback address and device pc.
	 */
	public String openDesignerRepositoryViewer(String uid,String uuid, String processDefId) {
		if(UtilString.isEmpty(uid)){
			uid = "admin";
		}
		if(UtilString.isEmpty(uuid)){
			throw new AWSException("参数uuid不能为空");
		}
		PALRepositoryModel model = (PALRepositoryModel)PALRepositoryCache.getCache().get(uuid);
		if(model == null) {
			throw new AWSException("流程不存在uuid="+uuid);
		}
		PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(model.getMethodId());
		// Folder and unknown methods are rejected with an exception.
		if(methodModel != null && !methodModel.isFolder()) {
			if(HighSecurity.isON()) {
				String secAdmin = HighSecurity.getSecModel().getSysAdmin();
				String[] arr = secAdmin.split(" ");
				uid = arr[0];
			}
			SSOUtil sso = new SSOUtil();
			String sid = sso.registerClientSessionNoPassword(uid, "cn", "127.0.0.1", "pc");
			UserContext me = UserContext.fromSessionId(sid);
			CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);
			return designerWeb.getDesignerHtml(uuid, 0, null, true, "", "", "", "1","");
		}else {
			throw new AWSException("未知类型或文件夹类型文件不支持打开uuid="+uuid);
		}
	}
	
	/**
	 * Returns -1 when the id is not cached. Otherwise the update text is assembled from setStr,
	 * which must be a valid SET list, and the id, and the DAO's result is returned.
	 */
	public int updatePALRepositoryById(String uuid, String setStr) {
		PALRepositoryModel model = (PALRepositoryModel)PALRepositoryCache.getCache().get(uuid);
		if(model == null) {
			return -1;
		}
		 String sql="UPDATE APP_ACT_COE_PAL_REPOSITORY set ";
	     sql+=setStr;
		 sql+="   where ID='"+uuid+"'";
		
		return CoeProcessLevelDaoFacotory.createCoeProcessLevel().updatePALRepository(uuid, sql);
	}
	
	/**
	 * Returns a thumbnail as an image src. Folder and unknown methods get the folder icon. A model
	 * linked to an engine process definition gets the engine thumbnail as base64; otherwise
	 * <filePath>/<id>.small.png is read and encoded when present, and the default icon is returned
	 * when it is not. The model must be cached.
	 */
	public String getProcessImageThumbnail(String uuid){
		PALRepositoryModel cplm = (PALRepositoryModel)PALRepositoryCache.getCache().get(uuid);
		PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(cplm.getMethodId());
		if(methodModel == null || methodModel.isFolder()){
			return "../apps/com.evvalio.apps.coe.pal/img/method/default_folder.png";
		}
		String photo="../apps/com.evvalio.apps.coe.pal/img/method/default.png";	
		// 获取流程定义ID
		String processDefId = queryBpmsProcessDefIdByPalId(uuid, true);
		if (UtilString.isEmpty(processDefId)) {
			String path = cplm.getFilePath();
			if(!UtilString.isEmpty(path)){
				// 如果生成的缩略图文件存在，则读取缩略图文件的字节码，并进行Base64编码
				UtilFile utilFile = new UtilFile(path + "/" + cplm.getId() + ".small.png");
				if (utilFile.exists()) {
					byte[] base64Bytes = Base64.encode(utilFile.readBytes());
					photo="data:image/png;base64,"+ new String(base64Bytes,StandardCharsets.UTF_8);
				}
			}			
		} else {
			photo= "data:image/png;base64,"+BPMNIO.getBPMNImageThumbnail(
					((ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId)).getAppId(),
							 processDefId);
		}
		return photo;
	}
	
	/**
	 * Full-size version of getProcessImageThumbnail: for models not linked to the engine, the big
	 * PNG is regenerated first and then read from <filePath>/<id>.png.
	 */
	public String getProcessImg(String uuid){
		PALRepositoryModel cplm = (PALRepositoryModel)PALRepositoryCache.getCache().get(uuid);
		PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(cplm.getMethodId());
		if(methodModel == null || methodModel.isFolder()){
			return "../apps/com.evvalio.apps.coe.pal/img/method/default_folder.png";
		}
		String photo="../apps/com.evvalio.apps.coe.pal/img/method/default.png";	
		// 获取流程定义ID
		String processDefId = queryBpmsProcessDefIdByPalId(uuid, true);
		if (UtilString.isEmpty(processDefId)) {
			// 检查图片是否已生成
			getInstance().checkImage(cplm.getId(), true, false);

			String path = cplm.getFilePath();
			if(!UtilString.isEmpty(path)){
				// 如果生成的图片文件存在，则读取图片文件的字节码，并进行Base64编码
				UtilFile utilFile = new UtilFile(path + "/" + cplm.getId() + ".png");
				if (utilFile.exists()) {
					byte[] base64Bytes = Base64.encode(utilFile.readBytes());
					photo="data:image/png;base64,"+ new String(base64Bytes,StandardCharsets.UTF_8);
				}
			}			
		} else {
			photo= "data:image/png;base64,"+BPMNIO.getBPMNImage(
					((ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId)).getAppId(),
							 processDefId);
		}
		return photo;
	}
	
	/**
	 * Returns the file path of the full-size image instead of its content; the PAL path is
	 * returned even when the file does not exist.
	 */
	public String getProcessImgPath(String uuid){
		PALRepositoryModel cplm = (PALRepositoryModel)PALRepositoryCache.getCache().get(uuid);
		PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(cplm.getMethodId());
		if(methodModel == null || methodModel.isFolder()){
			return "../apps/com.evvalio.apps.coe.pal/img/method/default_folder.png";
		}
		String imageFilePath="";
		// 获取流程定义ID
		String processDefId = queryBpmsProcessDefIdByPalId(uuid, true);
		if (UtilString.isEmpty(processDefId)) {
			// 检查图片是否已生成
			getInstance().checkImage(cplm.getId(), true, false);

			String path = cplm.getFilePath();
			imageFilePath = path + "/"+ cplm.getId() + ".png";
		} else {
			 // getBPMNImage is called before the path is built and its returned content is
			 // discarded; the path joins the engine's BPMN file directory with <processDefId>.png.
			 BPMNIO.getBPMNImage(((ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId)).getAppId(), processDefId);
			 imageFilePath = BPMNFileUtil.getBPMNFileRealpath(((ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId)).getAppId(), processDefId)+
					 		processDefId+".png";	 
		}
		return imageFilePath;
	}
	
	/**
	 * Returns the definition JSON text of a model. Engine-linked models are read through the
	 * designer adapter, as admin when uc is null. Others come from the PAL designer store, falling
	 * back to a template for BPMN and to a newly created model otherwise. For process.bpmn2 the
	 * localAttribute object is filled from method attributes when empty and written into the
	 * shapes' data attributes.
	 */
	public String getProcessDefinition(UserContext uc,String uuid) {
		String define = "";
		// 获取流程定义ID
		String processDefId = queryBpmsProcessDefIdByPalId(uuid, true);
		// The model must be cached, since its method id is read in both branches.
		PALRepositoryModel plModel = (PALRepositoryModel)PALRepositoryCache.getCache().get(uuid);
		 if (UtilString.isEmpty(processDefId)) {
			 //没有enigne则找PAL的
			 if("process.bpmn2".equals(plModel.getMethodId())) {
				 BPMNModel model = CoeDesignerAPIManager.getInstance().getDefinitionOfBpmn(uuid, 0);
				 if(model == null) {
					 define = CoeDesignerUtil.getTemplateOfDefine(uuid);
				 }else {
					 define = model.getDefinition();
				 }
			 }else {
				 BaseModel model = CoeDesignerAPIManager.getInstance().getDefinition(uuid,0);
				 if(model == null) {
					 model = CoeDesignerUtil.createModel(uuid, 0);
					 define = model.getDefinition();
				 }else {
					 define = model.getDefinition();
				 }
			 }
		} else {
			if (uc == null) {
				uc = UserContext.fromUID("admin");
			}
			CoeDesginerAdapter coeAdapter = new CoeDesginerAdapter(uc);
			define = coeAdapter.readDefinition(
					((ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId)).getAppId(),
							processDefId).toString();
		}
		
		if("process.bpmn2".equals(plModel.getMethodId())) {
			JSONObject definition = JSONObject.parseObject(define);
			
			//填充自定义属性
			JSONObject localAttribute = definition.containsKey("localAttribute") ? definition.getJSONObject("localAttribute"):new JSONObject();
			if(localAttribute.isEmpty()) {
				localAttribute = new JSONObject();
			}
			// Only an empty localAttribute is rebuilt; a non-empty one is kept as stored.
			if(localAttribute.isEmpty()) {
				PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(plModel.getMethodId());
				List<PALMethodAttributeModel> attributes = palMethodModel.getAttributes();
				
				// attributeMap turns each method attribute into a plain map keyed by attribute
				// key, with the key also used as the id.
				Map<String,Map<String,Object>> attributeMap = new HashMap<String,Map<String,Object>>();
				if(attributes != null) {
					for (PALMethodAttributeModel AttributeModel : attributes) {
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("id", AttributeModel.getKey());
						map.put("name", AttributeModel.getTitle());
						map.put("key", AttributeModel.getKey());
						map.put("value",AttributeModel.getValue());
						map.put("type", AttributeModel.getType());
						map.put("ref",AttributeModel.getRef());
						map.put("readonly", AttributeModel.getReadonly());
						map.put("groupPath",AttributeModel.getGroupPath());
						map.put("scope", AttributeModel.getScope());
						attributeMap.put(AttributeModel.getKey(), map);
					}
				}
								
	    		//更新自定义属性
				List<PALRepositoryShapeAttributeModel> shapeAttributeList = PALRepositoryShapeAttributeCache.getAttributeListByMethod(plModel.getWsId(), plModel.getMethodId());
				// Each shape-attribute link appends the attribute's map to the array kept for that
				// shape name, and a link to a key the method does not define is ignored. Example:
				// links (task, a1) and (task, a2) give localAttribute.task = [a1 map, a2 map].
				if(shapeAttributeList !=null && shapeAttributeList.size() > 0 ) {
					for (PALRepositoryShapeAttributeModel shapeAttributeModel : shapeAttributeList) {
						String shapeName = shapeAttributeModel.getShapeName();
						String attrId = shapeAttributeModel.getAttrId();
						if(localAttribute.containsKey(shapeName)) {
							 JSONArray array  = localAttribute.getJSONArray(shapeName);
							 Map<String,Object> map = attributeMap.get(attrId);
							 if(map != null) {
								 JSONObject obj = JSONObject.parseObject(JSON.toJSONString(map));

								 array.add(obj);
								 localAttribute.put(shapeName, array);
							 }
						}else {
							JSONArray array = new JSONArray();
							Map<String,Object> map = attributeMap.get(attrId);
							 if(map != null) {
								 JSONObject obj = JSONObject.parseObject(JSON.toJSONString(map));
								 array.add(obj);
								 localAttribute.put(shapeName, array);
							 }
						}
					}
				}
			}
			definition.put("localAttribute", localAttribute);
			definition  = CoeDesignerShapeAPIManager.getInstance().updateShapeDataAttributes(definition, localAttribute);
			define = definition.toString();
		}
		return define;
	}
	
	/**
	 * This method and the lookups up to isCorrelateBpms delegate to CoeProcessLevelUtil without
	 * adding logic of their own.
	 */
	public List<PALRepositoryModel> queryPalRepositoryModelsByPalId(String uuid){
		return CoeProcessLevelUtil.queryPalRepositoryModelsByPalId(uuid);
	}
	
	public PALRepositoryModel queryPalRepositoryModelByPalId(String uuid){
		return CoeProcessLevelUtil.queryPalRepositoryModelByPalId(uuid);
	}
	
	public String correlateResourceCheck(String uuid) {
		return CoeProcessLevelUtil.correlateResourceCheck(uuid);
	}
	
	public JSONArray getCoePalNoDistributionJSON() {
		// Null is passed on as the version id.
		return getCoePalNoDistributionJSONByVersionId(null);
	}
	
	public JSONArray getCoePalNoDistributionJSONByVersionId(String versionId) {
		return CoeProcessLevelUtil.getCoePalNoDistributionJSONByVersionId(versionId);
	}
	
	public int coePalNoDistributionInsert(JSONObject object) {
		return CoeProcessLevelUtil.coePalNoDistributionInsert(object);
	}
	
	public String queryBpmsProcessDefIdByPalId(String uuid,boolean checkBpmsExist) {
		return CoeProcessLevelUtil.queryBpmsProcessDefIdByPalId(uuid,checkBpmsExist);
	}
	
	public boolean isCorrelateBpms(String uuid,boolean checkBpmsExist) {
		return CoeProcessLevelUtil.isCorrelateBpms(uuid,checkBpmsExist);
	}
	
	/**
	 * Maps an engine process id to its PAL model id through the correlation record, returning null
	 * when no record exists.
	 */
	public String queryPlIdByPlAwsId(String plAwsId) {
		CoeProcessLevelCorrelateModel model = CoeProcessLevelUtil.queryCorrelateModelyPlAwsId(plAwsId);
		if(model != null) {
			return model.getPlId();
		}
		return null;
	}
	
	//查询流程打开权限，关联的流程中只要有一个显示关联即返回false
	public boolean BpmUpdateGroup(List<String> processVerIds) {
		//前提条件是PAL可以管理此对象
		if(CoeProcessLevelUtil.isPalManage()) {
			// Returns false as soon as any correlation record of any given version has isCorrelate
			// set, correlation type 1 and ext1 show. An empty or null list, or PAL not managing
			// the processes, gives true.
			if(processVerIds == null || processVerIds.size() == 0) {
				return true;
			}
			for (String verId : processVerIds) {
				List<CoeProcessLevelCorrelateModel> list = CoeProcessLevelUtil.queryCorrelateModelsyPlAwsId(verId);
				if(list == null){
					continue;
				}
				for (CoeProcessLevelCorrelateModel model : list) {
					if(model.isCorrelate() && model.getCorrelateType() == 1 && "show".equals(model.getExt1())) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	//查询显示关联的bpm流程
	public List<String> getShowBpmProcessList(String processVerId) {
		// Returns null when PAL does not manage the processes, the version id is empty or there
		// are no records. Otherwise it returns the plAwsIds of the records that meet the same show
		// rule as BpmUpdateGroup, which may be an empty list.
		if(CoeProcessLevelUtil.isPalManage()) {
			if(UtilString.isEmpty(processVerId)) {
				return null;
			}
			List<CoeProcessLevelCorrelateModel> list = CoeProcessLevelUtil.queryCorrelateModelsyPlAwsId(processVerId);
			if(list == null || list.size() == 0) {
				return null;
			}
			List<String> result = new ArrayList<>();
			for (CoeProcessLevelCorrelateModel model : list) {
				if(model.isCorrelate() && model.getCorrelateType() == 1 && "show".equals(model.getExt1())) {
					result.add(model.getPlAwsId());
				}
			}
			return result;
		}
		return null;
	}
	
	//true 结构不允许编辑
	public boolean isLockStructure(String processDefId) {
		// True only when the process maps to a PAL model with a cached correlation record, BPM
		// process editing is disabled and that record is correlated; every other case allows
		// editing.
		String plId = queryPlIdByPlAwsId(processDefId);
		if(UtilString.isEmpty(plId)) {
			return false;
		}
		CoeProcessLevelCorrelateModel model = (CoeProcessLevelCorrelateModel)CoeProcessLevelCorrelateCache.getCache().get(plId);
		if(model == null) {
			return false;
		}
		
		if(!CoeProcessLevelUtil.isBpmProcessEdit()) {
			return model.isCorrelate();
		}
		return false;
	}
	
	public boolean isShowBpmProcess(String processDefId) {
		// Defaults to true whenever a correlation record is missing; otherwise the record must
		// meet the show rule.
		if(!CoeProcessLevelUtil.isPalManage()) {
			return true;
		}
		String plId = queryPlIdByPlAwsId(processDefId);
		if(UtilString.isEmpty(plId)) {
			return true;
		}
		CoeProcessLevelCorrelateModel model = (CoeProcessLevelCorrelateModel)CoeProcessLevelCorrelateCache.getCache().get(plId);
		if(model == null) {
			return true;
		}
		return model.isCorrelate() && model.getCorrelateType() == 1 && "show".equals(model.getExt1());
	}
	
	public static JSONArray getPalRepositoryMoreAttrConfig(String wsId,String methodId,String type,String shapeName){
		return CoeProcessLevelUtil.getPalRepositoryMoreAttrConfig(wsId, methodId,type,shapeName);
	}
    
    public JSONArray getUsedPalRepositoryTreeDataByPidNew(UserContext uc,String wsId,String teamId,String pid){
        
        // Gets the children of pid for the lazy tree and sorts them. Each child's own child count
        // is found with a second lookup, so nodes can report leaf and childCount without putting
        // grandchildren in the output.
        List<PALRepositoryModel> childrenList = this.getUsedPalRepositoryModelsByPidNew(uc,wsId, teamId,pid);
        
        Collections.sort(childrenList, new Comparator1());
        
        Map<String, Integer> grandChildrenCountMap = new HashMap<String, Integer>();
        
        for(PALRepositoryModel chlidModel : childrenList){
            
            List<PALRepositoryModel> grandChildrenList = this.getUsedPalRepositoryModelsByPidNew(uc,wsId, teamId,chlidModel.getId());
            
            grandChildrenCountMap.put(chlidModel.getId(), grandChildrenList.size());
        }
        
        return list2JsonNew(uc,childrenList, grandChildrenCountMap);
    }
    
    public List<PALRepositoryModel> getUsedPalRepositoryModelsByPidNew(UserContext uc,String wsId,String teamId,String pid){
        
        // Without a team, these are the used sub models of pid, cloned and re-parented to pid.
        if(UtilString.isEmpty(teamId)){
            return getUsedPalRepositoryModelsByPid(wsId,pid);
        }
        
        List<PALRepositoryModel> result = new ArrayList<PALRepositoryModel>();
                        
        Set<String> permVerIds = CoeProcessLevelUtil.getPermRepositoryVersionIds(wsId,teamId,uc.getUID(),null,null);
        
        // No permitted version means an empty result.
        if(permVerIds.size() > 0 ) {
            getPermRepositoryByPid(wsId, pid, permVerIds, true, false, new HashSet<>(), result);
        }
        
        return result;
    }
    
    /**
     * Permission-aware child search. In use mode each used child marks its version as visited;
     * permitted children are returned and the rest are searched through, while unused children are
     * skipped along with everything below them. In publish mode, published permitted children are
     * returned and all others are searched through, and with both flags false nothing is
     * collected. Example: pid > F (used, not permitted) > A (used, permitted) gives [A].
     */
    private void getPermRepositoryByPid(String wsId,String pid,Set<String> permVersionIds,boolean isUse, boolean isPublish,Set<String> verIds,List<PALRepositoryModel> result){
        
        List<PALRepositoryModel> childList = PALRepositoryCache.getAllSubModelsByPid(wsId, pid);

        if(childList!=null&&childList.size()>0){

            for(PALRepositoryModel model : childList){
                
                // A version already visited is skipped, so no second record of that version is
                // returned or descended into.
                if(verIds.contains(model.getVersionId())){
                    continue;
                }
                
                if(isUse){
                    
                    if(model.isUse()){
                        
                        verIds.add(model.getVersionId());
                        
                        if(permVersionIds.contains(model.getVersionId())){                            
                            result.add(model);
                        }else{
                            getPermRepositoryByPid(wsId,model.getId(),permVersionIds,isUse,isPublish,verIds,result);
                        }
                        
                    }                    
                }else{
                    
                    if(isPublish){
                        if(model.isPublish() && permVersionIds.contains(model.getVersionId())){        
                            
                            verIds.add(model.getVersionId());
                            
                            result.add(model);
                        }else{
                            // In publish mode, children that do not match are not marked visited,
                            // so their versions can be reached again.
                            getPermRepositoryByPid(wsId,model.getId(),permVersionIds,isUse,isPublish,verIds,result);
                        }
                    }
                }                
            }
            
        }

    }
    
    /**
     * Node builder for the lazy tree: id is the version id and currId is the record id. The icon
     * object comes from the method manager for default and folder methods, from fixed codes for
     * other known methods, and from a fallback when nothing was set. folder turns false only for
     * known non-folder methods, so unknown methods show as folders. leaf and childCount come from
     * the precomputed map, and security fields are added only in high-security mode.
     */
    private JSONArray list2JsonNew(UserContext uc,List<PALRepositoryModel> list, Map<String, Integer> childrenCountMap){
        
        JSONArray jsonArray = new JSONArray();

        for(PALRepositoryModel model : list){

            JSONObject object = new JSONObject();

            object.put("id", model.getVersionId().trim());
            
            object.put("currId", model.getId());

            // newParentId must already be set, as it is trimmed.
            object.put("pid", model.getNewParentId().trim());

            object.put("plNo", CoeProcessLevelUtil.getProcessLevelNoByUUId(model.getId(), model.getWsId()).trim());

            object.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal", uc.getLanguage(), model.getName()).trim());

            object.put("wsId", model.getWsId());

            object.put("isSystemFile", model.isSystemFile());

            object.put("plMethodId", model.getMethodId().trim());
            
            JSONObject icon = new JSONObject();

            object.put("folder", true);

                                
            if("default".equals(model.getMethodId())){                
                JSONObject methodIcon = PALMethodManager.getInstance().getPALMethodIconById(model.getMethodId());
                if(methodIcon != null){
                    icon.put("icon", methodIcon.getString("code"));

                    icon.put("color", methodIcon.getString("color"));
                }

            }else{

                PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(model.getMethodId());

                if(methodModel!=null){

                    if(methodModel.isFolder()){
                        JSONObject methodIcon = PALMethodManager.getInstance().getPALMethodIconById(model.getMethodId());

                        icon.put("icon", methodIcon.getString("code"));

                        icon.put("color", methodIcon.getString("color"));

                    }else{
                        if (methodModel.getId().equals("org.role") || methodModel.getId().equals("org.normal")){
                            icon.put("icon", "&#xe6f9;");
                            icon.put("color", "#ef7b40");
                        }else {
                            icon.put("icon", "&#xe705;");
                            icon.put("color", "#8E8E8E");
                        }

                        object.put("folder", false);
                    }
                }

            }
            
            // Fallback for when no icon was set: a default method without an icon entry, or an
            // unknown method.
            if(icon.isEmpty()){
                if (model.getMethodId().equals("org.role") || model.getMethodId().equals("org.normal")){
                    icon.put("icon", "&#xe6f9;");
                    icon.put("color", "#ef7b40");
                }else {
                    icon.put("icon", "&#xe621;");

                    icon.put("color", "#FFB718");
                }
            }
            
            object.put("icon", icon);

            List<PALRepositoryModel> children = null;

            // A missing or zero count marks the node as a leaf.
            if(childrenCountMap.containsKey(model.getId()) && childrenCountMap.get(model.getId())>0){

                object.put("leaf", false);

                object.put("childCount", childrenCountMap.get(model.getId()));

            }else{
                object.put("leaf", true);

                object.put("childCount", 0);
            }

            object.put("plLevel", model.getLevel());
            
            object.put("plOrdexIndex", model.getOrderIndex());

            object.put("plDiagramUrl", model.getDiagramUrl());

            object.put("isDrops", model.isSystemFile());

            object.put("isPublish", model.isPublish());
            
            object.put("isStop", model.isStop());
            
            object.put("isApproval",model.isApproval());

            object.put("ext1",model.getExt1());
            object.put("ext2",model.getExt2());
            object.put("ext3",model.getExt3());
            object.put("ext4",model.getExt4());

            object.put("isUse", model.isUse());
            

            object.put("plCategory", model.getMethodCategory());
            
            object.put("versionId", model.getVersionId());
            
            object.put("orderIndex", model.getOrderIndex());
            
            object.put("isBottomLevel", model.isBottomLevel());
            
            object.put("createUser", model.getCreateUser());
            object.put("modifyUser",model.getModifyUser());
           
            
            if (HighSecurityUtil.isON()){
                
                // isUpfileUnmark tells whether any upload attached to the model is at level -1.
                object.put("isUpfileUnmark",checkUpfileSecurity(model));

                if (HighSecurityUtil.fileSecuritySwitch()){

                    Integer securityLevel =  model.getSecurityLevel();

                    HashMap<String, String> securityMap  = HighSecurityUtil.getObjSecurityMap();

                    // The security map is keyed by the level's string form, and a level without an
                    // entry is shown as 未标密.
                    String securityLevelName =  securityMap.get(String.valueOf(securityLevel));

                    object.put("securityLevelName", securityLevelName == null ?  "未标密" : securityLevelName);

                    object.put("isFileSecurity", true);

                    object.put("securityLevel", securityLevel);

                }
                
            }


            jsonArray.add(object);


        }

        return jsonArray;    
    }
    
    
    /**
     * 检测此流程文件下是否有不密文件
     */
    public boolean checkUpfileSecurity(PALRepositoryModel model){

        
        // Returns true at the first upload of the model whose security level is -1 and false when
        // there is none; every upload must carry a level.
        List<UpfileModel> upfileModels =  new UpFileDao().search(model.getId(), null, null);
        
        for (UpfileModel upfile : upfileModels) {
            
            if(upfile.getSecurityLevel().intValue() == -1){                
                return true;
            }

        }

        return false;
    }
    
    
    /**
     * Resolves a shape type name to its display title. linker has a fixed title; otherwise
     * BPMNConstant's static String fields are scanned for one whose value equals the name, and the
     * field named <FIELD>_TITLE is read. Example: a field X holding the name plus a field X_TITLE
     * give X_TITLE's value, and no match gives an empty string.
     */
    public String shapePropertyType(String myTypeName) {
        if ("linker".equals(myTypeName)) {
            return "连线";
        }
        Class<BPMNConstant> clzz = BPMNConstant.class;
        Field[] fields = clzz.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            try {
                /*
                 * 还未进行初始化，param传入null，当该字段为类变量的时候 传入null，
                 * 当该字段为实例变量的时候 传入实例对象
                 */
                String typeName = (String) field.get(null);
                // A null name never matches, so the call ends with the empty result.
                if (myTypeName == null || !myTypeName.equals(typeName)) {
                    continue;
                }
                /*
                 * 属性名称跟属性类型变量加_TITLE就可以获取其变量的中文名称
                 */
                String type = field.getName();
                Field typeTitle = clzz.getDeclaredField(type + "_TITLE");
                return (String) typeTitle.get(null);
            } catch (Exception e) {
                // Non-String or non-static fields, and a matching field without a _TITLE partner,
                // raise exceptions that are printed, and the scan then continues with the next
                // field.
                e.printStackTrace();
            }
        }
        return "";
    }
    
    
    
    
    /**
     *
     * @param palId 决策uuid
     * @param uc 用户    为null默认admin
     * @return  UpfileModel列表
     */
    public static List<UpfileModel> queryShapeUpfileList(String palId, UserContext uc) {
    	
        // The four static queries differ only in the type argument (shape or file) and in whether
        // they load direct uploads or uploads reached through relations; a null user context is
        // replaced by admin's.
        return new UpfileQuery().loadUpFiles(palId, null, "shape", uc == null ? UserContext.fromUID("admin") : uc);
    }

    /**
     *  查询 形状 关联上传文件 列表
     * @param palId 决策uuid
     * @param uc 用户    为null默认admin
     * @return UpfileModel列表
     */
    public static List<UpfileModel> queryShapeRelationUpfileList(String palId, UserContext uc) {
        return new UpfileQuery().loadRelationUpfiles(palId, null, "shape", uc == null ? UserContext.fromUID("admin") : uc);
    }

    /**
     *  查询 工艺过程 上传文件 列表
     * @param palId 决策uuid
     * @param uc 用户    为null默认admin
     * @return UpfileModel列表
     */
    public static List<UpfileModel> queryProcessUpfileList(String palId, UserContext uc) {
        return new UpfileQuery().loadUpFiles(palId, null, "file", uc == null ? UserContext.fromUID("admin") : uc);
    }

    /**
     *  查询 工艺过程 关联上传文件 列表
     * @param palId 决策uuid
     * @param uc 用户    为null默认admin
     * @return UpfileModel列表
     */
    public static List<UpfileModel> queryProcessRelationUpfileList(String palId, UserContext uc) {
        return new UpfileQuery().loadRelationUpfiles(palId, null, "file", uc == null ? UserContext.fromUID("admin") : uc);
    }

    /**
     * Loads upload records and fills in their download URLs.
     */
    static class UpfileQuery {

        /**
         * Returns the uploads of one model (and of one shape when shapeId is set) from the DAO,
         * de-duplicated by uuid keeping the first, each with a download URL forced to attachment
         * via isInline=false, newest first.
         */
        private List<UpfileModel> loadUpFiles(String palId, String shapeId, String type, UserContext uc) {

            List<UpfileModel> result = new ArrayList<>();


            UpFileDao upFileDao = new UpFileDao();

            List<UpfileModel> upfileList = upFileDao.search(palId, shapeId, type);
            if (upfileList != null) {
                Set<String> ids = new HashSet<>();
                for (UpfileModel model : upfileList) {
                    if (!ids.contains(model.getUuid())) {
                        ids.add(model.getUuid());
                        String downloadURL = "";
                        DCContext dcContext = getDCContext(model, uc);
                        if (dcContext != null) {
                            // Without the upload DC profile the URL stays empty.
                            downloadURL = dcContext.getDownloadURL() + "&isInline=false";
                        }
                        model.setDownloadUrl(downloadURL);
                        result.add(model);
                    }

                }
            }
            sortByCreateTime(result);
            return result;
        }

        /**
         * Returns uploads reached through relation attributes. The model's relation-type method
         * attributes are mapped to their relation type from the ref JSON, with shape as the
         * default. For each relation of the model's file level (shapeId empty or type file) or of
         * one shape, a file relation adds the uploads of the in-use record of the related version
         * and a shape relation adds the uploads of the related file and shape. The results are
         * de-duplicated by uuid, kept only when their owning model is cached, given download URLs
         * and sorted newest first.
         */
        private List<UpfileModel> loadRelationUpfiles(String palId, String shapeId, String type, UserContext uc) {

            List<UpfileModel> result = new ArrayList<>();

            Map<String, String> relationTypeMap = new HashMap<>();// 本级流程关联的 形状 或 流程

            // palId must resolve through the DAO, since the model's method id is read at once.
            PALRepositoryModel m = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(palId);

            PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(m.getMethodId());

            if (palMethodModel != null) {
                List<PALMethodAttributeModel> attributes = palMethodModel.getAttributes();
                for (PALMethodAttributeModel model : attributes) {
                    if ("relation".equals(model.getType())) {
                        JSONObject refObj = JSONObject.parseObject(model.getRef());
                        String relationType = (refObj.containsKey("type") ? refObj.getString("type") : "shape");
                        relationTypeMap.put(model.getKey(), relationType);
                    }
                }
            }

            Iterator<DesignerShapeRelationModel> iterator;

            if (UtilString.isEmpty(shapeId) || "file".equals(type)) {
                shapeId = ""; // shapeId为空的关联线 即本流程文件（过程）的关联线
            }

            iterator = DesignerShapeRelationCache.getByShapeId(palId, shapeId);// 过程 工具栏关联附件 shapeId为 "", 形状工具栏关联附件 shapeId为 形状id

            List<UpfileModel> list = new ArrayList<>();
            UpFileDao dao = new UpFileDao();

            while (iterator.hasNext()) {
                DesignerShapeRelationModel model = iterator.next();
                // Relations through attributes that are not relation attributes of the method are
                // ignored.
                if (relationTypeMap.containsKey(model.getAttrId())) {
                    if ("file".equals(relationTypeMap.get(model.getAttrId()))) {// 关联流程
                        String versionId = model.getRelationFileId();
                        PALRepositoryModel palModel = CoeProcessLevelUtil.getUseRepositoryByVersionId(versionId);
                        if (palModel != null) {
                            List<UpfileModel> list2 = dao.search(palModel.getId(), null, type);
                            if (list2 != null && list2.size() > 0) {
                                list.addAll(list2);
                            }
                        }
                    } else {// 关联形状
                        List<UpfileModel> list2 = dao.search(model.getRelationFileId(), model.getRelationShapeId(), type);
                        if (list2 != null && list2.size() > 0) {
                            list.addAll(list2);
                        }
                    }
                }
            }

            if (list != null) {
                Set<String> ids = new HashSet<>();
                for (UpfileModel model : list) {
                    if (ids.contains(model.getUuid())) {
                        continue;
                    }
                    ids.add(model.getUuid());
                    // Uploads whose owning model is no longer cached are dropped.
                    PALRepositoryModel palModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(model.getPl_uuid());
                    if (palModel != null) {
                        String downloadURL = "";
                        DCContext dcContext = getDCContext(model, uc);
                        if (dcContext != null) {
                            downloadURL = dcContext.getDownloadURL() + "&isInline=false";
                        }
                        model.setDownloadUrl(downloadURL);
                        result.add(model);
                    }
                }
            }

            sortByCreateTime(result);
            return result;
        }

        public void sortByCreateTime(List<UpfileModel> list) {
            // Sorts newest first; every createTime must be non-null.
            list.sort((UpfileModel m1, UpfileModel m2) -> {
                return m2.getCreateTime().compareTo(m1.getCreateTime()); // 降序
            });
        }

        /**
         * Uploads of type f are addressed at file level (file, model uuid), and all others by
         * model uuid and shape uuid; the result is null when the upload DC profile is not
         * registered.
         */
        private DCContext getDCContext(UpfileModel model, UserContext uc) {
            DCContext dcContext = null;
            DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");

            if (dcProfile != null) {
                if ("f".equals(model.getType())) {// 挂在整个文件下
                    dcContext = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal", "file",
                            model.getPl_uuid(), model.getFileName());

                } else {
                    dcContext = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal", model.getPl_uuid(),
                            model.getShape_uuid(), model.getFileName());
                }
            }
            return dcContext;
        }

    }
 
   
    /**
     * 判断高密当前用户是否可以操作以上级别
     */
    public void checkHighSecurity(String uuid, ResponseObject ro) {
        // In high-security mode only, puts into ro the security levels the request's user may use,
        // plus flags for the mode and the file switch. The model is loaded only when file security
        // is on and uuid is given; otherwise levels are checked without a model.
        if (HighSecurityUtil.isON()){

            PALRepositoryModel plModel = null;

            if (null != uuid && HighSecurityUtil.fileSecuritySwitch()){

                plModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);

            }

            HashMap securityMap  = HighSecurityUtil.getObjSecurityMap() ;

            Set<String> entrySet = securityMap.keySet();

            Iterator<String> iterator = entrySet.iterator();

            UserContext userContext = DispatcherRequest.getUserContext();

            while (iterator.hasNext()){

                String next = iterator.next();

                // Level keys must parse as integers, and entries are removed from the map returned
                // by getObjSecurityMap through its key-set iterator.
                if (!HighSecurityUtil.hasSecurityLevel(userContext, Integer.parseInt(next), plModel)){

                    iterator.remove();

                }
            }

            ro.put("securityList", securityMap);

            ro.put("isHighSecurity", true);

            if (HighSecurityUtil.fileSecuritySwitch()){
                ro.put("isFileSecurity", true);
            }

        }
    }

    /**
     * 用于上传文件增加显示上级及平级密级数据
     */
    public void upFileSecurityFilter(UserContext uc, List<UpfileModel> list){

        // Removes the uploads the user cannot access and those at level -1, leaving accessible
        // uploads at other levels.
        Iterator<UpfileModel> iterator = list.iterator();

        while (iterator.hasNext()){

            UpfileModel model = iterator.next();

            if(HighSecurityUtil.hasSecurityLevel(uc, model.getSecurityLevel(), model) == false || -1 == model.getSecurityLevel()){

                iterator.remove();

            }

        }

    }

    /**
     * 用于文件管理展示相应权限下的文件数据
     */
    public void upFileSecurityUnmarkFilter(UserContext uc, List<UpfileModel> list){

        // Removes only the uploads the user cannot access; uploads at level -1 stay.
        Iterator<UpfileModel> iterator = list.iterator();

        while (iterator.hasNext()){

            UpfileModel model = iterator.next();

            if(HighSecurityUtil.hasSecurityLevel(uc, model.getSecurityLevel(), model) == false){

                iterator.remove();

            }

        }

    }

    /**
     * 是否为高密
     */
    public boolean isSecurityMode(){
        return HighSecurityUtil.isON();
    }

    /**
     * 获取工作区组织内可用文件路径
     */
    public String getUnmarkPath(UserContext me,String wsId, String teamId){

        // Returns, as a ResponseObject string, the tree path to the first level -1 item the user
        // can reach, searched first among repository files and then, through UpfileWeb, among
        // uploads. The path lists the version ids of permitted models and the category ids on the
        // way, and leaves out other models. Nothing found gives an empty path, and high security
        // switched off gives an error.
        ResponseObject ro = ResponseObject.newOkResponse() ;

        if(!HighSecurityUtil.isON()){
            ro = ResponseObject.newErrResponse().msg("三员管理应用未开启") ;
            return ro.toString();
        }

        //1,流程
        //获取组织权限下的所有流程版本id
        Set<String> versionIds = CoeProcessLevelUtil.getPermRepositoryVersionIds(wsId, teamId, me.getUID(), null, null);

        PALRepositoryModel unmarkModel = findFileUnmarkModel(versionIds, wsId, teamId);

        //2.上传文件
        if (null == unmarkModel){
            unmarkModel = new UpfileWeb(me).findUpfileUnmarkModel(versionIds, wsId, teamId);
        }

        List<String> path = new ArrayList<>();

        if (null == unmarkModel) {
            ro.put("path", path.toArray()) ;
            return ro.toString();
        }

//        存放路径对象
        JSONArray repositoryPathData = CoeProcessLevelUtil.getRepositoryPath(unmarkModel.getId());

        // Example: a path of category > folder F (permitted) > folder G (not permitted) > file A
        // (permitted), where the category id is not a cached model, gives [category, F's version,
        // A's version].
        for(int i = 0 ; i < repositoryPathData.size() ; i++){

            JSONObject currObj = repositoryPathData.getJSONObject(i) ;

            PALRepositoryModel currModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(currObj.getString("id")) ;

            if(currModel != null && versionIds.contains(currModel.getVersionId())){
                path.add(currModel.getVersionId());
            }else {
                if(currObj.getString("id").length() < 36){
                    path.add(currObj.getString("id"));
                }
            }
        }

        ro.put("path", path.toArray()) ;

        return ro.toString();

    }

    /**
     * 获取第一个不密的文件
     */
    public PALRepositoryModel findFileUnmarkModel(Set<String> versionIds, String wsId, String teamId){

        // Works only when file security is on: returns the first non-folder model at level -1 in
        // level and order index order, or null.
        PALRepositoryModel targetModel = null;

        if(HighSecurityUtil.fileSecuritySwitch()){

            List<PALRepositoryModel> repositoryList = getInuseRepositoryList(versionIds, wsId, teamId);

            for (PALRepositoryModel model : repositoryList) {

                boolean flag = PALRepositoryQueryAPIManager.getInstance().checkFileSecurity(model);

                if (flag){

                    targetModel = model;

                    break;
                }

            }

        }

        return targetModel;
    }


    /**
     * 获取工作区组织内可用流程
     * @param teamId 组织ID
     */
    public List<PALRepositoryModel> getInuseRepositoryList(Set<String> versionIds, String wsId, String teamId){
        // With a team, only used models whose version is permitted are kept; without one, every
        // used model of the workspace is kept. The list is sorted by level, then by order index.
        List<PALRepositoryModel> list = new ArrayList<>();
        Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(wsId);
        while (iterator.hasNext()){
            PALRepositoryModel model = iterator.next();
            if (!UtilString.isEmpty(teamId)){
                if (model.isUse() && versionIds.contains(model.getVersionId())){
                    list.add(model);
                }
            }else {
                if (model.isUse()){
                    list.add(model);
                }
            }

        }
        Collections.sort(list, new Comparator1());
        return list;
    }

    /**
     * 判断文档是否未打标
     */
    public boolean checkFileSecurity(PALRepositoryModel model) {
        // Unknown methods and folders are never reported.
        PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(model.getMethodId());
        return null != methodModel && !methodModel.isFolder() && model.getSecurityLevel() == -1;
    }

    public Integer getUnMarkFileNum(UserContext me, String wsId, String teamId) {
        // Counts the non-folder models at level -1 that the user can reach; returns null rather
        // than zero when high security or its file switch is off.
        if (HighSecurityUtil.isON() && HighSecurityUtil.fileSecuritySwitch()) {
            int num = 0;
            // 查询当前版本
            Set<String> versionIds = CoeProcessLevelUtil.getPermRepositoryVersionIds(wsId, teamId, me.getUID(), null, null);
            // 当前有效文档
            List<PALRepositoryModel> repositoryList = this.getInuseRepositoryList(versionIds, wsId, teamId);
            for (PALRepositoryModel model : repositoryList) {
                boolean flag = PALRepositoryQueryAPIManager.getInstance().checkFileSecurity(model);
                if (flag) {
                    num++;
                }
            }
            return num;
        }
        return null;
    }

    public ResponseObject checkOutputSecurityPermission(UserContext me, OutputTaskModel model) {
        ResponseObject.newOkResponse();

        OutputAppProfile appProfile = OutputAppManager.getProfile(model.getProfileId());
        DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(appProfile.getAppContext().getId(), "output");
        DCContext dcContext = new DCContext(null, dcProfile, appProfile.getAppContext().getId(), model.getWsId(), model.getId(), "config.txt");
        // The output app's DC profile, the task's workspace and the task id locate config.txt,
        // which must exist and contain JSON.
        UtilFile file = new UtilFile(dcContext.getPath() + "/config.txt");
        String s = file.readStrUTF8();
        JSONObject jsonObject = JSON.parseObject(s);
        String targetFileId = String.valueOf(jsonObject.get("targetFileId"));
        // A comma-separated value is cut after the first comma, so "a,b" checks b and "a,b,c"
        // checks "b,c"; a missing key becomes the text null through String.valueOf.
        targetFileId = targetFileId.contains(",") ? targetFileId.substring(targetFileId.indexOf(",") + 1) : targetFileId;

        CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
        return web.checkFilePemission(targetFileId);
    }

    /**
     * 查询输出任务路径
     */
    public String queryReportFilePath(UserContext uc, String taskId) {
        // Returns the output directory of a task's report, or an empty path when the task id is
        // empty, the task is unknown or its profile is missing.
        String dirPath = "";
        if (UtilString.isEmpty(taskId)) {
            return dirPath;
        }
        // 查询输出任务
        OutputTask taskDao = new OutputTask();
        OutputTaskModel taskModel = taskDao.getTaskReportById(taskId);
        if (taskModel != null) {
            String profileId = taskModel.getProfileId();
            // 查询任务所在应用参数
            OutputAppProfile profile = OutputAppManager.getProfile(profileId);
            if (profile != null) {
                String appId = profile.getAppContext().getId();
                DCPluginProfile dcProfile = DCProfileManager.getDCProfile(appId, "output");
                DCContext dcContext = new DCContext(uc, dcProfile, appId, taskModel.getWsId(), taskModel.getId());
                dirPath = dcContext.getPath();
            }
        }
        return dirPath;
    }


    /**
     * Builds the file-level attribute values of a model, keyed by attribute key. Only stored
     * properties whose attribute is one of the method's valid attributes and marked in use appear.
     * Plain types show the stored value, relation attributes show the names of related files or
     * shapes, and awsorg attributes show resolved organisation names; quotes in the text are
     * escaped as HTML entities.
     */
    public Map<String, JSONObject> queryRepositoryAttributeById(String uuid) {
        Map<String, JSONObject> result = new HashMap<>();
        PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
        // 获取自定义属性
        List<PALMethodAttributeModel> methodAttrModels = PALRepositoryAPIManager.getInstance().getValidAndUseAttributeModels(plModel.getWsId(), plModel.getMethodId());
        // The model must be cached.
        if (methodAttrModels != null && methodAttrModels.size() > 0) {
            Map<String, PALMethodAttributeModel> attributeModelMap = new HashMap<>();
            Map<String, Integer> sortAttrMap = new HashMap<>();
            if (methodAttrModels != null) {
                int sort = 0;
                for (PALMethodAttributeModel attr : methodAttrModels) {
                    attributeModelMap.put(attr.getKey(), attr);
                    String key = attr.getKey();
                    sort++;
                    sortAttrMap.put(key, sort);
                }
            }

            List<PALRepositoryPropertyModel> propertys = PALRepositoryPropertyCache.getPropertyByPlId(plModel.getId());
            for (PALRepositoryPropertyModel property : propertys) {
                String id = property.getPropertyId();
                if (attributeModelMap.containsKey(id) && attributeModelMap.get(id).getUse()) {
                    PALMethodAttributeModel attributeModel = attributeModelMap.get(id);
                    JSONObject attrObj = new JSONObject();
                    attrObj.put("ref", attributeModel.getRef());
                    attrObj.put("type", attributeModel.getType());
                    attrObj.put("attrId", attributeModel.getKey());
                    attrObj.put("attrTitle", attributeModel.getNewTitle());
                    attrObj.put("text", "");
                    attrObj.put("value", new JSONArray());

                    String inputValue = property.getPropertyValue();
                    if ("relation".equals(attributeModel.getType())) {
                        List<String> inputValueList = new ArrayList<>();
                        List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(plModel.getId(), "", attributeModel.getKey());
                        if (list != null && list.size() > 0) {
                            // 去重
                            Set<String> tempStrs = new HashSet<>();
                            List<DesignerShapeRelationModel> tempList = new ArrayList<>();
                            for (int i = 0; i < list.size(); i++) {
                                DesignerShapeRelationModel model = list.get(i);
                                // Relations are de-duplicated on the concatenation of the file,
                                // shape, attribute, related file and related shape ids.
                                String str = model.getFileId() + model.getShapeId() + model.getAttrId() + model.getRelationFileId() + model.getRelationShapeId();
                                if (!tempStrs.contains(str)) {
                                    tempList.add(model);
                                    tempStrs.add(str);
                                }
                            }
                            list = tempList;
                            for (int i = 0; i < list.size(); i++) {
                                DesignerShapeRelationModel model = list.get(i);
                                JSONObject refObj = JSONObject.parseObject(attributeModel.getRef());
                                String relationTyp = "shape";
                                if (refObj.containsKey("type")) {
                                    relationTyp = refObj.getString("type");
                                }
                                // A file relation shows the first in-use record of the related
                                // version, and only when the related id is at least 36 characters
                                // long; a shape relation shows the related shape's text.
                                if ("file".equals(relationTyp)) {
                                    if (model.getRelationFileId().length() >= 36) {
                                        List<PALRepositoryModel> list2 = PALRepositoryCache.getByVersionId(plModel.getWsId(), model.getRelationFileId());
                                        for (PALRepositoryModel model2 : list2) {
                                            if (model2.isUse()) {
                                                inputValueList.add(model2.getName());
                                                JSONObject tmp = new JSONObject();
                                                tmp.put("fileId", model2.getId());
                                                tmp.put("name", model2.getName());
                                                tmp.put("isFile", true);
                                                attrObj.getJSONArray("value").add(tmp);
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    inputValueList.add(model.getRelationShapeText());
                                    JSONObject tmp = new JSONObject();
                                    tmp.put("fileId", model.getRelationFileId());
                                    tmp.put("shapeId", model.getRelationShapeId());
                                    tmp.put("name", model.getRelationShapeText());
                                    tmp.put("isFile", false);
                                    attrObj.getJSONArray("value").add(tmp);
                                }
                            }
                        }
                        // Names are joined with commas in relation order, so two related files A
                        // and B give "A,B".
                        inputValue = StringUtils.join(inputValueList, ",");
                    }
                    if ("awsorg".equals(attributeModel.getType())) {
                        List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(plModel.getId(), "", attributeModel.getKey());
                        List<String> deptValList = new ArrayList<>();
                        List<String> positionValList = new ArrayList<>();
                        List<String> roleValList = new ArrayList<>();
                        List<String> userValList = new ArrayList<>();
                        if (list != null && list.size() > 0) {
                            Set<String> filter = new HashSet<>();
                            // Sorting by id gives a fixed order before de-duplication, so the
                            // first relation for each organisation object wins.
                            list.sort((m1, m2) -> m1.getId().compareTo(m2.getId()));
                            for (DesignerShapeRelationModel model : list) {
                                // Only relations whose related file and shape ids both equal the
                                // constant below are read, and each one's relation text is parsed
                                // as JSON with a type and an id.
                                if ("00000000-0000-0000-0000-000000000000".equals(model.getRelationFileId()) && "00000000-0000-0000-0000-000000000000".equals(model.getRelationShapeId())) {
                                    JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
                                    boolean flag = false;
                                    if ("department".equals(object.getString("type"))) {
                                        DepartmentModel dept = SDK.getORGAPI().getDepartmentById(object.getString("id"));
                                        if (dept != null && !filter.contains(dept.getId())) {
                                            deptValList.add(dept.getName());
                                            filter.add(dept.getId());
                                            flag = true;
                                        }
                                    }
                                    if ("position".equals(object.getString("type"))) {
                                        RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
                                        if (role != null && !filter.contains(role.getId())) {
                                            positionValList.add(role.getName());
                                            filter.add(role.getId());
                                            flag = true;
                                        }
                                    }
                                    if ("user".equals(object.getString("type"))) {
                                        UserModel user = SDK.getORGAPI().getUser(object.getString("id"));
                                        if (user != null && !filter.contains(user.getUID())) {
                                            userValList.add(user.getUserName());
                                            filter.add(user.getUID());
                                            flag = true;
                                        }
                                    }
                                    if ("role".equals(object.getString("type"))) {
                                        RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
                                        if (role != null && !filter.contains(role.getId())) {
                                            roleValList.add(role.getName());
                                            filter.add(role.getId());
                                            flag = true;
                                        }
                                    }
                                    // Only objects that resolved to an existing department,
                                    // position, role or user are returned in value, and filter
                                    // removes duplicates across all four types by id.
                                    if (flag) {
                                        attrObj.getJSONArray("value").add(object);
                                    }
                                }
                            }
                        }
                        // Names are grouped as department, position, role, user, so a department D
                        // and a user U give "D,U" whatever their relation order.
                        deptValList.addAll(positionValList);
                        deptValList.addAll(roleValList);
                        deptValList.addAll(userValList);
                        inputValue = StringUtils.join(deptValList, ",");
                    }
                    // Single and double quotes become &apos; and &quot;, so the text carries no
                    // raw quote characters.
                    inputValue = inputValue.replaceAll("'", "&apos;");
                    inputValue = inputValue.replaceAll("\"", "&quot;");
                    attrObj.put("text", inputValue);
                    result.put(attributeModel.getKey(), attrObj);
                }
            }
        }
        return result;
    }

    /**
     * Shape-level counterpart of queryRepositoryAttributeById. Values come from the shape's custom
     * attributesJsonArray and from shape relations, and multi-value results are joined with
     * separator, a comma by default. Every valid shape attribute appears in the result, with empty
     * text when the shape stores nothing for it.
     */
    public Map<String, JSONObject> queryRepositoryShapeAttributeById(String uuid, String shapeId, JSONObject shapeObject, String separator) {
        separator = UtilString.isEmpty(separator) ? "," : separator;
        Map<String, JSONObject> result = new HashMap<>();
        // The model must be cached.
        PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
        String methodId = model.getMethodId();
        String wsId = model.getWsId();

        JSONObject dataAttributes = ShapeUtil.getCustom(shapeObject.getJSONArray("dataAttributes"));
        JSONArray attributesJsonArray = dataAttributes.containsKey("attributesJsonArray") ? dataAttributes.getJSONArray("attributesJsonArray") : new JSONArray();
        Map<String, JSONObject> attrDataMap = new HashMap<>();
        for (Object obj : attributesJsonArray) {
            if (obj == null) {
                continue;
            }
            JSONObject jsonObj = (JSONObject) obj;
            // Only entries with a non-empty groupPath and type count as stored values.
            if (jsonObj.containsKey("groupPath") && !UtilString.isEmpty(jsonObj.getString("groupPath")) && jsonObj.containsKey("type") && !UtilString.isEmpty(jsonObj.getString("type"))) {
                attrDataMap.put(jsonObj.getString("key"), jsonObj);
            }
        }

        // 获取自定义属性
        List<PALMethodAttributeModel> methodAttrModels = CoeDesignerShapeAPIManager.getInstance().getValidAndUseAttributeModels(wsId, methodId, shapeObject.getString("name"), methodId);
        for (PALMethodAttributeModel attributeModel : methodAttrModels) {
            JSONObject attrObj = new JSONObject();
            attrObj.put("ref", attributeModel.getRef());
            attrObj.put("type", attributeModel.getType());
            attrObj.put("attrId", attributeModel.getKey());
            attrObj.put("attrTitle", attributeModel.getNewTitle());
            attrObj.put("text", "");
            attrObj.put("value", new JSONArray());
            String key = attributeModel.getKey();
            String attrValue = "";
            if (attrDataMap.containsKey(key)) {
                JSONObject jsonObj = attrDataMap.get(key);
                String type = attributeModel.getType();
                if ("string".equals(type)) {
                    attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
                } else if ("number".equals(type)) {
                    attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
                } else if ("textarea".equals(type)) {
                    attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
                } else if ("boolean".equals(type)) {
                    attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
                } else if ("select".equals(type)) {
                    attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
                } else if ("select_m".equals(type)) {
                    // Multi-select values are split on commas, empty parts are dropped and the
                    // rest are rejoined with separator, so "a,,b" with separator ; gives "a;b".
                    attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
                    String[] values = attrValue.split(",");
                    List<String> valueList = new ArrayList<>();
                    for (int i = 0; i < values.length; i++) {
                        if (UtilString.isEmpty(values[i])) {
                            continue;
                        }
                        valueList.add(values[i]);
                    }
                    attrValue = StringUtils.join(valueList, separator);
                } else if ("relation".equals(type)) {
                    List<String> inputValues = new ArrayList<>();
                    JSONObject refObj = JSONObject.parseObject(attributeModel.getRef());
                    String relationType = "shape";
                    if (refObj.containsKey("type")) {
                        relationType = refObj.getString("type");
                    }
                    List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(uuid, shapeId, key);
                    if (list != null && list.size() > 0) {
                        // 去重
                        Set<String> tempStrs = new HashSet<>();
                        List<DesignerShapeRelationModel> tempList = new ArrayList<>();
                        for (int i = 0; i < list.size(); i++) {
                            DesignerShapeRelationModel relationModel = list.get(i);
                            String str = relationModel.getFileId() + relationModel.getShapeId() + relationModel.getAttrId() + relationModel.getRelationFileId() + relationModel.getRelationShapeId();
                            if (!tempStrs.contains(str)) {
                                tempList.add(relationModel);
                                tempStrs.add(str);
                            }
                        }
                        list = tempList;
                        for (int i = 0; i < list.size(); i++) {
                            DesignerShapeRelationModel relationModel = list.get(i);
                            if ("file".equals(relationType)) {
                                // For file relations, the related shape id is read as the version
                                // id when present, and the related file id otherwise.
                                String versionId = UtilString.isEmpty(relationModel.getRelationShapeId()) ? relationModel.getRelationFileId() : relationModel.getRelationShapeId();
                                if (UtilString.isEmpty(versionId)) {
                                    continue;
                                }
                                List<PALRepositoryModel> list2 = PALRepositoryCache.getByVersionId(wsId, versionId);
                                for (PALRepositoryModel model2 : list2) {
                                    if (!model2.isUse()) {
                                        continue;
                                    }
                                    inputValues.add(model2.getName());
                                    JSONObject tmp = new JSONObject();
                                    tmp.put("fileId", model2.getId());
                                    tmp.put("name", model2.getName());
                                    tmp.put("isFile", true);
                                    attrObj.getJSONArray("value").add(tmp);
                                    break;
                                }
                            } else {
                                inputValues.add(relationModel.getRelationShapeText());
                                JSONObject tmp = new JSONObject();
                                tmp.put("fileId", relationModel.getRelationFileId());
                                tmp.put("shapeId", relationModel.getRelationShapeId());
                                tmp.put("name", relationModel.getRelationShapeText());
                                tmp.put("isFile", false);
                                attrObj.getJSONArray("value").add(tmp);
                            }
                        }
                    }
                    attrValue = StringUtils.join(inputValues, separator);
                } else if ("awsorg".equals(type)) {
                    // Unlike the file-level version, organisation relations here are neither
                    // restricted by related ids nor de-duplicated, and they keep their stored
                    // order within each group.
                    List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(uuid, shapeId, key);
                    List<String> awsOrgResultList = new ArrayList<>();
                    List<String> deptValueList = new ArrayList<>();
                    List<String> positionValueList = new ArrayList<>();
                    List<String> userValueList = new ArrayList<>();
                    List<String> roleValueList = new ArrayList<>();
                    if (list != null && list.size() > 0) {
                        for (DesignerShapeRelationModel relationModel : list) {
                            JSONObject object = JSONObject.parseObject(relationModel.getRelationShapeText());
                            String orgType = object.getString("type");
                            String keyId = object.getString("id");
                            boolean flag = false;
                            if ("department".equals(orgType)) {
                                DepartmentModel deptModel = SDK.getORGAPI().getDepartmentById(keyId);
                                if (deptModel != null) {
                                    deptValueList.add(deptModel.getName());
                                    flag = true;
                                }
                            }
                            if ("position".equals(orgType)) {
                                RoleModel roleModel = SDK.getORGAPI().getRoleById(keyId);
                                if (roleModel != null) {
                                    positionValueList.add(roleModel.getName());
                                    flag = true;
                                }
                            }
                            if ("user".equals(orgType)) {
                                UserModel userModel = SDK.getORGAPI().getUser(keyId);
                                if (userModel != null) {
                                    userValueList.add(userModel.getUserName());
                                    flag = true;
                                }
                            }
                            if ("role".equals(orgType)) {
                                RoleModel roleModel = SDK.getORGAPI().getRoleById(keyId);
                                if (roleModel != null) {
                                    roleValueList.add(roleModel.getName());
                                    flag = true;
                                }
                            }
                            if (flag) {
                                attrObj.getJSONArray("value").add(object);
                            }
                        }
                    }
                    // The groups are joined as department, position, role, user.
                    awsOrgResultList.addAll(deptValueList);
                    awsOrgResultList.addAll(positionValueList);
                    awsOrgResultList.addAll(roleValueList);
                    awsOrgResultList.addAll(userValueList);
                    attrValue = StringUtils.join(awsOrgResultList, separator);
                } else {
                    attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
                }
            }
            attrValue = attrValue.replaceAll("'", "&apos;");
            attrValue = attrValue.replaceAll("\"", "&quot;");
            attrObj.put("text", attrValue);
            result.put(attributeModel.getKey(), attrObj);
        }
        return result;
    }
}
