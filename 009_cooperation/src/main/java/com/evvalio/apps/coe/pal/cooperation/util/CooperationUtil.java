/*
 * Builds permission-filtered views of PAL repository models for a workspace and an optional
 * cooperation team. getPermRepositoryVersionIds does the base work: it collects version ids from
 * the workspace cache, filtered by method or category. When a team id is given, it then keeps only
 * the ids that the team's cooperation permissions list. getPermRepositoryList expands those ids
 * back into models, and getRepositoryCategoryAndMethods turns them into a category tree of method
 * JSON objects with localized names and icons. sortByLevelAndOrderIndex orders model lists by
 * level, then by order index.
 */
package com.evvalio.apps.coe.pal.cooperation.util;

import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.coe.pal.pal.method.PALMethodManager;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CooperationUtil {

	/**
	 * Without a team id, every cached category and method is returned, plus a default folder entry
	 * under process. With a team id, only the categories and methods of permitted versions appear,
	 * and the folder entry appears only if a permitted version uses the method id "default".
	 */
	public static List<JSONObject> getRepositoryCategoryAndMethods(String wsId,String teamId) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		List<String> palMethodCategoryList = PALMethodCache.getPALMethodList(true);
		
		Set<String> categorys = new HashSet<String>();
		Set<String> methods = new HashSet<String>();   //有版本权限的具体方法
		if(UtilString.isNotEmpty(teamId)){
			Set<String> versionIds = getPermRepositoryVersionIds(wsId, teamId,null,null);
			for(String versionId:versionIds){
				List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
				if(list!=null&&list.size()>0) {
					// Only the first model of each version is read, because its category and
					// method id are all that is needed here.
					PALRepositoryModel model = list.get(0);
					categorys.add(model.getMethodCategory());
					methods.add(model.getMethodId());
				}				
			}
		}else{
			// Adding "default" here makes the folder entry appear when no team filter applies. The
			// method loop below skips its filter check in that case because teamId is empty.
			methods.add("default");
		}
		for(String category:palMethodCategoryList){
			if(UtilString.isNotEmpty(teamId)){
				if(!categorys.contains(category)){
					continue;
				}
			}			
			JSONObject categoryObj = new JSONObject();
			String name = I18nRes.findValue("com.evvalio.apps.coe.pal", category);
			categoryObj.put("category", category);
			categoryObj.put("id", category);
			categoryObj.put("name", name);
			categoryObj.put("method", new JSONArray());
			
			// The folder entry is added before the regular methods, so it is always the first
			// element of the process category's method array.
			if("process".equals(category)){
				if(methods.contains("default")){
					JSONObject methodObj = new JSONObject();
					methodObj.put("app", "com.evvalio.apps.coe.pal");
					methodObj.put("category", category);
					methodObj.put("categoryName", I18nRes.findValue("com.evvalio.apps.coe.pal", category));
					methodObj.put("method", "default");
					methodObj.put("id", "default");
					methodObj.put("name", "文件夹");
					JSONObject icon = PALMethodManager.getInstance().getPALMethodIconById("default");
					methodObj.put("icon", icon);
					categoryObj.getJSONArray("method").add(methodObj);
				}
			}
			
			List<PALMethodModel> list = PALMethodCache.getPALMethodModelListByMethod(category);
			for(PALMethodModel model:list){
				if(UtilString.isNotEmpty(teamId)){
					if(!methods.contains(model.getId())){
						continue;
					}
				}
				
				JSONObject methodObj = new JSONObject();
				methodObj.put("app", model.getApp().getId());
				methodObj.put("category", category);
				methodObj.put("categoryName", I18nRes.findValue("com.evvalio.apps.coe.pal", category));
				methodObj.put("method", model.getId());
				methodObj.put("id", model.getId());
				methodObj.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal", model.getId()));
				JSONObject icon = PALMethodManager.getInstance().getPALMethodIconById(model.getId());
				methodObj.put("icon", icon);
				categoryObj.getJSONArray("method").add(methodObj);
			}
			result.add(categoryObj);
		}
		return result;
		
	}
	
	/**
	 * A non-empty method takes precedence over category: for method "x" and category "y", every
	 * version whose method is "x" is kept, whatever its category. If both are empty, all versions
	 * in the workspace are kept.
	 */
	public static Set<String> getPermRepositoryVersionIds(String wsId,String teamId,String category,String method){
		Set<String> result = new HashSet<String>();
		Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(wsId);
		while(iterator.hasNext()){
			PALRepositoryModel model = iterator.next();
			// Several models can share one version id, so ids already collected are skipped.
			if(result.contains(model.getVersionId())){				
				continue;
			}
			if(UtilString.isNotEmpty(method)){
				if(model.getMethodId().equals(method)){
					result.add(model.getVersionId());
				}
			}else if(UtilString.isNotEmpty(category)){
				if(model.getMethodCategory().equals(category)){
					result.add(model.getVersionId());
				}
			}else{
				result.add(model.getVersionId());
			}
		}
		//检查有协作版本权限
		if(!UtilString.isEmpty(teamId)){
			// The result is intersected with the versions the team may use. If nothing matches, an
			// empty set is returned rather than the unfiltered ids.
			Set<String> permVerList = new HashSet<String>(CoeCooperationAPIManager.getInstance().queryCooperationTeamPermVerIds(teamId));
			Set<String> versionIds = new HashSet<String>();
			if(result.size()>0){
				for(String verId:result){
					 if(permVerList.contains(verId)){
						 versionIds.add(verId);						 
					 }
				}
			}
			result = versionIds;
		}
		return result;
	}
	
	public static List<PALRepositoryModel> getPermRepositoryList(String wsId,String teamId,String category,String method,boolean isUse,boolean isPublish){
		List<PALRepositoryModel> result = new ArrayList<PALRepositoryModel>();
		Set<String> versionIds = getPermRepositoryVersionIds(wsId,teamId,category,method);
		for(String versionId:versionIds){
			List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
			if(list!=null){
				for(PALRepositoryModel model:list){
					// A model passes if either requested flag matches it, so passing false for
					// both returns an empty list. Every model of a version is tested, so one
					// version can contribute several models.
					if((isUse&&model.isUse())||(isPublish&&model.isPublish())){
						result.add(model);
					}
				}
			}
		}
		return result;		
	}
	/**
	 * Sorts by level ascending and breaks ties by order index ascending. For example, levels 1 and
	 * 2 put level 1 first, and two level 1 models with indexes 3 and 5 put index 3 first.
	 */
	private static class Comparator1 implements Comparator<PALRepositoryModel> {

		@Override
		public int compare(PALRepositoryModel model1, PALRepositoryModel model2) {
			Integer level1 = model1.getLevel();
			Integer level2 = model2.getLevel();
			int result = level1.compareTo(level2);
			if (result == 0) {
				Integer index1 = model1.getOrderIndex();
				Integer index2 = model2.getOrderIndex();
				result = index1.compareTo(index2);
			}
			return result;
		}

	}

	public static void sortByLevelAndOrderIndex(List<PALRepositoryModel> list) {
		// The list is sorted in place, so the caller must pass a modifiable list.
		Collections.sort(list, new Comparator1());
	}

}
