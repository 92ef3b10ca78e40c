/*
 * Checks the refusals and edge rules beneath the notification jobs, reusing the helpers and user
 * setup of NotificationJobsTest, so it runs against the same host data and caches. Error answers
 * are read through msg, since data would fail the test on any result other than ok.
 */
package com.evvalio.apps.notification;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.evvalio.apps.notification.cache.ActiveNotificationMessageCache;
import com.evvalio.apps.notification.model.NotificationMessageModel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Timestamp;

import static com.evvalio.apps.notification.NotificationJobsTest.call;
import static com.evvalio.apps.notification.NotificationJobsTest.cmd;
import static com.evvalio.apps.notification.NotificationJobsTest.data;
import static com.evvalio.apps.notification.NotificationJobsTest.register;
import static com.evvalio.apps.notification.NotificationJobsTest.send;
import static com.evvalio.apps.notification.NotificationJobsTest.unread;
import static com.evvalio.host.HostTestSupport.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The rules and error paths that the notification jobs rest on. */
class NotificationRulesTest {

    @BeforeAll
    static void users() {
        // Reuses the user setup so notif_u1 and notif_u2 exist even when this class runs alone.
        NotificationJobsTest.users();
    }

    /**
     * Reads the msg field without checking result, so it serves refusals that data would reject.
     */
    static String msg(String body) {
        return JSON.parseObject(body).getString("msg");
    }

    @Test
    void unknownSystemNameOrMessageIsRefused() {
        assertEquals("未找到注册信息", msg(call("sendMessage", "systemName", "notif-none", "targetIds", "admin", "content", "x")));
        assertEquals("[notif-none]未注册", msg(call("queryUnreadMessageCountBySysName", "systemName", "notif-none")));
        assertEquals("未找到通知消息", msg(cmd("load_message_detail", "id", "notif-no-id", "registerId", "x", "readed", "false")));
    }

    @Test
    void targetsAreSplitOnSpacesAndCutAtTheBar() {
        register("notif-targets");
        // Targets split on spaces, so the double space adds no empty target, and the repeated
        // notif_u2 gives one message; the part after the bar is cut off, so the ids array holds
        // exactly 2 entries.
        JSONArray ids = data(call("sendMessage", "systemName", "notif-targets", "targetIds", "notif_u1|d1  notif_u2 notif_u2", "content", "t"))
                .getJSONArray("ids");
        assertEquals(2, ids.size());
        assertEquals("notif_u1", ActiveNotificationMessageCache.getModel(ids.getString(0)).getTargetId());
        assertEquals("notif_u2", ActiveNotificationMessageCache.getModel(ids.getString(1)).getTargetId());
        // The bar is cut for a single target too.
        assertEquals("notif_u1", ActiveNotificationMessageCache.getModel(send("notif-targets", "notif_u1|d1", "one")).getTargetId());
    }

    @Test
    void noOneReadsAnotherUsersMessage() {
        String reg = register("notif-other");
        String id = send("notif-other", "notif_u2", "private");
        // The default session gets not-found for a message addressed to notif_u2, and the message
        // stays unread.
        assertEquals("未找到通知消息", msg(cmd("load_message_detail", "id", id, "registerId", reg, "readed", "false")));
        assertFalse(ActiveNotificationMessageCache.getModel(id).isReaded());
        assertEquals(1, data(get("/r/w?sid=notif_u2-sid&cmd=com.evvalio.apps.notification_load_unread_msg_amount")).getIntValue("amount"));
    }

    @Test
    void storeSettingOfANewRegistrationKeepsItOpen() {
        String reg = register("notif-newstore");
        // Turning storing on for a fresh registration must not close its service, so sending still
        // counts one unread.
        data(cmd("change_server_store_status", "registerId", reg, "isStore", "true"));
        send("notif-newstore", "admin", "still open");
        assertEquals(1, unread("notif-newstore"));
    }

    @Test
    void oldMessageOfAGoneRegistrationIsDropped() {
        // Puts straight into the active cache a message whose registerId no registration holds,
        // created 13 × 3600 × 1000 = 46,800,000 ms ago.
        NotificationMessageModel m = new NotificationMessageModel();
        m.setId("notif-gone");
        m.setRegisterId("_gone");
        m.setAppId("notif-gone-app");
        m.setTargetId("admin");
        m.setCreateTime(new Timestamp(System.currentTimeMillis() - 13 * 3600 * 1000L));
        ActiveNotificationMessageCache.putModel(m, false);
        // Loading the unread list leaves this message out and removes it from the cache as well.
        assertFalse(data(cmd("load_unread_msg")).getJSONArray("list").toJSONString().contains("notif-gone"));
        assertNull(ActiveNotificationMessageCache.getModel("notif-gone"));
    }
}
