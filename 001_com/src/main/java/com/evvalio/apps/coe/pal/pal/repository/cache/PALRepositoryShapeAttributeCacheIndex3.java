/*
 * Groups shape attribute models by wsId, methodId and shapeName joined with hyphens, matching the
 * key getAttributeListByShapeName builds, for example "w1-m1-s1".
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class PALRepositoryShapeAttributeCacheIndex3 extends ListValueIndex<String, PALRepositoryShapeAttributeModel> {

    @Override
    public String key(PALRepositoryShapeAttributeModel t) {
        return t.getWsId() + "-" + t.getMethodId() + "-" + t.getShapeName();
    }
}
