/*
 * Copies text-style attribute values, matched by attribute id alone, from a source repository to a
 * target repository during model conversion. fileAttrHandle copies the file-level property rows
 * with their values unchanged. shapeAttrHandle finds source diagram elements whose name equals the
 * given shape name. It copies the matching attribute entry onto the element that
 * ConvertShapeIdMapping pairs with each one in the target diagram definition, and stores that
 * definition. This handler writes no relation binding rows.
 */
package com.evvalio.apps.coe.pal.modelconvert.strategy.attribute.impl;

import com.evvalio.apps.coe.pal.modelconvert.cache.ConvertShapeIdMapping;
import com.evvalio.apps.coe.pal.modelconvert.constant.ConvertType;
import com.evvalio.apps.coe.pal.modelconvert.strategy.attribute.DataAttributeStrategy;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.bpms.util.UUIDGener;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextTypeAttrHandle implements DataAttributeStrategy {

    /**
     * Reads sourceRepositoryId, targetRepositoryId and attrId from the map; the attribute id also
     * serves as the property id that selects the source rows.
     */
    @Override
    public void fileAttrHandle(Map<String, Object> param) {
        String sourceRepositoryId = (String) param.get("sourceRepositoryId");
        String targetRepositoryId = (String) param.get("targetRepositoryId");
        String sourcePropertyId = (String) param.get("attrId");
        PALRepositoryPropertyDao propertyDao = new PALRepositoryPropertyDao();
        List<PALRepositoryPropertyModel> propertyList = propertyDao.getPropertysByPlid(sourceRepositoryId, sourcePropertyId);
        List<PALRepositoryPropertyModel> result = new ArrayList<>();
        // Each source row becomes one target row with a new UUID, the target repository id and
        // orderIndex 0. The value string is copied as is, without parsing.
        for (PALRepositoryPropertyModel sourcePropertyModel : propertyList) {
            PALRepositoryPropertyModel propertyModel = new PALRepositoryPropertyModel();
            propertyModel.setId(UUIDGener.getUUID());
            propertyModel.setPlId(targetRepositoryId);
            propertyModel.setPropertyId(sourcePropertyModel.getPropertyId());
            propertyModel.setPropertyName(sourcePropertyModel.getPropertyName());
            propertyModel.setPropertyValue(sourcePropertyModel.getPropertyValue());
            propertyModel.setOrderIndex(0);
            result.add(propertyModel);
        }
        propertyDao.batchInsert(result);

    }

    /**
     * Expects beforeShapeName to select source elements and a ConvertType for the shape id
     * mapping. Only the target diagram definition is edited here; nothing is written to the
     * relation table.
     */
    @Override
    public void shapeAttrHandle(Map<String, Object> param) {
        String sourceRepositoryId = (String) param.get("sourceRepositoryId");
        String targetRepositoryId = (String) param.get("targetRepositoryId");
        String attrId = (String) param.get("attrId");
        String beforeShapeName = (String) param.get("beforeShapeName");
        String afterShapeName = (String) param.get("afterShapeName");
        ConvertType convertType = (ConvertType) param.get("convertType");

        BaseModel baseModel = CoeDesignerAPIManager.getInstance().getDefinition(sourceRepositoryId, 0);
        // 获取全部定义
        String definition = baseModel.getDefinition();
        JSONObject defineJsonObj = JSONObject.parseObject(definition);
        // Elements named linker or event are dropped before the name test, so a beforeShapeName of
        // linker or event matches nothing. Each return in the forEach lambda ends the work on the
        // current element only.
        JSONObject sourceElements = defineJsonObj.getJSONObject("elements");
        // 找出特定图形
        sourceElements.keySet().stream().filter(key -> !sourceElements.getJSONObject(key).getString("name").equals("linker"))
                .filter(key -> !sourceElements.getJSONObject(key).getString("name").equals("event"))
                .filter(key -> sourceElements.getJSONObject(key).getString("name").equals(beforeShapeName))
                .forEach(key -> {
                    JSONObject sourceShape = sourceElements.getJSONObject(key);
                    if (sourceShape.containsKey("dataAttributes") && sourceShape.getJSONArray("dataAttributes") != null){
                        // 图形数据属性集合
                        JSONArray dataAttributes = sourceShape.getJSONArray("dataAttributes");
                        if (dataAttributes.size() > 0){
                            for (int i = 0; i < dataAttributes.size(); i++) {
                                JSONObject jsonObject = dataAttributes.getJSONObject(i);
                                // The first entry carrying the attribute id, in whichever group,
                                // is the one copied, because the match returns at once.
                                if (jsonObject.containsKey("attributesJsonArray")){
                                    JSONArray jsonArray = jsonObject.getJSONArray("attributesJsonArray");
                                    for (int j = 0; j < jsonArray.size(); j++) {
                                        JSONObject object = jsonArray.getJSONObject(j);
                                        // Empty objects pass this check; an object without
                                        // "id" does not match.
                                        if (object != null){
                                            // Unlike the relation handler, a match needs only the
                                            // id, so the attribute is copied whatever its type.
                                            // The target definition is reread and stored for every
                                            // matched element.
                                            if (attrId.equals(object.getString("id"))){
                                                String targetDefinition = CoeDesignerAPIManager.getInstance().getDefinition(targetRepositoryId, 0).getDefinition();
                                                JSONObject targetDefineJsonObj = JSONObject.parseObject(targetDefinition);
                                                JSONObject targetElements = targetDefineJsonObj.getJSONObject("elements");
                                                // 找出勾选流程图中的图形属性设置项
                                                JSONObject targetShape = targetElements.getJSONObject(ConvertShapeIdMapping.getInstance().getTargetShapeId(convertType, key));
                                                // Skips the element when its mapped id has no
                                                // element in the target definition.
                                                if (targetShape == null) {
                                                    return;
                                                }
                                                if (targetShape.containsKey("dataAttributes") && targetShape.getJSONArray("dataAttributes") != null){
                                                    JSONArray targetDataAttributes = targetShape.getJSONArray("dataAttributes");
                                                    // Only the first target group with an
                                                    // attributesJsonArray receives the copy, because the
                                                    // break stops the loop after it.
                                                    for (int k = 0; k < targetDataAttributes.size(); k++) {
                                                        JSONObject targetItem = targetDataAttributes.getJSONObject(k);
                                                        if (targetItem.containsKey("attributesJsonArray")) {
                                                            // 属性集合,当前图形属性
                                                            JSONArray targetItemJSONArray = targetItem.getJSONArray("attributesJsonArray");
                                                            // 删除目标图形上选中的属性,移除相同类型的属性
                                                            for (int l = 0; l < targetItemJSONArray.size(); l++) {
                                                                // Target entries are removed by id alone, whatever
                                                                // their type, before the copy is appended at the end
                                                                // of the group.
                                                                JSONObject targetObj = targetItemJSONArray.getJSONObject(l);
                                                                if (targetObj != null && targetObj.size() != 0){
                                                                    if (attrId.equals(targetObj.getString("id"))){
                                                                        targetItemJSONArray.remove(l);
                                                                    }
                                                                }
                                                            }
                                                            // 插入相同属性
                                                            JSONObject tempObj = new JSONObject();
                                                            // getBooleanValue turns a missing isRequired or
                                                            // readonly into false, and missing string fields
                                                            // become null.
                                                            tempObj.put("isRequired", object.getBooleanValue("isRequired"));
                                                            tempObj.put("ref", object.getString("ref"));
                                                            tempObj.put("readonly", object.getBooleanValue("readonly"));
                                                            tempObj.put("scope", object.getString("scope"));
                                                            tempObj.put("name", object.getString("name"));
                                                            tempObj.put("icon", object.getString("icon"));
                                                            tempObj.put("id", object.getString("id"));
                                                            tempObj.put("type", object.getString("type"));
                                                            // For type table the value is carried as a JSON
                                                            // object, so the table keeps its structure. Every
                                                            // other type goes through getString, which turns a
                                                            // non-string value into its JSON text.
                                                            if("table".equals(object.getString("type"))){
                                                                tempObj.put("value", object.getJSONObject("value"));
                                                            }else{
                                                                tempObj.put("value", object.getString("value"));
                                                            }
                                                            tempObj.put("groupPath", object.getString("groupPath"));
                                                            tempObj.put("key", object.getString("key"));
                                                            //插入
                                                            targetItemJSONArray.add(tempObj);
                                                            break;
                                                        }
                                                    }
                                                }
                                                // 设置进去
                                                targetElements.put(ConvertShapeIdMapping.getInstance().getTargetShapeId(convertType, key), targetShape);
                                                targetDefineJsonObj.put("elements", targetElements);
                                                BaseModel model = CoeDesignerAPIManager.getInstance().getDefinition(targetRepositoryId, 0);
                                                if(model == null){
                                                    model = CoeDesignerUtil.createModel(targetRepositoryId, 0);
                                                }
                                                model.setDefinition(JSONObject.toJSONString(targetDefineJsonObj));
                                                CoeDesignerAPIManager.getInstance().storeDefinition(model);
                                                return ;
                                            }
                                        }
                                    }
                                    // If the attribute is missing from this attribute group,
                                    // later groups of the shape are searched.
                                    continue ;
                                }
                            }
                            // Reached only when no group of the element holds the attribute, and
                            // the target is left unchanged for this element.
                            return ;
                        }
                    }
                });
    }
}
