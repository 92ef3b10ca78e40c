/*
 * Gathers the repository models that the query manager collects for a wsId and a parent pid, drops
 * entries whose id repeats, and returns the rest as JSON under "result". Both parameters are
 * checked for a missing key and for an empty value before the query runs.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 查询流程及其所有子流程
 */
public class QueryAllPALRepositoryModelsByPid implements ASLP {

    @Override
    @Meta(parameter = {"name:'wsId',required:true,allowEmpty:false,desc:'资产库ID'",
                       "name:'pid',required:true,allowEmpty:false,desc:'父节点ID'"})
    public ResponseObject call(Map<String, Object> map) {
        ResponseObject error = AslpUtil.isParamsEmpty(map);
        if (error.isErr()) {
            return error;
        }
        if (!map.containsKey("wsId")) {
            return ResponseObject.newErrResponse().err("wsId参数不允许为空!");
        }
        String wsId = map.get("wsId").toString();
        if (UtilString.isEmpty(wsId)) {
            return ResponseObject.newErrResponse().err("wsId参数不允许为空!");
        }
        if (!map.containsKey("pid")) {
            return ResponseObject.newErrResponse().err("pid参数不允许为空!");
        }
        String pid = map.get("pid").toString();
        if (UtilString.isEmpty(pid)) {
            return ResponseObject.newErrResponse().err("pid参数不允许为空!");
        }
        
        // The query adds its results to this list, which is passed in and then read after the
        // call.
        List<PALRepositoryModel> list = new ArrayList<>();
        PALRepositoryQueryAPIManager.getInstance().getAllPalRepositoryModelsByPid(wsId, pid, list);
        // Keeps only the first model seen for each id, in order of first appearance. For example,
        // ids A, B, A, C become A, B, C. Because a HashSet holds one null, only the first model
        // with a null id survives.
        Set<String> ids = new HashSet<>();
        List<PALRepositoryModel> temp = new ArrayList<>();
        for (PALRepositoryModel model : list) {
            if (!ids.contains(model.getId())) {
                temp.add(model);
                ids.add(model.getId());
            }
        }
        // From here on the list holds the deduplicated models only.
        list = temp;

        ResponseObject ro = ResponseObject.newOkResponse();
        // JSON.toJSON turns the list into a fastjson JSONArray of JSON objects, so "result"
        // carries plain JSON structure rather than model instances.
        ro.put("result", JSON.toJSON(list));
        return ro;
    }

}
