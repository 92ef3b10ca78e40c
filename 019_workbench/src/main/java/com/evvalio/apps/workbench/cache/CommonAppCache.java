/*
 * Loads every row from the common-app DAO query into this cache when the cache loads, keyed by
 * each row's ID, and returns the instance that CacheManager registered for this class.
 */
package com.evvalio.apps.workbench.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.apps.workbench.dao.CommonAppDao;
import com.evvalio.apps.workbench.model.CommonAppModel;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;

import java.util.List;

/**
 * 个人常用应用缓存
 *
 */
public class CommonAppCache extends Cache<String, CommonAppModel> {
	public CommonAppCache(final CachePluginProfile configuration) {
		super(configuration);
	}

	@Override
	protected void load() {
		CommonAppDao dao = new CommonAppDao();
		List<CommonAppModel> list = dao.query().list();
		for (CommonAppModel model : list) {
			put(model.getId(), model, false);
		}	
	}
	
	public static CommonAppCache getCache() {
		// The instance is looked up by class, so callers reach this cache through this method
		// rather than the constructor.
		return (CommonAppCache) CacheManager.getCache(CommonAppCache.class);
	}
}
