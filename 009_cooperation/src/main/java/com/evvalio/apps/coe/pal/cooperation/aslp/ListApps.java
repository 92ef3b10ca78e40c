/*
 * Lists the registered extension apps as a JSON array under the key "apps" in an OK response. It
 * reads CooperationAppManager.getList, so only profiles whose app is active appear, already sorted
 * by title, and the params map is ignored.
 */
package com.evvalio.apps.coe.pal.cooperation.aslp;

import com.evvalio.apps.coe.pal.cooperation.extend.CooperationAppManager;
import com.evvalio.apps.coe.pal.cooperation.extend.CooperationAppProfile;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public class ListApps implements ASLP {

	@Override
	public ResponseObject call(Map<String, Object> params) {
		List<CooperationAppProfile> list = CooperationAppManager.getList();
		JSONArray jsonArray = new JSONArray();
		for (CooperationAppProfile profile : list) {
			JSONObject jo = new JSONObject();
			// appId is the owning app's id, while id is the profile id, which falls back to that
			// same app id when none was registered.
			jo.put("appId", profile.getAppContext().getId());
			jo.put("id", profile.getId());
			jo.put("title", profile.getTitle());
			jo.put("desc", profile.getDesc());
			jsonArray.add(jo);
		}

		return ResponseObject.newOkResponse().put("apps", jsonArray);
	}

}
