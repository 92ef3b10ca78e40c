// Stand-in for the platform: opens a session (a row of SYS_SESSION) for a user without a password.
package com.evvalio.bpms.server;

import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

public class SSOUtil {
    public String registerClientSessionNoPassword(String uid, String lang, String ip, String deviceType) {
        String sid = UUIDGener.getUUID();
        DBSql.update("INSERT INTO SYS_SESSION (SESSIONID, USERID, DEVICETYPE, LANG) VALUES (?, ?, ?, ?)", sid, uid, deviceType, lang);
        return sid;
    }
}
