// Stand-in for the platform: whether the PAL app is installed on the server.
package com.evvalio.bpms.bpmn.modeler.util.pal;

import com.evvalio.sdk.local.SDK;

public class PalUtil {
    public static boolean isInstallPal() {
        return SDK.getAppAPI().isInstalled("com.evvalio.apps.coe.pal");
    }
}
