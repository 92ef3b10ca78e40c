// Stand-in for the platform: where the BPMN modeler keeps a process definition's files
// (<dc root>/<appId>/bpmn/<processDefId>/).
package com.evvalio.bpms.bpmn.modeler.util;

import com.evvalio.bpms.server.fs.dc.DCUtil;

import java.io.File;

public class BPMNFileUtil {
    /** the folder of the definition's files, ending with a separator */
    public static String getBPMNFileRealpath(String appId, String processDefId) {
        return DCUtil.getPath() + appId + File.separator + "bpmn" + File.separator + processDefId + File.separator;
    }
}
