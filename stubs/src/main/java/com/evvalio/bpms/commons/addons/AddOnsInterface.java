// Stand-in for the platform: an add-on whose main page the platform opens (the host serves it at /r/addon?appId=...).
package com.evvalio.bpms.commons.addons;

import com.evvalio.bpms.server.UserContext;

public interface AddOnsInterface {
    String mainPage(UserContext me);
}
