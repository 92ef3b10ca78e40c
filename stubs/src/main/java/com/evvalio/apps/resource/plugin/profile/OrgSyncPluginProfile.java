// Stand-in for the platform: an app's listener of org changes (an OrgSyncListener class).
package com.evvalio.apps.resource.plugin.profile;

public class OrgSyncPluginProfile extends AWSPluginProfile {
    private final String className;
    private final String desc;

    public OrgSyncPluginProfile(String className, String desc) {
        this.className = className;
        this.desc = desc;
    }

    public String getClassName() {
        return className;
    }

    public String getDesc() {
        return desc;
    }
}
