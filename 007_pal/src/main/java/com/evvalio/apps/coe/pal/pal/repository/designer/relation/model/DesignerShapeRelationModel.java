/*
 * A serializable bean for one relation row. It links an attribute on a shape (or on the file
 * itself when shapeId is empty) to a target shape in another file, and carries display text for
 * both ends. DesignerShapeRelationCache builds its index keys from fileId, shapeId, attrId,
 * relationFileId and relationShapeId, so these fields decide which lookups find the row.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.relation.model;

import java.io.Serializable;

/**
 * 图形（或文件）属性关联：文件fileId中图形shapeId的属性attrId关联到文件relationFileId中的图形relationShapeId，表APP_ACT_COE_PAL_SHAPE_RLAT
 */
public class DesignerShapeRelationModel implements Serializable {
    /**
     * Used as the key in DesignerShapeRelationCache, so each row needs its own id.
     */
    private String id;
    private String fileId;
    private String shapeId;
    /**
     * shapeText and relationShapeText are carried along with the IDs and take no part in any index
     * key.
     */
    private String shapeText;
    private String attrId;
    private String relationFileId;
    private String relationShapeId;
    private String relationShapeText;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getShapeId() {
        return shapeId;
    }

    public void setShapeId(String shapeId) {
        this.shapeId = shapeId;
    }

    public String getShapeText() {
        return shapeText;
    }

    public void setShapeText(String shapeText) {
        this.shapeText = shapeText;
    }

    public String getAttrId() {
        return attrId;
    }

    public void setAttrId(String attrId) {
        this.attrId = attrId;
    }

    public String getRelationFileId() {
        return relationFileId;
    }

    public void setRelationFileId(String relationFileId) {
        this.relationFileId = relationFileId;
    }

    public String getRelationShapeId() {
        return relationShapeId;
    }

    public void setRelationShapeId(String relationShapeId) {
        this.relationShapeId = relationShapeId;
    }

    public String getRelationShapeText() {
        return relationShapeText;
    }

    public void setRelationShapeText(String relationShapeText) {
        this.relationShapeText = relationShapeText;
    }

}
