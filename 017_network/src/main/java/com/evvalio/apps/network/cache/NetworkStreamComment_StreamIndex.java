/*
 * Groups comments by the stream they belong to; a comment with no stream ID is filed under the
 * empty-string key.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkStreamCommentModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * 评论信息流
 */
public class NetworkStreamComment_StreamIndex extends
		ListValueIndex<String, NetworkStreamCommentModel> {

	@Override
	public String key(NetworkStreamCommentModel value) {
		return value.getStreamId() == null ? "" : value.getStreamId();
	}

}
