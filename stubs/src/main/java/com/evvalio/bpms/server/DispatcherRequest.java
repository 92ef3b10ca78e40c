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

    private static final ThreadLocal<RequestContext> CONTEXT = new ThreadLocal<>();

    /** the request being dispatched on this thread; outside a request an empty one from 127.0.0.1. The host
     *  stand-in keeps no browser headers, so the user agent is empty */
    public static RequestContext getContext() {
        RequestContext rc = CONTEXT.get();
        return rc != null ? rc : new RequestContext(new java.util.HashMap<>(), "127.0.0.1");
    }

    public static void setContext(RequestContext context) {
        CONTEXT.set(context);
    }
}
