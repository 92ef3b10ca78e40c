package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.apps.network.util.PatternUtil;
import com.evvalio.bpms.commons.cache.MulListValueIndex;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ORGAPI;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collection;

/**
 * 通过@语法按用户过滤
 */
public class NetworkStream_AtUserIndex extends
		MulListValueIndex<String, NetworkStreamModel> {

	/**
	 * The stream content must be JSON with a "content" field, because the content is parsed
	 * without the isJson check the other indexes use.
	 */
	@Override
	public Collection<String> keys(NetworkStreamModel value) {
		JSONObject streamJson = JSONObject
				.parseObject(value.getStreamContent());
		String userAliasNameStr = PatternUtil.matcherAtUserAliasNameStr(streamJson.getString("content"));
		ORGAPI orgApi = SDK.getORGAPI();
		String userIds = orgApi.getUserIds(userAliasNameStr);
		// Splits the space-separated ids from getUserIds into one index key per user.
		return Arrays.asList(userIds.split(" "));
	}

}
