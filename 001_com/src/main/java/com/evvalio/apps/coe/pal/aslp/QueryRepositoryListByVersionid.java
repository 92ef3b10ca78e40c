/*
 * Returns the repository entries that PALRepositoryCache holds under a given PAL process version
 * id, as a JSON array. The id must be present and non-empty. The cache result is serialized with
 * fastjson and parsed back into a JSONArray, so the response carries plain JSON rather than model
 * objects.
 */
package com.evvalio.apps.coe.pal.aslp;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * PAL模型 (bpm)
 *
 */
public class QueryRepositoryListByVersionid implements ASLP {

    @Meta(parameter = {
			"name:'palVerId',required:true,allowEmpty:false,desc:'PAL流程版本ID'"
	})
    @Override
    public ResponseObject call(Map<String, Object> params) {

    	ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
    	if(checkParams.isErr()) {
    		return checkParams;
    	}
    	
		if (!params.containsKey("palVerId")) {
			return ResponseObject.newErrResponse().err("palVerId参数不允许为空!");
		} else {
			String palVerId = params.get("palVerId").toString();
			if(UtilString.isEmpty(palVerId)) {
				return ResponseObject.newErrResponse().err("palVerId参数不允许为空!");
			}
		}
		String palVerId = params.get("palVerId").toString();

		ResponseObject ro = ResponseObject.newOkResponse();
		// data is first set to an empty JSONObject; on success it is replaced by the array, and on
		// failure a new error response is returned instead, so the placeholder is never sent.
		ro.put("data", new JSONObject());
		ro.put("desc", "data:PAL流程信息集合");
    	
    	try {
    		ro.put("data", JSONArray.parseArray(JSON.toJSONString(PALRepositoryCache.getCache().getByVersionId(palVerId))));
    		return ro;
    		
		} catch (Exception e) {
			e.printStackTrace();
			return ResponseObject.newErrResponse(AslpUtil.errMsg() + e);
		}
    	
    }
}
