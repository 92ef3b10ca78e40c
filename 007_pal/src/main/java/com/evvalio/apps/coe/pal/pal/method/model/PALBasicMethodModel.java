/*
 * Plain serializable bean tying a methodId to a workspace and app, with its own id and a shapeSort
 * string.
 */
package com.evvalio.apps.coe.pal.pal.method.model;

import java.io.Serializable;

/**
 * 工作空间中的基础流程（预建模型的方法），缓存于PALBasicMethodCache
 */
public class PALBasicMethodModel implements Serializable {
    private String id;
    private String methodId;
    private String wsId;
    private String appId;
    /**
     * shapeSort is kept as a String; nothing in this class parses it or orders by it.
     */
    private String shapeSort;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMethodId() {
        return methodId;
    }

    public void setMethodId(String methodId) {
        this.methodId = methodId;
    }

    public String getWsId() {
        return wsId;
    }

    public void setWsId(String wsId) {
        this.wsId = wsId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getShapeSort() {
        return shapeSort;
    }

    public void setShapeSort(String shapeSort) {
        this.shapeSort = shapeSort;
    }

}
