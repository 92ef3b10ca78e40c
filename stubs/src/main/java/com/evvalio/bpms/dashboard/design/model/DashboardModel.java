// Stand-in for the platform: a dashboard (none are kept here).
package com.evvalio.bpms.dashboard.design.model;

public class DashboardModel {
    private final String id;
    private final String appId;
    private final String categoryName;

    public DashboardModel(String id, String appId, String categoryName) {
        this.id = id;
        this.appId = appId;
        this.categoryName = categoryName;
    }

    public String getId() {
        return id;
    }

    public String getDashboardId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
