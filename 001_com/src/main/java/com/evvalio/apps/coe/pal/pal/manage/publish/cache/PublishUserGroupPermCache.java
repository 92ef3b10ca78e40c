/*
 * Caches user-group permission models by id and registers two indexes whose keys both carry a
 * fixed segment 1 after the group id. One index pairs that with a resource id for existence
 * checks, and the other lists a group's entries. load fills the cache from the
 * PublishUserGroupPerm query, and the static helpers reach the registered instance through
 * getCache.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.cache;

import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishUserGroupPerm;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishUserGroupPermModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

import java.util.Iterator;
import java.util.List;

public final class PublishUserGroupPermCache extends Cache<String, PublishUserGroupPermModel> {

	public PublishUserGroupPermCache(CachePluginProfile cpp) {
		super(cpp);
		registeIndex(PublishUserGroupPermCacheIndex1.class, new PublishUserGroupPermCacheIndex1());
		registeIndex(PublishUserGroupPermCacheIndex2.class, new PublishUserGroupPermCacheIndex2());
	}
	
	public static void putModel(PublishUserGroupPermModel model) {
		getCache().put(model.getId(), model);
	}
	
	public static PublishUserGroupPermModel getModel(String id) {
		return getCache().get(id);
	}
	
	public static void removeById(String id) {
		getCache().remove(id);
	}
	
	public static boolean isExistPALResposityoryPerm(String groupId, String repositoryId) {
		// The key must match PublishUserGroupPermCacheIndex1.key, so groupId "g1" and repositoryId
		// "r9" give "g1_1_r9". The method returns true exactly when a model is found under that
		// key.
		Object obj = getCache().getByIndexSingle(PublishUserGroupPermCacheIndex1.class, groupId+"_"+1+"_"+repositoryId);
		return obj == null ? false : true;
	}
	
	public static Iterator<PublishUserGroupPermModel> getPALListOfGroup(String groupId) {		
		// Matches PublishUserGroupPermCacheIndex2.key, so groupId "g1" looks up "g1_1".
		return getCache().getByIndex(PublishUserGroupPermCacheIndex2.class, groupId+"_"+1);
	}
	
	@Override
	public void load() {
		load(this);
	}

	@Override
	protected void load(Cache<String, PublishUserGroupPermModel> cache) {

		// A null query result stores nothing and logs a count of 0.
		List<PublishUserGroupPermModel> _list = new PublishUserGroupPerm().query().list();
		if (_list != null) {
			for (PublishUserGroupPermModel m : _list) {
				cache.put(m.getId(), m, false);
			}
		}
		ConsolePrinter.info("["+SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N()+"]Cache加载CoE流程发布门户的用户小组权限资源对象 ["+(_list == null ? 0 : _list.size())+"个]");
	}

	public static PublishUserGroupPermCache getCache() {
		return (PublishUserGroupPermCache) CacheManager.getCache(PublishUserGroupPermCache.class);
	}
}
