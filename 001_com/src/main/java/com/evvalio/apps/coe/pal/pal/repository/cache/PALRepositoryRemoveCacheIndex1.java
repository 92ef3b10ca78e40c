/*
 * Groups removal records by wsId, the key that getModelsByWsId and removeModelsByWsId look up.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryRemoveModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class PALRepositoryRemoveCacheIndex1 extends ListValueIndex<String, PALRepositoryRemoveModel> {

    @Override
    public String key(PALRepositoryRemoveModel model) {
        return model.getWsId();
    }
}
