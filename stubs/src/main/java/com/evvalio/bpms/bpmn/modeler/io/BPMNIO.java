// Stand-in for the platform: the process diagram's address; the BPMN renderer is not rebuilt, so none.
package com.evvalio.bpms.bpmn.modeler.io;

public class BPMNIO {

    public static String getBPMNDiagramUrl(String appId, String processDefId, int type, String sid, int ext) {
        return "";
    }
}
