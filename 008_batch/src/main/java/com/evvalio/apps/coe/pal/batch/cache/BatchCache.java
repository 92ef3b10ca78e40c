/*
 * Holds String-to-Integer entries in a Cache whose load override adds nothing; callers fetch the
 * instance from CacheManager by class.
 */
package com.evvalio.apps.coe.pal.batch.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;

public class BatchCache extends Cache<String, Integer>{
   

	public BatchCache(CachePluginProfile configuration) {
		super(configuration);
	}

	@Override
	protected void load() {
		
	}
	
	public static BatchCache getCache(){
		// The cast throws ClassCastException unless CacheManager returns a BatchCache for this
		// class.
		return (BatchCache) CacheManager.getCache(BatchCache.class);
	}

}
