/*
 * Single-value index that keys each team resource permission as teamId_wsId_resourceId. For
 * example, t1, w1 and r1 give "t1_w1_r1", which getByPALFile rebuilds to look it up.
 */
package com.evvalio.apps.coe.pal.teamwork.cache;

import com.evvalio.apps.coe.pal.teamwork.model.TeamPermModel;
import com.evvalio.bpms.commons.cache.SingleValueIndex;

public class TeamPermCacheIndex2 extends SingleValueIndex<String, TeamPermModel> {
	@Override
	public String key(TeamPermModel data) {
		return new StringBuilder().append(data.getTeamId()).append("_").append(data.getWsId()).append("_")
				.append(data.getResourceId()).toString();
	}
}
