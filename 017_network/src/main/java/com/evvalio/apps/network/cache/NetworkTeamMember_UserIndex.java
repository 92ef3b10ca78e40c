/*
 * Groups members under their user id, so one user's records from every team share a key.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkTeamMemberModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class NetworkTeamMember_UserIndex extends ListValueIndex<String, NetworkTeamMemberModel>{

	@Override
	public String key(NetworkTeamMemberModel model) {
		return model.getUserId();
	}

}
