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

    /** the request being dispatched on this thread, or null */
    public static RequestContext getContext() {
        return CONTEXT.get();
    }

    public static void setContext(RequestContext context) {
        CONTEXT.set(context);
    }
}
