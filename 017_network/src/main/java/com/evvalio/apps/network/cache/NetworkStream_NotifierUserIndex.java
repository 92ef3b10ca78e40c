/*
 * Files a stream under each user listed in the "notifier" field of its JSON content. Content that
 * is not JSON, has no such field or has an empty value produces no keys, so the stream is absent
 * from this index.
 */
package com.evvalio.apps.network.cache;

import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.bpms.commons.cache.MulListValueIndex;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * 通知确认人员To我
 */
public class NetworkStream_NotifierUserIndex extends
		MulListValueIndex<String, NetworkStreamModel> {

	@Override
	public Collection<String> keys(NetworkStreamModel value) {
		if(!NetworkDataUtil.isJson(value.getStreamContent())){
			return new ArrayList<String>();
		}
		JSONObject streamJson = JSONObject
				.parseObject(value.getStreamContent());
		if(streamJson == null || !streamJson.containsKey("notifier")){
			return new ArrayList<String>();
		}
		
		String notifier=streamJson.getString("notifier");
		if(UtilString.isEmpty(notifier)){
			return new ArrayList<String>();
		}
		// The value is split on commas, so "u1,u2" gives the keys u1 and u2, and the stream is
		// listed for both notified users.
		return Arrays.asList(notifier.split(","));
	}

}
