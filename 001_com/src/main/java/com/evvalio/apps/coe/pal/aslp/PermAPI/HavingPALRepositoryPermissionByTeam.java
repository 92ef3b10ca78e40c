/*
 * Answers whether a team has permission on a given repository file version in an asset library,
 * for ASLP callers. The map is vetted by AslpUtil.isParamsEmpty and then teamId, wsId and
 * repositoryId are checked in turn. For each one, a missing key and an empty value give the same
 * message. The three strings go unchanged to the TeamPermAPIManager singleton, and its boolean
 * comes back under "result".
 */
package com.evvalio.apps.coe.pal.aslp.PermAPI;

import com.evvalio.apps.coe.pal.aslp.AslpUtil;
import com.evvalio.apps.coe.pal.teamwork.TeamPermAPIManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;

import java.util.Map;

public class HavingPALRepositoryPermissionByTeam implements ASLP
{

    @Meta(parameter = {
            "name:'teamId',required:true,allowEmpty:false,desc:'小组ID'",
            "name:'wsId',required:true,allowEmpty:false,desc:'资产库ID'",
            "name:'repositoryId',required:true,allowEmpty:false,desc:'资产库文件版本ID'" })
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

        if (!params.containsKey("wsId"))
        {
            return ResponseObject.newErrResponse().err("wsId参数不允许为空!");
        }

        String wsId = params.get("wsId").toString();
        if (UtilString.isEmpty(wsId))
        {
            return ResponseObject.newErrResponse().err("wsId参数不允许为空!");
        }

        if (!params.containsKey("repositoryId"))
        {
            return ResponseObject.newErrResponse().err("repositoryId参数不允许为空!");
        }

        // Values become strings through toString, so a non-string value is accepted as its text
        // form; for example the number 42 becomes "42".
        String repositoryId = params.get("repositoryId").toString();
        if (UtilString.isEmpty(repositoryId))
        {
            return ResponseObject.newErrResponse().err("repositoryId参数不允许为空!");
        }

        // The lookup is delegated entirely and this class adds no rules of its own. A denied
        // permission is therefore an OK response with result false, not an error response.
        boolean result = TeamPermAPIManager.getInstance().havingPALRepositoryPermission(teamId, wsId, repositoryId);
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("result", result);
        return ro;
    }
}
