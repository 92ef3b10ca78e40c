/*
 * Answers whether any of several user groups may read a repository file version, taking the groups
 * as one comma-separated groupCodes string. After the shared AslpUtil.isParamsEmpty check, the
 * string is split into a list of non-empty codes. That list must hold at least one entry before
 * wsId and repositoryId are checked. Every check returns at its first failure. The list and the
 * two IDs then go to the PublishAPIManager singleton, whose boolean is returned under "result".
 */
package com.evvalio.apps.coe.pal.aslp.PermAPI;

import com.evvalio.apps.coe.pal.aslp.AslpUtil;
import com.evvalio.apps.coe.pal.pal.manage.publish.PublishAPIManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HavingReadPALRepositoryPermissionByGroupCodeList implements ASLP
{

    @Meta(parameter = {
            "name:'groupCodes',required:true,allowEmpty:false,desc:'用户组代码的集合，多个则英文逗号分隔'",
            "name:'wsId',required:true,allowEmpty:false,desc:'资产库ID'",
            "name:'repositoryId',required:true,allowEmpty:false,desc:'资产库文件版本Id'" })
    public ResponseObject call(Map<String, Object> params)
    {
        ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
        if (checkParams.isErr())
        {
            return checkParams;
        }
        if (!params.containsKey("groupCodes"))
        {
            return ResponseObject.newErrResponse().err("groupCodes参数不允许为空!");
        }

        String groupCodes = params.get("groupCodes").toString();
        if (UtilString.isEmpty(groupCodes))
        {
            return ResponseObject.newErrResponse().err("groupCodes参数不允许为空!");
        }
        // Splits on commas and keeps only the non-empty pieces. For example, "g1,,g2," gives g1,
        // an empty piece and g2, because String.split drops the trailing empty one, and so yields
        // the list [g1, g2]. Pieces are added as they are, so " g2" keeps its leading space.
        String[] ids = groupCodes.split(",");
        List<String> list = new ArrayList<String>();

        for (String id : ids)
        {
            if (!UtilString.isEmpty(id))
            {
                list.add(id);
            }
        }

        // A value made only of commas, such as ",,", splits into no pieces at all. It passed the
        // raw emptiness test above, so this second check is what rejects it, with the same
        // message.
        if (list.size() == 0)
        {
            return ResponseObject.newErrResponse().err("groupCodes参数不允许为空!");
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

        boolean result = PublishAPIManager.getInstance().havingReadPALRepositoryPermissionByGroupCode(list, wsId, repositoryId);
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("result", result);
        return ro;
    }

}
