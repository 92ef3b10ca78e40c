// Stand-in for the platform: the base of a web class that acts for the session's user.
package com.evvalio.bpms.commons.mvc.view;

import com.evvalio.bpms.server.UserContext;

public class ActionWeb {
    private UserContext context;

    /** acts for the user of the request being dispatched on this thread */
    public ActionWeb() {
        this.context = com.evvalio.bpms.server.DispatcherRequest.getUserContext();
    }

    public ActionWeb(UserContext context) {
        this.context = context;
    }

    public UserContext getContext() {
        return context;
    }

    /** the id of the app that holds this web class */
    public String getAppId() {
        com.evvalio.apps.resource.AppContext app = com.evvalio.host.HostRegistry.getAppOfClass(getClass().getName());
        return app == null ? null : app.getId();
    }

    /** the session id that the pages pass on as their sid parameter */
    public String getSIDFlag() {
        return context == null ? "" : context.getSessionId();
    }
}
