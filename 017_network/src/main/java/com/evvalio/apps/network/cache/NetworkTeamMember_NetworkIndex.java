/*
 * Indexes members by the network id of their team, looked up in NetworkTeamCache. A member whose
 * team is not cached gets the key "".
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkTeamMemberModel;
import com.evvalio.apps.network.model.NetworkTeamModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class NetworkTeamMember_NetworkIndex extends ListValueIndex<String, NetworkTeamMemberModel>{

	@Override
	public String key(NetworkTeamMemberModel model) {
		NetworkTeamModel teamModel = NetworkTeamCache.getModel(model.getTeamId());
		if(teamModel == null){
			return "";
		}
		return teamModel.getNetworkId();
	}

}
