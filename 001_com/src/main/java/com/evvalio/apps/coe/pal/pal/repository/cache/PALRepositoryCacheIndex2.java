/*
 * Groups repository models by wsId and parentId joined with an underscore, the key getByPid
 * builds, for example "w1_p1".
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class PALRepositoryCacheIndex2 extends ListValueIndex<String, PALRepositoryModel> {

    @Override
    public String key(PALRepositoryModel model) {
        return model.getWsId() + "_" + model.getParentId();
    }
}
