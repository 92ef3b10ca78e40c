// Stand-in for the platform: an add-on registration (a class implementing AddOnsInterface).
package com.evvalio.apps.resource.plugin.profile;

public class AddOnsPluginProfile extends AWSPluginProfile {
    private final String className;

    public AddOnsPluginProfile(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
