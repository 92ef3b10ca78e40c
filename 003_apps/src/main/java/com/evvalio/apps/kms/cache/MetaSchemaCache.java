/*
 * Holds metadata schema models keyed by schema id. load reads the complete schema list from the
 * schema DAO and stores each model, and getCache returns the instance held by CacheManager for
 * this class.
 */
package com.evvalio.apps.kms.cache;

import com.evvalio.apps.kms.dao.MetaSchemaDao;
import com.evvalio.apps.kms.model.MetaSchemaModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.mvc.dao.IDaoQuery;

import java.util.List;

public class MetaSchemaCache extends Cache<String, MetaSchemaModel> {
	public MetaSchemaCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * Reads every schema the DAO query lists, with no filter, and stores each under its own id.
	 */
	@Override
	protected void load() {
		MetaSchemaDao metaSchemaDao = new MetaSchemaDao();
		IDaoQuery<MetaSchemaModel> daoQuery = metaSchemaDao.query();
		List<MetaSchemaModel> metaSchemaModels = daoQuery.list();
		for(MetaSchemaModel metaSchemaModel : metaSchemaModels) {
			put(metaSchemaModel.getId(), metaSchemaModel, false);
		}
	}

	
	/**
	 * Casts the CacheManager entry for this class.
	 */
	public static MetaSchemaCache getCache(){
		return (MetaSchemaCache) CacheManager.getCache(MetaSchemaCache.class);
	}
	
}
