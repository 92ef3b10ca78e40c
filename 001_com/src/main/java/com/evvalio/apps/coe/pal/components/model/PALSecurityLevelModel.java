package com.evvalio.apps.coe.pal.components.model;

import java.io.Serializable;

/**
 * 密级：code为密级数值（字符串），name为密级名称
 */
public class PALSecurityLevelModel implements Serializable {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
