/*
 * Copies relation-type attribute values from a source repository to a target repository during
 * model conversion, at two levels. fileAttrHandle copies the file-level property rows, rebuilding
 * each stored JSON value around the target repository id, and then copies the file-level relation
 * binding rows. shapeAttrHandle finds source diagram elements whose name equals the given shape
 * name and copies the matching relation attribute entry onto the mapped element in the target
 * diagram definition, which it then stores. It then copies the shape-level binding rows, with
 * shape ids translated through ConvertShapeIdMapping. Both methods take their inputs from the same
 * parameter map keys.
 */
package com.evvalio.apps.coe.pal.modelconvert.strategy.attribute.impl;

import com.evvalio.apps.coe.pal.modelconvert.cache.ConvertShapeIdMapping;
import com.evvalio.apps.coe.pal.modelconvert.constant.ConvertType;
import com.evvalio.apps.coe.pal.modelconvert.model.RelationAttributeModel;
import com.evvalio.apps.coe.pal.modelconvert.strategy.attribute.DataAttributeStrategy;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 关联类型属性策略
 */
public class RelationTypeAttrHandle implements DataAttributeStrategy {

    /**
     * Expects sourceRepositoryId, targetRepositoryId and attrId as strings in the map, since the
     * casts throw ClassCastException for other types. Runs two independent copies, property rows
     * first and relation rows second, each written with one batch insert.
     */
    @Override
    public void fileAttrHandle(Map<String, Object> param) {
        String sourceRepositoryId = (String) param.get("sourceRepositoryId");
        String targetRepositoryId = (String) param.get("targetRepositoryId");
        String attrId = (String) param.get("attrId");
        PALRepositoryPropertyDao propertyDao = new PALRepositoryPropertyDao();
        // Each source property row for this attribute id yields exactly one new row for the
        // target.
        List<PALRepositoryPropertyModel> propertyModels = propertyDao.getPropertysByPlid(sourceRepositoryId, attrId);
        List<PALRepositoryPropertyModel> batchList = new ArrayList<>();
        for (PALRepositoryPropertyModel propertyModel : propertyModels) {
            PALRepositoryPropertyModel model = new PALRepositoryPropertyModel();
            // A fresh UUID keeps the copy apart from the source row, which is left in place;
            // orderIndex is reset to 0 on every copy.
            model.setId(UUIDGener.getUUID());
            model.setPlId(targetRepositoryId);
            model.setPropertyId(propertyModel.getPropertyId());
            model.setPropertyName(propertyModel.getPropertyName());
            // The stored value is parsed and rebuilt rather than copied as text. The first
            // constructor argument becomes the target repository id, while shapeId, shapeText,
            // attrId, relationFileId, relationShapeId, relationShapeText and groupPath keep their
            // source values. Keys absent from the stored JSON come back as null from getString.
            JSONObject relationObj = JSONObject.parseObject(propertyModel.getPropertyValue());
            RelationAttributeModel relationAttributeModel = new RelationAttributeModel(
                    targetRepositoryId
                    , relationObj.getString("shapeId")
                    , relationObj.getString("shapeText")
                    , relationObj.getString("attrId")
                    , relationObj.getString("relationFileId")
                    , relationObj.getString("relationShapeId")
                    , relationObj.getString("relationShapeText")
                    , relationObj.getString("groupPath"));
            model.setPropertyValue(relationAttributeModel.toJSONObject().toJSONString());
            model.setOrderIndex(0);
            batchList.add(model);
        }
        propertyDao.batchInsert(batchList);

        // This pass covers relation binding rows. Keeping only rows with an empty shapeId limits
        // it to file-level bindings, because shapeAttrHandle takes the rows that have a shape id.
        DesignerShapeRelationDao shapeRelationDao = new DesignerShapeRelationDao();
        // 获取源对象的所有绑定关系
        List<DesignerShapeRelationModel> sourceRelationModelList = shapeRelationDao.getModelListByFileId(sourceRepositoryId);
        // 过滤出属性id为指定id和图形id 为空的数据
        sourceRelationModelList = sourceRelationModelList
                .stream()
                .filter(model -> UtilString.isEmpty(model.getShapeId()))
                .filter(model -> attrId.equals(model.getAttrId()))
                // 过滤出已经绑定的属性关系
                .filter(
                        model -> !"00000000-0000-0000-0000-000000000000".equals(model.getRelationFileId())
                                && !"00000000-0000-0000-0000-000000000000".equals(model.getRelationShapeId())
                ).collect(Collectors.toList());
        // Each surviving row becomes a new model with a new id and the target file id; the empty
        // shapeId and the attribute and related fields are carried over unchanged.
        List<DesignerShapeRelationModel> result = new ArrayList<>();
        for (DesignerShapeRelationModel relationModel : sourceRelationModelList) {
            DesignerShapeRelationModel targetRelationModel = new DesignerShapeRelationModel();
            targetRelationModel.setId(UUIDGener.getUUID());
            targetRelationModel.setFileId(targetRepositoryId);
            targetRelationModel.setShapeId(relationModel.getShapeId());
            targetRelationModel.setShapeText(relationModel.getShapeText());
            targetRelationModel.setAttrId(relationModel.getAttrId());
            targetRelationModel.setRelationFileId(relationModel.getRelationFileId());
            targetRelationModel.setRelationShapeId(relationModel.getRelationShapeId());
            targetRelationModel.setRelationShapeText(relationModel.getRelationShapeText());
            result.add(targetRelationModel);
        }
        // No shape id translation is needed here, because the filter guarantees these rows have no
        // shape id.
        shapeRelationDao.barchInsert(result);
    }

