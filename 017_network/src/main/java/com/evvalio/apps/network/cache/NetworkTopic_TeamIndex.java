/*
 * Groups topics under their team id; topics without a team share the key "".
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkTopicModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class NetworkTopic_TeamIndex extends ListValueIndex<String, NetworkTopicModel>{
	@Override
	public String key(NetworkTopicModel model) {
		return (model.getTeamId()==null?"":model.getTeamId());
	}
}
