/*
 * Groups streams by team ID; streams outside any team share the empty-string key.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * 所属小组
 */
public class NetworkStream_TeamIndex extends
		ListValueIndex<String, NetworkStreamModel> {

	@Override
	public String key(NetworkStreamModel value) {
		return value.getTeamId() == null ? "" : value.getTeamId();
	}

}
