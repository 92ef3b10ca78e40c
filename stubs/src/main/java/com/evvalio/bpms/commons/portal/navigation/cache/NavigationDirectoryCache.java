// Stand-in for the platform: the portal navigation's directories; none are kept here.
package com.evvalio.bpms.commons.portal.navigation.cache;

import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;

public class NavigationDirectoryCache {

    public static NavigationDirectoryModel getModel(String id) {
        return null;
    }
}
