/*
 * Answers an ASLP call with the PAL repository models of one asset library that match a modeling
 * method. wsId is validated before methodId, and each must be both present and non-empty, so when
 * both are missing the error names wsId. Both go to getPalRepositoryModelsByWsIdAndMethodId on the
 * query manager singleton, and fastjson serializes the resulting list into the result field of an
 * OK response.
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
 * {system}/aslp?action=QueryPALRepositoryModelsByWsIdAndMethodId&wsId=xxx&methodId=xxx
 *
 */
public class QueryPALRepositoryModelsByWsIdAndMethodId implements ASLP {
	/**
	 * The methodId description allows either a single method identifier or a whole method
	 * category; this handler does not tell them apart and passes the value on unchanged.
	 */
	@Meta(parameter = { "name:'wsId',required:true,allowEmpty:false,desc:'资产库ID'",
			"name:'methodId',required:true,allowEmpty:false,desc:'建模方法标识或建模方法大类'" })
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

		if (!params.containsKey("methodId")) {
			return ResponseObject.newErrResponse().err("methodId参数不允许为空!");
		}

		String methodId = params.get("methodId").toString();
		if (UtilString.isEmpty(methodId)) {
			return ResponseObject.newErrResponse().err("methodId参数不允许为空!");
		}

		List<PALRepositoryModel> list = PALRepositoryQueryAPIManager.getInstance()
				.getPalRepositoryModelsByWsIdAndMethodId(wsId, methodId);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("result", JSON.toJSON(list));
		return ro;
	}
}
