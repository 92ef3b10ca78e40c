/*
 * Caches String-to-Integer entries configured from a plugin profile, starting empty, and is
 * fetched by class from CacheManager.
 */
package com.evvalio.apps.coe.pal.datamigration.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;

public class DataMigrationCache extends Cache<String, Integer> {

	public DataMigrationCache(CachePluginProfile configuration) {
		super(configuration);
	}

	@Override
	protected void load() {
		// Nothing to preload
	}

	/**
	 * Casts whatever CacheManager holds for this class key to the typed cache.
	 */
	public static DataMigrationCache getCache(){
        return (DataMigrationCache)CacheManager.getCache(DataMigrationCache.class);
    }
}
