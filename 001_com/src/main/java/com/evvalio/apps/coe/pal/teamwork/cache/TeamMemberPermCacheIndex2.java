package com.evvalio.apps.coe.pal.teamwork.cache;

import com.evvalio.apps.coe.pal.teamwork.model.TeamMemberPermModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * List-valued index that groups member permissions by team id, so one team key returns every
 * member entry for that team.
 */
public class TeamMemberPermCacheIndex2 extends ListValueIndex<String, TeamMemberPermModel> {
	@Override
	public String key(TeamMemberPermModel data) {
		return data.getTeamId();
	}
}
