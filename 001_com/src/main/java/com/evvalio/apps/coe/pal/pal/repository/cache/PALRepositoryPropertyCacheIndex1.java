/*
 * Groups property models by plId so getPropertyByPlId returns every property attached to one plId.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class PALRepositoryPropertyCacheIndex1 extends ListValueIndex<String, PALRepositoryPropertyModel> {

    @Override
    public String key(PALRepositoryPropertyModel model) {
        return model.getPlId();
    }
}
