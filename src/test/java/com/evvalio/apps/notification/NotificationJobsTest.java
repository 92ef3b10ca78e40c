/*
 * Exercises the notification center end to end through the host: commands go through cmd as page
 * requests in the default session, whose messages the tests address to admin, and ASLP methods go
 * through call or register. Each result is checked against the JSON envelope, the SQL tables or
 * the three caches. The static helpers here are shared with the rules test, which imports them.
 * Tests share one database and one set of caches, so most register their own system name to keep
 * their unread counts apart. The users notif_u1 and notif_u2 must exist before any test runs.
 */
package com.evvalio.apps.notification;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.notification.cache.ActiveNotificationMessageCache;
import com.evvalio.apps.notification.cache.HistoryNotificationMessageCache;
import com.evvalio.apps.notification.cache.NotificationCfgCache;
import com.evvalio.apps.notification.extend.NotificationAppManager;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static com.evvalio.host.HostTestSupport.aslp;
import static com.evvalio.host.HostTestSupport.aslpTyped;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.login;
import static com.evvalio.host.HostTestSupport.sid;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job of the notification center, through the host as the browser or another app calls it. */
class NotificationJobsTest {
    static final String APP = "com.evvalio.apps.notification";
    /**
     * Base of every ASLP address, so call("readMessage") targets A + "readMessage".
     */
    static final String A = "aslp://" + APP + "/";

