/*
 * Keeps publish-history models in memory keyed by their id, filled from the PublishHistory query
 * on load and changed through static helpers. The static put, get and remove methods all reach the
 * instance through getCache, so they act on whatever CacheManager holds for this class.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.cache;

import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishHistory;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishHistoryModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

import java.util.List;

public final class PublishHistoryCache extends Cache<String, PublishHistoryModel> {

	public PublishHistoryCache(CachePluginProfile cpp) {
		super(cpp);
	}
	
	public static void putModel(PublishHistoryModel model) {
		getCache().put(model.getId(), model);
	}
	
	public static PublishHistoryModel getModel(String id) {
		return getCache().get(id);
	}
	
	public static void removeById (String id) {
		getCache().remove(id);
	}
	
	@Override
	public void load() {
		load(this);
	}

	@Override
	protected void load(Cache<String, PublishHistoryModel> cache) {

		// A null query result counts as empty: nothing is stored and the log line reports 0.
		List<PublishHistoryModel> _list = new PublishHistory().query().list();
		if (_list != null) {
			for (PublishHistoryModel m : _list) {
				cache.put(m.getId(), m, false);
			}
		}
		ConsolePrinter.info("["+SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N()+"]Cache加载Coe流程发布门户的发布历史对象 ["+(_list == null ? 0 : _list.size())+"个]");
	}

	public static PublishHistoryCache getCache() {
		// Casts the instance that CacheManager keeps for this class.
		return (PublishHistoryCache) CacheManager.getCache(PublishHistoryCache.class);
	}
}
