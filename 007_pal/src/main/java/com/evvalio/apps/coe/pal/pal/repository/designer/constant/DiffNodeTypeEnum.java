/*
 * Pairs each kind of difference node (add, delete, position, info, style) with a string code and a
 * Chinese label, and getByCode turns a code back into its constant.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.constant;

/**
 * 差异化节点类型描述
 *
 */
public enum DiffNodeTypeEnum {
    ADD("add", "新增"),
    DELETE("delete", "删除"),
    POSITION("position", "位置"),
    INFO("info", "信息"),
    STYLE("style", "样式");

    private final String code;

    private final String desc;


    DiffNodeTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Scans the five constants in declaration order and returns null for an unknown code; a null
     * code also gives null, because a constant's code is never null and equals returns false.
     */
    public static DiffNodeTypeEnum getByCode(String code) {
        for (DiffNodeTypeEnum type : values()) {
            if (type.getCode().equals(code)) {
                return type;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
