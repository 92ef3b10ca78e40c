/*
 * Indexes topics by name; a null name becomes "", so every topic gets a string key.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkTopicModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class NetworkTopic_NameIndex extends ListValueIndex<String, NetworkTopicModel>{
	@Override
	public String key(NetworkTopicModel model) {
		return (model.getTopicName()==null?"":model.getTopicName());
	}
}
