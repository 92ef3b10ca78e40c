// Stand-in for the platform: the user of the request that the host is dispatching on this thread.
package com.evvalio.bpms.server;

public class DispatcherRequest {
    private static final ThreadLocal<UserContext> CURRENT = new ThreadLocal<>();

    public static UserContext getUserContext() {
        return CURRENT.get();
    }

    public static void setUserContext(UserContext me) {
        CURRENT.set(me);
    }
}
