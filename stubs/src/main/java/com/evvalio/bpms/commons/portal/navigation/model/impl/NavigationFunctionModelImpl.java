// Stand-in for the platform: a function (menu entry) of the portal navigation, a row of SYS_NAV_FUNCTION.
package com.evvalio.bpms.commons.portal.navigation.model.impl;

public class NavigationFunctionModelImpl implements com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel {
    private final String id;
    private final String functionName;
    private String linkUrl;
    private String directoryId;

    public NavigationFunctionModelImpl(String id, String functionName, String linkUrl) {
        this.id = id;
        this.functionName = functionName;
        this.linkUrl = linkUrl;
    }

    public String getId() {
        return id;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getDirectoryId() {
        return directoryId == null ? "" : directoryId;
    }

    public void setDirectoryId(String directoryId) {
        this.directoryId = directoryId;
    }
}
