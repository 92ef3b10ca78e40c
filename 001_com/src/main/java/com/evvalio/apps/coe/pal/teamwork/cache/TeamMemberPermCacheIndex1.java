/*
 * Single-value index that keys each member permission by team id and user id joined with an
 * underscore. For example, t1 and u1 give "t1_u1".
 */
package com.evvalio.apps.coe.pal.teamwork.cache;

import com.evvalio.apps.coe.pal.teamwork.model.TeamMemberPermModel;
import com.evvalio.bpms.commons.cache.SingleValueIndex;

public class TeamMemberPermCacheIndex1 extends SingleValueIndex<String, TeamMemberPermModel> {
	@Override
	public String key(TeamMemberPermModel data) {
		return new StringBuilder().append(data.getTeamId()).append("_").append(data.getUserId()).toString();
	}
}
