// Stand-in for the platform: console lines go to the host's stdout/stderr; an audit entry is
// recorded as a row of SYS_AUDIT_LOG.
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.util.DBSql;

public class LogAPI {

    public void consoleInfo(String msg) {
        System.out.println(msg);
    }

    public void consoleWarn(String msg) {
        System.err.println(msg);
    }

    public void consoleErr(String msg) {
        System.err.println(msg);
    }

    /** an audit entry: channel, category, user, operation, object, info, client ip, level */
    public void audit(String channel, String category, String uid, String op, String obj, String info, String ip, Level level) {
        DBSql.update("INSERT INTO SYS_AUDIT_LOG (CHANNEL, CATEGORY, USERID, OP, OBJ, INFO, IP, LOGLEVEL) VALUES (?,?,?,?,?,?,?,?)",
                channel, category, uid, op, obj, info, ip, level == null ? null : level.name());
    }
}