    /**
     * Expects beforeShapeName, which is the element name to match in the source diagram, and a
     * ConvertType that selects the shape id mapping, besides the three ids. Edits the target
     * diagram definition first, then copies the shape-level relation binding rows.
     */
    @Override
    public void shapeAttrHandle(Map<String, Object> param) {
        String sourceRepositoryId = (String) param.get("sourceRepositoryId");
        String targetRepositoryId = (String) param.get("targetRepositoryId");
        String attrId = (String) param.get("attrId");
        String beforeShapeName = (String) param.get("beforeShapeName");
        ConvertType convertType = (ConvertType) param.get("convertType");

        // The definition text is JSON whose elements object has keys that are passed to
        // ConvertShapeIdMapping as shape ids.
        BaseModel baseModel = CoeDesignerAPIManager.getInstance().getDefinition(sourceRepositoryId, 0);
        // 获取全部定义
        String definition = baseModel.getDefinition();
        JSONObject defineJsonObj = JSONObject.parseObject(definition);
        // Elements named linker or event are dropped before the name test, so a beforeShapeName of
        // linker or event matches nothing.
        JSONObject sourceElements = defineJsonObj.getJSONObject("elements");
        // 找出特定图形
        sourceElements.keySet().stream().filter(key -> !sourceElements.getJSONObject(key).getString("name").equals("linker"))
                .filter(key -> !sourceElements.getJSONObject(key).getString("name").equals("event"))
                .filter(key -> sourceElements.getJSONObject(key).getString("name").equals(beforeShapeName))
                .forEach(key -> {
                    // Inside forEach, each return ends the work on the current element only, and
                    // the stream moves on to the next matching element.
                    JSONObject sourceShape = sourceElements.getJSONObject(key);
                    if (sourceShape.containsKey("dataAttributes") && sourceShape.getJSONArray("dataAttributes") != null) {
                        // 图形数据属性集合
                        JSONArray dataAttributes = sourceShape.getJSONArray("dataAttributes");
                        if (dataAttributes.size() > 0) {
                            for (int i = 0; i < dataAttributes.size(); i++) {
                                JSONObject jsonObject = dataAttributes.getJSONObject(i);
                                if (jsonObject.containsKey("attributesJsonArray")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("attributesJsonArray");
                                    for (int j = 0; j < jsonArray.size(); j++) {
                                        JSONObject object = jsonArray.getJSONObject(j);
                                        // Empty placeholder entries are skipped; an entry without
                                        // "id" does not match.
                                        if (object != null && object.size() != 0) {
                                            // A match needs both the id and the type relation. The
                                            // target definition is then read afresh and stored for
                                            // every matched element, so edits from earlier
                                            // elements are already in place when later ones are
                                            // handled.
                                            if (attrId.equals(object.getString("id")) && "relation".equals(object.getString("type"))) {
                                                String targetDefinition = CoeDesignerAPIManager.getInstance().getDefinition(targetRepositoryId, 0).getDefinition();
                                                JSONObject targetDefineJsonObj = JSONObject.parseObject(targetDefinition);
                                                JSONObject targetElements = targetDefineJsonObj.getJSONObject("elements");
                                                // 找出勾选流程图中的图形属性设置项
                                                JSONObject targetShape = targetElements.getJSONObject(ConvertShapeIdMapping.getInstance().getTargetShapeId(convertType, key));
                                                // A source element with no counterpart in the target
                                                // elements is skipped without touching the target.
                                                if (targetShape == null) {
                                                    return;
                                                }
                                                if (targetShape.containsKey("dataAttributes") && targetShape.getJSONArray("dataAttributes") != null) {
                                                    JSONArray targetDataAttributes = targetShape.getJSONArray("dataAttributes");
                                                    // Only the first target group that has an
                                                    // attributesJsonArray receives the copy, because the
                                                    // break stops the loop. A target element without
                                                    // such a group is still written back, unchanged.
                                                    for (int k = 0; k < targetDataAttributes.size(); k++) {
                                                        JSONObject targetItem = targetDataAttributes.getJSONObject(k);
                                                        if (targetItem.containsKey("attributesJsonArray")) {
                                                            // 属性集合,当前图形属性
                                                            JSONArray targetItemJSONArray = targetItem.getJSONArray("attributesJsonArray");
                                                            // 删除目标图形上选中的属性,移除相同类型的属性
                                                            for (int l = 0; l < targetItemJSONArray.size(); l++) {
                                                                // Entries matching on both id and relation type are
                                                                // removed, so the copy appended below sits at the
                                                                // end of the group.
                                                                JSONObject targetObj = targetItemJSONArray.getJSONObject(l);
                                                                if (targetObj != null && targetObj.size() != 0) {
                                                                    if (attrId.equals(targetObj.getString("id")) && "relation".equals(targetObj.getString("type"))) {
                                                                        targetItemJSONArray.remove(l);
                                                                    }
                                                                }
                                                            }
                                                            // 插入相同属性
                                                            JSONObject tempObj = new JSONObject();
                                                            // getBooleanValue turns a missing isRequired or
                                                            // readonly into false, and missing string fields
                                                            // become null. Because value is read with getString,
                                                            // a non-string value is stored as its JSON text.
                                                            tempObj.put("isRequired", object.getBooleanValue("isRequired"));
                                                            tempObj.put("ref", object.getString("ref"));
                                                            tempObj.put("readonly", object.getBooleanValue("readonly"));
                                                            tempObj.put("scope", object.getString("scope"));
                                                            tempObj.put("name", object.getString("name"));
                                                            tempObj.put("icon", object.getString("icon"));
                                                            tempObj.put("id", object.getString("id"));
                                                            tempObj.put("type", object.getString("type"));
                                                            tempObj.put("value", object.getString("value"));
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
                                                // The target model is looked up again. If the lookup
                                                // returns null, CoeDesignerUtil creates one for the
                                                // same id and 0, and the whole edited definition is
                                                // serialised into it and stored.
                                                BaseModel model = CoeDesignerAPIManager.getInstance().getDefinition(targetRepositoryId, 0);
                                                if (model == null) {
                                                    model = CoeDesignerUtil.createModel(targetRepositoryId, 0);
                                                }
                                                model.setDefinition(JSONObject.toJSONString(targetDefineJsonObj));
                                                CoeDesignerAPIManager.getInstance().storeDefinition(model);
                                                return;
                                            }
                                        }
                                    }
                                    // Reached when the first group with an attributesJsonArray
                                    // lacks the attribute. Later groups of this element are never
                                    // searched, so an attribute held in a later group is not
                                    // copied.
                                    return;
                                }
                            }
                            return;
                        }
                    }
                });

        // 已选文件中该属性关联的属性信息，需转换
        DesignerShapeRelationDao shapeRelationDao = new DesignerShapeRelationDao();
        // 属性为该属性，图形id及图形名称不为空
        List<DesignerShapeRelationModel> shapeRelationModelList = shapeRelationDao.getModelListByFileId(sourceRepositoryId);
        // Unlike the file-level pass, rows here need both a shape id and a shape text. Rows whose
        // related file id or related shape id equals the fixed constant are excluded, as in
        // fileAttrHandle.
        shapeRelationModelList = shapeRelationModelList.stream()
                .filter(model -> attrId.equals(model.getAttrId()))
                .filter(model -> (UtilString.isNotEmpty(model.getShapeId()) && UtilString.isNotEmpty(model.getShapeText())))
                .filter(model -> !"00000000-0000-0000-0000-000000000000".equals(model.getRelationFileId())
                        && !"00000000-0000-0000-0000-000000000000".equals(model.getRelationShapeId())).collect(Collectors.toList());

        List<DesignerShapeRelationModel> result = new ArrayList<>();
        for (DesignerShapeRelationModel relationModel : shapeRelationModelList) {
            // A row whose shape id has no mapping for this ConvertType is dropped. For example, if
            // the mapping pairs s1 with t1, a row on s1 is inserted for the target file with
            // shapeId t1, while a row on an unmapped s2 is skipped.
            if (UtilString.isEmpty(ConvertShapeIdMapping.getInstance().getTargetShapeId(convertType, relationModel.getShapeId()))) {
                continue;
            }
            // The loaded source model is reused as the new row instead of being copied. Only id,
            // file id and shape id change; the following setters give each field back its own
            // value.
            relationModel.setId(UUIDGener.getUUID());
            relationModel.setFileId(targetRepositoryId);
            relationModel.setShapeId(ConvertShapeIdMapping.getInstance().getTargetShapeId(convertType, relationModel.getShapeId()));
            relationModel.setShapeText(relationModel.getShapeText());
            relationModel.setAttrId(relationModel.getAttrId());
            relationModel.setRelationFileId(relationModel.getRelationFileId());
            relationModel.setRelationShapeId(relationModel.getRelationShapeId());
            relationModel.setRelationShapeText(relationModel.getRelationShapeText());
            result.add(relationModel);
        }
        // All translated rows go in as one batch, after the target definition has been stored.
        shapeRelationDao.barchInsert(result);
    }
}
