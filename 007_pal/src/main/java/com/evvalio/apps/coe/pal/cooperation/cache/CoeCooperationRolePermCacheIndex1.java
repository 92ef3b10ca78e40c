/*
 * Groups permission records by team id and role id joined with an underscore. getByTeamIdAndRoleId
 * builds the same key.
 */
package com.evvalio.apps.coe.pal.cooperation.cache;

import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationRolePermModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class CoeCooperationRolePermCacheIndex1 extends ListValueIndex<String, CoeCooperationRolePermModel> {

    @Override
    public String key(CoeCooperationRolePermModel value) {
        return value.getTeamId() + "_" +value.getRoleId();
    }
}
