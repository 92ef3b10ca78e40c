/*
 * Removes the permissions held by one team through the team-permission manager once the parameter
 * map and its teamId value pass their checks. A data-access failure is printed and returned as an
 * error response carrying the exception text; otherwise an empty OK response is returned.
 */
package com.evvalio.apps.coe.pal.aslp.PermAPI;

import com.evvalio.apps.coe.pal.aslp.AslpUtil;
import com.evvalio.apps.coe.pal.teamwork.TeamPermAPIManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.util.Map;

/**
 * 删除某小组的权限
 */
public class RemovePermsByTeam implements ASLP {

    @Override
    @Meta(parameter = {"name:'teamId',required:true,allowEmpty:false,desc:'小组ID'"})
    public ResponseObject call(Map<String, Object> map) {
        // The shared map check runs first, and any error it reports is returned unchanged before a
        // single key is read.
        ResponseObject error = AslpUtil.isParamsEmpty(map);
        if (error.isErr()) {
            return error;
        }
        // A missing key and an empty value give the same message, so a caller cannot tell the two
        // cases apart from the response.
        if (!map.containsKey("teamId")) {
            return ResponseObject.newErrResponse().err("teamId参数不允许为空!");
        }
        String teamId = map.get("teamId").toString();
        if (UtilString.isEmpty(teamId)) {
            return ResponseObject.newErrResponse().err("teamId参数不允许为空!");
        }
        try {
            TeamPermAPIManager.getInstance().removePermsByTeam(teamId);
        } catch (AWSDataAccessException e) {
            e.printStackTrace();
            // Concatenating with an empty string uses the exception's toString, which is its class
            // name followed by its message.
            return ResponseObject.newErrResponse(e + "");
        }
        return ResponseObject.newOkResponse();
    }

}
