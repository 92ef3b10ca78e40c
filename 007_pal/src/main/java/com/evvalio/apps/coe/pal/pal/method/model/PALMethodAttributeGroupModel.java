/*
 * Serializable bean for one attribute group of a modeling method: a name, an optional parentName,
 * a description, the owning AppContext and a lastModified long.
 */
package com.evvalio.apps.coe.pal.pal.method.model;

import com.evvalio.apps.resource.AppContext;
import com.alibaba.fastjson.annotation.JSONField;
import java.io.Serializable;

/**
 * 建模方法的属性分组，读于diagram.attribute.xml的group元素
 */
public class PALMethodAttributeGroupModel implements Serializable {
    private String name;
    /**
     * parentName is a plain name string, so a group refers to its parent by name, not by object.
     */
    private String parentName;
    private String desc;
    private AppContext app;
    /**
     * A primitive long, so an unset value is 0.
     */
    private long lastModified;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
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
