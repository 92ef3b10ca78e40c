/*
 * Answers an ASLP call with the published PAL repository models under one parent node of an asset
 * library. After the shared check, wsId and then pid must each be present and non-empty, and the
 * error response names the first that fails. The pair goes to
 * getPublishedPalRepositoryModelsByPid, and the list is returned through fastjson under result.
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
 * {system}/aslp?action=QueryPublishedPALRepositoryModelsByPid&wsId=xxx&pid=xxx
 *
 */
public class QueryPublishedPALRepositoryModelsByPid implements ASLP {
	@Meta(parameter = { "name:'wsId',required:true,allowEmpty:false,desc:'资产库ID'",
			"name:'pid',required:true,allowEmpty:false,desc:'父节点ID'" })
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
		if (checkParams.isErr()) {
			return checkParams;
		}

		if (!params.containsKey("wsId")) {
			return ResponseObject.newErrResponse().err("wsId参数不允许为空!");
		}

		String wsId = params.get("wsId").toString();
		if (UtilString.isEmpty(wsId)) {
			return ResponseObject.newErrResponse().err("wsId参数不允许为空!");
		}

		if (!params.containsKey("pid")) {
			return ResponseObject.newErrResponse().err("pid参数不允许为空!");
		}

		String pid = params.get("pid").toString();
		if (UtilString.isEmpty(pid)) {
			return ResponseObject.newErrResponse().err("pid参数不允许为空!");
		}
		// Only wsId and pid reach the query; this handler ignores any other keys in params.
		List<PALRepositoryModel> list = PALRepositoryQueryAPIManager.getInstance()
				.getPublishedPalRepositoryModelsByPid(wsId, pid);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("result", JSON.toJSON(list));
		return ro;
	}
}
