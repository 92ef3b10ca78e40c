/*
 * A platform cache of correlate models, keyed by plId and filled from every row of the correlate
 * DAO. getCache fetches the registered instance through CacheManager.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelCorrelateDao;
import com.evvalio.apps.coe.pal.pal.repository.model.CoeProcessLevelCorrelateModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

import java.util.List;

/**
 * 流程分级关联实体快速缓存
 */
public class CoeProcessLevelCorrelateCache extends Cache<String, CoeProcessLevelCorrelateModel> {

	public CoeProcessLevelCorrelateCache(CachePluginProfile profile) {
		super(profile);
	}

	@Override
	public void load() {
		load(this);
	}

	@Override
	protected void load(Cache<String, CoeProcessLevelCorrelateModel> t) {
		// Rows that share a plId overwrite each other, so the last one returned stays in the
		// cache.
		List<CoeProcessLevelCorrelateModel> _list = new CoeProcessLevelCorrelateDao().query().list();
		if (_list != null) {
			for (CoeProcessLevelCorrelateModel model : _list)
				t.put(model.getPlId(), model, false);
		}
		// Logs the number of rows read, which may exceed the number of cache entries when plIds
		// repeat; a null list logs 0.
		ConsolePrinter.info("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "]Cache加载CoE流程资产库流程关联对象 [" + (_list == null ? 0 : _list.size()) + "个]");
	}

	public static CoeProcessLevelCorrelateCache getCache() {
		return (CoeProcessLevelCorrelateCache) CacheManager.getCache(CoeProcessLevelCorrelateCache.class);
	}
}
