/*
 * Answers an ASLP call with the PAL repository models a user can access within one asset library,
 * team and modeling-method category. The shared parameter check runs first. Then teamId, userId,
 * wsId and category are required in that order, each present and non-empty, and the first that
 * fails returns an error response. The four values go to the query manager singleton's
 * getAccessPalModel, and fastjson converts the returned list, which is placed under result in an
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
 * {system}/aslp?action=QueryPALRepositoryModelsByTeamIdAndMethodId&teamId=xxx&category=xxx&wsId=xxx&userId=xxx
 *
 */
public class QueryPALRepositoryModelsByTeamIdAndMethodId implements ASLP {
	/**
	 * The annotation lists wsId, teamId, userId, category, but the checks below run teamId first;
	 * a request missing both userId and wsId gets the userId message.
	 */
	@Meta(parameter = { "name:'wsId',required:true,allowEmpty:false,desc:'资产库ID'",
			"name:'teamId',required:true,allowEmpty:false,desc:'小组ID'",
			"name:'userId',required:true,allowEmpty:false,desc:'用户ID'",
			"name:'category',required:true,allowEmpty:false,desc:'建模方法大类'" })
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
		if (checkParams.isErr()) {
			return checkParams;
		}

		if (!params.containsKey("teamId")) {
			return ResponseObject.newErrResponse().err("teamId参数不允许为空!");
		}

		String teamId = params.get("teamId").toString();
		if (UtilString.isEmpty(teamId)) {
			return ResponseObject.newErrResponse().err("teamId参数不允许为空!");
		}

		if (!params.containsKey("userId")) {
			return ResponseObject.newErrResponse().err("userId参数不允许为空!");
		}

		String userId = params.get("userId").toString();
		if (UtilString.isEmpty(userId)) {
			return ResponseObject.newErrResponse().err("userId参数不允许为空!");
		}
		if (!params.containsKey("wsId")) {
			return ResponseObject.newErrResponse().err("wsId参数不允许为空!");
		}

		String wsId = params.get("wsId").toString();
		if (UtilString.isEmpty(wsId)) {
			return ResponseObject.newErrResponse().err("wsId参数不允许为空!");
		}
		if (!params.containsKey("category")) {
			return ResponseObject.newErrResponse().err("category参数不允许为空!");
		}

		String category = params.get("category").toString();
		if (UtilString.isEmpty(category)) {
			return ResponseObject.newErrResponse().err("category参数不允许为空!");
		}
		// The arguments are passed as wsId, teamId, userId, category, not in the order they were
		// validated.
		List<PALRepositoryModel> list = PALRepositoryQueryAPIManager.getInstance().getAccessPalModel(wsId, teamId,
				userId, category);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("result", JSON.toJSON(list));
		return ro;
	}
}
