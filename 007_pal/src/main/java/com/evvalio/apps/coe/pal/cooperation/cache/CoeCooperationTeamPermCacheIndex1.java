/*
 * Groups team permission records by team id. getByTeamId in CoeCooperationTeamPermCache looks up
 * this key.
 */
package com.evvalio.apps.coe.pal.cooperation.cache;

import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationTeamPermModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class CoeCooperationTeamPermCacheIndex1 extends ListValueIndex<String, CoeCooperationTeamPermModel> {

    @Override
    public String key(CoeCooperationTeamPermModel value) {
        return value.getTeamId();
    }
}
