/*
 * Groups streams by source department ID; a null department maps to the empty-string key.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * 来源部门Id
 */
public class NetworkStream_SourceDeptIndex extends
		ListValueIndex<String, NetworkStreamModel> {

	@Override
	public String key(NetworkStreamModel value) {
		return value.getSourceDeptId() == null ? "" : value.getSourceDeptId();
	}

}
