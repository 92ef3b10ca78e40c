// Stand-in for the platform: a session of a signed-in user (a row of SYS_SESSION).
package com.evvalio.bpms.commons.session.model;

public class SessionModel {
    private final String sessionId;
    private final String uid;

    public SessionModel(String sessionId, String uid) {
        this.sessionId = sessionId;
        this.uid = uid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUid() {
        return uid;
    }

    private String sessionScope = "C";

    /** C: the client (portal) scope, A: the administrator's */
    public String getSessionScope() {
        return sessionScope;
    }

    public void setSessionScope(String sessionScope) {
        this.sessionScope = sessionScope;
    }
}
