/*
 * Answers whether one BPM process should be displayed. It validates that processDefId is present
 * and not empty, then returns the query manager's boolean under "data" along with a fixed text
 * under "desc" that explains the value.
 */
package com.evvalio.apps.coe.pal.aslp;

import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;

import java.util.Map;

/**
 * 是否可以显示
 */
public class QueryBpmProcessIsShow implements ASLP {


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

        ResponseObject ro = ResponseObject.newOkResponse();
        // True means the process is shown and false means it is hidden. The rule behind the value
        // lives in the query manager.
        ro.put("data",PALRepositoryQueryAPIManager.getInstance().isShowBpmProcess(processDefId));
        ro.put("desc","data为true:显示流程  false:隐藏不显示流程");
        return ro;
    }
}
