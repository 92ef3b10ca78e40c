// Stand-in for the platform: what an @formula is evaluated for (the user).
package com.evvalio.bpms.commons.at;

import com.evvalio.bpms.server.UserContext;

public class ExpressionContext {
    private final UserContext userContext;

    public ExpressionContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public UserContext getUserContext() {
        return userContext;
    }
}
