/*
 * Groups topics under their network id, which getTopicOfNetwork searches.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkTopicModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class NetworkTopic_NetworkIndex extends ListValueIndex<String, NetworkTopicModel>{
	@Override
	public String key(NetworkTopicModel model) {
		return model.getNetworkId();
	}
}
