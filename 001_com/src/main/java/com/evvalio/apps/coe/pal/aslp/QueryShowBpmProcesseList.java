/*
 * Reports which processes may be shown for a BPM process version id, as given by
 * PALRepositoryQueryAPIManager.getShowBpmProcessList. After the parameter checks, the list is
 * converted with JSON.toJSON and returned under data together with a desc text.
 */
package com.evvalio.apps.coe.pal.aslp;

import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

/**
 * PAL模型 bpm 关联对比
 *
 */
public class QueryShowBpmProcesseList implements ASLP {

    @Meta(parameter = {
			"name:'processVerId',required:true,allowEmpty:false,desc:'BPM端流程版本ID'"
	})
    @Override
    public ResponseObject call(Map<String, Object> params) {
    	
    	ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
    	if(checkParams.isErr()) {
    		return checkParams;
    	}
    	
		if (!params.containsKey("processVerId")) {
			return ResponseObject.newErrResponse().err("processVerId参数不允许为空!");
		} else {
			String processVerId = params.get("processVerId").toString();
			if(UtilString.isEmpty(processVerId)) {
				return ResponseObject.newErrResponse().err("processVerId参数不允许为空!");
			}
		}
    	
		String processVerId = params.get("processVerId").toString();
		ResponseObject ro = ResponseObject.newOkResponse();
		// The list is passed through as is; per the desc text, null means the version has no PAL
		// correlation, and an empty list means every process in the version is shown.
		List<String> list = PALRepositoryQueryAPIManager.getInstance().getShowBpmProcessList(processVerId);
		ro.put("data", JSON.toJSON(list));
		ro.put("desc", "data为null:该流程/流程版本与PAL无关联关系，依照平台机制处  不为null，JSON[xxx,xxx]:xxx为所有可以显示的流程，且其所有显示流程锁定结构，若size为0， 代表该流程版本下所有流程 显示(及特殊情况出现)");
		
		return ro;

    }
    
}
