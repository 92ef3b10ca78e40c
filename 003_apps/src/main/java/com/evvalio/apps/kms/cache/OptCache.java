/*
 * Keeps option models in memory keyed by id. load fills it from every row the option DAO query
 * lists, and getCache returns the instance registered in CacheManager.
 */
package com.evvalio.apps.kms.cache;

import com.evvalio.apps.kms.dao.OptDao;
import com.evvalio.apps.kms.model.OptModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.mvc.dao.IDaoQuery;

import java.util.List;

public class OptCache extends Cache<String, OptModel> {
	public OptCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * Loads the full option list and puts each model under its own id.
	 */
	@Override
	protected void load() {
		OptDao optDao = new OptDao();
		IDaoQuery<OptModel> daoQuery = optDao.query();
		List<OptModel> optModels = daoQuery.list();
		for(OptModel optModel : optModels) {
			put(optModel.getId(), optModel, false);
		}
	}
	
	public static OptCache getCache(){
		return (OptCache) CacheManager.getCache(OptCache.class);
	}
	
}
