// Stand-in for the platform: a connector of the connection center (its adapter class and connector type).
package com.evvalio.apps.resource.plugin.profile;

public class CCConnectorPluginProfile extends AWSPluginProfile {
    private final String className;
    private final String type;

    public CCConnectorPluginProfile(String className, String type) {
        this.className = className;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** the name of the app that registered the connector */
    public String getName() {
        return getAppContext().getName();
    }
}
