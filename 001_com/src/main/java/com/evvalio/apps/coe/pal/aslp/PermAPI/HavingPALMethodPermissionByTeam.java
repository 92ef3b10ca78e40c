/*
 * Answers, through the ASLP call interface, whether a team holds permission for a modeling method
 * category in one asset library. call first hands the whole map to AslpUtil.isParamsEmpty. It then
 * checks teamId, wsId and methodCategory in that order, each for presence and then for emptiness,
 * and returns at the first failure with a message naming that parameter. Only when all three pass
 * does it ask the TeamPermAPIManager singleton. The boolean answer is wrapped under the key
 * "result" in an OK response.
 */
package com.evvalio.apps.coe.pal.aslp.PermAPI;

import com.evvalio.apps.coe.pal.aslp.AslpUtil;
import com.evvalio.apps.coe.pal.teamwork.TeamPermAPIManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;

import java.util.Map;

public class HavingPALMethodPermissionByTeam implements ASLP
{

    @Meta(parameter = {
            "name:'teamId',required:true,allowEmpty:false,desc:'小组ID'",
            "name:'wsId',required:true,allowEmpty:false,desc:'资产库ID'",
            "name:'methodCategory',required:true,allowEmpty:false,desc:'建模方法大类，如process'" })
    public ResponseObject call(Map<String, Object> params)
    {
        // The whole-map check runs first, and its error response is returned unchanged before any
        // single parameter is read.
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

        if (!params.containsKey("wsId"))
        {
            return ResponseObject.newErrResponse().err("wsId参数不允许为空!");
        }

        String wsId = params.get("wsId").toString();
        if (UtilString.isEmpty(wsId))
        {
            return ResponseObject.newErrResponse().err("wsId参数不允许为空!");
        }
        if (!params.containsKey("methodCategory"))
        {
            return ResponseObject.newErrResponse().err("methodCategory参数不允许为空!");
        }

        String methodCategory = params.get("methodCategory").toString();
        if (UtilString.isEmpty(methodCategory))
        {
            return ResponseObject.newErrResponse().err("methodCategory参数不允许为空!");
        }
        boolean result = TeamPermAPIManager.getInstance().havingPALMethodPermission(teamId, wsId, methodCategory);
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("result", result);
        return ro;
    }

}
