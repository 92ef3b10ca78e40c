/*
 * Caches version models keyed by version id. load reads every version from the version DAO into
 * the cache, and getCache returns the instance that CacheManager holds for this class.
 */
package com.evvalio.apps.kms.cache;

import com.evvalio.apps.kms.dao.VersionDao;
import com.evvalio.apps.kms.model.VersionModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.mvc.dao.IDaoQuery;

import java.util.List;

public class VersionCache extends Cache<String, VersionModel> {
	public VersionCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * Lists all versions, with no filter, and puts each model under its own id.
	 */
	@Override
	protected void load() {
		VersionDao versionDao = new VersionDao();
		IDaoQuery<VersionModel> daoQuery = versionDao.query();
		List<VersionModel> versionModels = daoQuery.list();
		for(VersionModel versionModel : versionModels) {
			put(versionModel.getId(), versionModel, false);
		}
	}

	
	public static VersionCache getCache(){
		return (VersionCache) CacheManager.getCache(VersionCache.class);
	}
	
}
