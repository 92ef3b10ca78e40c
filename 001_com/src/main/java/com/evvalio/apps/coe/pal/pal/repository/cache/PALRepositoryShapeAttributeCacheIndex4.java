/*
 * Maps each combination of wsId, methodId, shapeName and attrId, joined with hyphens, to a single
 * attribute model, which the four-argument getAttributeModelByAttrId reads back.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.bpms.commons.cache.SingleValueIndex;

public class PALRepositoryShapeAttributeCacheIndex4 extends SingleValueIndex<String, PALRepositoryShapeAttributeModel> {

    @Override
    public String key(PALRepositoryShapeAttributeModel t) {
        return t.getWsId() + "-" + t.getMethodId() + "-" + t.getShapeName() + "-" + t.getAttrId();
    }

}
