// Stand-in for the platform: the user of the request that the host is dispatching on this thread.
package com.evvalio.bpms.server;

public class DispatcherRequest {
    private static final ThreadLocal<UserContext> CURRENT = new ThreadLocal<>();

    /** the request being dispatched; the host stand-in keeps no browser headers, so the user agent is empty */
    public static DispatcherRequest getContext() {
        return new DispatcherRequest();
    }

    public String getUserAgent() {
        return "";
    }

    public static UserContext getUserContext() {
        return CURRENT.get();
    }

    public static void setUserContext(UserContext me) {
        CURRENT.set(me);
    }
}
