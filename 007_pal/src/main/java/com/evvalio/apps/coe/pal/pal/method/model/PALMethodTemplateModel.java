/*
 * Serializable bean for one template of a modeling method, tying a template ID and display name to
 * the owning method ID, its definition as a fastjson JSONObject and a small diagram string.
 */
package com.evvalio.apps.coe.pal.pal.method.model;

import com.alibaba.fastjson.JSONObject;
import java.io.Serializable;

/**
 * 建模方法的模板，读于method/<methodId>/template/<name>/
 */
public class PALMethodTemplateModel implements Serializable {
    private String id;
    private String methodId;
    private String name;
    /**
     * The definition is held by reference, so changes made to the returned JSONObject show up in
     * this model.
     */
    private JSONObject define;
    private String smallDiagram;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JSONObject getDefine() {
        return define;
    }

    public void setDefine(JSONObject define) {
        this.define = define;
    }

    public String getSmallDiagram() {
        return smallDiagram;
    }

    public void setSmallDiagram(String smallDiagram) {
        this.smallDiagram = smallDiagram;
    }

}
