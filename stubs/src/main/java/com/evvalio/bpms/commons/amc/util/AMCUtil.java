// Stand-in for the platform: an app's icon as the app center shows it.
package com.evvalio.bpms.commons.amc.util;

public class AMCUtil {
    /** the URL of the app's 16px icon */
    public static String getAppIconNoClass(String appId) {
        return "../apps/" + appId + "/img/icon16.png";
    }
}
