/*
 * Groups permission records by PAL version id. These are the lists that getByPalVersionId in
 * CoeCooperationRolePermCache returns.
 */
package com.evvalio.apps.coe.pal.cooperation.cache;

import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationRolePermModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class CoeCooperationRolePermCacheIndex3 extends ListValueIndex<String, CoeCooperationRolePermModel> {

    @Override
    public String key(CoeCooperationRolePermModel value) {
        return value.getPalVersionId();
    }
}
