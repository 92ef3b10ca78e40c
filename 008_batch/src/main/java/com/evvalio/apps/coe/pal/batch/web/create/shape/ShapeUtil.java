/*
 * Looks up shape definitions and shape attribute models for process modelling methods and reshapes
 * them into lists, sets and JSON objects for batch work. Each shape query reads the shape
 * definition array of one method through CoeDesignerUtil, skips entries without a "title", and,
 * when the method id contains "bpmn", keeps only shapes whose "name" is in a fixed whitelist.
 * Attribute queries read attribute models through the CoeDesignerShapeAPIManager singleton and
 * copy the same set of fields into JSON objects. The class holds no state, so its methods can be
 * called in any order.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape;

import com.evvalio.apps.coe.pal.batch.web.create.process.ProcessUtil;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShapeUtil {

    /**
     * Builds a display name from the text found for the category key in the
     * "com.evvalio.apps.coe.pal" resource bundle, followed by a fixed suffix.
     */
    public static String getModelShapeListName(String methodCategory){
        return I18nRes.findValue("com.evvalio.apps.coe.pal", methodCategory) + "模型形状清单";
    }

    /**
     * Same lookup as getModelShapeListName; the two names differ only in their fixed suffix.
     */
    public static String getModelShapeImportName(String methodCategory){
        return I18nRes.findValue("com.evvalio.apps.coe.pal", methodCategory) + "模型导入清单";
    }

    /**
     * Whitelist of BPMN shape names, matched against a definition's "name" field and not its
     * title. A new list is built on every call, so a caller that changes the list cannot affect
     * later lookups.
     */
    private static List<String> bpmnShapeScope() {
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
     * Maps each method id in the category to the titles of its shapes. Method ids are sorted
     * alphabetically and the LinkedHashMap keeps that order, so for {"process.epc", "default",
     * "process.bpmn2"} the keys come out as "process.bpmn2" and then "process.epc".
     */
    public static Map<String, List<String>> getProcessShapeTitles(String methodCategory){
        Map<String, List<String>> result = new LinkedHashMap<>();
        JSONObject methodObj = ProcessUtil.getCategoryMethods(methodCategory,false);
        List<String> methods = new ArrayList<>(methodObj.keySet());
        Collections.sort(methods);
        for(String methodId : methods){
            if("default".equals(methodId)){
                continue;
            }
            List<String> list = new ArrayList<>();

            // Titles are added in definition order, and duplicate titles are kept.
            JSONArray shapes = CoeDesignerUtil.getShapeDefinition(methodId);
            for(Object shape : shapes){
                JSONObject shapeObj = (JSONObject) shape;
                if(shapeObj.containsKey("title")){
                    // A plain substring test: any method id containing "bpmn" is filtered through
                    // the whitelist, and every other id keeps all titled shapes.
                    if(methodId.contains("bpmn")){
                        List<String> bpmnShapeScope = bpmnShapeScope();
                        if(bpmnShapeScope.contains(shapeObj.getString("name"))){
                            list.add(shapeObj.getString("title"));
                        }
                    }else{
                        list.add(shapeObj.getString("title"));
                    }
                }
            }
            result.put(methodId,list);
        }
        result.remove("default");

        return result;
    }

    /**
     * Applies the same title filter as getProcessShapeTitles to a single method id, returning the
     * titles as a List in definition order.
     */
    public static List<String> getProcessShapeTypeList(String methodId){
        List<String> result = new ArrayList<>();
        JSONArray shapes = CoeDesignerUtil.getShapeDefinition(methodId);
        for(Object shape : shapes){
            JSONObject shapeObj = (JSONObject) shape;
            if(shapeObj.containsKey("title")){
                if(methodId.contains("bpmn")){
                    List<String> bpmnShapeScope = bpmnShapeScope();
                    if(bpmnShapeScope.contains(shapeObj.getString("name"))){
                        result.add(shapeObj.getString("title"));
                    }
                }else{
                    result.add(shapeObj.getString("title"));
                }
            }
        }
        return result;
    }

    /**
     * Gives the same titles as getProcessShapeTypeList, in the same order, but as a JSONArray.
     */
    public static JSONArray getProcessShapeTypeArr(String methodId){
        JSONArray result = new JSONArray();
        JSONArray shapes = CoeDesignerUtil.getShapeDefinition(methodId);
        for(Object shape : shapes){
            JSONObject shapeObj = (JSONObject) shape;
            if(shapeObj.containsKey("title")){
                if(methodId.contains("bpmn")){
                    List<String> bpmnShapeScope = bpmnShapeScope();
                    if(bpmnShapeScope.contains(shapeObj.getString("name"))){
                        result.add(shapeObj.getString("title"));
                    }
                }else{
                    result.add(shapeObj.getString("title"));
                }
            }
        }
        return result;
    }

    /**
     * Collects the new titles of all valid attributes of every method model in the category. The
     * HashSet merges titles that appear in several methods and does not keep any order.
     */
    public static Set<String> getShapeMethodAttrNames(String wsId,String methodCategory){
        Set<String> result = new HashSet<>();
        List<PALMethodModel> methodIdList = PALMethodCache.getPALMethodModelListByMethod(methodCategory);

        for(PALMethodModel methodModel : methodIdList){
            List<PALMethodAttributeModel> attributeModelList = CoeDesignerShapeAPIManager.getInstance().getAllValidShapeAttributeModels(wsId,methodModel.getId());
            for(PALMethodAttributeModel attributeModel : attributeModelList){
                result.add(attributeModel.getNewTitle());
            }
        }
        return result;
    }

    /**
     * The single-method form of getShapeMethodAttrNames, over the same valid attribute models.
     */
    public static Set<String> getProcessMethodAttrNames(String wsId,String methodId){
        Set<String> result = new HashSet<>();
        List<PALMethodAttributeModel> attributeModelList = CoeDesignerShapeAPIManager.getInstance().getAllValidShapeAttributeModels(wsId,methodId);
        for(PALMethodAttributeModel attributeModel : attributeModelList){
            result.add(attributeModel.getNewTitle());
        }
        return result;
    }


    /**
     * Reverse lookup from a title to a shape name, where the first matching definition wins. It
     * returns null when no titled shape has that title. For a bpmn method it also returns null
     * when the matching shape's name is outside the whitelist.
     */
    public static String getProcessShapeName(String methodId,String shapeTitle){
        JSONArray shapes = CoeDesignerUtil.getShapeDefinition(methodId);
        for(Object shape : shapes){
            JSONObject shapeObj = (JSONObject) shape;
            if(shapeObj.containsKey("title")){
                if(methodId.contains("bpmn")){
                    List<String> bpmnShapeScope = bpmnShapeScope();
                    if(bpmnShapeScope.contains(shapeObj.getString("name")) && shapeObj.getString("title").equals(shapeTitle)){
                        return shapeObj.getString("name");
                    }
                }else{
                    if(shapeObj.getString("title").equals(shapeTitle)){
                        return shapeObj.getString("name");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same matching as getProcessShapeName, but returns the whole definition object of the first
     * match, or null.
     */
    public static JSONObject getProcessShapeDefinition(String methodId,String shapeTitle){
        JSONArray shapes = CoeDesignerUtil.getShapeDefinition(methodId);
        for(Object shape : shapes){
            JSONObject shapeObj = (JSONObject) shape;
            if(shapeObj.containsKey("title")){
                if(methodId.contains("bpmn")){
                    List<String> bpmnShapeScope = bpmnShapeScope();
                    if(bpmnShapeScope.contains(shapeObj.getString("name")) && shapeObj.getString("title").equals(shapeTitle)){
                        return shapeObj;
                    }
                }else{
                    if(shapeObj.getString("title").equals(shapeTitle)){
                        return shapeObj;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the attributes that apply to the shape with the given title, keyed by each
     * attribute's new title. An unknown title gives an empty object, not null.
     */
    public static JSONObject getProcessShapeMethodAttr(String wsId,String methodId,String shapeTitle){
        JSONObject result = new JSONObject();
        String shapeName = ShapeUtil.getProcessShapeName(methodId, shapeTitle);

        if(shapeName == null){
            return result;
        }

        // Scope must be non-null here, because contains is called on it.
        List<PALMethodAttributeModel> attributeModelList = CoeDesignerShapeAPIManager.getInstance().getAllValidShapeAttributeModels(wsId,methodId);
        for(PALMethodAttributeModel attributeModel : attributeModelList){
            String scope = attributeModel.getScope();
            // An attribute applies when its scope text contains "*" or contains the shape name as
            // a substring. Attributes that share a new title overwrite earlier ones in the result.
            if(scope.contains("*") || "*".equals(scope) || scope.contains(shapeName)) {
                JSONObject obj = new JSONObject();
                obj.put("readonly", attributeModel.getReadonly());
                obj.put("id", attributeModel.getKey());
                obj.put("key", attributeModel.getKey());
                obj.put("scope", attributeModel.getScope());
                obj.put("name", attributeModel.getTitle());
                obj.put("title", attributeModel.getNewTitle());
                obj.put("type", attributeModel.getType());
                obj.put("ref", attributeModel.getRef());
                obj.put("groupPath", attributeModel.getGroupPath());
                result.put(attributeModel.getNewTitle(),obj);
            }
        }
        return result;
    }

    /**
     * Here the caller passes the shape name directly, and attributes come from
     * getValidAndUseAttributeModels for the shape method and method id together. The same scope
     * filter is applied again to that list.
     */
    public static JSONObject getProcessUseShapeMethodAttrByShapeName(String wsId,String shapeMethod,String methodId,String shapeName){
        JSONObject result = new JSONObject();

        List<PALMethodAttributeModel> attributeModelList = CoeDesignerShapeAPIManager.getInstance().getValidAndUseAttributeModels(wsId,shapeMethod,shapeName,methodId);
        for(PALMethodAttributeModel attributeModel : attributeModelList){
            String scope = attributeModel.getScope();
            if(scope.contains("*") || "*".equals(scope) || scope.contains(shapeName)) {

                JSONObject obj = new JSONObject();
                obj.put("readonly", attributeModel.getReadonly());
                obj.put("id", attributeModel.getKey());
                obj.put("key", attributeModel.getKey());
                obj.put("scope", attributeModel.getScope());
                obj.put("name", attributeModel.getTitle());
                obj.put("title", attributeModel.getNewTitle());
                obj.put("type", attributeModel.getType());
                obj.put("ref", attributeModel.getRef());
                obj.put("groupPath", attributeModel.getGroupPath());
                // Keying by attribute key keeps two attributes that share a new title, unlike
                // getProcessShapeMethodAttr.
                result.put(attributeModel.getKey(),obj);
            }

        }
        return result;
    }

    /**
     * Scans every valid attribute of the method for the given key and fills one flat object from
     * it. The result also carries "value", and "pid" repeats the group path. If several attributes
     * share the key, the last one wins; if none match, an empty object is returned.
     */
    public static JSONObject getProcessShapeMethodAttrById(String wsId,String methodId,String attrId){
        JSONObject result = new JSONObject();
        List<PALMethodAttributeModel> attributeModelList = CoeDesignerShapeAPIManager.getInstance().getAllValidShapeAttributeModels(wsId,methodId);
        for(PALMethodAttributeModel attributeModel : attributeModelList){
            if(attrId.equals(attributeModel.getKey())){
                result.put("readonly",attributeModel.getReadonly());
                result.put("pid",attributeModel.getGroupPath());
                result.put("id",attributeModel.getKey());
                result.put("key",attributeModel.getKey());
                result.put("scope",attributeModel.getScope());
                result.put("name",attributeModel.getTitle());
                result.put("title",attributeModel.getNewTitle());
                result.put("type",attributeModel.getType());
                result.put("ref",attributeModel.getRef());
                result.put("value",attributeModel.getValue());
                result.put("groupPath",attributeModel.getGroupPath());
            }
        }

        return result;
    }


}
