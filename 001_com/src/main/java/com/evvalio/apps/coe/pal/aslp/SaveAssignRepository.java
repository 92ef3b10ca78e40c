/*
 * Records an association between a PAL process and a BPM process definition and version. All three
 * ids are required and must be non-empty. They are checked one at a time, so the error names the
 * first one missing. The ids are packed into a JSONObject and passed to
 * coePalNoDistributionInsert, and the affected-row count it returns is sent back as count.
 */
package com.evvalio.apps.coe.pal.aslp;

import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
* 模型关联流程
*
*/
public class SaveAssignRepository implements ASLP {

	@Meta(parameter = {"name:'palId',required:true,allowEmpty:false,desc:'PAL端流程ID'",
			"name:'processDefId',required:true,allowEmpty:false,desc:'BPM端流程ID'",
			"name:'processDefVersionId',required:true,allowEmpty:false,desc:'BPM端流程版本ID'"})
    @Override
	public ResponseObject call(Map<String, Object> params) {
		
		/*
    	 *  校验
    	 */
		// 参数判空
		ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
    	if(checkParams.isErr()) {
    		return checkParams;
    	}
    	
    	// 传入参数检查
    	if (!params.containsKey("palId")) {
			return ResponseObject.newErrResponse().err("palId参数不允许为空!");
		} else {
			String palId = params.get("palId").toString();
			if(UtilString.isEmpty(palId)) {
				return ResponseObject.newErrResponse().err("palId参数不允许为空!");
			}
		}
    	
    	if (!params.containsKey("processDefId")) {
			return ResponseObject.newErrResponse().err("processDefId参数不允许为空!");
		} else {
			String processDefId = params.get("processDefId").toString();
			if(UtilString.isEmpty(processDefId)) {
				return ResponseObject.newErrResponse().err("processDefId参数不允许为空!");
			}
		}
    	
    	if (!params.containsKey("processDefVersionId")) {
			return ResponseObject.newErrResponse().err("processDefVersionId参数不允许为空!");
		} else {
			String processDefVersionId = params.get("processDefVersionId").toString();
			if(UtilString.isEmpty(processDefVersionId)) {
				return ResponseObject.newErrResponse().err("processDefVersionId参数不允许为空!");
			}
		}
    	
    	// The values are read only after all three checks pass, so toString here always sees
    	// non-null entries.
    	String palId = params.get("palId").toString();
    	String processDefId = params.get("processDefId").toString();
    	String processDefVersionId = params.get("processDefVersionId").toString();
    	
    	JSONObject object = new JSONObject();
    	// The PAL id is stored under the key plId, while the other two keys keep their parameter
    	// names.
    	object.put("plId", palId);
    	object.put("processDefId", processDefId);
    	object.put("processDefVersionId", processDefVersionId);
    	
    	// The count is not inspected; a result of 0 is still returned as an OK response.
    	int result = PALRepositoryQueryAPIManager.getInstance().coePalNoDistributionInsert(object);
    	
    	ResponseObject ro = ResponseObject.newOkResponse();
    	ro.put("count", result);
    	ro.put("desc", "count为保存完成后影响条数");
		return ro;
		
	}
}
