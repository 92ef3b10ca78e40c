/*
 * Lists the cached dictionaries a user may maintain. For each dictionary in KVDictCache, call asks
 * the permission API whether uid holds access level 0 or level 1 on the dictionary's bindId, and
 * adds the model, converted to JSON, when either is held.
 */
package com.evvalio.apps.dict.aslp;

import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.model.KVDictModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.model.DictFormACCM;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * 根据用户权限查询字典列表
 * 
 */
public class QueryKVDictByUserASLP implements ASLP {

	@Meta(parameter = { "name:'uid',required:true,desc:'返回指定账户的有维护权限的列表'" })
	public ResponseObject call(Map<String, Object> params) {
		String uid = (String) params.get("uid");
		JSONArray dictJ = new JSONArray();
		Iterator<KVDictModel> iterator = KVDictCache.getCache().iterator();
		while (iterator.hasNext()) {
			KVDictModel model = iterator.next();
			// Null cache entries are skipped.
			if (model == null) {
				continue;
			}
			boolean haveManagerSec = SDK.getPermAPI().havingACPermission(uid, DictFormACCM.resourceType,
					model.getBindId(), 0);
			boolean haveHandleSec = SDK.getPermAPI().havingACPermission(uid, DictFormACCM.resourceType,
					model.getBindId(), 1);
			// Either permission level is enough for a dictionary to be listed.
			if (!haveManagerSec && !haveHandleSec) {
				continue;
			}
			dictJ.add(JSONObject.toJSON(model));
		}
		return ResponseObject.newOkResponse().put("list", dictJ);
	}

}
