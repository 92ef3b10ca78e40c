package com.evvalio.apps.coe.pal.pal.repository;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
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

public class PALRepositoryQueryAPIManager{
	
	/**
	 * Orders models by level ascending and then by order index, so siblings keep their configured
	 * order within a level.
	 */
	private class Comparator1 implements Comparator<PALRepositoryModel> {

		@Override
		public int compare(PALRepositoryModel model1, PALRepositoryModel model2) {
			
			// Integer.valueOf is applied to the getter results, so a null from either getter would
			// throw here.
			Integer level1=Integer.valueOf(model1.getLevel());
			Integer level2=Integer.valueOf(model2.getLevel());
			int c = level1.compareTo(level2);
			if(c==0){
				Integer index1=Integer.valueOf(model1.getOrderIndex());
				Integer index2=Integer.valueOf(model2.getOrderIndex());
				c = index1.compareTo(index2);
			}
			return c;
		}
	}
	
    public void createTreeModel(String methodType,String wsid,JSONArray jsonArray,String teamId,String userId){
    	List<PALRepositoryModel> list = getAccessPALFile(wsid,teamId,methodType,userId);
    	createTreeModelForEach(methodType,jsonArray,list);
	}
    
    public void createTreeModel1(String methodType,String wsid,JSONArray jsonArray,boolean isUse, boolean isPublish){
    	List<PALRepositoryModel> list = getAccessPALFile1(wsid,methodType,isUse,isPublish);
    	createTreeModelForEach(methodType,jsonArray,list);
	}
    
    public void createTreeModelByVersionType(String methodType,String wsid,JSONArray jsonArray, String versionType){
    	List<PALRepositoryModel> list = getAccessPALFile(wsid,methodType);
    	if((list != null) && (versionType != null) && (!"".equals(versionType))) {
    		for(PALRepositoryModel temp : list) {    			
    			if("isUsed".equals(versionType)) {
    				if(!temp.isUse()) {
    					// Removing from the list inside its own for-each is only survivable
    					// because the loop is left right after. This branch builds the tree and
    					// returns at once, so only the first unused model is dropped and the rest
    					// stay in the list.
    					list.remove(temp);
    		    		createTreeModelForEach(methodType,jsonArray,list);
    		    		return ;
    				}
    			} else if("isPublish".equals(versionType)) {
    				if(!temp.isPublish()) {
    					// The break after the remove avoids a ConcurrentModificationException from
    					// the for-each iterator, so only the first unpublished model is dropped
    					// before the tree is built below.
    					list.remove(temp);
    					break;
    				}
    			}
    		}
    	}
    	
    	createTreeModelForEach(methodType,jsonArray,list);
	}
    
