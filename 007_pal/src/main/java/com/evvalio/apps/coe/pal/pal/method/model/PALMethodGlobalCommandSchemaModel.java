/*
 * Serializable holder for one global command: an id, a key and a JSON array of content.
 */
package com.evvalio.apps.coe.pal.pal.method.model;

import com.alibaba.fastjson.JSONArray;
import java.io.Serializable;

/**
 * 方法Schema中的一个全局命令，写入Schema.addGlobalCommand
 */
public class PALMethodGlobalCommandSchemaModel implements Serializable {
    private String id;
    private String key;
    /**
     * The array reference is stored as given, so later changes to it are visible through
     * getContent.
     */
    private JSONArray content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public JSONArray getContent() {
        return content;
    }

    public void setContent(JSONArray content) {
        this.content = content;
    }

}
