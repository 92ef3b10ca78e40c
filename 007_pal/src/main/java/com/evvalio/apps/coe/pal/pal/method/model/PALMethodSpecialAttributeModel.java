/*
 * Plain Serializable bean for one special attribute of a modeling method, holding its key, title,
 * type, value, name and width as strings plus the owning app context and a modification time. The
 * app getter is annotated so fastjson leaves the app context out of JSON, while the other
 * properties are written.
 */
package com.evvalio.apps.coe.pal.pal.method.model;

import com.evvalio.apps.resource.AppContext;
import com.alibaba.fastjson.annotation.JSONField;
import java.io.Serializable;

/**
 * 建模方法的特殊属性，读于diagram.attribute.xml的specialAttribute元素
 */
public class PALMethodSpecialAttributeModel implements Serializable {
    private String key;
    private String title;
    private String type;
    private String value;
    private String name;
    /**
     * Width is kept as text, so any unit or numeric parsing is left to whoever reads it.
     */
    private String width;
    private AppContext app;
    /**
     * A long that stays 0 until set; its unit is whatever the caller passes in.
     */
    private long lastModified;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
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
