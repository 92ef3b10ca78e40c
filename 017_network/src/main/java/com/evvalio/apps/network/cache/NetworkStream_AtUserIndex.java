/*
 * Files a stream under every user mentioned in its text. It checks that the content is JSON, reads
 * the "content" field, extracts the mentioned alias names, resolves them through the organization
 * API, and returns the IDs as keys.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.network.util.PatternUtil;
import com.evvalio.bpms.commons.cache.MulListValueIndex;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ORGAPI;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * 通过@语法按用户过滤
 */
public class NetworkStream_AtUserIndex extends
		MulListValueIndex<String, NetworkStreamModel> {

	/**
	 * Content that is empty or not JSON produces no keys, as in the other indexes.
	 */
	@Override
	public Collection<String> keys(NetworkStreamModel value) {
		if(!NetworkDataUtil.isJson(value.getStreamContent())){
			return new ArrayList<String>();
		}
		JSONObject streamJson = JSONObject
				.parseObject(value.getStreamContent());
		// parseObject can still return null after the JSON check, so both paths end in an empty
		// key list.
		if(streamJson == null){
			return new ArrayList<String>();
		}
		// Only the "content" field of the JSON is scanned; mentions elsewhere in the stream body
		// are ignored.
		String userAliasNameStr = PatternUtil.matcherAtUserAliasNameStr(streamJson.getString("content"));
		ORGAPI orgApi = SDK.getORGAPI();
		String userIds = orgApi.getUserIds(userAliasNameStr);
		// As in the comment index, "u1 u2" splits into the keys u1 and u2.
		return Arrays.asList(userIds.split(" "));
	}

}
