// Stand-in for the platform: the base of every profile that an app's Plugins.register returns.
package com.evvalio.apps.resource.plugin.profile;

import com.evvalio.apps.resource.AppContext;

public abstract class AWSPluginProfile {
    private AppContext appContext;

    public AppContext getAppContext() {
        return appContext;
    }

    public void setAppContext(AppContext appContext) {
        this.appContext = appContext;
    }
}
