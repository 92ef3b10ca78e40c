/*
 * Groups streams by creator user ID; a missing creator falls under the empty-string key.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * 信息流所有人
 */
public class NetworkStream_CreateUserIndex extends ListValueIndex<String, NetworkStreamModel> {

	@Override
	public String key(NetworkStreamModel value) {
		return value.getCreateUserId() == null ? "" : value.getCreateUserId();
	}
	
}
