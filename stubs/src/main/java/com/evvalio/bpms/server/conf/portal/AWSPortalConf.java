// Stand-in for the platform: the portal's address and settings, from the host's settings; a portal.<name>
// host setting gives a property.
package com.evvalio.bpms.server.conf.portal;

import com.evvalio.host.Host;
import com.evvalio.sdk.local.SDK;

public class AWSPortalConf {
    /** the portal's address, http://127.0.0.1:port */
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

    /** the server's country code (portal.location, default cn) */
    public static String getLocation() {
        return Host.setting("portal.location", "cn");
    }

    public static boolean isSecurityPwdChange() {
        return Boolean.parseBoolean(Host.setting("portal.security.pwd.change", "false"));
    }

    public static String getSecurityPwdDefault() {
        return Host.setting("portal.security.pwd.default", "1");
    }

    public static boolean isSecurityPwdComplexity() {
        return Boolean.parseBoolean(Host.setting("portal.security.pwd.complexity", "false"));
    }

    public static int getSecurityMinPwdLength() {
        return Integer.parseInt(Host.setting("portal.security.pwd.minLength", "1"));
    }

    public static int getSecurityMaxPwdLength() {
        return Integer.parseInt(Host.setting("portal.security.pwd.maxLength", "32"));
    }
}
