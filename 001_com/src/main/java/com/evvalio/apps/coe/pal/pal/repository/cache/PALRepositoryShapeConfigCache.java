/*
 * Holds every shape configuration row in memory, keyed by row id, and looks rows up through two
 * list indexes. A caller first obtains the shared instance through getCache from CacheManager.
 * load reads the whole table through the DAO and puts each row. The static lookups build the same
 * hyphen-joined keys the two index classes produce, so the key formats on both sides must change
 * together.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryShapeConfigDao;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeConfigModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

import java.util.List;

public class PALRepositoryShapeConfigCache extends Cache<String, PALRepositoryShapeConfigModel> {

	public PALRepositoryShapeConfigCache(CachePluginProfile configuration) {
		super(configuration);
		// Both indexes are registered before any load, so every put also feeds the
		// workspace-method-shape and workspace-method keys.
		registeIndex(PALRepositoryShapeConfigCacheIndex1.class, new PALRepositoryShapeConfigCacheIndex1());
		registeIndex(PALRepositoryShapeConfigCacheIndex2.class, new PALRepositoryShapeConfigCacheIndex2());
	}

	public void load() {
		load(this);
	}

	protected void load(Cache<String, PALRepositoryShapeConfigModel> t) {
		List<PALRepositoryShapeConfigModel> _list = new PALRepositoryShapeConfigDao().query().list();
		// A null or empty result puts nothing, and the log line reports 0.
		if(_list != null && _list.size() > 0) {
			for(PALRepositoryShapeConfigModel model : _list) {
				t.put(model.getId(), model, false);
			}
		}
		ConsolePrinter.info("["+SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N()+"]Cache加载CoE流程资产库模型形状数据显示通用规则配置 ["+(_list == null ? 0 : _list.size())+"个]");
	}

	public static PALRepositoryShapeConfigCache getCache() {
		return (PALRepositoryShapeConfigCache)CacheManager.getCache(PALRepositoryShapeConfigCache.class);
	}

	/**
	 * The key "ws1-m1-s1" here must match Index1's key for the same model; iteratorToList turns
	 * the index's iterator into a List for callers.
	 */
	public static List<PALRepositoryShapeConfigModel> getShapeConfigListByShapeId(String wsId, String methodId, String shapeId) {
		return iteratorToList(getCache().getByIndex(PALRepositoryShapeConfigCacheIndex1.class, wsId+"-"+methodId+"-"+shapeId));
	}

	public static List<PALRepositoryShapeConfigModel> getShapeConfigListByMethodId(String wsId, String methodId) {
		return iteratorToList(getCache().getByIndex(PALRepositoryShapeConfigCacheIndex2.class, wsId+"-"+methodId));
	}
}