	public void createTreeModelForEach(String methodType,JSONArray jsonArray,List<PALRepositoryModel> list){
		  for(PALRepositoryModel model:list){
        		JSONObject json = new JSONObject();
               	json.put("id",model.getId());
               	String name = I18nRes.findValue("com.evvalio.apps.coe.pal",model.getName());
               	json.put("name",name);
               	
               	// Ids shorter than 16 characters get the category-level icon; longer ids get the
               	// per-method 16.png icon plus a file type and version label.
               	if(model.getId().length()<16){
               		//流程有特殊处理
               		if("process.bpmn2,process.epc,process.flowchart".equals(methodType)){
                  		json.put("icon","../apps/com.evvalio.apps.coe.pal/img/method/"+model.getMethodId()+"/process.png");
                  	}else{
                  		json.put("icon","../apps/com.evvalio.apps.coe.pal/img/method/"+model.getMethodId()+"/"+methodType+".png");
                  	}
               	}else{
               		json.put("icon","../apps/com.evvalio.apps.coe.pal/img/method/"+model.getMethodId()+"/16.png");
               		
               		json.put("fileType",I18nRes.findValue("com.evvalio.apps.coe.pal",model.getMethodId()));
               		json.put("fileVersion",VersionUtil.getVersionStrV(model.getVersion()));
               	}
               	
               	// These checks run after the icon is set above and replace it whenever the method
               	// id contains "epc" or "flowchart", whatever the id length.
               	if(model.getMethodId().contains("epc")){
               		json.put("icon","../apps/com.evvalio.apps.coe.method.process.epc/img/method/"+model.getMethodId()+"/16.png");
               	}
               	
               	if(model.getMethodId().contains("flowchart")){
               		json.put("icon","../apps/com.evvalio.apps.coe.method.process.flowchart/img/method/"+"process.flowchart"+"/16.png");
               	}
               	
               	// A published node is expanded only when its id is shorter than 16 characters; an
               	// unpublished node never gets an "open" key at all.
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
		// Both the combined process method string and plain "process" are mapped to the category
		// "process". The versionType argument is not used in this overload.
		if("process.bpmn2,process.epc,process.flowchart".equals(methodType)||"process".equals(methodType)){
    		createTreeModel("process",wsId,jsonArray,teamId,userId);
    	}else{ 	
    		createTreeModel(methodType,wsId,jsonArray,teamId,userId);
    	}
		return jsonArray;
	}
	
	public JSONArray getLimitPALTree(JSONArray jsonArray,String methodType,String wsid,String versionType ){

    	if("process.bpmn2,process.epc,process.flowchart".equals(methodType)||"process".equals(methodType)){
    		boolean isUsed = false;
    		boolean isPublish = false;
    		if("isUsed".equals(versionType)) {
    			isUsed = true;
    		} else if("isPublish".equals(versionType)) {
    			isPublish = true;
    		}
    		// The combined process string is passed on as the method type so the icon branch in
    		// createTreeModelForEach picks the shared process.png.
    		createTreeModel1("process.bpmn2,process.epc,process.flowchart",wsid,jsonArray,isUsed,isPublish);
    	}else{ 	
    		createTreeModelByVersionType(methodType,wsid,jsonArray, versionType);
    	}
		return jsonArray;
	}
	
	public List<PALRepositoryModel> getAccessPALFileByWsid(String wsid,String category){
		List<PALRepositoryModel> list = getRepositoryModelByWsid(wsid,category);
		return list;

	}
	
	/**
	 * Keeps one model per id, and a later duplicate replaces an earlier one. The result follows
	 * HashMap key order, so the input order is lost.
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
    
    public boolean isActiveWorkSpace(String wsid){
     	boolean result=false;
     	CoeWorkSpace coeWorkSpace = new CoeWorkSpace();
     	result=coeWorkSpace.isActiveWorkSpace(wsid);
     	return result;
    }
    
    public List<PALRepositoryModel> getPalRepositoryModelsByWsId(String wsId){
    	List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
    	Iterator<PALRepositoryModel> pals = PALRepositoryCache.getByWsId(wsId);
    	while (pals.hasNext()) {
			PALRepositoryModel model = (PALRepositoryModel) pals.next();
			list.add(model);
		}  	   	
    	return list;
    }
    
    public List<PALRepositoryModel> getPalRepositoryModelsByPid(String wsId,String pid){
    	List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
    	List<PALRepositoryModel> repositoryModelList = PALRepositoryCache.getAllSubModelsByPid(wsId, pid);
    	if(repositoryModelList!=null){
    		for (PALRepositoryModel model : repositoryModelList) {
    			try {
    				// Each child is cloned before setNewParentId is called, so the new parent id
    				// is set on the copy and not on the model held by PALRepositoryCache. A model
    				// whose clone fails is logged and left out of the result.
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
    
    public void getAllPalRepositoryModelsByPid(String wsId,String pid,List<PALRepositoryModel> list){
    	List<PALRepositoryModel> children=getPalRepositoryModelsByPid(wsId,pid);
    	// The list returned above is never null, so an empty result simply ends the recursion.
    	if(children!=null&&children.size()>0){
    		list.addAll(children);
    	}		
    	// This is a depth-first walk: every descendant is appended to the caller's list. A cycle
    	// in the parent ids would recurse without end.
    	for (PALRepositoryModel model : children) {
    		getAllPalRepositoryModelsByPid(wsId,model.getId(),list);
		}
    }
    public List<PALRepositoryModel> getPalRepositoryModelsByTeamId(String wsId,String userId,String teamId,boolean isUsed,boolean isPublished){
    	List<PALRepositoryModel> list = CoeProcessLevelUtil.getPermRepositoryList(wsId, teamId,userId, null, null, isUsed, isPublished);    	
    	return list;
    }
    
    public List<PALRepositoryModel> getUsedPalRepositoryModelsByWsId(String wsId , String methodId) {
    	List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
    	
    	Iterator<PALRepositoryModel> pals = PALRepositoryCache.getByWsId(wsId);
    	while (pals.hasNext()) {
    		PALRepositoryModel model = (PALRepositoryModel) pals.next();
    		
    		if(model.isUse()) {
    			// A method id containing a dot is matched against the full method id; one without
    			// a dot is matched against the method category. A null or empty method id keeps
    			// every model.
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
    
    public List<PALRepositoryModel> getPalRepositoryModelsByWsIdAndMethodId(String wsId , String methodId) {
    	List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
    	
    	Iterator<PALRepositoryModel> pals = PALRepositoryCache.getByWsId(wsId);
    	while (pals.hasNext()) {
    		PALRepositoryModel model = (PALRepositoryModel) pals.next();
    		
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
    
    private static void recurPermChild(List<PALRepositoryModel> repidList,List<PALRepositoryModel> newList,String newParentId){
		if(repidList!=null){
			for (int i = 0; i < repidList.size(); i++) {
				PALRepositoryModel model = repidList.get(i);		
				// Starting from newParentId, this collects the models whose new parent id matches,
				// in depth-first order. Models with a null or empty new parent id are never
				// collected.
				if(model.getNewParentId()!=null&&!model.getNewParentId().equals("")&&model.getNewParentId().equals(newParentId)){
					newList.add(model);
					recurPermChild(repidList, newList, model.getId());
				}
			}			
		}
		
	}
   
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
    	
    	// The removals are gathered first and applied after the loop, so the list is not modified
    	// while it is being iterated.
    	list.removeAll(removeList);
    	// getPalRepositoryModelsByPid always returns a list, so it is safe to sort it here; the
    	// sort gives the level and order-index order.
    	Collections.sort(list ,new Comparator1());
    	
    	
    	return list;
    }
    
    public void getAllUsedPalRepositoryModelsByPid(String wsId,String pid,List<PALRepositoryModel> list){
    	List<PALRepositoryModel> children=getUsedPalRepositoryModelsByPid(wsId,pid);
    	if(children!=null&&children.size()>0){
    		list.addAll(children);
    		// Recursion only follows children in use, so the subtree under a node that is not in
    		// use is never visited.
    		for (PALRepositoryModel model : children) {
    			getAllUsedPalRepositoryModelsByPid(wsId,model.getId(),list);
    		}
    	}		
    }
    
    public void getUsedListPalRepositoryModelsByPid(String wsId,String pid,List<PALRepositoryModel> list){
    	List<PALRepositoryModel> children=getUsedPalRepositoryModelsByPid(wsId,pid);
    	if(children!=null&&children.size()>0){
    		list.addAll(children);
    	}		
    }
    
    public List<PALRepositoryModel> getPublishedPalRepositoryModelsByWsId(String wsId,String methodId){
    	List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
    	Iterator<PALRepositoryModel> pals = PALRepositoryCache.getByWsId(wsId);
    	while (pals.hasNext()) {
			PALRepositoryModel model = (PALRepositoryModel) pals.next();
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
    
    public void getAllPublishedPalRepositoryModelsByPid(String wsId,String pid,List<PALRepositoryModel> list){
    	List<PALRepositoryModel> publishedChildren=getPublishedPalRepositoryModelsByPid(wsId,pid);
    	if(publishedChildren!=null&&publishedChildren.size()>0){
    		list.addAll(publishedChildren);
    	}	
    	// Recursion walks every child from the cache, including unpublished ones, so published
    	// descendants under an unpublished parent are still collected.
    	Iterator<PALRepositoryModel> children=PALRepositoryCache.getByPid(wsId, pid);
    	List<PALRepositoryModel> li = Cache.iteratorToList(children);
    	for (PALRepositoryModel model : li) {
    		getAllPublishedPalRepositoryModelsByPid(wsId,model.getId(),list);
		}

    }
    
    public JSONArray getPalRepositoryTreeData(UserContext context,String wsId,String methods,String type){
    	JSONArray result = new JSONArray();
    	String[] methodArray = null;
    	if(methods!=null && !"".equals(methods)){
    		methodArray=methods.split(",");    		  		
    	}else{
    		// When no methods are given, these five default categories are used.
    		methodArray = new String[]{"process","org","data","itsystem","control"};
    	}
    	int i = 1;   
    	Set<String> methodSet=new HashSet<String>();
    	for(String method:methodArray){
    		String category="";
    		// The part before the first dot is taken as the category, e.g. "process.epc" gives
    		// "process". The set below makes sure each category gets only one root node.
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
    		     jsonObject.put("url", "./w?sid="+context.getSessionId()+"&cmd=com.evvalio.apps.coe.pal_pl_repository_portal_page&ruuid="+category+"&type=0&wsid="+wsId);
    		     // Only the first category node is expanded.
    		     jsonObject.put("open", i == 1);
    		     jsonObject.put("nocheck", true);  
    		     result.add(jsonObject);
    		     List<PALRepositoryModel> modelList = new ArrayList<PALRepositoryModel>();
    		     boolean isUsed = false;
    		     boolean isPublished = false;
    		     // The "designer" type loads the models in use and then keeps only the unpublished
    		     // ones further below. Any other type leaves modelList empty, so only the root
    		     // node is output.
    		     if("isUsed".equals(type) || "designer".equals(type)){
    		    	 modelList = getUsedPalRepositoryModelsByWsId(wsId,category);
    		    	 isUsed =true;
    		     }else if("isPublished".equals(type)){
    		    	 modelList = getPublishedPalRepositoryModelsByWsId(wsId,category);
    		    	 isPublished = true;
    		     }
    		     StringBuilder removeIds=new StringBuilder();
    		     if(modelList.size()>0&&methods!=null && !"".equals(methods)){
    		    	 List<PALRepositoryModel> removeList= new ArrayList<PALRepositoryModel>();
    		    	 for(PALRepositoryModel model:modelList){
    		    		 // A dotted method is filtered by substring search in the whole methods
    		    		 // string; a plain method must match the category exactly. Matching models
    		    		 // are not removed here; their ids are passed to list2Json as a
    		    		 // comma-separated string.
    		    		 if((method.indexOf(".")!=-1&&methods.indexOf(model.getMethodId())==-1)||(method.indexOf(".")==-1&&!method.equals(model.getMethodCategory()))){
    		    			 removeList.add(model);
        		    		 removeIds.append(model.getId()).append(",");
    		    		 }
    		    	 }
    		     }
    		     if("designer".equals(type) && modelList.size()>0) {
    		    	 List<PALRepositoryModel> tempList = new ArrayList<PALRepositoryModel>();
    		    	 for(PALRepositoryModel model : modelList) {
    		    		 if(!model.isPublish()) {
    		    			 tempList.add(model);
    		    		 }
    		    	 }
    		    	 modelList = tempList;
    		     } 
    		     List<PALRepositoryModel> newList = setNewPid(modelList);
    		     Collections.sort(newList ,new Comparator1());
    		     result.addAll(list2Json(context, newList, isUsed,isPublished,removeIds.toString(),type));
    		     i++; 
    		}
    		
    	}
    	
        return result;
    }
    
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
    
    public JSONArray getPalRepositoryTreeRoot(UserContext uc,String wsId,String categorys,String teamId){
    	JSONArray result = new JSONArray();
    	String[] categoryArray = null;
    	if(UtilString.isEmpty(categorys)){    		
    		List<String> palMethodList =PALMethodCache.getPALMethodList(true);
    		if(!UtilString.isEmpty(teamId)){
    			// This reloads the same method list as above. With a team id, only categories in
    			// which the user has at least one permitted model in use are kept.
    			palMethodList =PALMethodCache.getPALMethodList(true);
    			List<String> list=new ArrayList<String>();
    			List<PALRepositoryModel> list1=CoeProcessLevelUtil.getPermRepositoryList(wsId, teamId,uc.getUID(), null, null, true, false);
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
    		// The "data" category never gets a root node here.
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
   		         List<PALRepositoryModel> list= CoeProcessLevelUtil.getPermRepositoryList(wsId, teamId,uc.getUID(), category, null, true, false);
   		         // A category is marked as a leaf when the user has no permitted models in use
   		         // under it.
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
    
    public JSONArray getUsedPalRepositoryTreeDataByPid(UserContext context,String wsId,String pid){
    	List<PALRepositoryModel> list = getUsedPalRepositoryModelsByPid(wsId,pid);    	
    	 Collections.sort(list , new Comparator1());
    	JSONArray result=list2Json(context,list,true,false);
    	
    	return result;
    }
    
    public JSONArray getUsedPalRepositoryTreeDataByPidAnduuid(UserContext context,String wsId,String pid,String attrId,String uuid){
    	List<PALRepositoryModel> list = getUsedPalRepositoryModelsByPid(wsId,pid);    	
    	Collections.sort(list , new Comparator1());
    	JSONArray result=list2JsonByuuid(context,list,true,false,attrId,uuid);
    	
    	return result;
    }
    
    public JSONArray getPublishedPalRepositoryTreeDataByPid(UserContext context,String wsId,String pid){
    	// This takes the in-use children rather than the published ones; only the flags passed to
    	// list2Json differ from the in-use variant.
    	List<PALRepositoryModel> list = getUsedPalRepositoryModelsByPid(wsId,pid);
    	
    	 Collections.sort(list , new Comparator1());
    	JSONArray result=list2Json(context,list,false,true);
    	
    	return result;
    } 
}
