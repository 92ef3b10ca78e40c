/*
 * Serializable holder pairing a category id with its JSON content.
 */
package com.evvalio.apps.coe.pal.pal.method.model;

import com.alibaba.fastjson.JSONObject;
import java.io.Serializable;

/**
 * 方法Schema中的一个分类，内容写入Schema.addCategory
 */
public class PALMethodCategorySchemaModel implements Serializable {
    private String id;
    /**
     * A fastjson JSONObject; the setter stores the reference as given, so the caller's later
     * changes show through.
     */
    private JSONObject content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public JSONObject getContent() {
        return content;
    }

    public void setContent(JSONObject content) {
        this.content = content;
    }

}
