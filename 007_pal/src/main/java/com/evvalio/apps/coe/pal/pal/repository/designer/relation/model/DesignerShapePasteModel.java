/*
 * A serializable bean for one pasted-shape row: group, names, repository ID, type, message, text
 * and two string flags. Unlike DesignerShapeCopyModel it has no separate shapeId field. The shape
 * ID and the row ID are one stored value.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.relation.model;

import java.io.Serializable;

/**
 * 粘贴的图形，表APP_ACT_COE_PAL_SHAPE_PASTE
 */
public class DesignerShapePasteModel implements Serializable {
    // 粘贴的图形ID即行的ID
    private String id;
    private String shapeGroupId;
    private String shapeName;
    private String shapecategoryName;
    private String palRepositoryId;
    private String shapeType;
    /**
     * isDelete and isPaste are strings, so callers compare text values. Both are null until set.
     */
    private String isDelete;
    private String shapeMessage;
    private String isPaste;
    /**
     * shapeText and shapeMessage are separate fields, each set on its own.
     */
    private String shapeText;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Reads id. For example, after setShapeId("s1"), both getShapeId() and getId() return "s1".
     */
    public String getShapeId() {
        return id;
    }

    /**
     * Overwrites id, so whichever of setId and setShapeId runs last decides both getters' result.
     */
    public void setShapeId(String shapeId) {
        this.id = shapeId;
    }

    public String getShapeGroupId() {
        return shapeGroupId;
    }

    public void setShapeGroupId(String shapeGroupId) {
        this.shapeGroupId = shapeGroupId;
    }

    public String getShapeName() {
        return shapeName;
    }

    public void setShapeName(String shapeName) {
        this.shapeName = shapeName;
    }

    public String getShapecategoryName() {
        return shapecategoryName;
    }

    public void setShapecategoryName(String shapecategoryName) {
        this.shapecategoryName = shapecategoryName;
    }

    public String getPalRepositoryId() {
        return palRepositoryId;
    }

    public void setPalRepositoryId(String palRepositoryId) {
        this.palRepositoryId = palRepositoryId;
    }

    public String getShapeType() {
        return shapeType;
    }

    public void setShapeType(String shapeType) {
        this.shapeType = shapeType;
    }

    public String getIsDelete() {
        return isDelete;
    }

    public void setIsDelete(String isDelete) {
        this.isDelete = isDelete;
    }

    public String getShapeMessage() {
        return shapeMessage;
    }

    public void setShapeMessage(String shapeMessage) {
        this.shapeMessage = shapeMessage;
    }

    public String getIsPaste() {
        return isPaste;
    }

    public void setIsPaste(String isPaste) {
        this.isPaste = isPaste;
    }

    public String getShapeText() {
        return shapeText;
    }

    public void setShapeText(String shapeText) {
        this.shapeText = shapeText;
    }
}
