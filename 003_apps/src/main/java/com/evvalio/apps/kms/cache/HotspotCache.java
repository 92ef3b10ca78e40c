/*
 * Keeps hotspot models in memory keyed by hotspot id. load fills it from the full list the hotspot
 * DAO query returns, and getCache returns the instance CacheManager keeps for this class.
 */
package com.evvalio.apps.kms.cache;

import com.evvalio.apps.kms.dao.HotspotDao;
import com.evvalio.apps.kms.model.HotspotModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.mvc.dao.IDaoQuery;

import java.util.List;

public class HotspotCache extends Cache<String, HotspotModel> {
	public HotspotCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * Loads every hotspot, with no filter, and puts each under its own id.
	 */
	@Override
	protected void load() {
		HotspotDao hotspotDao = new HotspotDao();
		IDaoQuery<HotspotModel> daoQuery = hotspotDao.query();
		List<HotspotModel> hotspotModels = daoQuery.list();
		for(HotspotModel hotspotModel : hotspotModels) {
			put(hotspotModel.getId(), hotspotModel, false);
		}
	}
	
	public static HotspotCache getCache(){
		return (HotspotCache) CacheManager.getCache(HotspotCache.class);
	}
	
}
