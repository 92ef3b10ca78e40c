/*
 * Finds the PAL model linked to a BPM process id. The lookup goes in steps: the BPM id gives a
 * correlation record, that record's plId is looked up in the repository cache, and both objects
 * are turned into JSON. If any step finds nothing, the caller still gets an OK response holding
 * empty objects, not an error.
 */
package com.evvalio.apps.coe.pal.aslp;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.CoeProcessLevelCorrelateModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 根据BPM端流程ID查询对应的PAL流程对象
 */
public class QueryRepositoryByAwsId implements ASLP {


    @Meta(parameter ="name:'processDefId',required:true,allowEmpty:false,desc:'BPM端流程ID'")
    @Override
    public ResponseObject call(Map<String, Object> params) {
        ResponseObject checkParams =  AslpUtil.isParamsEmpty(params);
        if (checkParams.isErr()) {
            return checkParams;
        }
        if (!params.containsKey("processDefId")) {
            return ResponseObject.newErrResponse().err("processDefId参数不允许为空!");
        }
        String processDefId = params.get("processDefId").toString();
        if (UtilString.isEmpty(processDefId)) {
            return ResponseObject.newErrResponse().err("processDefId参数不允许为空!");
        }

        // The keys are filled with empty objects before the lookup. Each early miss inside the try
        // then returns a well-formed OK response.
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("data",new JSONObject());
        ro.put("correlateData",new JSONObject());
        ro.put("desc","data:PAL流程信息，correlateData:PAL关联表信息");

        try {
            CoeProcessLevelCorrelateModel corrModel = CoeProcessLevelUtil.queryCorrelateModelyPlAwsId(processDefId);
            if (corrModel != null){
                String palId = corrModel.getPlId();
                if (!UtilString.isEmpty(palId)){
                    PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);
                    if (model != null) {
                        // "data" and "correlateData" are replaced together, only when both the
                        // correlation record and the cached model exist.
                        ro.put("data", (JSON) JSON.toJSON(model));
                        ro.put("correlateData", (JSON) JSON.toJSON(corrModel));
                    }
                }
            }
            return ro;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The error text is the common message followed by the exception's toString, so the
            // exception class and message reach the caller.
            return ResponseObject.newErrResponse(AslpUtil.errMsg()+e);
        }

    }

}
