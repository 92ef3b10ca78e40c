/*
 * Looks up and evicts cached metadata entries by card id, working only on the in-memory metadata
 * cache with no database access.
 */
package com.evvalio.apps.kms.service;

import com.evvalio.apps.kms.cache.MetaDataCache;
import com.evvalio.apps.kms.model.MetaDataModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetaDataService {
    public void removeCacheByCardIds(List<String> cardIdList) {
        MetaDataCache metaDataCache = MetaDataCache.getCache();
        Iterator<MetaDataModel> metaDataIterator = metaDataCache.iterator();
        while (metaDataIterator.hasNext()) {
            MetaDataModel metaDataModel = metaDataIterator.next();
            // Every cached entry whose card id is in the list is removed; with an empty list the
            // loop stops after the first entry.
            if (cardIdList.contains(metaDataModel.getCardId())) {
                metaDataCache.remove(metaDataModel.getId());
            }
            if (cardIdList.size() == 0) {
                break;
            }
        }
    }

    public List<MetaDataModel> queryMetaDataByCardId(String cardId)
    {
        List<MetaDataModel> metaDataModels = new ArrayList<>();
        Iterator<MetaDataModel> metaIterator = MetaDataCache.getCache().iterator();
        while (metaIterator.hasNext())
        {
            MetaDataModel metaDataModel = metaIterator.next();
            // A null cardId matches nothing; the result is a new list in cache iteration order.
            if (metaDataModel.getCardId().equals(cardId))
            {
                metaDataModels.add(metaDataModel);
            }
        }
        return metaDataModels;
    }

}
