// Stand-in for the platform: the apps that the host loaded.
package com.evvalio.apps.lifecycle.api;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.host.HostRegistry;

import java.util.List;

public class AppsAPIManager {
    private static final AppsAPIManager INSTANCE = new AppsAPIManager();

    public static AppsAPIManager getInstance() {
        return INSTANCE;
    }

    public List<AppContext> getInstalledApps() {
        return HostRegistry.getApps();
    }

    /** the loaded app of the id, or null */
    public AppContext getAppContext(String appId) {
        return HostRegistry.getApp(appId);
    }

    /** a loaded app runs */
    public boolean isActive(String appId) {
        return HostRegistry.getApp(appId) != null;
    }

    /** an installed app is one the host loaded */
    public boolean isInstalled(String appId) {
        return HostRegistry.getApp(appId) != null;
    }
}
