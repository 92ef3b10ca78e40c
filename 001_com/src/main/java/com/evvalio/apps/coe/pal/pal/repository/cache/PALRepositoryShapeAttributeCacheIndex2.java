/*
 * Groups shape attribute models by wsId and methodId joined with a hyphen, the key
 * getAttributeListByMethod builds, for example "w1-m1".
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class PALRepositoryShapeAttributeCacheIndex2 extends ListValueIndex<String, PALRepositoryShapeAttributeModel> {

    @Override
    public String key(PALRepositoryShapeAttributeModel t) {
        return t.getWsId() + "-" + t.getMethodId();
    }
}
