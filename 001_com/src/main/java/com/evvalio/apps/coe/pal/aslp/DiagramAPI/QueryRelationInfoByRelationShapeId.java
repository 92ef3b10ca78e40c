/*
 * Serves an ASLP call that looks up relations pointing at one shape (the passive side) in a given
 * file. relationFileId and relationShapeId are validated in that order, and the first failure is
 * returned as an error response. The optional fileIds narrows which source files count, and the
 * relation models from OutputDataAPIManager are converted with fastjson and returned under result.
 */
package com.evvalio.apps.coe.pal.aslp.DiagramAPI;

import com.evvalio.apps.coe.pal.aslp.AslpUtil;
import com.evvalio.apps.coe.pal.pal.output.OutputDataAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

public class QueryRelationInfoByRelationShapeId implements ASLP {

    @Override
    @Meta(parameter = {"name:'relationFileId',required:true,allowEmpty:false,desc:'被动关联文件ID'",
            "name:'relationShapeId',required:true,allowEmpty:false,desc:'被动关联图形Id'",
            "name:'fileIds',required:false,allowEmpty:true,desc:'主动关联文件Id(字段为空，获取所有被动关联信息；多个主动关联文件，用逗号隔开)'"})
    public ResponseObject call(Map<String, Object> params) {
        // Any error from the shared parameter check is returned unchanged, so nothing below runs.
        ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
        if (checkParams.isErr()) {
            return checkParams;
        }
        if (!params.containsKey("relationFileId")) {
            return ResponseObject.newErrResponse().err("relationFileId参数不允许为空!");
        }
        String relationFileId = params.get("relationFileId").toString();
        // Presence and emptiness are checked separately, so a key mapped to an empty string gets
        // the same message as a missing key.
        if (UtilString.isEmpty(relationFileId)) {
            return ResponseObject.newErrResponse().err("relationFileId参数不允许为空!");
        }
        if (!params.containsKey("relationShapeId")) {
            return ResponseObject.newErrResponse().err("relationShapeId参数不允许为空!");
        }
        String relationShapeId = params.get("relationShapeId").toString();
        if (UtilString.isEmpty(relationShapeId)) {
            return ResponseObject.newErrResponse().err("relationShapeId参数不允许为空!");
        }
        // fileIds is optional; a missing value means all relations
        Object fileIdsValue = params.get("fileIds");
        // Null becomes an empty string before the manager call. For example, no fileIds passes "",
        // while "a,b" is passed on as one comma-separated string.
        String fileIds = fileIdsValue == null ? "" : fileIdsValue.toString();
        List<DesignerShapeRelationModel> list = OutputDataAPIManager.getRelationInfoByRelationShapeId(relationFileId, relationShapeId, fileIds);
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("result", JSON.toJSON(list));
        return ro;
    }

}
