/*
 * Answers an ASLP call with the PAL repository models of one asset library. After the shared
 * parameter check, wsId must be present and non-empty. The value is passed to the query manager's
 * getPalRepositoryModelsByWsId, and the list comes back converted by fastjson under result.
 */
package com.evvalio.apps.coe.pal.aslp.RepositoryAPI;

import com.evvalio.apps.coe.pal.aslp.AslpUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

/**
 * {system}/aslp?action=QueryPALRepositoryModelsByWsId&wsId=xxx
 *
 */
public class QueryPALRepositoryModelsByWsId implements ASLP {
	@Meta(parameter = "name:'wsId',required:true,allowEmpty:false,desc:'资产库ID'")
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
		if (checkParams.isErr()) {
			return checkParams;
		}

		if (!params.containsKey("wsId")) {
			return ResponseObject.newErrResponse().err("wsId参数不允许为空!");
		}

		// toString is taken before the emptiness check, so a non-string value such as the number 5
		// passes as "5".
		String wsId = params.get("wsId").toString();
		if (UtilString.isEmpty(wsId)) {
			return ResponseObject.newErrResponse().err("wsId参数不允许为空!");
		}

		List<PALRepositoryModel> list = PALRepositoryQueryAPIManager.getInstance().getPalRepositoryModelsByWsId(wsId);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("result", JSON.toJSON(list));
		return ro;
	}
}
