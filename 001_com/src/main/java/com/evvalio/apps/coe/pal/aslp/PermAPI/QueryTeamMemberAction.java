/*
 * Returns the permission record of one user within one team. teamId and userId are validated in
 * that order after the shared AslpUtil.isParamsEmpty check. The TeamPermAPIManager singleton
 * supplies the record, which fastjson turns into a JSON tree under "result".
 */
package com.evvalio.apps.coe.pal.aslp.PermAPI;

import com.evvalio.apps.coe.pal.aslp.AslpUtil;
import com.evvalio.apps.coe.pal.teamwork.TeamPermAPIManager;
import com.evvalio.apps.coe.pal.teamwork.model.TeamMemberPermModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class QueryTeamMemberAction implements ASLP
{

    @Meta(parameter = {
            "name:'teamId',required:true,allowEmpty:false,desc:'小组ID'",
            "name:'userId',required:true,allowEmpty:false,desc:'用户ID'" })
    public ResponseObject call(Map<String, Object> params)
    {
        ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
        if (checkParams.isErr())
        {
            return checkParams;
        }
        if (!params.containsKey("teamId"))
        {
            return ResponseObject.newErrResponse().err("teamId参数不允许为空!");
        }

        String teamId = params.get("teamId").toString();
        if (UtilString.isEmpty(teamId))
        {
            return ResponseObject.newErrResponse().err("teamId参数不允许为空!");
        }

        if (!params.containsKey("userId"))
        {
            return ResponseObject.newErrResponse().err("userId参数不允许为空!");
        }

        String userId = params.get("userId").toString();
        if (UtilString.isEmpty(userId))
        {
            return ResponseObject.newErrResponse().err("userId参数不允许为空!");
        }
        // Starts as an empty JSONObject so that "result" is always present in the OK response.
        // When the manager finds no record for this team and user, the caller gets {} instead of
        // null.
        Object o = new JSONObject();
        TeamMemberPermModel model = TeamPermAPIManager.getInstance().getTeamMemberAction(teamId, userId);
        if (model != null)
        {
            // fastjson's JSON.toJSON converts the model bean into a JSON structure, and the cast
            // to JSON holds for such a bean.
            o = (JSON) JSON.toJSON(model);
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("result", o);
        return ro;
    }

}
