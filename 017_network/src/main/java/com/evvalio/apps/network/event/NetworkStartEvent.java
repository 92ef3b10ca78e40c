/*
 * Creates a default network when the app starts and none exists yet. after loads all networks from
 * the cache and, if the list is null or empty, calls the app's createNetwork ASLP endpoint with
 * the company name and the creator "admin". On an ok response it reads the new network id from
 * networkInfo.data.networkModel and appends an access-control resource for that id.
 */
package com.evvalio.apps.network.event;

import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.network.cache.NetworkCache;
import com.evvalio.apps.network.model.NetworkModel;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.Quota;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkStartEvent implements AppListener {

	@Override
	public void after(AppContext appContext) {
		List<NetworkModel> networkList = NetworkCache.loadAllNetwork();
		if(networkList==null||networkList.size()<=0){
			String aslp="aslp://com.evvalio.apps.network/createNetwork";
			Map<String,Object> aslpparams = new HashMap<>();
			aslpparams.put("networkName",Quota.getCompanyName());
			aslpparams.put("createUser", "admin");
			AppAPI appAPI = SDK.getAppAPI();
			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.network"), aslp, aslpparams);
			if(ro.isOk()){
				String data = ro.toDataString();
				JSONObject json=JSONObject.parseObject(data).getJSONObject("networkInfo");
				// Both the outer response and the nested result must be ok before the
				// access-control resource is appended.
				if(json.getString("result").equals("ok")){
					JSONObject networkModel=json.getJSONObject("data").getJSONObject("networkModel");
					String networkId=networkModel.getString("id");
					SDK.getPermAPI().appendACResource(networkId, "network.myAcTypeManage", 0, "8911e732-b42a-4556-853f-ad32761bcbee", "company");
				}
			}
		}
	}

	@Override
	public boolean before(AppContext appContext) {
		return true;
	}

}
