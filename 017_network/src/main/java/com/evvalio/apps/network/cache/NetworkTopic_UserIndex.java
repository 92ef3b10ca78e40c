/*
 * Groups topics under the id of their creating user; a topic with no creator gets the key "".
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkTopicModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class NetworkTopic_UserIndex extends ListValueIndex<String, NetworkTopicModel>{
	@Override
	public String key(NetworkTopicModel model) {
		return (model.getCreateUserId()==null)?"":model.getCreateUserId();
	}
}
