/*
 * Serializable, cloneable bean describing one extended attribute of a modeling method: its key,
 * title, type, default value, ref, grouping, scope and display flags, plus the owning app.
 * PalManageUtil reads type and ref to build display text, and clone lets callers adjust per-use
 * fields on a separate copy.
 */
package com.evvalio.apps.coe.pal.pal.method.model;

import com.evvalio.apps.resource.AppContext;
import com.alibaba.fastjson.annotation.JSONField;
import java.io.Serializable;

/**
 * 建模方法的扩展属性，读于diagram.attribute.xml的attribute元素
 */
public class PALMethodAttributeModel implements Serializable, Cloneable {
    private String key;
    private String title;
    /**
     * Types checked in PalManageUtil include relation and awsorg, whose ref is JSON;
     * PalManageUtil.getMethodAttrTypeMap lists the selectable types.
     */
    private String type;
    private String value;
    /**
     * For relation attributes, ref holds a method key with |-separated method ids and an optional
     * type key looked up in the relation type map; for awsorg, it holds a type key.
     */
    private String ref;
    private String groupPath;
    private String scope;
    private String desc;
    private String newTitle;
    /**
     * sort is a String, unlike the int index below.
     */
    private String sort;
    private AppContext app;
    private long lastModified;
    private boolean readonly;
    /**
     * Accessors are getIsValid and setIsValid, so JavaBeans tools see a property named isValid;
     * isRequired follows the same pattern, and readonly uses getReadonly.
     */
    private boolean isValid;
    /**
     * These two flags are Boolean objects, so they can be null to mean not set, unlike the
     * primitive flags around them.
     */
    private Boolean bpmFileShow;
    private Boolean bpmShapeShow;
    private boolean isRequired;
    private boolean use;
    // 属性在方法定义中的顺序
    private int index;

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

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getGroupPath() {
        return groupPath;
    }

    public void setGroupPath(String groupPath) {
        this.groupPath = groupPath;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getNewTitle() {
        return newTitle;
    }

    public void setNewTitle(String newTitle) {
        this.newTitle = newTitle;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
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

    public boolean getReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean getIsValid() {
        return isValid;
    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    public Boolean getBpmFileShow() {
        return bpmFileShow;
    }

    public void setBpmFileShow(Boolean bpmFileShow) {
        this.bpmFileShow = bpmFileShow;
    }

    public Boolean getBpmShapeShow() {
        return bpmShapeShow;
    }

    public void setBpmShapeShow(Boolean bpmShapeShow) {
        this.bpmShapeShow = bpmShapeShow;
    }

    public boolean getIsRequired() {
        return isRequired;
    }

    public void setIsRequired(boolean isRequired) {
        this.isRequired = isRequired;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean getUse() {
        return use;
    }

    public void setUse(boolean use) {
        this.use = use;
    }

    /**
     * 复制一份属性，调用方在副本上设置use、sort、newTitle，不改缓存中的定义
     */
    @Override
    public PALMethodAttributeModel clone() {
        try {
            // Object.clone makes a shallow copy: primitives are copied, and every reference field,
            // including app, points to the same object as in the original.
            return (PALMethodAttributeModel) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable, since Object.clone only throws for
            // classes that do not.
            throw new IllegalStateException(e);
        }
    }

}
