/*
 * Handles an ASLP call that returns the elements of one model file. After the shared parameter
 * check it requires repositoryId and passes its string form to
 * OutputDataAPIManager.getFileElements, putting the list under result in an OK response.
 */
package com.evvalio.apps.coe.pal.aslp.DiagramAPI;

import com.evvalio.apps.coe.pal.aslp.AslpUtil;
import com.evvalio.apps.coe.pal.pal.output.OutputDataAPIManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.List;
import java.util.Map;

public class QueryFileElements implements ASLP {

    @Override
    @Meta(parameter = "name:'repositoryId',required:true,allowEmpty:false,desc:'模型文件ID'")
    public ResponseObject call(Map<String, Object> params) {
        // Any error from the shared parameter check is returned unchanged, so nothing below runs.
        ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
        if (checkParams.isErr()) {
            return checkParams;
        }
        // Only the key's presence is tested here; unlike the sibling endpoints, there is no
        // separate empty-string check before the lookup.
        if (!params.containsKey("repositoryId")) {
            return ResponseObject.newErrResponse().err("repositoryId参数不允许为空!");
        } else {
            String repositoryId = params.get("repositoryId").toString();
            List<Map<String, Object>> result = OutputDataAPIManager.getFileElements(repositoryId);
            ResponseObject ro = ResponseObject.newOkResponse();
            ro.put("result", result);
            return ro;
        }
    }

}
