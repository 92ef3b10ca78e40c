/*
 * Groups streams by parent source ID; streams without one share the empty-string key.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * 上个页面Id
 */
public class NetworkStream_ParentSourceIndex extends
		ListValueIndex<String, NetworkStreamModel> {

	@Override
	public String key(NetworkStreamModel value) {
		return value.getParentSourceId() == null ? "" : value.getParentSourceId();
	}

}
