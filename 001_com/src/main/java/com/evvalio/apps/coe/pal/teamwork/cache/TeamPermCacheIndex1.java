/*
 * List-valued index that groups team resource permissions by team id, feeding getPALListOfTeam in
 * TeamPermCache.
 */
package com.evvalio.apps.coe.pal.teamwork.cache;

import com.evvalio.apps.coe.pal.teamwork.model.TeamPermModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class TeamPermCacheIndex1 extends ListValueIndex<String, TeamPermModel> {
	@Override
	public String key(TeamPermModel data) {
		return data.getTeamId();
	}

}
