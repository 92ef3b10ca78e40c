/*
 * Answers whether the structure of one BPM process should be locked. It validates that
 * processDefId is present and not empty, then returns the query manager's boolean under "data" and
 * a fixed explanation under "desc".
 */
package com.evvalio.apps.coe.pal.aslp;

import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;

import java.util.Map;

/**
 * 锁定状态
 */
public class QueryBpmProcessIsLockStructure implements ASLP {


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
        // A true value tells the BPM side to lock the process structure, and false means no lock.
        // The decision itself is made by the query manager.
        ro.put("data",PALRepositoryQueryAPIManager.getInstance().isLockStructure(processDefId));
        ro.put("desc","data为true则锁定BPM端流程结构，为false则不进行锁定");
        return ro;
    }
}
