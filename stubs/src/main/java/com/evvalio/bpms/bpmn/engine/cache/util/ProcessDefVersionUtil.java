// Stand-in for the platform: the name of a process version as shown to a user.
package com.evvalio.bpms.bpmn.engine.cache.util;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;

public class ProcessDefVersionUtil {

    public static String getProcessNameOfVersion(String lang, ProcessDefinition def) {
        return def == null ? "" : def.getName() + " V" + def.getVersionNo();
    }
}
