/*
 * Tells a BPM caller whether a process group can still be renamed or deleted. It accepts a
 * comma-separated list of process version ids and drops blank entries. It then passes the
 * remaining ids to the query manager, which returns a boolean under "data".
 */
package com.evvalio.apps.coe.pal.aslp;

import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 是否可以修改/删除组名称
 */
public class QueryBpmGroupNameIsModify implements ASLP {


    @Meta(parameter ="name:'processVerIds',required:true,allowEmpty:false,desc:'BPM端流程版本ID字符串，多个则英文逗号分隔'")
    @Override
    public ResponseObject call(Map<String, Object> params) {
        ResponseObject checkParams =  AslpUtil.isParamsEmpty(params);
        if (checkParams.isErr()) {
            return checkParams;
        }
        if (!params.containsKey("processVerIds")) {
            return ResponseObject.newErrResponse().err("processVerIds参数不允许为空!");
        }
        String processVerIds = params.get("processVerIds").toString();
        if (UtilString.isEmpty(processVerIds)) {
            return ResponseObject.newErrResponse().err("processVerIds参数不允许为空!");
        }

        // Blank pieces are skipped. For example, "a,,b" gives the list [a, b].
        String[] ids = processVerIds.split(",");
        List<String> list =  new ArrayList<>();
        for (String id : ids){
            if (!UtilString.isEmpty(id)){
                list.add(id);
            }
        }
        // An input made only of commas, such as ",,", leaves the list empty. That is reported with
        // the same error as a missing parameter.
        if (list.size() == 0){
            return ResponseObject.newErrResponse().err("processVerIds参数不允许为空!");
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        // The result is a single value for the whole list of ids, not one value per id.
        ro.put("data",PALRepositoryQueryAPIManager.getInstance().BpmUpdateGroup(list));
        ro.put("desc","data为true:可以修改/删除  false:锁定结构，不可以修改/删除");
        return ro;
    }
}
