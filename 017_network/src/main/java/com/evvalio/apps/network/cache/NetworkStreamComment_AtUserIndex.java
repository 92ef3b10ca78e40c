/*
 * Files each comment under the user IDs mentioned in its text. It pulls the mentioned alias names
 * out of the comment content, resolves them to user IDs through the organization API, and returns
 * one key per ID.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkStreamCommentModel;
import com.evvalio.apps.network.util.PatternUtil;
import com.evvalio.bpms.commons.cache.MulListValueIndex;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ORGAPI;

import java.util.Arrays;
import java.util.Collection;

/**
 * 评论中通过@语法按用户过滤
 */
public class NetworkStreamComment_AtUserIndex extends
		MulListValueIndex<String, NetworkStreamCommentModel> {

	@Override
	public Collection<String> keys(NetworkStreamCommentModel value) {
		PatternUtil.matcherAtUserAliasName(value
				.getCommentContent());
		
		PatternUtil.matcherUserAliasName(value
				.getCommentContent());
		
		String userAliasNameStr = PatternUtil.matcherAtUserAliasNameStr(value
				.getCommentContent());
		ORGAPI orgApi = SDK.getORGAPI();
		String userIds = orgApi.getUserIds(userAliasNameStr);
		// The ID string is split on single spaces, so a result of "u1 u2" gives the keys u1 and
		// u2, and the comment is listed under both users.
		return Arrays.asList(userIds.split(" "));
	}

}
