/*
 * Caches content window models by id, filled on load from every template file. Windows form a
 * two-level tree: one with an empty pid is top-level within its template, and the others name
 * their parent by pid. Every query scans the whole cache through loadAllContentWindow, which walks
 * it in ascending "sort" order, then filters by template or pid into a new list. All static
 * methods reach the single instance registered with CacheManager.
 */
package com.evvalio.apps.addons.xpages.cache;

import com.evvalio.apps.addons.xpages.model.XPagesContentWindowModel;
import com.evvalio.apps.addons.xpages.util.SortListUtil;
import com.evvalio.apps.addons.xpages.util.XPagesFileUtils;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class XPagesContentWindowCache extends Cache<String, XPagesContentWindowModel> {

	public XPagesContentWindowCache(CachePluginProfile configuration) {
		super(configuration);
	}
	
	/**
	 * Orders by the sort value: sorts 3 and 7 give 3-7=-4, so 3 comes first.
	 */
	public static final Comparator<XPagesContentWindowModel> SORT_ASC = new Comparator<XPagesContentWindowModel>(){
		public int compare(XPagesContentWindowModel o1, XPagesContentWindowModel o2) {
			return o1.getSort()-o2.getSort();
		}
	};

	/**
	 * 获取一个内容窗体对象
	 */
	public static XPagesContentWindowModel getModel(String id) {
		return (XPagesContentWindowModel)getCache().get(id);
		
	}

	/**
	 * 将内容窗体对象放入缓存
	 * @param model
	 */
	public static void putModel(XPagesContentWindowModel model) {
		// An existing entry is removed before the new one is put, so the cache holds the new model
		// object under that id.
		XPagesContentWindowModel old=getModel(model.getId());
		if(old == null){
			getCache().put(model.getId(), model, true);
		}else{
			getCache().remove(model.getId());
			getCache().put(model.getId(), model, true);
		}
	}
	/**
	 * 删除缓存
	 * @param sourceKey
	 */
	public static boolean removeById(String sourceKey){
		// Returns true whether or not the key was cached.
		boolean flag = false;
		getCache().remove(sourceKey);
		flag=true;
		return flag;
	}
	
	public static List<XPagesContentWindowModel> loadContentWindowByTemplate(String templateId){
		List<XPagesContentWindowModel> allTmp = loadAllContentWindow();
		List<XPagesContentWindowModel> result = new ArrayList<XPagesContentWindowModel>();
		for(XPagesContentWindowModel model:allTmp){
			// Every cached window must have a non-null template id, or this comparison throws.
			if(model.getTemplateId().equals(templateId)){
				result.add(model);
			}
		}
		return result;
	}
	
	public static List<XPagesContentWindowModel> loadContentWindowByTemplateAndPid(String templateId){
		List<XPagesContentWindowModel> allTmp = loadAllContentWindow();
		List<XPagesContentWindowModel> result = new ArrayList<XPagesContentWindowModel>();
		for(XPagesContentWindowModel model:allTmp){
			// Keeps only child windows, those with a non-empty pid, of the given template.
			if(model.getTemplateId().equals(templateId)&&!UtilString.isEmpty(model.getPid())){
				result.add(model);
			}
		}
		return result;
	}

	public static List<XPagesContentWindowModel> loadContentWindowByPid(String pid){
		List<XPagesContentWindowModel> allTmp = loadAllContentWindow();
		List<XPagesContentWindowModel> result = new ArrayList<XPagesContentWindowModel>();
		for(XPagesContentWindowModel model:allTmp){
			// Every cached window's pid must be non-null here. A top-level id as argument yields
			// its children in sort order.
			if(model.getPid().equals(pid)){
				result.add(model);
			}
		}
		return result;
	}
	
	
	public static List<XPagesContentWindowModel> getCwPModelList(String templateId){
		List<XPagesContentWindowModel> allTmp = loadAllContentWindow();
		List<XPagesContentWindowModel> resultList = new ArrayList<XPagesContentWindowModel>();
		for(XPagesContentWindowModel model:allTmp){
			// A window counts as top-level only when its pid is empty and its template matches.
			if(UtilString.isEmpty(model.getPid())&&model.getTemplateId().equals(templateId)){
				resultList.add(model);
			}
		}
		
		// The list is sorted again by the "sort" property, ascending, through SortListUtil.
		SortListUtil.sort(resultList, "sort", "asc");
		return resultList;
	}
	
	public static Set<String> getCwPidList(String templateId){
		// The result holds the distinct parent ids referenced by the template's child windows: two
		// children of parent A give the set {A}.
		List<XPagesContentWindowModel> allTmp = loadContentWindowByTemplateAndPid(templateId);
		Set<String> result = new HashSet<String>();
		for(XPagesContentWindowModel model:allTmp){
			result.add(model.getPid());
		}
		return result;
	}
	
	
	public static List<XPagesContentWindowModel> loadAllContentWindow() {
		// Sorting here gives every query method its results in ascending sort order.
		Iterator<XPagesContentWindowModel> iter = getCache().iteratorSorted(SORT_ASC);
		return iteratorToList(iter);
	}
	
	@Override
	protected void load() {
		List<File> list = XPagesFileUtils.getTemplateFileList();
		List<XPagesContentWindowModel> allList = new ArrayList<XPagesContentWindowModel>();
		for(File file:list){
			// Each template file contributes all content windows it describes.
			List<XPagesContentWindowModel> tList = XPagesFileUtils.getContentWindowInfo(file);
			allList.addAll(tList);
		}
		
		for (XPagesContentWindowModel each : allList) {
			put(each.getId(), each);
		}
		// The logged count is the number of windows read, including any that share an id with
		// another.
		ConsolePrinter.info("[XPages]Cache加载XPages内容窗体[" + allList.size() + "个][成功]");
	}
	
	public static XPagesContentWindowCache getCache() {
		return (XPagesContentWindowCache)CacheManager.getCache(XPagesContentWindowCache.class);
	}
}
