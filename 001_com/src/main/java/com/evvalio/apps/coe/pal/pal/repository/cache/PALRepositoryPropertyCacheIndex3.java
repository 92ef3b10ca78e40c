/*
 * Groups property models by propertyId alone, which backs the one-argument getPropertyByPropertyId
 * across all plIds.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class PALRepositoryPropertyCacheIndex3 extends ListValueIndex<String, PALRepositoryPropertyModel> {

    @Override
    public String key(PALRepositoryPropertyModel model) {
        return model.getPropertyId();
    }
}
