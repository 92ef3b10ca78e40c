/*
 * Keeps live migration-progress counters as LogRealTimeCountModel values under string keys,
 * starting with no entries; code shares one set of counters by fetching the instance CacheManager
 * holds for this class via getCache.
 */
package com.evvalio.apps.coe.pal.yili.log.datamigration.log.Cache;

import com.evvalio.apps.coe.pal.yili.log.datamigration.log.Model.LogRealTimeCountModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

public class LogRealTimeCountCache extends Cache<String, LogRealTimeCountModel> {

    public LogRealTimeCountCache(CachePluginProfile configuration) {
        super(configuration);
    }

    @Override
    protected void load() {
        // No stored data is read here, so the cache stays empty until entries are put, and the
        // logged count is fixed at 0.
        ConsolePrinter.info("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "]Cache加载CoE数据迁移日志记录对象 [" + 0 + "个]");
    }

    public static LogRealTimeCountCache getCache() {
        // Looks up the instance by class, not by key.
        return CacheManager.getCache(LogRealTimeCountCache.class);
    }
}
