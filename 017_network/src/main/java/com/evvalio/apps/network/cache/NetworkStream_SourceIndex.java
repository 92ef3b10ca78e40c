/*
 * Groups streams by source ID; a null source ID maps to the empty-string key.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * 来源页面Id
 */
public class NetworkStream_SourceIndex extends
		ListValueIndex<String, NetworkStreamModel> {

	@Override
	public String key(NetworkStreamModel value) {
		return value.getSourceId() == null ? "" : value.getSourceId();
	}

}
