// Stand-in for the platform: the name of a process version as shown to a user, and of a version status
// (-1 stopped, 0 designing, 1 in use).
package com.evvalio.bpms.bpmn.engine.cache.util;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;

public class ProcessDefVersionUtil {

    public static String getProcessNameOfVersion(String lang, ProcessDefinition def) {
        return def == null ? "" : def.getName() + " V" + def.getVersionNo();
    }

    public static String getVersionName(int status) {
        if (status == -1) {
            return "已停用";
        } else if (status == 1) {
            return "已发布";
        }
        return "设计中";
    }
}
