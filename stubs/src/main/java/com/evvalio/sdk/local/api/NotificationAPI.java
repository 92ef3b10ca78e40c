// Stand-in for the platform: mail and SMS are not sent. Each message is recorded as a row of
// SYS_MESSAGE_OUTBOX (MSGTYPE mail, sms or message).
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.Timestamp;

public class NotificationAPI {

    /** a mail to one or more addresses (separated by ;); recorded at once */
    public void sendEMailAsync(String from, String to, String cc, String title, String content) {
        record("mail", from, to, cc, title, content);
    }

    /** an SMS to a mobile number */
    public void sendSMS(String mobile, String content) {
        record("sms", "", mobile, "", "", content);
    }

    /** a system notification from sender to users (separated by spaces); recorded with MSGTYPE message and the level as its title */
    public boolean sendMessage(String sender, String to, String content, String level) {
        record("message", sender, to, "", level, content);
        return true;
    }

    private void record(String type, String from, String to, String cc, String title, String content) {
        DBSql.update("INSERT INTO SYS_MESSAGE_OUTBOX (ID, MSGTYPE, MSGFROM, MSGTO, MSGCC, TITLE, CONTENT, CREATETIME) VALUES (?,?,?,?,?,?,?,?)",
                UUIDGener.getUUID(), type, from, to, cc, title, content, new Timestamp(System.currentTimeMillis()));
    }

    /** a system notification at the default level */
    public boolean sendMessage(String sender, String to, String content) {
        return sendMessage(sender, to, content, "info");
    }
}
