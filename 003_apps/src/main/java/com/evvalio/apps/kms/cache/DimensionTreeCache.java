/*
 * Holds JSON arrays keyed by string. load adds nothing, so entries exist only after callers put
 * them, and getCache returns the CacheManager instance.
 */
package com.evvalio.apps.kms.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.alibaba.fastjson.JSONArray;

public class DimensionTreeCache extends Cache<String, JSONArray> {

	public DimensionTreeCache(CachePluginProfile configuration) {
		super(configuration);
	}

	@Override
	protected void load() {
	}

	
	public static DimensionTreeCache getCache(){
		return (DimensionTreeCache) CacheManager.getCache(DimensionTreeCache.class);
	}
	
}
