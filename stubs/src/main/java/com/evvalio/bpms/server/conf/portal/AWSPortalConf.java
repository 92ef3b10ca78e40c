// Stand-in for the platform: the portal's address and settings, from the host's settings; a portal.<name>
// host setting gives a property.
package com.evvalio.bpms.server.conf.portal;

import com.evvalio.host.Host;
import com.evvalio.sdk.local.SDK;

public class AWSPortalConf {
    public static String getUrl() {
        return SDK.getConfAPI().getPortalUrl();
    }

    public static String getMobileUrl() {
        return SDK.getConfAPI().getMobileUrl();
    }

    public static String getDefaultLanguage() {
        return "cn";
    }

    public static String getProperty(String name) {
        return Host.setting("portal." + name, null);
    }
}
