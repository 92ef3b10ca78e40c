// Stand-in for the platform: whether the process asset library (PAL) app is loaded.
package com.evvalio.bpms.bpmn.modeler.util.pal;

import com.evvalio.host.HostRegistry;

public class PalUtil {

    public static boolean isInstallPal() {
        return HostRegistry.getApp("com.evvalio.apps.coe.pal") != null;
    }
}
