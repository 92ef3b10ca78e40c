/*
 * Holds the schema settings of one method for a workspace, app and language: identifiers, a
 * modification time, and four lists of category, global command, shape and function schema
 * entries. The script is not read from the stored schema field; getSchema rebuilds it on each call
 * through PALMethodSchemaUtil, which looks the method up in caches and reads these lists from the
 * cached model. The list getters never return null, so callers can iterate them directly.
 */
package com.evvalio.apps.coe.pal.pal.method.model;

import com.evvalio.apps.coe.pal.pal.method.util.PALMethodSchemaUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public final class PALMethodSchemaModel implements Serializable {

    private String id;

    private String methodId;

    private String wsId;

    private String appId;

    private String lang;

    private Long lastModified;

    /**
     * Set by setSchema and shown by toString, but not returned by getSchema.
     */
    private String schema;

    private String customSchema;

    private List<PALMethodCategorySchemaModel> categorySchemaList;

    private List<PALMethodGlobalCommandSchemaModel> globalCommandSchemaList;

    private List<PALMethodShapeSchemaModel> shapeSchemaList;

    private List<PALMethodFunctionSchemaModel> functionSchemaList;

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

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Ignores the stored schema field and builds the script anew from this model's methodId and
     * wsId, so the result follows the current user's language and the cache contents at call time;
     * it is an empty string when either cache lookup finds nothing.
     */
    public String getSchema() {
        return PALMethodSchemaUtil.getSchema(methodId, wsId);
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

    /**
     * A null or empty field yields a fresh empty list, so elements added to that result are not
     * kept; a non-empty field is returned as the same list, so changes to it do affect this model.
     * The other three list getters follow the same rule.
     */
    public List<PALMethodCategorySchemaModel> getCategorySchemaList() {
        if(CollectionUtils.isEmpty(categorySchemaList)) return new ArrayList<>();
        return categorySchemaList;
    }

    public void setCategorySchemaList(List<PALMethodCategorySchemaModel> categorySchemaList) {
        this.categorySchemaList = categorySchemaList;
    }

    public List<PALMethodGlobalCommandSchemaModel> getGlobalCommandSchemaList() {
        if(CollectionUtils.isEmpty(globalCommandSchemaList)) return new ArrayList<>();
        return globalCommandSchemaList;
    }

    public void setGlobalCommandSchemaList(List<PALMethodGlobalCommandSchemaModel> globalCommandSchemaList) {
        this.globalCommandSchemaList = globalCommandSchemaList;
    }

    public List<PALMethodShapeSchemaModel> getShapeSchemaList() {
        if(CollectionUtils.isEmpty(shapeSchemaList)) return new ArrayList<>();
        return shapeSchemaList;
    }

    public void setShapeSchemaList(List<PALMethodShapeSchemaModel> shapeSchemaList) {
        this.shapeSchemaList = shapeSchemaList;
    }

    public List<PALMethodFunctionSchemaModel> getFunctionSchemaList() {
        if(CollectionUtils.isEmpty(functionSchemaList)) return new ArrayList<>();
        return functionSchemaList;
    }

    public void setFunctionSchemaList(List<PALMethodFunctionSchemaModel> functionSchemaList) {
        this.functionSchemaList = functionSchemaList;
    }

    /**
     * Prints the stored schema field, not the script getSchema would build, and leaves out wsId
     * and the four lists.
     */
    @Override
    public String toString() {
        return "PALMethodSchemaModel{" +
                "id='" + id + '\'' +
                ", methodId='" + methodId + '\'' +
                ", appId='" + appId + '\'' +
                ", lang='" + lang + '\'' +
                ", lastModified=" + lastModified +
                ", schema='" + schema + '\'' +
                ", customSchema='" + customSchema + '\'' +
                '}';
    }
}
