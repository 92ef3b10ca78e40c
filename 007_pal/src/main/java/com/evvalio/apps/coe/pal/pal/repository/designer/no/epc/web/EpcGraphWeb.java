/*
 * Renumbers EPC diagram shapes. It loads the model definition and collects the names of shapes
 * whose data attributes include activity_number. EpcGraphTree then receives those names with all
 * elements and produces the shape-ID-to-number map returned under data.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.no.epc.web;

import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.no.epc.tree.EpcGraphTree;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * EPC图的节点编号
 */
public class EpcGraphWeb extends ActionWeb {

    public EpcGraphWeb(UserContext uc) {
        super(uc);
    }

    /**
     * 按EPC图的树形结构为带编号属性（activity_number）的节点重新编号，data.data为 形状ID -> 编号
     */
    public String refreshDesignerNo(String uuid) {
        BaseModel model = CoeDesignerAPIManager.getInstance().getDefinition(uuid, 0);
        if (model == null) {
            // An unknown uuid gives an error response rather than an exception.
            return ResponseObject.newErrResponse("模型不存在").toString();
        }
        // elements maps each shape ID to that shape's JSON.
        JSONObject elements = JSONObject.parseObject(model.getDefinition()).getJSONObject("elements");
        Set<String> hasNumShapeNames = new HashSet<String>();
        for (String key : elements.keySet()) {
            JSONObject shape = elements.getJSONObject(key);
            if (hasNumberAttribute(shape.getJSONArray("dataAttributes"))) {
                // Names rather than IDs are collected, so the set holds each shape name once
                // however many instances exist.
                hasNumShapeNames.add(shape.getString("name"));
            }
        }
        EpcGraphTree tree = new EpcGraphTree();
        tree.initData(hasNumShapeNames, elements);
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("data", tree.sort());
        return ro.toString();
    }

    /**
     * Returns true as soon as any attribute group contains an entry whose id is activity_number. A
     * null dataAttributes counts as none.
     */
    private static boolean hasNumberAttribute(JSONArray dataAttributes) {
        if (dataAttributes == null) {
            return false;
        }
        for (int i = 0; i < dataAttributes.size(); i++) {
            JSONArray attributes = dataAttributes.getJSONObject(i).getJSONArray("attributesJsonArray");
            // The null check in the loop condition skips groups that have no attributesJsonArray.
            for (int j = 0; attributes != null && j < attributes.size(); j++) {
                if ("activity_number".equals(attributes.getJSONObject(j).getString("id"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
