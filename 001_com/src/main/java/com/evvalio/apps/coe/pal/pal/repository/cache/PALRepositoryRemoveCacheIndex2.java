/*
 * Groups removal records by removeId, so every record that shares one removeId can be read or
 * dropped together.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryRemoveModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class PALRepositoryRemoveCacheIndex2 extends ListValueIndex<String, PALRepositoryRemoveModel> {

    @Override
    public String key(PALRepositoryRemoveModel model) {
        return model.getRemoveId();
    }
}
