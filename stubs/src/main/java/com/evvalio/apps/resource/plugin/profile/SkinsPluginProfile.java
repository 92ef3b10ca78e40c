// Stand-in for the platform: a portal skin registration (a class extending AbstPortalSkins).
package com.evvalio.apps.resource.plugin.profile;

public class SkinsPluginProfile extends AWSPluginProfile {
    private final String className;
    private final boolean isDefault;

    public SkinsPluginProfile(String className, boolean isDefault) {
        this.className = className;
        this.isDefault = isDefault;
    }

    public String getClassName() {
        return className;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
