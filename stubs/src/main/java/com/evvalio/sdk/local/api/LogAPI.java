// Stand-in for the platform: the console log, and the audit log (an entry is a row of SYS_APP_LOG; APPID is the audit's channel).
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.util.DBSql;

public class LogAPI {
    public void consoleInfo(String msg) {
        System.out.println("[info] " + msg);
    }

    public void consoleWarn(String msg) {
        System.err.println("[warn] " + msg);
    }

    public void consoleErr(String msg) {
        System.err.println("[err] " + msg);
    }

    public void audit(String channel, String catalog, String uid, String op, String objectId, String info, String ip, Level level) {
        DBSql.update("INSERT INTO SYS_APP_LOG (APPID, LOGLEVEL, MESSAGE) VALUES (?,?,?)", channel, level.name(),
                catalog + " " + uid + " " + op + " " + objectId + " " + info + " " + ip);
    }

    /** an audit entry of a client (sign-in) action: channel, user, operation, object, info, client ip, level */
    public void auditClient(String channel, String uid, String op, String objectId, String info, String ip, Level level) {
        audit(channel, "client", uid, op, objectId, info, ip, level);
    }
}
