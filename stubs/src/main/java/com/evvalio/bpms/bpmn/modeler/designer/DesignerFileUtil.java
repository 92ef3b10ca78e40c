// Stand-in for the platform: who has checked out a BPM process definition in its designer. Nothing checks
// definitions out here, so no user, time or IP is recorded.
package com.evvalio.bpms.bpmn.modeler.designer;

import java.util.Date;

public class DesignerFileUtil {
    public static String getCheckOutUser(String appId, String processDefId) {
        return "";
    }

    public static Date getCheckOutTime(String appId, String processDefId) {
        return null;
    }

    public static String getCheckOutIP(String appId, String processDefId) {
        return "";
    }
}
