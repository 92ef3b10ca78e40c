/*
 * Holds dimension models keyed by id, loaded in full from the dimension DAO. The constructor
 * registers an index that groups dimensions by parent id. getDimensionListOfParent reads that
 * index to list the dimensions under one parent.
 */
package com.evvalio.apps.kms.cache;

import com.evvalio.apps.kms.dao.DimensionDao;
import com.evvalio.apps.kms.model.DimensionModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.bpms.commons.mvc.dao.IDaoQuery;

import java.util.List;

public class DimensionCache extends Cache<String, DimensionModel> {
	
	public DimensionCache(CachePluginProfile configuration) {
		super(configuration);
		// Registers the parent index under its own class, which is the key later passed to
		// getByIndex.
		this.registeIndex(DimensionParentIndex.class, new DimensionParentIndex());
	}
	
	/**
	 * Reads through the instance from CacheManager rather than this object, and turns the index
	 * hits for the parent id into a list.
	 */
	public List<DimensionModel> getDimensionListOfParent(String parentDimensionId) {
		return iteratorToList(getCache().getByIndex(DimensionParentIndex.class, parentDimensionId));
	}
	
	/**
	 * Puts every dimension the DAO query lists under its own id.
	 */
	@Override
	protected void load() {
		DimensionDao dimensionDao = new DimensionDao();
		IDaoQuery<DimensionModel> daoQuery = dimensionDao.query();
		List<DimensionModel> dimensionModels = daoQuery.list();
		for(DimensionModel dimensionModel : dimensionModels) {
			put(dimensionModel.getId(), dimensionModel, false);
		}
	}

	
	public static DimensionCache getCache(){
		return (DimensionCache) CacheManager.getCache(DimensionCache.class);
	}
	
	
	/**
	 * Uses the parent id as the index key, so dimensions that share a parent are grouped under one
	 * key.
	 */
	class DimensionParentIndex extends ListValueIndex<String, DimensionModel>
	{

		@Override
		public String key(DimensionModel t) {
			return t.getParentId();
		}
		
	}
	
	
}
