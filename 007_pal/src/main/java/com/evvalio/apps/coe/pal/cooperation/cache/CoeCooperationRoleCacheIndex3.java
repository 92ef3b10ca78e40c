/*
 * Groups role records by team id alone, so getCooperationAllRoleByTeam returns all roles of a
 * team.
 */
package com.evvalio.apps.coe.pal.cooperation.cache;

import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationRoleModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class CoeCooperationRoleCacheIndex3 extends ListValueIndex<String, CoeCooperationRoleModel> {

    @Override
    public String key(CoeCooperationRoleModel value) {
        return value.getTeamId();
    }
}
