/*
 * Returns one PAL model from the repository cache by its id, converted to JSON under "data". An
 * unknown id is not an error: the response is OK, and "data" stays the empty object set before the
 * lookup.
 */
package com.evvalio.apps.coe.pal.aslp;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 根据ID查询对应的PAL流程对象
 */
public class QueryRepositoryById implements ASLP {

    @Meta(parameter ="name:'palId',required:true,allowEmpty:false,desc:'PAL模型ID'")
    @Override
    public ResponseObject call(Map<String, Object> params) {
        ResponseObject checkParams =  AslpUtil.isParamsEmpty(params);
        if (checkParams.isErr()) {
            return checkParams;
        }
        if (!params.containsKey("palId")) {
            return ResponseObject.newErrResponse().err("palId参数不允许为空!");
        }
        String palId = params.get("palId").toString();
        if (UtilString.isEmpty(palId)) {
            return ResponseObject.newErrResponse().err("palId参数不允许为空!");
        }

        // Setting a default before the try means a cache miss still yields a response with a JSON
        // object under "data".
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("data",new JSONObject());
        ro.put("desc","data:PAL流程信息");

        try {
            // Only the cache is consulted. A model that is not cached is treated the same as one
            // that does not exist.
            PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);
            if (model != null) {
                ro.put("data", JSON.toJSON(model));
            }
            return ro;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Errors during the lookup or the JSON conversion come back as an error response
            // holding the common message and the exception text.
            return ResponseObject.newErrResponse(AslpUtil.errMsg()+e);
        }

    }

}
