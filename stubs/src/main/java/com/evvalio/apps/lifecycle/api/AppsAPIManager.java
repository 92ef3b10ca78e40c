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

    public void sortAppByName(List<AppContext> apps) {
        apps.sort(java.util.Comparator.comparing(AppContext::getName, java.util.Comparator.nullsFirst(String::compareTo)));
    }

    /** the categories of the app's data windows (DW), in their order */
    public java.util.ArrayList<String> getCategorys(String appId) {
        java.util.ArrayList<String> l = new java.util.ArrayList<>();
        for (com.evvalio.bpms.dw.design.model.DWModel dw : com.evvalio.bpms.dw.design.cache.DWCache.getInstance().getListByApp(appId).values()) {
            if (!l.contains(dw.getCategoryName())) {
                l.add(dw.getCategoryName());
            }
        }
        return l;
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
