/*
 * Keeps each registered app's notification settings in memory, keyed by id. At load it reads every
 * row of the DAO's table. putModel writes to the database first and then to the cache.
 */
package com.evvalio.apps.notification.cache;

import com.evvalio.apps.notification.dao.NotificationCfgDao;
import com.evvalio.apps.notification.model.NotificationCfgModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.DBSql;

/**
 * 注册应用的通知策略缓存；putModel同时写入表APP_ACT_NOTIFICATION_CFG
 */
public class NotificationCfgCache extends Cache<String, NotificationCfgModel> {

	public NotificationCfgCache(CachePluginProfile profile) {
		super(profile);
	}

	@Override
	protected void load() {
		NotificationCfgDao dao = new NotificationCfgDao();
		// Loads the whole table with no filter, so the cache holds every configuration row.
		for (NotificationCfgModel model : DBSql.query("SELECT * FROM " + dao.entityName(), dao.rowMapper())) {
			put(model.getId(), model);
		}
	}

	private static NotificationCfgCache getCache() {
		return (NotificationCfgCache) CacheManager.getCache(NotificationCfgCache.class);
	}

	public static NotificationCfgModel getModel(String id) {
		return getCache().get(id);
	}

	public static void putModel(NotificationCfgModel model) {
		NotificationCfgDao dao = new NotificationCfgDao();
		// Tries an update first and inserts only when no row was changed, so a new id is created
		// and an existing one is overwritten.
		if (dao.update(model) == 0) {
			dao.insert(model);
		}
		// The cache is updated only after the database write returns; if that write throws, the
		// cached entry stays as before.
		getCache().put(model.getId(), model);
	}
}
