/*
 * Looks up one workspace by wsId and returns it as JSON with size 1, or returns an empty JSON
 * object with size 0 when none is found.
 */
package com.evvalio.apps.coe.pal.aslp;

import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
* 根据ID查询图库信息
*
*/
public class QueryWorkspaceById implements ASLP {

	@Meta(parameter = {
			"name:'wsId',required:true,allowEmpty:false,desc:'资产库ID'"
	})
    @Override
	public ResponseObject call(Map<String, Object> params) {
		
		/*
    	 *  校验
    	 */
		// 参数判空
		ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
    	if(checkParams.isErr()) {
    		return checkParams;
    	}
    	// 传入参数检查
    	if (!params.containsKey("wsId")) {
			return ResponseObject.newErrResponse().err("wsId参数不允许为空!");
		} else {
			String wsId = params.get("wsId").toString();
			if(UtilString.isEmpty(wsId)) {
				return ResponseObject.newErrResponse().err("wsId参数不允许为空!");
			}
		}
    	
    	String wsId = params.get("wsId").toString();
    	
    	// A new CoeWorkSpace is created for each call; a null result is the not-found case and
    	// still produces an OK response.
    	CoeWorkSpaceModel model = new CoeWorkSpace().getInstance(wsId);
    	ResponseObject ro = ResponseObject.newOkResponse();
    	int size = 0;
    	// The empty JSONObject default keeps data a JSON object rather than null when the
    	// workspace is absent.
    	JSON o = new JSONObject();
    	if(model != null) {
    		size++;
    		o = (JSON) JSON.toJSON(model);
    	}
    	
    	ro.put("size", size);
    	ro.put("data", o);
		return ro;
		
	}
}
