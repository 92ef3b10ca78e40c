/*
 * Caches user-group models by id and registers three secondary indexes, so groups can be found by
 * workspace and code, by workspace and category, or by workspace alone. load copies every row from
 * the PublishUserGroup query into the cache. The static helpers reach the registered instance
 * through getCache.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.cache;

import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishUserGroup;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishUserGroupModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

import java.util.Iterator;
import java.util.List;

public final class PublishUserGroupCache extends Cache<String, PublishUserGroupModel> {

	public PublishUserGroupCache(CachePluginProfile cpp) {
		super(cpp);
		// The indexes are registered here so the index lookups below have them to query. The key
		// strings built in those lookups must match each index's key method exactly.
		registeIndex(PublishUserGroupCacheIndex1.class, new PublishUserGroupCacheIndex1());
		registeIndex(PublishUserGroupCacheIndex2.class, new PublishUserGroupCacheIndex2());
		registeIndex(PublishUserGroupCacheIndex3.class, new PublishUserGroupCacheIndex3());
	}
	
	public static void putModel(PublishUserGroupModel model) {
		getCache().put(model.getId(), model);
	}
	
	public static PublishUserGroupModel getModel(String id) {
		return getCache().get(id);
	}
	
	public static void removeById(String id) {
		getCache().remove(id);
	}
	
	public static PublishUserGroupModel getByCode (String wsId, String groupCode) {
		// Builds the key the same way PublishUserGroupCacheIndex1 does, so wsId "w1" and groupCode
		// "G2" give "w1_G2". The single-value index returns one model for that key.
		return getCache().getByIndexSingle(PublishUserGroupCacheIndex1.class,  wsId+"_"+groupCode);
	}
	
	public static Iterator<PublishUserGroupModel> getCacheByCategoryId(String wsId, String category) {
		return getCache().getByIndex(PublishUserGroupCacheIndex2.class, wsId+"_"+category);
	}
	
	public static Iterator<PublishUserGroupModel> getCacheByWsId(String wsId) {
		return getCache().getByIndex(PublishUserGroupCacheIndex3.class, wsId);
	}
	
	@Override
	public void load() {
		load(this);
	}

	@Override
	protected void load(Cache<String, PublishUserGroupModel> cache) {

		// A null query result stores nothing and logs a count of 0.
		List<PublishUserGroupModel> _list = new PublishUserGroup().query().list();
		if (_list != null) {
			for (PublishUserGroupModel m : _list) {
				cache.put(m.getId(), m, true);
			}
		}
		ConsolePrinter.info("["+SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N()+"]Cache加载CoE流程发布门户的用户小组对象 ["+(_list == null ? 0 : _list.size())+"个]");
	}

	public static PublishUserGroupCache getCache() {
		return (PublishUserGroupCache) CacheManager.getCache(PublishUserGroupCache.class);
	}
}
