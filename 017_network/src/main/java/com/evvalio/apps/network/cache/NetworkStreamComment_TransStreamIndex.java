/*
 * Groups comments by the forwarded stream's ID; comments without one share the empty-string key
 * instead of failing on null.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkStreamCommentModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * 转发信息流
 */
public class NetworkStreamComment_TransStreamIndex extends
		ListValueIndex<String, NetworkStreamCommentModel> {
	
	@Override
	public String key(NetworkStreamCommentModel value) {
		return value.getTransStreamId() == null ? "" : value.getTransStreamId();
	}

}
