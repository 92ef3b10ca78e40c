// Stand-in for the platform: the portal's address, from the host's settings.
package com.evvalio.bpms.server.conf.portal;

import com.evvalio.sdk.local.SDK;

public class AWSPortalConf {
    public static String getUrl() {
        return SDK.getConfAPI().getPortalUrl();
    }
}
