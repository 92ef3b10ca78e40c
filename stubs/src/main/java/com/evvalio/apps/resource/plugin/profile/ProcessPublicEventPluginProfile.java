// Stand-in for the platform: a listener of the engine's global process events (a ProcessPubicListener class).
package com.evvalio.apps.resource.plugin.profile;

public class ProcessPublicEventPluginProfile extends AWSPluginProfile {
    private final String className;
    private final String desc;

    public ProcessPublicEventPluginProfile(String className, String desc) {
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
