/*
 * Builds a filter map from up to five optional shape criteria and returns the matching shapes from
 * CoeDesignerShapeAPIManager as JSON under result. No parameter is required and no shared
 * parameter check runs, so a null or empty params map yields an empty filter.
 */
package com.evvalio.apps.coe.pal.aslp.DiagramAPI;

import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryShapeList implements ASLP {

    @Override
    @Meta(parameter = {"name:'shapeId',required:false,allowEmpty:true,desc:'形状ID'",
            "name:'shapeName',required:false,allowEmpty:true,desc:'形状名称'",
            "name:'shapeType',required:false,allowEmpty:true,desc:'形状类型'",
            "name:'shapeDesc',required:false,allowEmpty:true,desc:'形状描述'",
            "name:'fileId',required:false,allowEmpty:true,desc:'模型Id'"})
    public ResponseObject call(Map<String, Object> params) {
        // Values are stored as strings because getShapeList takes a String-to-String map.
        Map<String, String> map = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                // Keys outside the five listed are dropped and empty values are skipped. For
                // example, {shapeName:"Task", shapeType:"", foo:1} becomes {shapeName:"Task"}.
                if (("shapeId".equals(key) || "shapeName".equals(key) || "shapeType".equals(key) || "shapeDesc".equals(key) || "fileId".equals(key)) && !UtilString.isEmpty(entry.getValue())) {
                    map.put(entry.getKey(), entry.getValue().toString());
                }
            }
        }
        List<JSONObject> list = CoeDesignerShapeAPIManager.getInstance().getShapeList(map);
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("result", JSON.toJSON(list));
        return ro;
    }

}
