/*
 * Groups repository models by versionId alone, so the one-argument getByVersionId returns the
 * matching models from every wsId.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class PALRepositoryCacheIndex5 extends ListValueIndex<String, PALRepositoryModel> {

    @Override
    public String key(PALRepositoryModel model) {
        return model.getVersionId();
    }
}
