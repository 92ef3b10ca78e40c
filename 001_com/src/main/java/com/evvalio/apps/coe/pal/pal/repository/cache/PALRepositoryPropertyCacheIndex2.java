/*
 * Maps each plId and propertyId pair, joined with a hyphen, to a single property model;
 * getPropertyByPropertyId(plId, propertyId) builds the same key.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.bpms.commons.cache.SingleValueIndex;

public class PALRepositoryPropertyCacheIndex2 extends SingleValueIndex<String, PALRepositoryPropertyModel> {

    @Override
    public String key(PALRepositoryPropertyModel model) {
        return model.getPlId() + "-" + model.getPropertyId();
    }
}
