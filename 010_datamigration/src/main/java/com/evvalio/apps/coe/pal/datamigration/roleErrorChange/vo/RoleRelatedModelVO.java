/*
 * Holds one link between a current shape and a related element of a model, as three name and id
 * pairs. All six values are given to the constructor and exposed through plain getters and
 * setters, and the object is Serializable so it can be passed or stored as a unit.
 */
package com.evvalio.apps.coe.pal.datamigration.roleErrorChange.vo;

import com.evvalio.bpms.util.UUIDGener;

import java.io.Serializable;

/**
 * 角色的关联元素
 */
public class RoleRelatedModelVO implements Serializable {
    /**
     * Fixed at 1, so serialized copies match this class only while the field set stays compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Assigned from UUIDGener.getObjectId() during field initialisation, before the constructor
     * body runs, and no getter or setter here reads or changes it.
     */
    private String id = UUIDGener.getObjectId();

    private String currShapeName; // 当前节点名称
    private String currShapeId; // 当前节点id

    private String modelName; // 模型名称
    private String shapeName; // 关联元素名称
    private String modelId; // 模型Id
    private String shapeId; // 关联元素Id



    /**
     * The parameter order mixes names and ids (modelName and shapeName come before modelId and
     * shapeId), and all six are Strings, so swapped arguments still compile.
     */
    public RoleRelatedModelVO(String currShapeName, String currShapeId, String modelName, String shapeName,
                              String modelId, String shapeId) {
        this.currShapeName = currShapeName;
        this.currShapeId = currShapeId;
        this.modelName = modelName;
        this.shapeName = shapeName;
        this.modelId = modelId;
        this.shapeId = shapeId;
    }

    public String getCurrShapeName() {
        return currShapeName;
    }

    public void setCurrShapeName(String currShapeName) {
        this.currShapeName = currShapeName;
    }

    public String getCurrShapeId() {
        return currShapeId;
    }

    public void setCurrShapeId(String currShapeId) {
        this.currShapeId = currShapeId;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getShapeName() {
        return shapeName;
    }

    public void setShapeName(String shapeName) {
        this.shapeName = shapeName;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getShapeId() {
        return shapeId;
    }

    public void setShapeId(String shapeId) {
        this.shapeId = shapeId;
    }
}
