/*
 * Lists repository models for a team on behalf of a user and returns them as JSON under "result".
 * It checks that teamId and userId are present and non-empty, and reads two optional flags that
 * default to false. It then loads the team, because the team supplies the wsId for the query. If
 * no team is found, an error is returned before any repository query runs. Otherwise the manager
 * is called with the team's wsId, the teamId, the userId and both flags.
 */
package com.evvalio.apps.coe.pal.aslp.RepositoryAPI;

import com.evvalio.apps.coe.pal.aslp.AslpUtil;
import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationTeamModel;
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
 * 通过小组查询资产库节点
 */
public class QueryPALRepositoryModelsByTeamId implements ASLP {

    @Override
    @Meta(parameter = {"name:'teamId',required:true,allowEmpty:false,desc:'小组ID'",
                       "name:'userId',required:true,allowEmpty:false,desc:'用户Id'",
                       "name:'isUsed',required:false,allowEmpty:true,desc:'是否限定查询设计中的流程'",
                       "name:'isPublished',required:false,allowEmpty:true,desc:'是否限定查询已发布的流程'"})
    public ResponseObject call(Map<String, Object> map) {
        ResponseObject error = AslpUtil.isParamsEmpty(map);
        if (error.isErr()) {
            return error;
        }
        if (!map.containsKey("teamId")) {
            return ResponseObject.newErrResponse().err("teamId参数不允许为空!");
        }
        String teamId = map.get("teamId").toString();
        if (UtilString.isEmpty(teamId)) {
            return ResponseObject.newErrResponse().err("teamId参数不允许为空!");
        }
        if (!map.containsKey("userId")) {
            return ResponseObject.newErrResponse().err("userId参数不允许为空!");
        }
        String userId = map.get("userId").toString();
        if (UtilString.isEmpty(userId)) {
            return ResponseObject.newErrResponse().err("userId参数不允许为空!");
        }
        // With the key absent the flag stays false, so the query is not limited to models in
        // design.
        boolean isUsed = false;
        if (map.containsKey("isUsed")) {
            // Accepts a Boolean or its text form; null or any other text reads as false.
            isUsed = Boolean.parseBoolean(String.valueOf(map.get("isUsed")));
        }
        // This flag is parsed on its own, separately from isUsed, so both flags can be true at
        // once and are passed on exactly as read.
        boolean isPublished = false;
        if (map.containsKey("isPublished")) {
            isPublished = Boolean.parseBoolean(String.valueOf(map.get("isPublished")));
        }
        // The team record is loaded first because the wsId for the query comes from it rather than
        // from the caller.
        CoeCooperationTeamModel team = CoeCooperationAPIManager.getInstance().queryCooperationTeamById(teamId);
        // An unknown teamId stops here with a "team does not exist" message, so the repository
        // query never runs for a team that is not found.
        if (team == null) {
            return ResponseObject.newErrResponse().err("小组不存在!");
        }
        // The arguments are the team's wsId, the requested teamId, the userId and the two flags,
        // in that order.
        List<PALRepositoryModel> list = PALRepositoryQueryAPIManager.getInstance().getPalRepositoryModelsByTeamId(team.getWsId(), teamId, userId, isUsed, isPublished);
        
        ResponseObject ro = ResponseObject.newOkResponse();
        // The manager's list is returned without deduplication and converted to a JSON array by
        // JSON.toJSON.
        ro.put("result", JSON.toJSON(list));
        return ro;
    }

}
