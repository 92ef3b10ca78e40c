/*
 * Serializable holder pairing a function id with its script content as a plain string.
 */
package com.evvalio.apps.coe.pal.pal.method.model;

import java.io.Serializable;

/**
 * 方法Schema中的一个自定义函数，内容原样写入Schema脚本
 */
public class PALMethodFunctionSchemaModel implements Serializable {
    private String id;
    /**
     * Stored and returned exactly as set.
     */
    private String content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
