/*
 * Immutable record of one relation-type attribute value. It ties a shape in one file, through an
 * attribute id, to a shape in another file, and it can turn its eight strings into a fastjson
 * object for output.
 */
package com.evvalio.apps.coe.pal.modelconvert.model;

import com.alibaba.fastjson.JSONObject;

/**
 * 关联类型文件属性的值
 */
public class RelationAttributeModel {

    private final String fileId;
    private final String shapeId;
    private final String shapeText;
    private final String attrId;
    private final String relationFileId;
    private final String relationShapeId;
    private final String relationShapeText;
    private final String groupPath;

    public RelationAttributeModel(String fileId, String shapeId, String shapeText, String attrId, String relationFileId,
                                  String relationShapeId, String relationShapeText, String groupPath) {
        this.fileId = fileId;
        this.shapeId = shapeId;
        this.shapeText = shapeText;
        this.attrId = attrId;
        this.relationFileId = relationFileId;
        this.relationShapeId = relationShapeId;
        this.relationShapeText = relationShapeText;
        this.groupPath = groupPath;
    }

    /**
     * Builds a new JSONObject on each call, with one key per field named exactly as the field.
     * Null fields are still put, as null values.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        obj.put("fileId", fileId);
        obj.put("shapeId", shapeId);
        obj.put("shapeText", shapeText);
        obj.put("attrId", attrId);
        obj.put("relationFileId", relationFileId);
        obj.put("relationShapeId", relationShapeId);
        obj.put("relationShapeText", relationShapeText);
        obj.put("groupPath", groupPath);
        return obj;
    }
}
