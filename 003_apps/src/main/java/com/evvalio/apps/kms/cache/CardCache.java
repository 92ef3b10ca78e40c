/*
 * Keeps card models in memory, keyed by card id. The card DAO fills it in one pass when load runs,
 * and getCache returns the instance that CacheManager holds.
 */
package com.evvalio.apps.kms.cache;

import com.evvalio.apps.kms.dao.CardDao;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.mvc.dao.IDaoQuery;

import java.util.List;

public class CardCache extends Cache<String, CardModel> {

	public CardCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * Lists every card the DAO query returns, with no filter, and puts each one under its own id.
	 */
	@Override
	protected void load() {
		CardDao cardDao = new CardDao();
		IDaoQuery<CardModel> daoQuery = cardDao.query();
		List<CardModel> cardModels = daoQuery.list();
		for(CardModel cardModel : cardModels) {
			put(cardModel.getId(), cardModel, false);
		}
	}

	
	/**
	 * Asks CacheManager for the instance registered under this class and casts it.
	 */
	public static CardCache getCache(){
		return (CardCache) CacheManager.getCache(CardCache.class);
	}
	
}
