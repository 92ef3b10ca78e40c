// Stand-in for the platform: a directory of the portal navigation, a row of SYS_NAV_DIRECTORY; a row is active
// and has no order of its own.
package com.evvalio.bpms.commons.portal.navigation.model;

public class NavigationDirectoryModel {
    private final String id;
    private final String linkUrl;
    private String systemId;

    public NavigationDirectoryModel(String id, String linkUrl) {
        this.id = id;
        this.linkUrl = linkUrl;
    }

    public String getId() {
        return id;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public int getOrderIndex() {
        return 0;
    }

    public boolean isActivity() {
        return true;
    }
}
