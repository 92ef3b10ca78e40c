/*
 * Files a stream under each user listed in the "praisePeople" field of its JSON content. The
 * content must parse to an object containing that field with a non-empty value; otherwise an empty
 * list keeps the stream out of this index.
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
 * 点赞
 */
public class NetworkStream_PraiseUserIndex extends
		MulListValueIndex<String, NetworkStreamModel> {

	@Override
	public Collection<String> keys(NetworkStreamModel value) {
		if(!NetworkDataUtil.isJson(value.getStreamContent())){
			return new ArrayList<String>();
		}
		JSONObject streamJson = JSONObject
				.parseObject(value.getStreamContent());
		
		if(streamJson == null || !streamJson.containsKey("praisePeople")){
			return new ArrayList<String>();
		}
		
		String praisePeople=streamJson.getString("praisePeople");
		if(UtilString.isEmpty(praisePeople)){
			return new ArrayList<String>();
		}
		// Splitting on commas turns "u1,u2" into two keys, so the stream can be found from either
		// user's praise list.
		return Arrays.asList(praisePeople.split(","));
	}

}
