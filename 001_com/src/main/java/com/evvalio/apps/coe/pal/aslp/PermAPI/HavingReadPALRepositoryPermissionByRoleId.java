/*
 * Answers whether a role may read a PAL model within an asset library. call validates the map
 * through AslpUtil.isParamsEmpty, then requires roleId, wsId and palId, checking each for presence
 * and then emptiness. The PublishAPIManager singleton's answer is put straight under "result" in
 * an OK response.
 */
package com.evvalio.apps.coe.pal.aslp.PermAPI;

import com.evvalio.apps.coe.pal.aslp.AslpUtil;
import com.evvalio.apps.coe.pal.pal.manage.publish.PublishAPIManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;

import java.util.Map;

public class HavingReadPALRepositoryPermissionByRoleId implements ASLP
{

    @Meta(parameter = {
            "name:'roleId',required:true,allowEmpty:false,desc:'角色ID'",
            "name:'wsId',required:true,allowEmpty:false,desc:'资产库ID'",
            "name:'palId',required:true,allowEmpty:false,desc:'PAL模型ID'" })
    public ResponseObject call(Map<String, Object> params)
    {
        ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
        if (checkParams.isErr())
        {
            return checkParams;
        }
        // Parameters are checked strictly in the order roleId, wsId, palId, so when several are
        // absent the error names the first one.
        if (!params.containsKey("roleId"))
        {
            return ResponseObject.newErrResponse().err("roleId参数不允许为空!");
        }

        String roleId = params.get("roleId").toString();
        if (UtilString.isEmpty(roleId))
        {
            return ResponseObject.newErrResponse().err("roleId参数不允许为空!");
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

        if (!params.containsKey("palId"))
        {
            return ResponseObject.newErrResponse().err("palId参数不允许为空!");
        }

        String palId = params.get("palId").toString();
        if (UtilString.isEmpty(palId))
        {
            return ResponseObject.newErrResponse().err("palId参数不允许为空!");
        }

        ResponseObject ro = ResponseObject.newOkResponse();
        // The third argument here is a model ID (palId), not a repository version ID as in the
        // group-based checks. The manager's return value goes into the response without being held
        // in a local.
        ro.put("result", PublishAPIManager.getInstance().havingReadPALRepositoryPermissionByRoleId(roleId, wsId, palId));
        return ro;
    }

}
