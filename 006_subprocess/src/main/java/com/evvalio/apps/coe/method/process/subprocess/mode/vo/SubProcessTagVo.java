/*
 * Name and id of a model picked in the tree selector.
 */
package com.evvalio.apps.coe.method.process.subprocess.mode.vo;

/**
 * 模型树型选择框选中的模型标签
 */
public class SubProcessTagVo {

    private String name;
    private String id;

    /**
     * Takes name before id, and both are Strings, so swapped arguments compile without error.
     */
    public SubProcessTagVo(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
