/*
 * Lists method models under result: those under one method category, or everything
 * PALMethodManager.list returns when no category is given. The parameter is optional, but the
 * shared parameter check still runs first.
 */
package com.evvalio.apps.coe.pal.aslp.MethodAPI;

import com.evvalio.apps.coe.pal.aslp.AslpUtil;
import com.evvalio.apps.coe.pal.pal.method.PALMethodManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Map;

public class QueryMethodListByMethod implements ASLP {

    @Override
    @Meta(parameter = "name:'method',required:false,allowEmpty:true,desc:'资产库大类，如process、org等，为空则获取所有'")
    public ResponseObject call(Map<String, Object> params) {
        ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
        if (checkParams.isErr()) {
            return checkParams;
        }
        // method stays null unless the key is present with a non-empty value, so a missing key and
        // an empty string both fall through to the full list.
        String method = null;
        if (params.containsKey("method")) {
            if (!UtilString.isEmpty(params.get("method"))) {
                String tempId = params.get("method").toString();
                method = tempId;
            }
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        if (!UtilString.isEmpty(method)) {
            Object result = JSON.toJSON(PALMethodManager.getInstance().getPALMethodModelListByMethod(method));
            // A null conversion result is replaced by an empty JSON array. The full list in the
            // else branch is put as returned, with no fastjson conversion.
            ro.put("result", result == null ? new JSONArray() : result);
        } else {
            ro.put("result", PALMethodManager.getInstance().list());
        }
        return ro;
    }

}
