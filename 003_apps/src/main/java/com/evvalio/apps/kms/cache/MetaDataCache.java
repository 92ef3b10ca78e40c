/*
 * Caches metadata models by id, loaded in full from the metadata DAO. An index registered in the
 * constructor groups the entries by card id. getMetaDataListOfCardId reads that index to return
 * the metadata that belongs to one card.
 */
package com.evvalio.apps.kms.cache;

import com.evvalio.apps.kms.dao.MetaDataDao;
import com.evvalio.apps.kms.model.MetaDataModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.bpms.commons.mvc.dao.IDaoQuery;

import java.util.List;

public class MetaDataCache extends Cache<String, MetaDataModel> {
	public MetaDataCache(CachePluginProfile configuration) {
		super(configuration);
		// Registers the card index under its own class, which getMetaDataListOfCardId later passes
		// to getByIndex.
		this.registeIndex(metaDataCardIndex.class, new metaDataCardIndex());
	}

	@Override
	protected void load() {
		MetaDataDao metaDataDao = new MetaDataDao();
		IDaoQuery<MetaDataModel> daoQuery = metaDataDao.query();
		List<MetaDataModel> metaDataModels = daoQuery.list();
		for(MetaDataModel metaDataModel : metaDataModels) {
			// Each model is stored under its own id, whatever card it belongs to.
			put(metaDataModel.getId(), metaDataModel, false);
		}
	}
	
	public static MetaDataCache getCache(){
		return (MetaDataCache) CacheManager.getCache(MetaDataCache.class);
	}
	
	/**
	 * Reads through the CacheManager instance and converts the index hits for the card id into a
	 * list.
	 */
	public List<MetaDataModel> getMetaDataListOfCardId(String cardId) {
		return iteratorToList(getCache().getByIndex(metaDataCardIndex.class, cardId));
	}
	
	/**
	 * Uses the card id as the index key, so all metadata rows for one card are grouped under that
	 * card.
	 */
	class metaDataCardIndex extends ListValueIndex<String, MetaDataModel>
	{

		@Override
		public String key(MetaDataModel t) {
			return t.getCardId();
		}
		
	}
}
