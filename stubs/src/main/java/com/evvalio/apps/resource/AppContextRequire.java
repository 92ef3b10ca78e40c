// Stand-in for the platform: one <require> of an app's manifest.
package com.evvalio.apps.resource;

public class AppContextRequire {
    private final String appId;

    public AppContextRequire(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
