/*
 * Reports whether a given workspace (asset library) is active. It checks the map and the wsId
 * parameter, then puts the query manager's answer under "data".
 */
package com.evvalio.apps.coe.pal.aslp;

import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;

import java.util.Map;

public class QueryIsActiveWorkSpace implements ASLP {


    @Meta(parameter ="name:'wsId',required:true,allowEmpty:false,desc:'资产库ID'")
    @Override
    public ResponseObject call(Map<String, Object> params) {
        ResponseObject checkParams =  AslpUtil.isParamsEmpty(params);
        if (checkParams.isErr()) {
            return checkParams;
        }
        // As in the sibling handlers, a missing key and an empty value both give the same error.
        if (!params.containsKey("wsId")) {
            return ResponseObject.newErrResponse().err("wsId参数不允许为空!");
        }
        String wsId = params.get("wsId").toString();
        if (UtilString.isEmpty(wsId)) {
            return ResponseObject.newErrResponse().err("wsId参数不允许为空!");
        }

        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("data",PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(wsId));
        return ro;
    }

}
