/*
 * Keeps export records in memory keyed by record id, filled from ExportAPIManager.loadAll when the
 * cache loads. A secondary index groups the records by workspace id and user id, so all exports of
 * one user in one workspace can be fetched together.
 */
package com.evvalio.apps.coe.pal.processlist.cache;

import static com.evvalio.apps.coe.pal.processlist.constant.ProcessListConstant.PROCESSLIST;

import com.evvalio.apps.coe.pal.processlist.model.ProcessListExportModel;
import com.evvalio.apps.coe.pal.processlist.util.ExportAPIManager;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

import java.util.Iterator;
import java.util.List;

public class ExportLogDataCache  extends Cache<String, ProcessListExportModel> {


    public ExportLogDataCache(CachePluginProfile configuration) {
        super(configuration);
        // The index is registered in the constructor so it exists before load fills the cache.
        // getByWsIdAndUserId later uses the class object as the handle for this index.
        registeIndex(ExportLogDataCacheIndex1.class, new ExportLogDataCacheIndex1());
    }

    /**
     * 获取缓存
     */
    public static ExportLogDataCache getCache() {
        return (ExportLogDataCache) CacheManager.getCache(ExportLogDataCache.class);
    }

    @Override
    protected void load() {
        List<ProcessListExportModel> exportModelList = ExportAPIManager.getInstance().loadAll();
        exportModelList.forEach(exportModel -> {
            // Records are keyed by their id, so two loaded records with the same id leave only the
            // later one.
            getCache().put(exportModel.getId(), exportModel);
        });

        ConsolePrinter.info("[" + SDK.getAppAPI().getAppContext(PROCESSLIST).getNameI18N() + "]Cache加载流程清单导出记录对象 [" + getCache().size() + "个]");
    }


    /**
     * 据工作空间id和用户id，获取导出对象
     */
    public static Iterator<ProcessListExportModel> getByWsIdAndUserId(String wsId, String userId) {
        // The key is built exactly as ExportLogDataCacheIndex1.key builds it; for example, wsId
        // "ws1" and userId "u1" give "ws1_u1".
        return getCache().getByIndex(ExportLogDataCacheIndex1.class, wsId + "_" + userId);
    }
}
