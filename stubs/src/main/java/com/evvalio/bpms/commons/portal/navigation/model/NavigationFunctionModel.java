// Stand-in for the platform: a function (menu entry) of the portal navigation. SYS_NAV_FUNCTION keeps
// its id, name, link and directory; it has no icon and is active.
package com.evvalio.bpms.commons.portal.navigation.model;

public interface NavigationFunctionModel {
    String getId();

    String getFunctionName();

    String getLinkUrl();

    default String getAppId() {
        return "";
    }

    default String getDirectoryId() {
        return "";
    }

    default String getIcon64() {
        return "";
    }

    default String getIconFontCode() {
        return "";
    }

    default String getIconFontColor() {
        return "";
    }

    default String getLinkTarget() {
        return "mainFrame";
    }

    default int getOrderIndex() {
        return 0;
    }

    default boolean isActivity() {
        return true;
    }
}
