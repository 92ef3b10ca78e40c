// Stand-in for the platform: messages to WeChat, DingTalk and Feishu. No IM is connected: each message is
// recorded in SYS_MESSAGE_OUTBOX (MSGTYPE wechat, dingtalk, feishu).
package com.evvalio.bpms.commons.notification;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.Timestamp;

public class NotificationHelper {

    private static void record(String type, TaskInstance task, String target, String title, String content) {
        DBSql.update("INSERT INTO SYS_MESSAGE_OUTBOX (ID, MSGTYPE, MSGFROM, MSGTO, TITLE, CONTENT, CREATETIME) VALUES (?,?,?,?,?,?,?)",
                UUIDGener.getUUID(), type, task == null ? null : task.getOwner(), target, title, content, new Timestamp(System.currentTimeMillis()));
    }

    public static void sendWechatMsg(String processInstId, TaskInstance task, String target, String title, String content) {
        record("wechat", task, target, title, content);
    }

    public static void sendDingtalkMsg(String processInstId, TaskInstance task, String target, String title, String content) {
        record("dingtalk", task, target, title, content);
    }

    public static void sendFeishuMessage(String processInstId, TaskInstance task, String target, String title, String content) {
        record("feishu", task, target, title, content);
    }
}
