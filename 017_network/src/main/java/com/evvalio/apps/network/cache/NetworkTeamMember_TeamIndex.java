/*
 * Groups members under their team id; loadNetworkTeamMemberByTeam and the filtered team readers
 * search this index.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkTeamMemberModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class NetworkTeamMember_TeamIndex extends ListValueIndex<String, NetworkTeamMemberModel>{

	@Override
	public String key(NetworkTeamMemberModel model) {
		return model.getTeamId();
	}

}
