/*
 * Searches repository models by name within one wsId, optionally narrowed by a methodId, and
 * returns the manager's list as JSON under "result". The name and wsId values are required and
 * must be non-empty, while methodId may be missing. The list is returned as the manager gives it,
 * without any id filtering.
 */
package com.evvalio.apps.coe.pal.aslp.RepositoryAPI;

import com.evvalio.apps.coe.pal.aslp.AslpUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

/**
 * 通过名称查询资产库节点
 */
public class QueryPALRepositoryModelsByName implements ASLP {

    @Override
    @Meta(parameter = {"name:'name',required:true,allowEmpty:false,desc:'名称'",
                       "name:'wsId',required:true,allowEmpty:false,desc:'资产库ID'",
                       "name:'methodId',required:false,allowEmpty:true,desc:'建模方法标识，可为空'"})
    public ResponseObject call(Map<String, Object> map) {
        ResponseObject error = AslpUtil.isParamsEmpty(map);
        if (error.isErr()) {
            return error;
        }
        if (!map.containsKey("name")) {
            return ResponseObject.newErrResponse().err("name参数不允许为空!");
        }
        String name = map.get("name").toString();
        if (UtilString.isEmpty(name)) {
            return ResponseObject.newErrResponse().err("name参数不允许为空!");
        }
        if (!map.containsKey("wsId")) {
            return ResponseObject.newErrResponse().err("wsId参数不允许为空!");
        }
        String wsId = map.get("wsId").toString();
        if (UtilString.isEmpty(wsId)) {
            return ResponseObject.newErrResponse().err("wsId参数不允许为空!");
        }
        // methodId is optional
        Object methodIdValue = map.get("methodId");
        // A missing key and an explicit null value both become the empty string, so the manager
        // always receives a non-null methodId. Any other value is passed on as its toString text.
        String methodId = methodIdValue == null ? "" : methodIdValue.toString();
        // The arguments go to the manager in the order name, wsId, methodId, which differs from
        // the order in which they were checked.
        List<PALRepositoryModel> list = PALRepositoryQueryAPIManager.getInstance().getCoeProcessLevelByName(name, wsId, methodId);
        
        ResponseObject ro = ResponseObject.newOkResponse();
        // Serializing with JSON.toJSON puts a JSON array of the matching models under "result".
        ro.put("result", JSON.toJSON(list));
        return ro;
    }

}
