// Stand-in for the platform: opens a session for a user without a password (a row of SYS_SESSION).
package com.evvalio.bpms.server;

import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

public class SSOUtil {

    public String registerClientSessionNoPassword(String uid, String lang, String ip, String deviceType) {
        String sid = UUIDGener.getUUID();
        DBSql.update("INSERT INTO SYS_SESSION (SESSIONID, USERID) VALUES (?, ?)", sid, uid);
        return sid;
    }
}
