/*
 * Answers an ASLP call with a list of PAL repository models, taking an optional sort direction,
 * sort field and asset library. None of the three is required: each falls back to a default when
 * its key is absent or its value is null. The whole params map is also handed to the query
 * manager's list method, so other keys are passed along as well. The result list comes back
 * converted by fastjson under result.
 */
package com.evvalio.apps.coe.pal.aslp.RepositoryAPI;

import com.evvalio.apps.coe.pal.aslp.AslpUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

/**
 * {system}/aslp?action=QueryRepositoryList&xxx=xxx&....
 *
 */
public class QueryRepositoryList implements ASLP {
	@Meta(parameter = { "name:'sortType',required:false,allowEmpty:true,desc:'排序方式，参考SDK PALRepositoryQueryAPI的asc或desc方法'",
			"name:'orderByField',required:false,allowEmpty:true,desc:'排序字段，参考SDK PALRepositoryQueryAPI的orderByxxx方法'",
			"name:'wsId',required:false,allowEmpty:true,desc:'资产库ID'" })
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
		if (checkParams.isErr()) {
			return checkParams;
		}
		// Boolean.parseBoolean yields true only for "true" in any letter case; "desc", "1" or an
		// absent key all leave false.
		boolean sortType = false;
		if (params.containsKey("sortType")) {
			if (params.get("sortType") != null) {
				sortType = Boolean.parseBoolean((String) params.get("sortType"));
			}
		}

		String orderByField = "";
		if (params.containsKey("orderByField")) {
			if (params.get("orderByField") != null) {
				orderByField = params.get("orderByField").toString();
			}
		}

		String wsId = "";
		if (params.containsKey("wsId")) {
			if (params.get("wsId") != null) {
				wsId = params.get("wsId").toString();
			}
		}

		List<PALRepositoryModel> list = PALRepositoryQueryAPIManager.getInstance().list(sortType, orderByField, wsId,
				params);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("result", JSON.toJSON(list));
		return ro;
	}
}
