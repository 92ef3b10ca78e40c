// Stand-in for the platform: a parsed BPMN definition; here the designer JSON it was read from.
package com.evvalio.bpms.bpmn.modeler.model;

import com.alibaba.fastjson.JSONObject;

public class Definitions {
    private final JSONObject json;

    public Definitions(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
