/*
 * Caches publish models keyed by publish id. load fills the cache from the full list the publish
 * DAO query returns, and getCache hands out the instance CacheManager keeps for this class.
 */
package com.evvalio.apps.kms.cache;

import com.evvalio.apps.kms.dao.PublishDao;
import com.evvalio.apps.kms.model.PublishModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.mvc.dao.IDaoQuery;

import java.util.List;

public class PublishCache extends Cache<String, PublishModel> {
	public PublishCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * Takes every publish row, with no filter, and stores each under its own id.
	 */
	@Override
	protected void load() {
		PublishDao publishDao = new PublishDao();
		IDaoQuery<PublishModel> daoQuery = publishDao.query();
		List<PublishModel> publishModels = daoQuery.list();
		for(PublishModel publishModel : publishModels) {
			put(publishModel.getId(), publishModel, false);
		}
	}
	
	public static PublishCache getCache(){
		return (PublishCache) CacheManager.getCache(PublishCache.class);
	}
	
}
