/*
 * Looks up shape definitions and shape attribute settings for a modeling method. Shape definitions
 * come from CoeDesignerUtil and are matched by name, and BPMN methods are limited to a fixed list
 * of shape names. Attribute settings come from CoeDesignerShapeAPIManager and are reshaped into
 * JSON objects keyed by attribute key.
 */
package com.evvalio.apps.coe.pal.util;

import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ShapeUtils {

    /**
     * Builds a fresh list on each call of the BPMN shape names that may be resolved for a method
     * id containing bpmn; any other shape name under such a method gets no definition.
     */
    private static List<String> bpmnShapeScope(){
        List<String> list = new ArrayList<>();
        list.add("startEvent");
        list.add("messageStartEvent");
        list.add("timerStartEvent");
        list.add("signalStartEvent");

        list.add("userTask");
        list.add("serviceTask");
        list.add("manualTask");
        list.add("scriptTask");

        list.add("inclusiveGateway");
        list.add("complexGateway");
        list.add("eventBasedGateway");
        list.add("parallelGateway");
        list.add("exclusiveGateway");

        list.add("timerIntermediateCatchEvent");
        list.add("messageIntermediateCatchEvent");
        list.add("signalIntermediateCatchEvent");
        list.add("messageIntermediateThrowingEvent");
        list.add("signalIntermediateThrowingEvent");
        list.add("messageBoundaryInterrputingEvent");
        list.add("signalBoundaryInterrputingEvent");
        list.add("errorBoundaryInterrputingEvent");

        list.add("endEvent");
        list.add("terminateEndEvent");
        list.add("messageEndEvent");
        list.add("signalEndEvent");
        list.add("errorEndEvent");

        list.add("callActivityCallingProcess");

        list.add("group");


        return list;
    }

    /**
     * 根据形状的名称来获取建模方法中对应的形状定义
     */
    public static JSONObject getProcessShapeDefinitionByName(String methodId, String shapeName) {
        // Returns the first definition whose name equals shapeName, or null; definitions without a
        // name key are skipped. For a method id containing bpmn, a name such as userTask matches,
        // while a name outside the list does not.
        JSONArray shapes = CoeDesignerUtil.getShapeDefinition(methodId);
        for (Object shape : shapes) {
            JSONObject shapeObj = (JSONObject) shape;
            if (shapeObj.containsKey("name")) {
                String name = shapeObj.getString("name");

                if(methodId.contains("bpmn")){

                    if (bpmnShapeScope().contains(shapeObj.getString("name")) && name.equals(shapeName)) {
                        return shapeObj;
                    }
                }else{

                    if (name.equals(shapeName)) {
                        return shapeObj;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns an object mapping each applicable attribute key to its description; a later
     * attribute with the same key replaces an earlier one.
     */
    public static JSONObject getProcessUseShapeMethodAttrByShapeName(String wsId, String shapeMethod, String methodId, String shapeName) {
        JSONObject result = new JSONObject();

        List<PALMethodAttributeModel> attributeModelList = CoeDesignerShapeAPIManager.getInstance().getValidAndUseAttributeModels(wsId, shapeMethod, shapeName, methodId);
        for (PALMethodAttributeModel methodAttrObj : attributeModelList) {
            String scope = methodAttrObj.getScope();
            // Scope matching is by substring, so a scope of userTask,scriptTask admits shapeName
            // scriptTask, and any scope containing * admits every shape.
            if (scope.contains("*") || "*".equals(scope) || scope.contains(shapeName)) {
                JSONObject obj = new JSONObject();
                obj.put("readonly", methodAttrObj.getReadonly());
                // Both id and key carry the attribute key; name takes the title and title takes
                // the new title.
                obj.put("id", methodAttrObj.getKey());
                obj.put("key", methodAttrObj.getKey());
                obj.put("scope", methodAttrObj.getScope());
                obj.put("name", methodAttrObj.getTitle());
                obj.put("title", methodAttrObj.getNewTitle());
                obj.put("type", methodAttrObj.getType());
                obj.put("ref", methodAttrObj.getRef());
                obj.put("groupPath", methodAttrObj.getGroupPath());
                result.put(methodAttrObj.getKey(), obj);
            }
        }
        return result;
    }
}
