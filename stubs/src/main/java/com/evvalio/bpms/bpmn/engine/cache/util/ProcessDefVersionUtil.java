// Stand-in for the platform: the name of a process version status (-1 stopped, 0 designing, 1 in use).
package com.evvalio.bpms.bpmn.engine.cache.util;

public class ProcessDefVersionUtil {
    public static String getVersionName(int status) {
        if (status == -1) {
            return "已停用";
        } else if (status == 1) {
            return "已发布";
        }
        return "设计中";
    }
}
