/*
 * Groups comments by creator user ID for the comment cache's creator queries; a null creator is
 * filed under the empty-string key.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkStreamCommentModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * 评论信息流所有人
 */
public class NetworkStreamComment_CreateUserIndex extends
		ListValueIndex<String, NetworkStreamCommentModel> {

	@Override
	public String key(NetworkStreamCommentModel value) {
		return value.getCreateUserId() == null ? "" : value.getCreateUserId();
	}

}
