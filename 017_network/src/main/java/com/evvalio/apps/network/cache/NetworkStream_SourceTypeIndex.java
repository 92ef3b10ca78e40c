/*
 * Groups streams by source type; a null type is filed under the empty-string key.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * 来源页面类型
 */
public class NetworkStream_SourceTypeIndex extends
		ListValueIndex<String, NetworkStreamModel> {

	@Override
	public String key(NetworkStreamModel value) {
		return value.getSourceType() == null ? "" : value.getSourceType();
	}

}
