/*
 * Carries an upstream or downstream process outside the chosen range: its id and name, a process
 * name, and an attribute id and name. Only the constructor and setters touch these fields.
 */
package com.evvalio.apps.coe.method.process.subprocess.mode.vo;

/**
 * 不在所选范围内的上游或下游流程
 */
public class LeadAndRearNotInRangeNodeVo {

    private String id;
    private String name;
    private String processName;
    private String attrId;
    private String attrName;

    /**
     * All five parameters are Strings, so arguments passed in the wrong order still compile. Keep
     * the order id, name, processName, attrId, attrName.
     */
    public LeadAndRearNotInRangeNodeVo(String id, String name, String processName, String attrId, String attrName) {
        this.id = id;
        this.name = name;
        this.processName = processName;
        this.attrId = attrId;
        this.attrName = attrName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getAttrId() {
        return attrId;
    }

    public void setAttrId(String attrId) {
        this.attrId = attrId;
    }

    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }
}
