// Stand-in for the platform: an add-on registration (a class implementing AddOnsInterface).
package com.evvalio.apps.resource.plugin.profile;

public class AddOnsPluginProfile extends AWSPluginProfile {
    private final String className;

    public AddOnsPluginProfile(String className) {
        this.className = className;
    }

    /** with a title and a (stand-in unused) further setting */
    public AddOnsPluginProfile(String className, String title, String setting) {
        this(className);
    }

    public String getClassName() {
        return className;
    }
}
