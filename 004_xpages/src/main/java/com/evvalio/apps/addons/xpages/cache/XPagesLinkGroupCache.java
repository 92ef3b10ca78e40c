/*
 * Caches link group models by id, with XPagesLinkGroupDao as the store. Writes go to the DAO
 * first, and the cache changes only when the DAO reports exactly one affected row. load fills the
 * cache from all DAO rows. getModelByGroupKey scans every entry for the first matching trimmed
 * group key.
 */
package com.evvalio.apps.addons.xpages.cache;

import com.evvalio.apps.addons.xpages.dao.XPagesLinkGroupDao;
import com.evvalio.apps.addons.xpages.model.XPagesLinkGroupModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.Iterator;
import java.util.List;

public class XPagesLinkGroupCache extends Cache<String, XPagesLinkGroupModel> {

	public XPagesLinkGroupCache(CachePluginProfile configuration) {
		super(configuration);
	}

	public static XPagesLinkGroupModel getModel(String id) {
		return (XPagesLinkGroupModel)getCache().get(id);
	}
	
	public static void putModel(XPagesLinkGroupModel model) {
		// Whether the cache already holds the id decides between insert and update.
		XPagesLinkGroupModel old=getModel(model.getId());
		int result=-1;
		if(old==null){
			result=new XPagesLinkGroupDao().insert(model);
		}else{
			result=new XPagesLinkGroupDao().update(model);
		}
		// On any other row count the cache is left unchanged and the caller is told nothing.
		if(result==1){
			getCache().put(model.getId(), model, true);
		}
	}
	
	public static int removeById(String id){
		// The DAO row count is returned as-is, and the cache entry is dropped only when it is 1.
		int result=new XPagesLinkGroupDao().delete(id);
		if(result==1){
			getCache().remove(id);
		}
		return result;
	}
	
	public static List<XPagesLinkGroupModel> loadAllLinkGroup() {
		Iterator<XPagesLinkGroupModel> iter = getCache().iterator();
		return iteratorToList(iter);
	}
	
	public static XPagesLinkGroupModel getModelByGroupKey(String groupKey){
		List<XPagesLinkGroupModel> list= loadAllLinkGroup();
		if(list!=null&&list.size()>0){
			for(XPagesLinkGroupModel model:list){
				// Only the stored key is trimmed, so a groupKey argument with spaces never
				// matches, and a model with a null group key makes this throw.
				if(model!=null&&model.getGroupKey().trim().equals(groupKey)){
					return model;
				}
			}
		}
		return null;
	}
	
	@Override
	protected void load() {
		List<XPagesLinkGroupModel> list = new XPagesLinkGroupDao().getAllLinkGroup();
		for(XPagesLinkGroupModel model:list){
			String id = model.getId();
			put(id, model, false);
		}
		ConsolePrinter.info("[XPages]Cache加载功能快捷分类资源[" + list.size() + "个][成功]");
	}
	
	public static XPagesLinkGroupCache getCache() {
		return (XPagesLinkGroupCache)CacheManager.getCache(XPagesLinkGroupCache.class);
	}
}
