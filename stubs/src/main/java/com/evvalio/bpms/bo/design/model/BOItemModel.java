// Stand-in for the platform: one field of a BO (a column of its table).
package com.evvalio.bpms.bo.design.model;

public class BOItemModel {
    private String id;
    private String boModelId;
    private String name;
    private String title;
    private String columnType;
    private int length;
    private String componentId;
    private String componentSetting;

    public BOItemModel() {
    }

    public BOItemModel(String boModelId, String name, String columnType, int length) {
        this.id = boModelId + "." + name;
        this.boModelId = boModelId;
        this.name = name;
        this.title = name;
        this.columnType = columnType;
        this.length = length;
    }

    /** copies the other field's definition */
    public void setModel(BOItemModel m) {
        id = m.id;
        boModelId = m.boModelId;
        name = m.name;
        title = m.title;
        columnType = m.columnType;
        length = m.length;
        componentId = m.componentId;
        componentSetting = m.componentSetting;
    }

    public String getId() {
        return id;
    }

    public String getBoModelId() {
        return boModelId;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    /** TEXT, NUMBER or DATE */
    public String getColumnType() {
        return columnType;
    }

    public int getLength() {
        return length;
    }

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getComponentSetting() {
        return componentSetting;
    }

    public void setComponentSetting(String componentSetting) {
        this.componentSetting = componentSetting;
    }

    /** the field's tooltip: the host's fields have none */
    public String getTooltip() {
        return "";
    }

    /** whether the field may stay empty: the host's fields may */
    public boolean isNullable() {
        return true;
    }
}
