// Stand-in for the platform: the link between a process and its PAL model. No link is kept here.
package com.evvalio.bpms.bpmn.modeler.util.pal;

public class PalAslpUtil {

    public static String queryPalIdByAwsId(String processDefId) {
        return null;
    }

    public static String openRepositoryPortalHtml(String sid, String palId) {
        return "";
    }
}
