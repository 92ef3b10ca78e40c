// Stand-in for the platform: an extension that another app's ASLP receives once all apps are loaded.
package com.evvalio.apps.resource.plugin.profile;

import java.util.Map;

public class AppExtensionProfile extends AWSPluginProfile {
    private final String title;
    private final String aslp;
    private final Map<String, Object> params;

    public AppExtensionProfile(String title, String aslp, Map<String, Object> params) {
        this.title = title;
        this.aslp = aslp;
        this.params = params;
    }

    public String getTitle() {
        return title;
    }

    public String getAslp() {
        return aslp;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
