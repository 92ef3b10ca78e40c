/*
 * Answers whether a user may read a PAL model in an asset library. After the shared
 * AslpUtil.isParamsEmpty check and the userId checks, the user must exist in UserCache. Only then
 * are wsId and palId validated. The PublishAPIManager singleton decides the permission, and its
 * result is returned under "result" in an OK response.
 */
package com.evvalio.apps.coe.pal.aslp.PermAPI;

import com.evvalio.apps.coe.pal.aslp.AslpUtil;
import com.evvalio.apps.coe.pal.pal.manage.publish.PublishAPIManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UtilString;

import java.util.Map;

public class HavingReadPALRepositoryPermissionByUserId implements ASLP
{

    @Meta(parameter = {
            "name:'userId',required:true,allowEmpty:false,desc:'用户ID'",
            "name:'wsId',required:true,allowEmpty:false,desc:'资产库ID'",
            "name:'palId',required:true,allowEmpty:false,desc:'PAL模型ID'" })
    public ResponseObject call(Map<String, Object> params)
    {
        ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
        if (checkParams.isErr())
        {
            return checkParams;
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

        // The user is resolved before wsId and palId are checked. A call with an unknown userId
        // and a missing wsId therefore reports that the user does not exist, not that wsId is
        // missing.
        UserModel userModel = UserCache.getModel(userId);
        if (userModel == null)
        {
            return ResponseObject.newErrResponse("用户不存在");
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
        // The UserModel found above only gates the call; the manager still receives the raw userId
        // string.
        ro.put("result", PublishAPIManager.getInstance().havingReadPALRepositoryPermissionByUserId(userId, wsId, palId));
        return ro;
    }

}
