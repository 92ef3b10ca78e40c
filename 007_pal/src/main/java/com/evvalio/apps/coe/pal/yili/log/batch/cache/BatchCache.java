/*
 * Holds string keys mapped to integer counts for batch-job logging and starts empty; callers reach
 * the instance CacheManager keeps for this class through getCache.
 */
package com.evvalio.apps.coe.pal.yili.log.batch.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

public class BatchCache extends Cache<String, Integer> {

    public BatchCache(CachePluginProfile configuration) {
        super(configuration);
    }

    @Override
    protected void load() {
        // Nothing is preloaded: the message always reports 0 entries, prefixed with the app
        // context's localized name.
        ConsolePrinter.info("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "]Cache加载CoE批处理日志记录对象 [" + 0 + "个]");
    }

    public static BatchCache getCache() {
        return CacheManager.getCache(BatchCache.class);
    }
}
