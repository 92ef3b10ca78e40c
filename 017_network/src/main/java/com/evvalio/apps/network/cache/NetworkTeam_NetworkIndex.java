/*
 * Groups team models under their network id, so one key holds every team of a network.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkTeamModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class NetworkTeam_NetworkIndex extends ListValueIndex<String, NetworkTeamModel>{
	@Override
	public String key(NetworkTeamModel model) {
		return model.getNetworkId();
	}
}
