/*
 * Caches page templates parsed from template files and serves them newest first by update time.
 * Most readers start from loadAllTemplate(me), which keeps only the templates the user may read
 * through the tplmanagetype access control or created personally. Category listing, category
 * filtering and search then narrow that list. putModel and removeById change only the cache, and
 * load makes sure the install directory exists before it reads the template files.
 */
package com.evvalio.apps.addons.xpages.cache;

import com.evvalio.apps.AppsConst;
import com.evvalio.apps.addons.xpages.model.XPagesTemplateModel;
import com.evvalio.apps.addons.xpages.util.XPagesFileUtils;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class XPagesTemplateCache extends Cache<String,XPagesTemplateModel> {

	public XPagesTemplateCache(CachePluginProfile configuration) {
		super(configuration);
	}
	
	public final static Comparator<XPagesTemplateModel> SORT_UPDATETIME = new Comparator<XPagesTemplateModel>() {
        public int compare(XPagesTemplateModel o1, XPagesTemplateModel o2) {
        	// Compares o2 to o1, so the most recently updated template comes first; every template
        	// needs a non-null update time.
        	return o2.getUpdateTime().compareTo(o1.getUpdateTime());
        }
    };
    
	/**
	 * 返回Model
	 *
	 * @param id
	 * @return
	 */
	public static XPagesTemplateModel getModel(String id) {
		return getCache().get(id);
	}
	
	/**
	 * 存入Cache
	 *
	 * @param model
	 */
	public static void putModel(XPagesTemplateModel model) {
		XPagesTemplateModel old = getModel(model.getId());
		if(old==null){
			getCache().put(model.getId(),model,true);
		}
		else{
			// An existing entry is removed before the new model is put under the same id.
			getCache().remove(model.getId());
			getCache().put(model.getId(),model,true);
		}
	}
	
	/**
	 * 从缓存中删除
	 *
	 * @param sourceKey
	 * @return
	 */
	public static boolean removeById(String sourceKey) {
		boolean flag=false;
		getCache().remove(sourceKey);
		// Returns true after every call.
		flag=true;
		return flag;
	}
	
	/**
	 * 获取所有的模板信息
	 * @return
	 */
	public static List<XPagesTemplateModel> loadAllTemplate(){
        Iterator<XPagesTemplateModel> iter=getCache().iteratorSorted(SORT_UPDATETIME);
		return iteratorToList(iter);
	}
	
	/**
	 * 根据权限获取所有的模板信息
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List<XPagesTemplateModel> loadAllTemplate(UserContext me){
        Iterator<XPagesTemplateModel> iter=getCache().iteratorSorted(SORT_UPDATETIME);
        List<XPagesTemplateModel> allT = iteratorToList(iter);
        List<XPagesTemplateModel> result=new ArrayList<XPagesTemplateModel>();
        for(XPagesTemplateModel xPagesTemplateModel:allT) {
        	// A template is kept when the user holds the read grant on its id or is its creator;
        	// createUser must be non-null.
        	boolean readFlag=SDK.getPermAPI().havingACPermission(me.getUID(), "xpages.tplmanagetype",xPagesTemplateModel.getId(), 0);
    		if (readFlag||xPagesTemplateModel.getCreateUser().equals(me.getUID())) {
    			result.add(xPagesTemplateModel);
    		}
        }
		return result;
	}
	
	/**
	 * 获取全部的模板的分类
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Set<String> loadAllTemplateCategory(UserContext me){
		List<XPagesTemplateModel> allTmp=loadAllTemplate(me);
		// The HashSet drops duplicate categories but keeps no order; loadAllTemplateCategoryByTime
		// keeps one.
		Set<String> categorys=new HashSet<String>();
		for(XPagesTemplateModel xPagesTemplateModel:allTmp) {
			categorys.add(xPagesTemplateModel.getCategoryName());
		}
		return categorys;
	}
	
	/**
	 * 去重并保持原有顺序，原列表同时被替换为去重后的内容
	 * @param list
	 * @return
	 */
	public static List<String> removeDuplicateWithOrder(List<String> list) {
		Set<String> set = new HashSet<String>();  
	    List<String> newList = new ArrayList<String>();   
	    // The first occurrence wins, so [A, B, A, C] becomes [A, B, C]. A null element makes
	    // toString throw.
	    for (Iterator<String> iter = list.iterator(); iter.hasNext();) {  
	         String element = iter.next().toString();  
	         if (set.add(element))  
	        	 newList.add(element);
	    }  
	    // The caller's list is overwritten in place with the deduplicated items, and a separate
	    // list holding the same items is returned.
	    list.clear();
	    list.addAll(newList);
	    return newList;
	}
	
	/**
	 * 获取全部的模板的分类,时间排序
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List<String> loadAllTemplateCategoryByTime(UserContext me){
		List<XPagesTemplateModel> allTmp=loadAllTemplate(me);
		List<String> allCategoryName=new ArrayList<String>();
		List<String> result=new ArrayList<String>();
		for(XPagesTemplateModel xPagesTemplateModel:allTmp) {
			allCategoryName.add(xPagesTemplateModel.getCategoryName());
		}
		// Because templates arrive newest first, each category takes the position of its most
		// recently updated template.
		result=removeDuplicateWithOrder(allCategoryName);
		return result;
	}
	
	/**
	 * 根据分类名称获取其下的全部模板
	 * @param categoryName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List<XPagesTemplateModel> loadTemplateByCategory(UserContext me,String categoryName){
		List<XPagesTemplateModel> allTmp=loadAllTemplate(me);
		List<XPagesTemplateModel> result=new ArrayList<XPagesTemplateModel>();
		for(XPagesTemplateModel xPagesTemplateModel:allTmp) {
			// Each template's category name must be non-null, and the matches keep the
			// newest-first order.
			if(xPagesTemplateModel.getCategoryName().equals(categoryName)) {
				result.add(xPagesTemplateModel);
			}
		}
		return result;
	}
	
	/**
	 * 模板搜索
	 * @param me
	 * @param searchValue
	 * @return
	 */
	public static List<XPagesTemplateModel> searchTemplate(UserContext me,String searchValue){
		List<XPagesTemplateModel> allTmp=loadAllTemplate(me);
		List<XPagesTemplateModel> result=new ArrayList<XPagesTemplateModel>();
		for(XPagesTemplateModel xPagesTemplateModel:allTmp) {
			// Matches the id or the name as a case-insensitive substring. An empty searchValue
			// matches every readable template, and a null one throws.
			if(xPagesTemplateModel.getId().toLowerCase().contains(searchValue.toLowerCase())||xPagesTemplateModel.getName().toLowerCase().contains(searchValue.toLowerCase())) {
				result.add(xPagesTemplateModel);
			}
		}
		return result;
	}
	
	@Override
	protected void load() {
		String path=AppsConst.APPS_ROOT + "install"+File.separator+"com.evvalio.apps.addons.xpages"+File.separator+"xpages"+File.separator;
		File fileDir = new File(path);
		// mkdir creates only the final directory of the path and returns false when a parent is
		// missing.
		if (!fileDir.exists()) {
			fileDir.mkdir();
		}
		List<File> list=XPagesFileUtils.getTemplateFileList();
		List<XPagesTemplateModel> tList= new ArrayList<XPagesTemplateModel>();
		for(File file:list) {
			// Each template file yields one model keyed by its id; tList feeds only the logged
			// count.
			XPagesTemplateModel obj=XPagesFileUtils.getTemplateFileInfo(file);
			String id=obj.getId();
	        put(id,obj);
	        tList.add(obj);
		}
		ConsolePrinter.info("[XPages]Cache加载XPages模板["+tList.size()+"个]"+"[成功]");
	}


	public static XPagesTemplateCache getCache() {
		// Fetches the registered instance by class from CacheManager; every static helper goes
		// through it.
		return (XPagesTemplateCache) CacheManager.getCache(XPagesTemplateCache.class);
	}
}
