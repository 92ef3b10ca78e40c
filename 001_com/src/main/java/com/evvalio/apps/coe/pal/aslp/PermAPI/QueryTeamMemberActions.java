/*
 * Returns the permission records of all members of one team. After the shared
 * AslpUtil.isParamsEmpty check and the teamId check, it fetches an iterator of TeamMemberPermModel
 * from the TeamPermAPIManager singleton. That iterator is serialized with fastjson under "result".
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

import java.util.Iterator;
import java.util.Map;

public class QueryTeamMemberActions implements ASLP
{

    @Meta(parameter = {
            "name:'teamId',required:true,allowEmpty:false,desc:'小组ID'" })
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
        Object o = new JSONObject();
        Iterator<TeamMemberPermModel> data = TeamPermAPIManager.getInstance().getTeamMemberActions(teamId);
        // hasNext only peeks, so the whole iterator is still handed to JSON.toJSON. With no
        // members, the result stays the empty JSONObject {}.
        if (data.hasNext())
        {
            o = (JSON) JSON.toJSON(data);
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("result", o);
        return ro;
    }

}
