/*
 * Lists the processes or models that belong to no group, optionally narrowed to one PAL version
 * id. The map must not be null, but the palVerId parameter is optional. The query manager's
 * JSONArray is returned under "data".
 */
package com.evvalio.apps.coe.pal.aslp;

import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;

import java.util.Map;

/**
 * 没有归属组的流程或模型列表
 */
public class QueryNotAssingedRepositoryList implements ASLP {


    @Meta(parameter ="name:'palVerId',required:false,allowEmpty:true,desc:'PAL流程版本ID，若为空或无该参数，则获取全部未分配流程'")
    @Override
    public ResponseObject call(Map<String, Object> params) {
        ResponseObject checkParams =  AslpUtil.isParamsEmpty(params);
        if (checkParams.isErr()) {
            return checkParams;
        }
        // palVerId stays null when the key is absent, the value is null, or the value is empty.
        // Per the Meta description, null asks for every unassigned item.
        String palVerId = null;
        if (params.containsKey("palVerId") && params.get("palVerId") != null) {
            // The value is cast, not converted with toString as in the sibling handlers, so it
            // must already be a String.
            String tempId = (String) params.get("palVerId");
            if (!UtilString.isEmpty(tempId)){
                palVerId = tempId;
            }
        }

        ResponseObject ro = ResponseObject.newOkResponse();
        JSONArray result = PALRepositoryQueryAPIManager.getInstance().getCoePalNoDistributionJSONByVersionId(palVerId);
        ro.put("data",result);
        ro.put("desc","data为JSONArray类型");
        return ro;
    }

}
