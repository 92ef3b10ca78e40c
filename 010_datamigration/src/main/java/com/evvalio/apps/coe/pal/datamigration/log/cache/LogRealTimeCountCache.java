/*
 * Keeps LogRealTimeCountModel counters keyed by String, reached through the single instance
 * CacheManager holds for this class.
 */
package com.evvalio.apps.coe.pal.datamigration.log.cache;

import com.evvalio.apps.coe.pal.datamigration.log.model.LogRealTimeCountModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;

public class LogRealTimeCountCache extends Cache<String, LogRealTimeCountModel> {

	public LogRealTimeCountCache(CachePluginProfile configuration) {
		super(configuration);
	}
	
	
	/**
	 * Adds no entries, so any counters present were stored by other code.
	 */
	@Override
	protected void load() {
		
	}
	
	/**
	 * Casts whatever CacheManager returns for this class, so a cache of another type registered
	 * here would fail with ClassCastException.
	 */
	public static LogRealTimeCountCache getCache() {
		return (LogRealTimeCountCache) CacheManager.getCache(LogRealTimeCountCache.class);
	}
}
