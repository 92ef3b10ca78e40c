/*
 * Serializable bean for one connection rule of a modeling method. It holds the method id, a
 * concept code, the from and to shape ids, names for the outgoing and incoming directions, the
 * owning AppContext and a lastModified long.
 */
package com.evvalio.apps.coe.pal.pal.method.model;

import com.evvalio.apps.resource.AppContext;
import com.alibaba.fastjson.annotation.JSONField;
import java.io.Serializable;

/**
 * 建模方法的连接定义，读于diagram.linker.xml的concept元素
 */
public class PALMethodLinkerModel implements Serializable {
    private String methodId;
    private String conceptCode;
    /**
     * fromShapeId and toShapeId are kept as plain ids, and nothing in this class checks that they
     * name existing shapes.
     */
    private String fromShapeId;
    private String toShapeId;
    private String outcomingName;
    /**
     * outcomingName and incomingName are separate labels for the two directions, and either is
     * null until set.
     */
    private String incomingName;
    private AppContext app;
    /**
     * A primitive long, so an unset value reads 0.
     */
    private long lastModified;

    public String getMethodId() {
        return methodId;
    }

    public void setMethodId(String methodId) {
        this.methodId = methodId;
    }

    public String getConceptCode() {
        return conceptCode;
    }

    public void setConceptCode(String conceptCode) {
        this.conceptCode = conceptCode;
    }

    public String getFromShapeId() {
        return fromShapeId;
    }

    public void setFromShapeId(String fromShapeId) {
        this.fromShapeId = fromShapeId;
    }

    public String getToShapeId() {
        return toShapeId;
    }

    public void setToShapeId(String toShapeId) {
        this.toShapeId = toShapeId;
    }

    public String getOutcomingName() {
        return outcomingName;
    }

    public void setOutcomingName(String outcomingName) {
        this.outcomingName = outcomingName;
    }

    public String getIncomingName() {
        return incomingName;
    }

    public void setIncomingName(String incomingName) {
        this.incomingName = incomingName;
    }

    // 所属应用不随模型输出为JSON
    @JSONField(serialize = false)
    public AppContext getApp() {
        return app;
    }

    public void setApp(AppContext app) {
        this.app = app;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

}
