// Stand-in for the platform: the sessions of signed-in users (rows of SYS_SESSION).
package com.evvalio.bpms.commons.session;

import com.evvalio.bpms.util.DBSql;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

public class SessionImpl {

    public SessionImpl() {
    }

    /** with the idle time after which a session ends (the host keeps sessions until sign-out) */
    public SessionImpl(long idleSeconds) {
    }

    /** users with a session used within the last idleSeconds: user id to session id */
    public Map<String, String> getOnline(long idleSeconds) {
        Map<String, String> online = new LinkedHashMap<>();
        Timestamp since = new Timestamp(System.currentTimeMillis() - idleSeconds * 1000);
        for (String[] row : DBSql.query("SELECT USERID, SESSIONID FROM SYS_SESSION WHERE CREATETIME>=?",
                (rs, i) -> new String[] { rs.getString(1), rs.getString(2) }, since)) {
            online.put(row[0], row[1]);
        }
        return online;
    }

    /** a new session of the user (a row of SYS_SESSION); the client type, ip and the last two arguments change nothing here */
    public com.evvalio.bpms.commons.session.model.SessionModel registerSession(String clientType, String uid, String ip, String lang, String deviceType,
            boolean isSystem, Map<String, Object> extParams) {
        String sessionId = com.evvalio.bpms.util.UUIDGener.getUUID();
        DBSql.update("INSERT INTO SYS_SESSION (SESSIONID, USERID, DEVICETYPE, LANG) VALUES (?,?,?,?)", sessionId, uid, deviceType, lang);
        return new com.evvalio.bpms.commons.session.model.SessionModel(sessionId, uid);
    }
}
