// Stand-in for the platform: the sessions of signed-in users (rows of SYS_SESSION).
package com.evvalio.bpms.commons.session;

import com.evvalio.bpms.util.DBSql;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

public class SessionImpl {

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
}
