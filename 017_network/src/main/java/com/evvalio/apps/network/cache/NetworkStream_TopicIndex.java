/*
 * Files a stream under each topic found in the "content" field of its JSON body. Each key is
 * prefixed with the stream's network ID, so the same topic in two networks gives two separate
 * keys.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.apps.network.util.PatternUtil;
import com.evvalio.bpms.commons.cache.MulListValueIndex;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 信息流中话题索引
 */
public class NetworkStream_TopicIndex extends
		MulListValueIndex<String, NetworkStreamModel> {

	/**
	 * Content is parsed as JSON; empty or non-JSON content yields no topic keys.
	 */
	@Override
	public Collection<String> keys(NetworkStreamModel value) {
		JSONObject streamJson;
		try {
			// Unlike the other JSON-based indexes, this one relies on catching the parse exception
			// instead of a prior JSON check.
			streamJson = JSONObject
					.parseObject(value.getStreamContent());
		} catch (JSONException e) {
			return new ArrayList<String>();
		}
		if (streamJson == null) {
			return new ArrayList<String>();
		}
		List<String> topicList=PatternUtil.matcherTopic(streamJson.getString("content"));
		List<String> topicKeys=new ArrayList<String>();
		for(String topic : topicList){
			// For network "n1" and topic "news", the key is "n1_news".
			topicKeys.add(value.getNetworkId()+"_"+topic);
		}
		return topicKeys;
	}

}
