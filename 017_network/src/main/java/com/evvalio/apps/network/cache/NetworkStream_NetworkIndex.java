/*
 * Groups streams by the network they belong to; a null network ID maps to the empty-string key.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * 所属同事圈
 */
public class NetworkStream_NetworkIndex extends
		ListValueIndex<String, NetworkStreamModel> {

	@Override
	public String key(NetworkStreamModel value) {
		return value.getNetworkId() == null ? "" : value.getNetworkId();
	}

}