    /**
     * Creates each test user, with session id uid + "-sid", only when no ORGUSER row has that
     * USERID, so reruns against the same database insert no duplicates; the SYS_SESSION row is
     * added only together with a new user.
     */
    @BeforeAll
    static void users() {
        for (String uid : new String[]{"notif_u1", "notif_u2"}) {
            // sql hands the count back as a string, hence the comparison with "0".
            if ("0".equals(sql("SELECT COUNT(*) FROM ORGUSER WHERE USERID=?", uid))) {
                update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID) VALUES (?, ?, ?, 'd1')", uid + "-id", uid, uid);
                update("INSERT INTO SYS_SESSION (SESSIONID, USERID) VALUES (?, ?)", uid + "-sid", uid);
            }
        }
    }

    /**
     * Fails the test, with the whole body as its message, unless result is ok, so every helper
     * built on it returns only a successful payload; refusals must be parsed directly instead.
     */
    static JSONObject data(String body) {
        JSONObject o = JSON.parseObject(body);
        assertEquals("ok", o.getString("result"), body);
        return o.getJSONObject("data");
    }

    static String cmd(String name, String... params) {
        // Command names are prefixed with the app id and an underscore, so cmd("center") runs APP
        // + "_center".
        return com.evvalio.host.HostTestSupport.cmd(APP + "_" + name, params);
    }

    static String call(String name, String... params) {
        return aslp(A + name, params);
    }

    /** registers a system name as an app does, through the registerApp ASLP; returns its register id */
    static String register(String systemName) {
        // Unlike call, registerApp is passed a typed map through the SDK, and the register id is
        // then read back from the profile that NotificationAppManager holds for this app and name.
        AppAPI api = SDK.getAppAPI();
        Map<String, Object> p = new HashMap<>();
        p.put("systemName", systemName);
        assertTrue(api.callASLP(api.getAppContext(APP), A + "registerApp", p).isOk());
        return NotificationAppManager.getProfile(APP, systemName).getId();
    }

    static String send(String systemName, String targets, String content, String... more) {
        // Puts the three fixed name/value pairs first and appends the extra pairs, so send(s, t,
        // c, "sourceId", "x") builds an 8-entry array.
        String[] p = new String[6 + more.length];
        System.arraycopy(new String[]{"systemName", systemName, "targetIds", targets, "content", content}, 0, p, 0, 6);
        System.arraycopy(more, 0, p, 6, more.length);
        // Only the first id comes back, so with several targets the other messages' ids are lost;
        // tests that need them call sendMessage themselves.
        return data(call("sendMessage", p)).getJSONArray("ids").getString(0);
    }

    static int unread(String systemName) {
        // Unread count for one system name, read through the ASLP rather than through a page
        // command.
        return data(call("queryUnreadMessageCountBySysName", "systemName", systemName)).getIntValue("count");
    }

    static int amount() {
        // Unread total across all apps for the default session's user.
        return data(cmd("load_unread_msg_amount")).getIntValue("amount");
    }

    /**
     * Joins the id of each row, each one followed by a space, so two rows x and y give "x y ";
     * expected strings therefore end with a space.
     */
    static String ids(JSONArray list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.getJSONObject(i).getString("id")).append(' ');
        }
        return sb.toString();
    }

    @Test
    void centerRegistersItselfAtStart() {
        JSONArray apps = data(cmd("load_register_apps")).getJSONArray("list");
        // The center's own system name must already be in the register list without any test
        // registering it.
        assertTrue(apps.toJSONString().contains("\"systemName\":\"通知中心\""), apps.toJSONString());
        assertTrue(apps.toJSONString().contains("img/icon64.png"));
    }

    @Test
    void centerAddOnAndManagePages() {
        String center = cmd("center", "messageId", "m1");
        // The center page must embed the session id, the messageId passed in and the manage icon.
        assertTrue(center.contains(sid()) && center.contains("value=\"m1\"") && center.contains("id=\"notificationManage\""), center);
        assertTrue(get("/r/addon?sid=" + sid() + "&appId=" + APP).contains("id=\"notificationManage\""));
        // a user who is no administrator gets no manage icon and the error page
        assertFalse(get("/r/w?sid=notif_u1-sid&cmd=" + APP + "_center").contains("id=\"notificationManage\""));
        assertTrue(get("/r/w?sid=notif_u1-sid&cmd=" + APP + "_manage").contains("没有系统管理员权限"));
        // Granting notif_u1 the manager role turns the error page into the manage page; the
        // finally block removes the role so later tests see a non-manager again.
        update("INSERT INTO SYS_APP_MANAGER (APPID, USERID, ROLETYPE) VALUES (?, 'notif_u1', 'manager')", APP);
        try {
            String manage = get("/r/w?sid=notif_u1-sid&cmd=" + APP + "_manage");
            assertTrue(manage.contains("通知管理") && manage.contains("notif_u1-sid"), manage);
        } finally {
            update("DELETE FROM SYS_APP_MANAGER WHERE USERID='notif_u1'");
        }
    }

    @Test
    void orgTreeListsCompanyDepartmentAndUsers() {
        String tree = cmd("load_org_tree");
        assertTrue(tree.contains("\"id\":\"c1\"") && tree.contains("\"id\":\"d1\"") && tree.contains("\"uid\":\"notif_u1\""), tree);
    }

    @Test
    void sentMessageCountsAsUnreadUntilRead() {
        // Taken first because other tests may leave unread messages for admin, so only the change
        // by one is checked.
        int before = amount();
        data(cmd("send_message", "targetId", "admin", "notifyContent", "notif-send", "notifyLevel", "info"));
        assertEquals(before + 1, amount());
        // Assumes the newest unread message is listed first.
        JSONObject msg = data(cmd("load_unread_msg")).getJSONArray("list").getJSONObject(0);
        assertEquals("notif-send", msg.getString("content"));
        // read_message answers with the new total, which drops back to the starting value.
        assertEquals(before, data(cmd("read_message", "id", msg.getString("id"), "registerId", msg.getString("registerId"))).getIntValue("amount"));
        assertEquals(before, amount());
        JSONObject read = data(cmd("load_message_detail", "id", msg.getString("id"), "registerId", msg.getString("registerId"), "readed", "true"));
        assertEquals("notif-send", read.getString("content"));
        // With readed true the list holds read messages, so the message just read must now appear
        // there.
        assertTrue(data(cmd("load_notification_message", "readed", "true", "start", "0", "limit", "100")).getJSONArray("list").toJSONString().contains("notif-send"));
    }

    @Test
    void detailReadsTheMessageAndReadAllClearsTheRest() {
        String reg = register("notif-readall");
        String a = send("notif-readall", "admin", "a");
        send("notif-readall", "admin", "b");
        // Opening the detail with readed false marks a as read, which leaves only b unread.
        assertEquals("a", data(cmd("load_message_detail", "id", a, "registerId", reg, "readed", "false")).getString("content"));
        assertEquals(1, unread("notif-readall"));
        // The id "^^^all" asks read_all_message to read every message rather than one.
        data(cmd("read_all_message", "id", "^^^all"));
        assertEquals(0, unread("notif-readall"));
    }

    @Test
    void soundSettingIsStoredForAllManagers() {
        data(cmd("setting_sound_tips", "isTips", "false"));
        // The setting is stored as a user profile value of admin.
        assertTrue(sql("SELECT PROFILEVALUE FROM SYS_USER_PROFILE WHERE APPID=? AND USERID='admin' AND PROFILEKEY='notificationSoundTips'", APP).contains("false"));
        update("INSERT INTO SYS_APP_MANAGER (APPID, USERID, ROLETYPE) VALUES (?, 'notif_u1', 'manager')", APP);
        try {
            // The manage page renders the stored value inside a script comparison, so another
            // manager sees the value admin set.
            assertTrue(get("/r/w?sid=notif_u1-sid&cmd=" + APP + "_manage").contains("\"false\" == \"true\""));
            data(cmd("setting_sound_tips", "isTips", "true"));
            assertTrue(get("/r/w?sid=notif_u1-sid&cmd=" + APP + "_manage").contains("\"true\" == \"true\""));
        } finally {
            update("DELETE FROM SYS_APP_MANAGER WHERE USERID='notif_u1'");
        }
    }

    @Test
    void closedServiceRefusesMessages() {
        String reg = register("notif-close");
        // Closing sets ISCLOSE to 1 in the registration's row.
        data(cmd("change_server_status", "registerId", reg, "isClose", "true"));
        assertEquals("1", sql("SELECT ISCLOSE FROM APP_ACT_NOTIFICATION_CFG WHERE ID=?", reg));
        // A refused send answers warning rather than ok, so it is parsed directly; data would fail
        // here.
        JSONObject ro = JSON.parseObject(call("sendMessage", "systemName", "notif-close", "targetIds", "admin", "content", "x"));
        assertEquals("warning", ro.getString("result"));
        assertEquals("消息通知服务已暂停", ro.getString("msg"));
        data(cmd("change_server_status", "registerId", reg, "isClose", "false"));
        // After reopening, sending works again and the message counts as unread.
        send("notif-close", "admin", "open again");
        assertEquals(1, unread("notif-close"));
    }

    @Test
    void importantMessagesOutliveReadAll() {
        String reg = register("notif-important");
        data(cmd("change_server_important_status", "registerId", reg, "isImportant", "true"));
        // Marking a registration important must show its register id in the register list.
        assertTrue(data(cmd("load_register_apps")).getJSONArray("list").toJSONString().contains(reg));
        send("notif-important", "admin", "keep me");
        // The read_all_message command leaves important messages unread, while the readAllMessage
        // ASLP below reads them too.
        data(cmd("read_all_message", "id", "^^^all"));
        assertEquals(1, unread("notif-important"));
        // the readAllMessage ASLP reads them all the same
        data(call("readAllMessage"));
        assertEquals(0, unread("notif-important"));
    }

    @Test
    void centerListShowsImportanceAndAnEmptyPageBeyondTheEnd() {
        String reg = register("notif-list");
        data(cmd("change_server_important_status", "registerId", reg, "isImportant", "true"));
        // notif_u4 is created here rather than in users(), and login gives it a session of its
        // own.
        if ("0".equals(sql("SELECT COUNT(*) FROM ORGUSER WHERE USERID='notif_u4'"))) {
            update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID) VALUES ('notif_u4-id', 'notif_u4', 'notif_u4', 'd1')");
        }
        send("notif-list", "notif_u4", "l1");
        String page = "/r/w?sid=" + login("notif_u4") + "&cmd=" + APP + "_load_notification_message&readed=false&limit=10&start=";
        // Messages of an important registration come back flagged isImportant in the center list.
        assertTrue(data(get(page + "0")).getJSONArray("list").getJSONObject(0).getBooleanValue("isImportant"));
        // A start past the user's messages yields an empty list rather than an error.
        assertEquals("[]", data(get(page + "5")).getString("list"));
    }

    @Test
    void storedMessagesAreWrittenAndReadInTheTable() {
        String reg = register("notif-store");
        // With storing on, each message sent gets a row in APP_ACT_NOTIFICATION_MSG, which starts
        // unread.
        data(cmd("change_server_store_status", "registerId", reg, "isStore", "true"));
        String id = send("notif-store", "admin", "stored");
        assertEquals("0", sql("SELECT READED FROM APP_ACT_NOTIFICATION_MSG WHERE ID=?", id));
        data(cmd("read_message", "id", id, "registerId", reg));
        // Reading a stored message sets READED to 1 and fills READTIME in its row.
        assertEquals("1", sql("SELECT READED FROM APP_ACT_NOTIFICATION_MSG WHERE ID=?", id));
        assertTrue(sql("SELECT READTIME FROM APP_ACT_NOTIFICATION_MSG WHERE ID=?", id) != null);
    }

    @Test
    void cachesReloadWhatTheTablesHold() {
        String reg = register("notif-cache");
        // Sent before storing is turned on, so this message exists only in the cache.
        String memoryOnly = send("notif-cache", "admin", "not stored");
        data(cmd("change_server_store_status", "registerId", reg, "isStore", "true"));
        String unreadId = send("notif-cache", "admin", "stored unread");
        String readId = send("notif-cache", "admin", "stored read");
        data(call("readMessage", "messageId", readId));
        // Reloading rebuilds every cache from the tables: the memory-only message is gone, the
        // stored unread one is active again, and the read one is in the history cache.
        CacheManager.getCache(ActiveNotificationMessageCache.class).reload();
        CacheManager.getCache(HistoryNotificationMessageCache.class).reload();
        CacheManager.getCache(NotificationCfgCache.class).reload();
        assertTrue(NotificationCfgCache.getModel(reg).isStore());
        assertNull(ActiveNotificationMessageCache.getModel(memoryOnly));
        assertEquals("stored unread", ActiveNotificationMessageCache.getModel(unreadId).getNotifyContent());
        assertTrue(HistoryNotificationMessageCache.getModel(readId).isReaded());
        // Only the stored unread message survives the reload as unread.
        assertEquals(1, unread("notif-cache"));
    }

    @Test
    void queryAndReadAslps() {
        register("notif-query");
        String id = send("notif-query", "admin", "q1", "sourceId", "notif-src");
        String other = send("notif-query", "admin", "q2");
        // At least 2 rather than exactly 2, since other tests may leave admin's messages unread.
        assertTrue(data(call("getUnreadCount", "uid", "admin")).getIntValue("count") >= 2);
        assertTrue(ids(data(call("queryUnreadMessage")).getJSONArray("list")).contains(id));
        // Newest first: other was sent after id, so it comes first.
        assertEquals(other + " " + id + " ", ids(data(call("queryUnreadMessageBySysName", "systemName", "notif-query")).getJSONArray("list")));
        assertEquals("q1", data(call("getMessage", "messageId", id)).getJSONObject("list").getString("content"));
        assertEquals(id + " ", ids(data(call("queryUnreadMessageBySourceId", "sourceId", "notif-src")).getJSONArray("list")));
        data(call("readMessageBySourceId", "sourceId", "notif-src"));
        assertEquals(1, unread("notif-query"));
        // After readMessageBySourceId, the source's message moves from the unread query to the
        // read one.
        assertEquals(id + " ", ids(data(call("queryreadMessageBySourceId", "sourceId", "notif-src")).getJSONArray("list")));
        // readMessage answers with the message it read, already flagged readed.
        assertTrue(data(call("readMessage", "messageId", other)).getJSONObject("message").getBooleanValue("readed"));
        assertEquals(0, unread("notif-query"));
        // Read messages list the latest read first: other was read after id.
        assertTrue(ids(data(call("queryReadedMessage")).getJSONArray("list")).startsWith(other + " " + id));
    }

    /** a user's messages paged with typed start and limit (params={...}), in his own session */
    @Test
    void messagesPagedWithTypedStartAndLimit() {
        register("notif-page");
        if ("0".equals(sql("SELECT COUNT(*) FROM ORGUSER WHERE USERID='notif_u3'"))) {
            update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID) VALUES ('notif_u3-id', 'notif_u3', 'notif_u3', 'd1')");
        }
        String u3 = login("notif_u3");
        String first = send("notif-page", "notif_u3", "p1");
        send("notif-page", "notif_u3", "p2");
        String last = send("notif-page", "notif_u3", "p3");
        JSONObject unread = data(aslpTyped(u3, A + "queryUnreadMessage", "{\"start\":0,\"limit\":2}"));
        // With three unread messages and limit 2, the first page starts with the newest and
        // pageCount is 2.
        assertTrue(ids(unread.getJSONArray("list")).startsWith(last) && unread.getIntValue("pageCount") == 2, unread.toString());
        // start 2 skips the two newest, leaving only the first message sent.
        assertEquals(first + " ", ids(data(aslpTyped(u3, A + "queryUnreadMessageBySysName", "{\"systemName\":\"notif-page\",\"start\":2,\"limit\":2}"))
                .getJSONArray("list")));
        data(aslpTyped(u3, A + "readAllMessage", "{}"));
        // After readAllMessage, a page with limit 2 of read messages holds 2 rows.
        assertEquals(2, data(aslpTyped(u3, A + "queryReadedMessage", "{\"start\":0,\"limit\":2}")).getJSONArray("list").size());
    }

    @Test
    void readSeveralMessagesAtOnce() {
        register("notif-multi");
        String a = send("notif-multi", "admin", "a");
        String b = send("notif-multi", "admin", "b");
        send("notif-multi", "admin", "c");
        // Several ids joined by commas are read in one call, so only c stays unread.
        data(call("readMessage", "messageId", a + "," + b));
        assertEquals(1, unread("notif-multi"));
    }

    @Test
    void deleteAndBatchDeleteDropRowsAndCache() {
        String reg = register("notif-delete");
        data(cmd("change_server_store_status", "registerId", reg, "isStore", "true"));
        String one = send("notif-delete", "admin", "d1");
        // Two space-separated targets make one message each, and both ids are kept here.
        JSONArray two = data(call("sendMessage", "systemName", "notif-delete", "targetIds", "admin notif_u1", "content", "d2")).getJSONArray("ids");
        data(call("deleteMessage", "messageId", one));
        // Deleting a stored message drops its row as well.
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_NOTIFICATION_MSG WHERE ID=?", one));
        assertEquals(1, unread("notif-delete"));
        data(call("batchDeleteMessage", "messageIds", two.getString(0) + "," + two.getString(1)));
        // The batch delete takes comma-joined ids and removes both rows, including notif_u1's
        // message.
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_NOTIFICATION_MSG WHERE REGISTERID=?", reg));
        assertEquals(0, unread("notif-delete"));
        // The deleted message of the other user is gone from the active cache too.
        assertNull(ActiveNotificationMessageCache.getModel(two.getString(1)));
    }
}
