// Stand-in for the platform: a custom action of the home page (a class implementing the custom-action interface).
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
