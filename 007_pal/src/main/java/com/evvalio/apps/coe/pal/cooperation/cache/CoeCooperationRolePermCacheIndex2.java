/*
 * Groups permission records by team id. These are the lists that getByTeamId in
 * CoeCooperationRolePermCache returns.
 */
package com.evvalio.apps.coe.pal.cooperation.cache;

import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationRolePermModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class CoeCooperationRolePermCacheIndex2 extends ListValueIndex<String, CoeCooperationRolePermModel> {

    @Override
    public String key(CoeCooperationRolePermModel value) {
        return value.getTeamId();
    }
}
