// Stand-in for the platform: the server's addresses, from the host's settings.
package com.evvalio.sdk.local.api;

import com.evvalio.host.Host;

public class ConfAPI {
    /** http://127.0.0.1:port, without a trailing / */
    public String getPortalUrl() {
        return Host.baseUrl().replaceAll("/r/$", "");
    }

    public String getMobileUrl() {
        return getPortalUrl();
    }

    /** a server.<name> host setting, or null */
    public String getServerProperty(String name) {
        return com.evvalio.host.Host.setting("server." + name, null);
    }

    /** the server instance's name, from the host's settings (host.instance, default "host") */
    public String getInstanceName() {
        return com.evvalio.host.Host.setting("host.instance", "host");
    }
}
