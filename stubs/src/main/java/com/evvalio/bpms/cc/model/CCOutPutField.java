// Stand-in for the platform: a field of a data service's schema tree (its key, default value and data clear mode).
package com.evvalio.bpms.cc.model;

public class CCOutPutField {
    private String name;
    private String originalKey;
    private String defaultVal;
    private String dataClear;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalKey() {
        return originalKey;
    }

    public void setOriginalKey(String originalKey) {
        this.originalKey = originalKey;
    }

    public String getDefaultVal() {
        return defaultVal;
    }

    public void setDefaultVal(String defaultVal) {
        this.defaultVal = defaultVal;
    }

    public String getDataClear() {
        return dataClear;
    }

    public void setDataClear(String dataClear) {
        this.dataClear = dataClear;
    }
}
