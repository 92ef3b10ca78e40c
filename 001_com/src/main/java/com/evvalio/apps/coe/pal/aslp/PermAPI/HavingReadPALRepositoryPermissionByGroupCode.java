/*
 * Answers whether one user group, given by its code, may read a repository file version in an
 * asset library. call runs the shared AslpUtil.isParamsEmpty check, then requires groupCode, wsId
 * and repositoryId in that order, stopping at the first one that is absent or empty. The
 * PublishAPIManager singleton decides the permission. Its boolean is returned under "result" in an
 * OK response.
 */
package com.evvalio.apps.coe.pal.aslp.PermAPI;

import com.evvalio.apps.coe.pal.aslp.AslpUtil;
import com.evvalio.apps.coe.pal.pal.manage.publish.PublishAPIManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;

import java.util.Map;

public class HavingReadPALRepositoryPermissionByGroupCode implements ASLP
{


    @Meta(parameter = {
            "name:'groupCode',required:true,allowEmpty:false,desc:'用户组代码'",
            "name:'wsId',required:true,allowEmpty:false,desc:'资产库ID'",
            "name:'repositoryId',required:true,allowEmpty:false,desc:'资产库文件版本Id'" })
    public ResponseObject call(Map<String, Object> params)
    {
        ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
        if (checkParams.isErr())
        {
            return checkParams;
        }
        if (!params.containsKey("groupCode"))
        {
            return ResponseObject.newErrResponse().err("groupCode参数不允许为空!");
        }

        // The containsKey test and the emptiness test share one message, so a caller cannot tell a
        // missing groupCode from a blank one.
        String groupCode = params.get("groupCode").toString();
        if (UtilString.isEmpty(groupCode))
        {
            return ResponseObject.newErrResponse().err("groupCode参数不允许为空!");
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

        String repositoryId = params.get("repositoryId").toString();
        if (UtilString.isEmpty(repositoryId))
        {
            return ResponseObject.newErrResponse().err("repositoryId参数不允许为空!");
        }

        // The list-based sibling calls a manager method of this same name, passing a List; this
        // variant passes the single code as a String.
        boolean result = PublishAPIManager.getInstance().havingReadPALRepositoryPermissionByGroupCode(groupCode, wsId, repositoryId);
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("result", result);
        return ro;
    }

}
