/*
 * Groups repository models by wsId and versionId joined with an underscore, the key that
 * getByVersionId(wsId, versionId) and getAllSubModelsByPid build.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class PALRepositoryCacheIndex3 extends ListValueIndex<String, PALRepositoryModel> {

    @Override
    public String key(PALRepositoryModel model) {
        return model.getWsId() + "_" + model.getVersionId();
    }

}
