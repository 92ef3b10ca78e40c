// Stand-in for the platform: what a form's UI component is rendered for (the record id and the user).
package com.evvalio.bpms.ui.base;

import com.evvalio.bpms.server.UserContext;

public class UIContext {
    private final UserContext userContext;
    private final String id;

    public UIContext(UserContext userContext, String id) {
        this.userContext = userContext;
        this.id = id;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    /** the id of the form's record */
    public String getId() {
        return id;
    }
}
