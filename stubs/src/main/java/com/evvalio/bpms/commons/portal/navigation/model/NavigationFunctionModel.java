// Stand-in for the platform: a function (menu entry) of the portal navigation.
package com.evvalio.bpms.commons.portal.navigation.model;

public interface NavigationFunctionModel {
    String getId();

    String getLinkUrl();
}
