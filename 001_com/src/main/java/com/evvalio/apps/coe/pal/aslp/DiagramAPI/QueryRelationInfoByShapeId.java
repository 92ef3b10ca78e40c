/*
 * Serves an ASLP call that returns the relations a shape in a file makes to other files (the
 * active side), mirroring the passive lookup with fileId and shapeId as required inputs. Each
 * required value must be present and non-empty, or an error response is returned. The optional
 * relationFileIds restricts the target files, and the results from OutputDataAPIManager become
 * fastjson structures under result.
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

public class QueryRelationInfoByShapeId implements ASLP {

    @Override
    @Meta(parameter = {"name:'fileId',required:true,allowEmpty:false,desc:'文件ID'",
            "name:'shapeId',required:true,allowEmpty:false,desc:'主动关联图形Id'",
            "name:'relationFileIds',required:false,allowEmpty:true,desc:'被动关联文件ID（该字段为空，获取所有主动关联信息；多个被动关联文件，用逗号隔开'"})
    public ResponseObject call(Map<String, Object> params) {
        ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
        if (checkParams.isErr()) {
            return checkParams;
        }
        // fileId is validated before shapeId, so a request missing both reports only the fileId
        // error.
        if (!params.containsKey("fileId")) {
            return ResponseObject.newErrResponse().err("fileId参数不允许为空!");
        }
        String fileId = params.get("fileId").toString();
        if (UtilString.isEmpty(fileId)) {
            return ResponseObject.newErrResponse().err("fileId参数不允许为空!");
        }
        if (!params.containsKey("shapeId")) {
            return ResponseObject.newErrResponse().err("shapeId参数不允许为空!");
        }
        String shapeId = params.get("shapeId").toString();
        // A key mapped to an empty string is rejected with the same message as an absent key.
        if (UtilString.isEmpty(shapeId)) {
            return ResponseObject.newErrResponse().err("shapeId参数不允许为空!");
        }
        // relationFileIds is optional; a missing value means all relations
        Object relationFileIdsValue = params.get("relationFileIds");
        // An absent relationFileIds becomes an empty string. A comma-separated value such as
        // "f1,f2" is passed on without being split here.
        String relationFileIds = relationFileIdsValue == null ? "" : relationFileIdsValue.toString();
        List<DesignerShapeRelationModel> list = OutputDataAPIManager.getRelationInfoByShapeId(fileId, shapeId, relationFileIds);
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("result", JSON.toJSON(list));
        return ro;
    }

}
