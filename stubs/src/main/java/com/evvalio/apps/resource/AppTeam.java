// Stand-in for the platform: an app team (see AppPlatformConfig: none here).
package com.evvalio.apps.resource;

public class AppTeam {
    private final boolean valid;

    public AppTeam(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean havingNavMenuPermission(String uid, String navId) {
        return false;
    }
}
