// Stand-in for the platform: turns a parsed BPMN definition into the designer's JSON.
package com.evvalio.bpms.bpmn.modeler.io.in;

import com.evvalio.bpms.bpmn.modeler.model.Definitions;

public class BpmnToJson {
    public String getJsonString(Definitions definitions) {
        return definitions == null ? "{}" : definitions.getJson().toJSONString();
    }
}
