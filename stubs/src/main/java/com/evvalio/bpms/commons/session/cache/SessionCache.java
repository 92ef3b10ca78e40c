// Stand-in for the platform: the sessions of signed-in users, read from SYS_SESSION.
package com.evvalio.bpms.commons.session.cache;

import com.evvalio.bpms.commons.session.model.SessionModel;
import com.evvalio.bpms.util.DBSql;

import java.util.Iterator;
import java.util.List;

public class SessionCache {
    private static final SessionCache INSTANCE = new SessionCache();

    public static SessionCache getCache() {
        return INSTANCE;
    }

    public static SessionModel getModel(String sessionId) {
        List<SessionModel> l = DBSql.query("SELECT SESSIONID, USERID FROM SYS_SESSION WHERE SESSIONID=?",
                (rs, n) -> new SessionModel(rs.getString(1), rs.getString(2)), sessionId);
        return l.isEmpty() ? null : l.get(0);
    }

    public Iterator<SessionModel> iterator() {
        return DBSql.query("SELECT SESSIONID, USERID FROM SYS_SESSION", (rs, n) -> new SessionModel(rs.getString(1), rs.getString(2))).iterator();
    }
}
