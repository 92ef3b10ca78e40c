/*
 * Returns one method model, looked up by methodId through PALMethodManager, as JSON under result.
 * After the shared parameter check, methodId must be present and non-empty, or an error response
 * is returned.
 */
package com.evvalio.apps.coe.pal.aslp.MethodAPI;

import com.evvalio.apps.coe.pal.aslp.AslpUtil;
import com.evvalio.apps.coe.pal.pal.method.PALMethodManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class QueryMethodById implements ASLP {

    @Override
    @Meta(parameter = "name:'methodId',required:true,allowEmpty:false,desc:'资产库大类下的小类，如process.bpmn2、org.normal等'")
    public ResponseObject call(Map<String, Object> params) {
        ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
        if (checkParams.isErr()) {
            return checkParams;
        }
        if (!params.containsKey("methodId")) {
            return ResponseObject.newErrResponse().err("methodId参数不允许为空!");
        }
        String methodId = params.get("methodId").toString();
        // A key mapped to an empty string fails the same way as a missing key.
        if (UtilString.isEmpty(methodId)) {
            return ResponseObject.newErrResponse().err("methodId参数不允许为空!");
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        Object result = JSON.toJSON(PALMethodManager.getInstance().getPALMethodModelById(methodId));
        // fastjson's JSON.toJSON returns null for null input, so an unknown methodId yields an
        // empty JSON object rather than a null result.
        ro.put("result", result == null ? new JSONObject() : result);
        return ro;
    }

}
