// Stand-in for the platform: the commands to a user's mobile devices; no push is sent, each command is recorded in table EMM_DEVICE_CMD.
package com.evvalio.emm.commons;

import com.evvalio.bpms.util.DBSql;

import java.sql.Timestamp;

public class DeviceControl {
    /** tells the user's devices that the notification message was read */
    public static void readNotification(String uid, String messageId) {
        DBSql.update("INSERT INTO EMM_DEVICE_CMD (USERID, CMD, TARGETID, CREATETIME) VALUES (?,?,?,?)",
                uid, "readNotification", messageId, new Timestamp(System.currentTimeMillis()));
    }
}
