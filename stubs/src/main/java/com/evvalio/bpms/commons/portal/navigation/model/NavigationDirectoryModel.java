// Stand-in for the platform: a directory of the portal navigation, a row of SYS_NAV_DIRECTORY.
package com.evvalio.bpms.commons.portal.navigation.model;

public class NavigationDirectoryModel {
    private final String id;
    private final String linkUrl;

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
}
