/*
 * Returns, as JSON under "result", the list of repository models that the query manager reports
 * for a wsId and a parent pid. Both values are required and must be non-empty. Unlike the
 * collecting queries, this one returns the manager's list directly, with no id deduplication.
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
 * 通过父节点查询所有子流程，不含孙子流程
 */
public class QueryPALRepositoryModelsByPid implements ASLP {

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
        // The manager returns its own list here, so no list is created in advance and no repeated
        // ids are removed.
        List<PALRepositoryModel> list = PALRepositoryQueryAPIManager.getInstance().getPalRepositoryModelsByPid(wsId, pid);
        
        ResponseObject ro = ResponseObject.newOkResponse();
        // An empty list from the manager becomes an empty JSON array under "result".
        ro.put("result", JSON.toJSON(list));
        return ro;
    }

}
