/*
 * Mutable bean describing one modeling method: its attribute definitions, attribute groups,
 * linkers, schema strings, declared imports and the owning app context. It is Serializable and is
 * written to JSON through fastjson, where the getter annotation keeps the app context out of the
 * output. PALMethodUtil reads it from PALMethodCache by method ID and treats imports as a
 * comma-separated list of method IDs.
 */
package com.evvalio.apps.coe.pal.pal.method.model;

import com.evvalio.apps.resource.AppContext;
import com.alibaba.fastjson.annotation.JSONField;
import java.io.Serializable;
import java.util.List;

/**
 * PAL建模方法：由建模插件应用注册（MethodAppManager），按方法ID缓存于PALMethodCache
 */
public class PALMethodModel implements Serializable {
    private String id;
    private List<PALMethodAttributeModel> attributes;
    private List<PALMethodAttributeGroupModel> group;
    private List<PALMethodLinkerModel> linker;
    private String schema;
    private String customSchema;
    /**
     * Comma-separated method IDs; PALMethodUtil.haveImport counts null or empty as no imports, and
     * getShapeDialog splits the value with distinct.
     */
    private String imports;
    private AppContext app;
    private List<PALMethodSpecialAttributeModel> specialAttribute;
    /**
     * Primitive, so a freshly built model reports false until setFolder is called.
     */
    private boolean folder;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<PALMethodAttributeModel> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<PALMethodAttributeModel> attributes) {
        this.attributes = attributes;
    }

    public List<PALMethodAttributeGroupModel> getGroup() {
        return group;
    }

    public void setGroup(List<PALMethodAttributeGroupModel> group) {
        this.group = group;
    }

    public List<PALMethodLinkerModel> getLinker() {
        return linker;
    }

    public void setLinker(List<PALMethodLinkerModel> linker) {
        this.linker = linker;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getCustomSchema() {
        return customSchema;
    }

    public void setCustomSchema(String customSchema) {
        this.customSchema = customSchema;
    }

    public String getImports() {
        return imports;
    }

    public void setImports(String imports) {
        this.imports = imports;
    }

    // 所属应用不随模型输出为JSON
    @JSONField(serialize = false)
    public AppContext getApp() {
        return app;
    }

    public void setApp(AppContext app) {
        this.app = app;
    }

    public List<PALMethodSpecialAttributeModel> getSpecialAttribute() {
        return specialAttribute;
    }

    public void setSpecialAttribute(List<PALMethodSpecialAttributeModel> specialAttribute) {
        this.specialAttribute = specialAttribute;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

}
