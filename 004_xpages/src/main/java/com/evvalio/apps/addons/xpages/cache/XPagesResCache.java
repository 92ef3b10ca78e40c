/*
 * Caches resource models read from resource files, one model per file keyed by its id, and serves
 * them in ascending sort order. putModel and removeById change only the cache. loadResByCategory
 * filters the sorted list by category name.
 */
package com.evvalio.apps.addons.xpages.cache;

import com.evvalio.apps.addons.xpages.model.XPagesResModel;
import com.evvalio.apps.addons.xpages.util.XPagesResUtils;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class XPagesResCache extends Cache<String,XPagesResModel> {

	public XPagesResCache(CachePluginProfile configuration) {
		super(configuration);
	}
	
	public final static Comparator<XPagesResModel> SORT_ASC = new Comparator<XPagesResModel>() {  
        public int compare(XPagesResModel o1, XPagesResModel o2) {  
            // Ascending order, for example sort 1 before sort 3 (1 - 3 = -2).
            return o1.getSort() - o2.getSort();  
        }
    };
    
	/**
	 * 返回Model
	 *
	 * @param id
	 * @return
	 */
	public static XPagesResModel getModel(String id) {
		return getCache().get(id);
	}
	
	/**
	 * 存入Cache
	 *
	 * @param model
	 */
	public static void putModel(XPagesResModel model) {

		XPagesResModel old = getModel(model.getId());
		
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
		// The result is true after every call.
		flag=true;
		return flag;
	}
	
	/**
	 * 获取所有的资源信息
	 * @return
	 */
	public static List<XPagesResModel> loadAllRes(){
        Iterator<XPagesResModel> iter=getCache().iteratorSorted(SORT_ASC);
		return iteratorToList(iter);
	}
	
	/**
	 * 根据分类名称查找资源，如果分类名称为全部，则直接返回所有资源信息
	 * @param categoryName
	 * @return
	 */
	public static List<XPagesResModel> loadResByCategory(String categoryName){
		List<XPagesResModel> allTmp=loadAllRes();
		// The special category literal or an empty name returns the whole sorted list as it is;
		// categoryName must be non-null.
		if(categoryName.equals("全部")||categoryName.equals("")) {
			return allTmp;
		}else {
			List<XPagesResModel> result=new ArrayList<XPagesResModel>();
			for(XPagesResModel res:allTmp) {
				// Each resource needs a non-null category name, and the matches keep the sort
				// order.
				if(res.getCategoryName().equals(categoryName)) {
					result.add(res);
				}
			}
			return result;
		}
	}
	
	@Override
	protected void load() {
		List<File> list=XPagesResUtils.getResFileList();
		List<XPagesResModel> tList=new ArrayList<XPagesResModel>();
		for(File file:list) {
			// Each file yields one model; tList is used only for the logged count.
			XPagesResModel obj=XPagesResUtils.getResFileInfo(file);
			String id=obj.getId();
	        put(id,obj);
	        tList.add(obj);
		}
		ConsolePrinter.info("[XPages]Cache加载XPages资源["+tList.size()+"个]"+"[成功]");
	}


	public static XPagesResCache getCache() {
		return (XPagesResCache) CacheManager.getCache(XPagesResCache.class);
	}
}
