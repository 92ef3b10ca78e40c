/*
 * Holds progress-bar models in a string-keyed cache whose load step adds nothing, so entries exist
 * only once callers put them; getCache casts the instance registered with CacheManager.
 */
package com.evvalio.apps.coe.pal.log.progressbar.cache;

import com.evvalio.apps.coe.pal.log.progressbar.model.ProgressBarModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;

/**
 * 进度条缓存
 */
public class ProgressBarCache extends Cache<String, ProgressBarModel> {

    public ProgressBarCache(CachePluginProfile configuration) {
        super(configuration);
    }

    @Override
    protected void load() {
    }
    public static  ProgressBarCache getCache(){
        return (ProgressBarCache) CacheManager.getCache(ProgressBarCache.class);
    }


}
