// Stand-in for the platform: an app's custom actions (an AppCustomActionInterface class) that the app
// manager offers; nothing here offers them.
package com.evvalio.apps.resource.plugin.profile;

public class AppCustomActionPluginProfile extends AWSPluginProfile {
    private final String className;

    public AppCustomActionPluginProfile(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
