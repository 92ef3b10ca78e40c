/*
 * Groups role records by team id and role name joined with an underscore. getByTeamIdAndRoleName
 * uses this key.
 */
package com.evvalio.apps.coe.pal.cooperation.cache;

import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationRoleModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class CoeCooperationRoleCacheIndex2 extends ListValueIndex<String, CoeCooperationRoleModel> {

    @Override
    public String key(CoeCooperationRoleModel value) {
        return value.getTeamId() + "_" +value.getRoleName();
    }
}
