// Stand-in for the platform: the base of a web class that acts for the session's user.
package com.evvalio.bpms.commons.mvc.view;

import com.evvalio.bpms.server.UserContext;

public class ActionWeb {
    private UserContext context;

    public ActionWeb() {
    }

    public ActionWeb(UserContext context) {
        this.context = context;
    }

    public UserContext getContext() {
        return context;
    }
}
