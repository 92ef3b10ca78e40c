// Stand-in for the platform: a portal skin: the home page that the portal opens for a user.
package com.evvalio.bpms.commons.portal.skins;

import com.evvalio.bpms.server.UserContext;

public interface PortalSkinsInterface {
    String getHomePage(UserContext uc);
}
