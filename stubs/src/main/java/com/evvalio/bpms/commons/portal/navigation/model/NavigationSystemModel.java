// Stand-in for the platform: a system (top level) of the portal navigation, a row of SYS_NAV_SYSTEM; a row is active.
package com.evvalio.bpms.commons.portal.navigation.model;

public class NavigationSystemModel {
    private final String id;
    private final String linkUrl;
    private int orderIndex;

    public NavigationSystemModel(String id, String linkUrl) {
        this.id = id;
        this.linkUrl = linkUrl;
    }

    public String getId() {
        return id;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public boolean isActivity() {
        return true;
    }
}
