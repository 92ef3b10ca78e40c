// Stand-in for the platform: opens a session for a user without a password (a row of SYS_SESSION) and closes one.
package com.evvalio.bpms.server;

import com.evvalio.bpms.commons.session.SessionImpl;
import com.evvalio.bpms.util.DBSql;

public class SSOUtil {

    /** the id of a new session of the user */
    public String registerClientSessionNoPassword(String uid, String lang, String ip, String deviceType) {
        return new SessionImpl().registerSession("web", uid, ip, lang, deviceType, false, null).getSessionId();
    }

    public boolean destroySession(String sessionId) {
        return DBSql.update("DELETE FROM SYS_SESSION WHERE SESSIONID=?", sessionId) > 0;
    }
}
