/*
 * The key joins team id and user id with "_", so "t1" and "u9" give "t1_u9", matching
 * getModel(teamId, userId).
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkTeamMemberModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class NetworkTeamMember_TeamUserIndex extends ListValueIndex<String, NetworkTeamMemberModel>{

	@Override
	public String key(NetworkTeamMemberModel model) {
		return model.getTeamId()+"_"+model.getUserId();
	}

}
