/*
 * Caches metadata attribute models keyed by their id. load copies the full list from the attribute
 * DAO into the cache, and getCache fetches the instance registered for this class in CacheManager.
 */
package com.evvalio.apps.kms.cache;

import com.evvalio.apps.kms.dao.MetaAttrDao;
import com.evvalio.apps.kms.model.MetaAttrModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.mvc.dao.IDaoQuery;

import java.util.List;

public class MetaAttrCache extends Cache<String, MetaAttrModel> {
	public MetaAttrCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * Takes every attribute the DAO query lists, with no filter, and puts each one under its own
	 * id.
	 */
	@Override
	protected void load() {
		MetaAttrDao metaAttrDao = new MetaAttrDao();
		IDaoQuery<MetaAttrModel> daoQuery = metaAttrDao.query();
		List<MetaAttrModel> metaAttrModels = daoQuery.list();
		for(MetaAttrModel metaAttrModel : metaAttrModels) {
			put(metaAttrModel.getId(), metaAttrModel, false);
		}
	}
	
	public static MetaAttrCache getCache(){
		return (MetaAttrCache) CacheManager.getCache(MetaAttrCache.class);
	}
	
}
