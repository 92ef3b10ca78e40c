/*
 * Exercises the network app's permission rules, branches and error answers by calling its commands
 * as the administrator session (cmd) or as the ZS session (cmdAs), and its ASLP endpoints. Each
 * test then checks the JSON answer and the rows left in the APP_ACT_NETWORK tables. Organisation
 * setup and the helpers network(), team(), data() and hasId() come from NetworkJobsTest, and each
 * test builds its own network under its own name. err() is the counterpart of data(): it demands
 * an error answer and hands back its message, so each refusal is compared by its exact text. Two
 * tests start a local HttpServer whose request counter shows whether the app fetched a link at
 * all.
 */
package com.evvalio.apps.network;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.host.HostRegistry;
import com.evvalio.host.HostTestSupport;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.evvalio.apps.network.NetworkJobsTest.CMD;
import static com.evvalio.apps.network.NetworkJobsTest.ZS;
import static com.evvalio.apps.network.NetworkJobsTest.callASLP;
import static com.evvalio.apps.network.NetworkJobsTest.cmdAs;
import static com.evvalio.apps.network.NetworkJobsTest.data;
import static com.evvalio.apps.network.NetworkJobsTest.hasId;
import static com.evvalio.apps.network.NetworkJobsTest.network;
import static com.evvalio.apps.network.NetworkJobsTest.team;
import static com.evvalio.host.HostTestSupport.aslp;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules, branches and error paths that the network's jobs rest on. */
class NetworkRulesTest {

    /**
     * Runs NetworkJobsTest's organisation setup once before any test here, so both classes start
     * from the same users and sessions.
     */
    @BeforeAll
    static void org() {
        NetworkJobsTest.org();
    }

    /**
     * Fails with the whole body as the message unless result is "error", then returns msg. A body
     * that is not JSON makes fastjson's parseObject throw, which also fails the test.
     */
    static String err(String json) {
        JSONObject o = JSON.parseObject(json);
        assertEquals("error", o.getString("result"), json);
        return o.getString("msg");
    }

    /**
     * Encodes a blank size×size PNG as Base64, the form in which createNetwork takes a logo and
     * createStream takes an attachment's data. For example, image(200) is large enough for the
     * logo rule in networkLogo, and image(100) is not.
     */
    static String image(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** an invitation waits for 张三 in the notification center with 同意/拒绝 (the team formatter); agreeing makes him a member */
    @Test
    void inviteThenAgree() {
        String teamId = team(network("邀请网络"), "邀请组");
        // Per the test's comment this call is the invitation. The row must stay at MEMBERSTATUS
        // "0" until the invitee answers.
        data(cmd(CMD + "save_team_member", "teamId", teamId, "userId", "zhangsan", "joinType", "1", "memberType", "2"));
        assertEquals("0", sql("SELECT MEMBERSTATUS FROM APP_ACT_NETWORK_TEAM_MEMBER WHERE TEAMID=? AND USERID='zhangsan'", teamId));
        // admin created the team through team() and is already a member, so a second invitation
        // for him is refused with the duplicate message instead of adding a row.
        assertEquals("该用户已是小组成员", err(cmd(CMD + "save_team_member", "teamId", teamId, "userId", "admin", "joinType", "1", "memberType", "2")));

        // The notification center is asked directly through the SDK as the ZS session, narrowed by
        // system name and the network app id. The invitation text and both answer buttons must
        // appear in the unread list.
        Map<String, Object> params = new HashMap<>();
        params.put("sid", ZS);
        params.put("systemName", "小组通知");
        params.put("appId", "com.evvalio.apps.network");
        ResponseObject ro = com.evvalio.sdk.local.SDK.getAppAPI().callASLP(null, "aslp://com.evvalio.apps.notification/queryUnreadMessageBySysName", params);
        String list = JSON.toJSONString(ro.get("list"));
        assertTrue(list.contains("邀请你加入小组：邀请组") && list.contains("同意") && list.contains("拒绝"), list);

        // Only one member row exists for this user in this team, so the single-value query returns
        // its id.
        String memberId = sql("SELECT ID FROM APP_ACT_NETWORK_TEAM_MEMBER WHERE TEAMID=? AND USERID='zhangsan'", teamId);
        // The invitee sets memberStatus 1 on his own invitation and it succeeds. In
        // noManagerChangesNothing the same call on his own application is refused.
        data(cmdAs(ZS, CMD + "update_team_member", "memberId", memberId, "memberStatus", "1"));
        // After agreeing, a member search for "张" must put him first.
        JSONArray members = data(cmd(CMD + "team_loadAll_team_member", "teamId", teamId, "searchValue", "张")).getJSONArray("members");
        assertEquals("zhangsan", members.getJSONObject(0).getString("userId"));
    }

    /** applying to a public team joins at once; to a private one waits for a manager; only managers dissolve a team */
    @Test
    void applyAndManagerRights() {
        String networkId = network("申请网络");
        String open = team(networkId, "公开组");
        // teamType "2" makes the private team. team() is used for the public one, because applying
        // to it gives memberStatus "1" at once.
        String closed = data(cmd(CMD + "save_team", "networkId", networkId, "teamName", "私有组", "teamType", "2")).getJSONObject("team").getString("id");
        assertEquals("1", data(cmdAs(ZS, CMD + "apply_team_member", "teamId", open)).getString("memberStatus"));
        // On the private team the application waits at "0" for a manager.
        assertEquals("0", data(cmdAs(ZS, CMD + "apply_team_member", "teamId", closed)).getString("memberStatus"));
        // A second application to a team he already joined is refused, not duplicated.
        assertEquals("已是小组成员", err(cmdAs(ZS, CMD + "apply_team_member", "teamId", open)));
        assertEquals("无操作权限", err(cmdAs(ZS, CMD + "team_delete_team", "teamId", open)));
        // A non-manager may not remove another member, but the next call shows he may remove
        // himself.
        assertEquals("无操作权限", err(cmdAs(ZS, CMD + "delete_team_member", "teamId", open, "userId", "admin")));
        data(cmdAs(ZS, CMD + "delete_team_member", "teamId", open, "userId", "zhangsan"));
        data(cmd(CMD + "team_delete_team", "teamId", open));
        // Deleting the team removes its row, and a later select answers with the team-missing
        // message instead of throwing.
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_NETWORK_TEAM WHERE ID=?", open));
        assertEquals("小组不存在", err(cmd(CMD + "team_select_team", "teamId", open)));
    }

    /** one who is no manager changes no network or team name and does not approve his own application: all stays as it was */
    @Test
    void noManagerChangesNothing() {
        String networkId = network("改名网络");
        String teamId = team(networkId, "改名组");
        String closed = data(cmd(CMD + "save_team", "networkId", networkId, "teamName", "审批组", "teamType", "2")).getJSONObject("team").getString("id");
        // Both renames are refused for a non-manager. The two selects that follow show the stored
        // names unchanged, so nothing is written before the refusal.
        assertEquals("无操作权限", err(cmdAs(ZS, CMD + "save_network", "networkId", networkId, "networkName", "新名", "networkDesc", "")));
        assertEquals("无操作权限", err(cmdAs(ZS, CMD + "save_team", "networkId", networkId, "teamId", teamId, "teamName", "新名", "teamType", "1")));
        assertEquals("改名网络", data(cmd(CMD + "team_select_network", "networkId", networkId)).getJSONObject("networkModel").getString("networkName"));
        assertEquals("改名组", data(cmd(CMD + "team_select_team", "teamId", teamId)).getJSONObject("team").getString("teamName"));
        data(cmdAs(ZS, CMD + "apply_team_member", "teamId", closed));
        // The application to the private team left exactly one row, whose id is approved next.
        String memberId = sql("SELECT ID FROM APP_ACT_NETWORK_TEAM_MEMBER WHERE TEAMID=? AND USERID='zhangsan'", closed);
        // The applicant may not approve his own pending application. The same call as admin, the
        // team's creator, then sets it to "1".
        assertEquals("无操作权限", err(cmdAs(ZS, CMD + "update_team_member", "memberId", memberId, "memberStatus", "1")));
        data(cmd(CMD + "update_team_member", "memberId", memberId, "memberStatus", "1"));
        assertEquals("1", sql("SELECT MEMBERSTATUS FROM APP_ACT_NETWORK_TEAM_MEMBER WHERE ID=?", memberId));
    }

    /** a team's stream shows only to its members; only its author or a manager deletes it, with its comments */
    @Test
    void streamVisibilityAndDelete() {
        String networkId = network("可见网络");
        String teamId = team(networkId, "内部组");
        // This stream is bound to a team whose only member is admin. The next stream has no teamId
        // and so belongs to the whole network.
        String streamId = data(cmd(CMD + "save_stream", "networkId", networkId, "teamId", teamId, "content", "内部消息"))
                .getJSONObject("stream").getString("id");
        String outside = data(cmd(CMD + "save_stream", "networkId", networkId, "content", "公开消息")).getJSONObject("stream").getString("id");
        // The ZS user is not in the team, so his network feed must hold the network-wide stream
        // and leave out the team's.
        JSONArray seen = data(cmdAs(ZS, CMD + "load_stream", "networkId", networkId, "start", "0", "limit", "10")).getJSONArray("streams");
        assertTrue(hasId(seen, outside));
        assertFalse(hasId(seen, streamId));

        // The same praise (commentType "1") is sent twice by the same user, and only one praise
        // row may result.
        data(cmdAs(ZS, CMD + "save_streamcomment", "streamId", streamId, "commentContent", "点赞", "commentType", "1"));
        data(cmdAs(ZS, CMD + "save_streamcomment", "streamId", streamId, "commentContent", "点赞", "commentType", "1"));
        assertEquals("1", sql("SELECT COUNT(*) FROM APP_ACT_NETWORK_STREAM_COMMENT WHERE STREAMID=? AND COMMENTTYPE='1'", streamId));
        // The stream has only that one comment row, so this query returns the praise's id.
        String praiseId = sql("SELECT ID FROM APP_ACT_NETWORK_STREAM_COMMENT WHERE STREAMID=?", streamId);
        // admin is neither the praise's author nor is he refused as manager here: deleting another
        // user's praise is refused.
        assertEquals("无操作权限", err(cmd(CMD + "delete_streamcommentoperate", "id", praiseId)));
        // A comment of type "3" with empty content is refused before saving.
        assertEquals("评论内容不能为空", err(cmd(CMD + "save_streamcomment", "streamId", streamId, "commentContent", "", "commentType", "3")));

        // The ZS user did not write the stream and cannot delete it. admin, its author, can, and
        // its comment rows go with it.
        assertEquals("无操作权限", err(cmdAs(ZS, CMD + "delete_stream", "streamId", streamId)));
        data(cmd(CMD + "delete_stream", "streamId", streamId));
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_NETWORK_STREAM_COMMENT WHERE STREAMID=?", streamId));
        // Once deleted, the detail call answers with the deleted-stream message instead of
        // failing.
        assertEquals("该动态已被删除!", err(cmd(CMD + "get_stream_detail", "streamId", streamId)));
    }

    /** resolve_stream_url reads a page through htmlunit only when its host is no inner address: a page served here on 127.0.0.1 is refused unread */
    @Test
    void resolveUrl() throws Exception {
        // Counts requests that reach the local server. Zero after the call proves the app refused
        // the link before opening any connection.
        java.util.concurrent.atomic.AtomicInteger hits = new java.util.concurrent.atomic.AtomicInteger();
        // Port 0 lets the OS pick a free port, read back through getAddress().getPort() when the
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] page = "<html><head><title>周报模板</title><meta name=\"description\" content=\"每周填写\"></head><body>x</body></html>"
                .getBytes(StandardCharsets.UTF_8);
        server.createContext("/p", ex -> {
            hits.incrementAndGet();
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p";
            // The refusal message echoes the exact URL after the fixed prefix.
            assertEquals("不抓取内网链接:" + url, err(cmd(CMD + "resolve_stream_url", "url", url)));
            assertEquals(0, hits.get());
        } finally {
            // Stops the server in finally so a failed assertion does not leave the port bound for
            // later tests.
            server.stop(0);
        }
        // With the server stopped, a loopback URL on another port must still give a non-empty
        // error message. Only the presence of a message is checked.
        assertTrue(err(cmd(CMD + "resolve_stream_url", "url", "http://127.0.0.1:1/none")).length() > 0);
    }

    /** a stream's link to a page on 127.0.0.1 is fetched neither when saved nor when shown: its title stays the link */
    @Test
    void internalLinkNotFetched() throws Exception {
        java.util.concurrent.atomic.AtomicInteger hits = new java.util.concurrent.atomic.AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] page = "<html><head><title>内网页面</title></head><body>x</body></html>".getBytes(StandardCharsets.UTF_8);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        try {
            // The stream is saved with a link to the local server and then read back through
            // queryStreamDetail. Saving and showing are the two moments a title could be fetched.
            String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            String streamId = data(cmdAs(ZS, CMD + "save_stream", "networkId", network("链接网络"), "content", "看看", "link", link))
                    .getJSONObject("stream").getString("id");
            JSONObject content = data(aslp("aslp://com.evvalio.apps.network/queryStreamDetail", "streamId", streamId))
                    .getJSONObject("stream").getJSONObject("streamContent");
            // Since nothing was fetched, linkTitle falls back to the link itself.
            assertEquals(link, content.getString("linkTitle"));
            assertEquals(0, hits.get());
        } finally {
            server.stop(0);
        }
    }

    /** queryStreamBySource and stream_of_channeltype answer one who is no system administrator only his own streams, whatever userId or isBoss he passes */
    @Test
    void streamsBySourceOnlyOwnForNoAdmin() {
        String a = "aslp://com.evvalio.apps.network/";
        String networkId = network("来源权限网络");
        // aslpTyped sends params as typed JSON for the ZS session. Two streams with the same
        // sourceType are created, one by him and one by admin.
        String own = data(HostTestSupport.aslpTyped(ZS, a + "createStream", "{\"networkId\":\"" + networkId
                + "\",\"message\":\"张三日报\",\"sourceType\":\"rightsreport\",\"sourceId\":\"r2\"}")).getString("streamId");
        String admins = data(aslp(a + "createStream", "params", "{\"networkId\":\"" + networkId
                + "\",\"message\":\"管理员日报\",\"sourceType\":\"rightsreport\",\"sourceId\":\"r1\"}")).getString("streamId");
        // One query passes another user's userId and the other passes isBoss as a JSON boolean.
        // Both must still return only the caller's own stream.
        for (String params : new String[]{"{\"sourceType\":\"rightsreport\",\"userId\":\"admin\"}", "{\"sourceType\":\"rightsreport\",\"isBoss\":true}"}) {
            JSONArray streams = data(HostTestSupport.aslpTyped(ZS, a + "queryStreamBySource", params)).getJSONArray("streams");
            assertTrue(hasId(streams, own) && !hasId(streams, admins), streams.toString());
        }
        // The stream_of_channeltype page command follows the same rule with isBoss given as text.
        JSONArray ofChannel = data(cmdAs(ZS, CMD + "stream_of_channeltype", "sourceType", "rightsreport", "isBoss", "true")).getJSONArray("streams");
        assertTrue(hasId(ofChannel, own) && !hasId(ofChannel, admins), ofChannel.toString());
        // The same query as admin returns both streams, showing the filter applies only to callers
        // who are not administrators.
        JSONArray all = data(aslp(a + "queryStreamBySource", "params", "{\"sourceType\":\"rightsreport\",\"isBoss\":true}")).getJSONArray("streams");
        assertTrue(hasId(all, own) && hasId(all, admins), all.toString());
    }

    /** the picture repository keeps a network logo of at least 120px and crops it; a smaller one is refused */
    @Test
    void networkLogo() throws Exception {
        Map<String, Object> params = new HashMap<>();
        // callASLP takes the session from the sid entry of params. createNetwork returns
        // networkInfo as a JSON string that nests data.networkModel.
        params.put("sid", HostTestSupport.sid());
        params.put("networkName", "图标网络");
        params.put("networkLogo", image(200));
        ResponseObject ro = callASLP("createNetwork", params);
        String id = JSON.parseObject((String) ro.get("networkInfo")).getJSONObject("data").getJSONObject("networkModel").getString("id");
        JSONObject network = data(cmd(CMD + "team_select_network", "networkId", id)).getJSONObject("networkModel");
        // The accepted logo is stored under the name logo.jpg.
        assertTrue(network.getString("networkLogo").contains("fileName=logo.jpg"), network.toString());
        // Crops a 150×150 square at (10,10), which fits inside the 200px upload: 10 + 150 = 160 ≤
        // 200.
        data(cmd(CMD + "file_save", "uid", id, "x", "10", "y", "10", "w", "150", "h", "150", "fileName", "logo_big.jpg", "groupValue", "network"));
        // With force true the logo is dropped and the network falls back to the default picture
        // ending in network.png.
        data(cmd(CMD + "delete_network_logo", "networkId", id, "force", "true"));
        assertTrue(data(cmd(CMD + "team_select_network", "networkId", id)).getJSONObject("networkModel").getString("networkLogo").endsWith("network.png"));

        params.put("networkName", "小图标网络");
        // The same params map is reused with a 100px image, which must make createNetwork answer
        // an error.
        params.put("networkLogo", image(100));
        assertTrue(callASLP("createNetwork", params).isErr());
    }

    /** an image sent with a stream gets a thumbnail from the dynamic file repository; the form's stream component lists a record's streams */
    @Test
    void imageThumbAndFormComponent() throws Exception {
        Map<String, Object> file = new HashMap<>();
        file.put("fileName", "图.png");
        file.put("data", image(300));
        Map<String, Object> params = new HashMap<>();
        params.put("sid", HostTestSupport.sid());
        params.put("message", "看图");
        params.put("sourceId", "bo-1");
        // The attachment list holds one map of fileName and Base64 data. The key is spelled
        // attachement because that is the name createStream reads.
        params.put("attachement", List.of(file));
        ResponseObject ro = callASLP("createStream", params);
        JSONObject stream = data(cmd(CMD + "get_stream_byid", "streamId", (String) ro.get("streamId"))).getJSONObject("stream");
        // The stored attachment must carry a thumbnail whose name ends in _thum.jpg.
        assertTrue(stream.getJSONObject("streamContent").getJSONArray("attachement").getJSONObject(0).getString("imageThum").contains("_thum.jpg"));

        // The form component AWSUI.Stream2 is rendered for record bo-1. It returns a JSON string
        // whose page.list must start with the stream just created.
        Object ui = HostRegistry.formUIDisplayValue("AWSUI.Stream2", UserContext.fromUID("admin"), "bo-1");
        JSONArray list = JSON.parseObject((String) ui).getJSONObject("page").getJSONArray("list");
        assertEquals(ro.get("streamId"), list.getJSONObject(0).getString("id"));
        // The page command with empty sourceTypes and the same sourceId must list the same stream
        // first.
        JSONObject page = data(cmd("com.evvalio.apps.network_load_stream_by_sourceAndType", "sourceTypes", "", "sourceId", "bo-1", "start", "0", "limit", "5"))
                .getJSONObject("page");
        assertEquals(ro.get("streamId"), page.getJSONArray("list").getJSONObject(0).getString("id"));
    }

    /** an anonymous network takes anonymous streams and comments: the notification formatter says so, others' lists leave them out */
    @Test
    void anonymousCheck() {
        String networkId = network("匿名网络");
        // Turning anonymity on returns the updated network model with isAnonymity "1".
        assertEquals("1", data(cmd(CMD + "isanonymous", "networkId", networkId, "isAnonymous", "1")).getJSONObject("networkModel").getString("isAnonymity"));
        String streamId = data(cmd(CMD + "save_stream", "networkId", networkId, "content", "匿名说", "isAnonymous", "1")).getJSONObject("stream")
                .getString("id");
        String commentId = data(cmdAs(ZS, CMD + "save_streamcomment", "streamId", streamId, "commentContent", "匿名回", "commentType", "3",
                "isAnonymous", "1")).getString("streamCommentId");
        JSONObject content = new JSONObject();
        content.put("data", "x");
        content.put("streamId", streamId);
        content.put("streamCommentId", commentId);
        // The notification formatter is called directly with the stream and comment ids. It
        // reports both as anonymous, as text "true".
        ResponseObject ro = new com.evvalio.apps.network.notification.NetworkDynamicFormatter().parser(UserContext.fromSessionId(ZS), content.toString());
        assertEquals("true", ro.get("isStreamAnonymous"));
        assertEquals("true", ro.get("isCommentAnonymous"));
        // Seen by the ZS user, admin's anonymous stream is missing from admin's list. Seen by
        // admin himself, it is present.
        assertFalse(hasId(data(cmdAs(ZS, CMD + "load_my_stream", "userId", "admin", "start", "0", "limit", "50")).getJSONArray("streams"), streamId));
        assertTrue(hasId(data(cmd(CMD + "load_my_stream", "userId", "admin", "start", "0", "limit", "50")).getJSONArray("streams"), streamId));
    }

    /** @someone and the user list search the whole org for a network without a granted range, else only the range */
    @Test
    void userSearchRange() {
        String networkId = network("范围网络");
        String teamId = team(networkId, "范围组");
        // With no range granted on the network, the @-search covers the whole org and finds the ZS
        // user for "张".
        JSONArray found = JSON.parseArray(cmd(CMD + "search_at_someone", "value", "张", "limit", "5", "networkId", networkId));
        assertEquals("zhangsan", found.getJSONObject(0).getString("uid"));
        // Grants admin the network's range resource. From here the user list searches only that
        // range, so "张" finds nobody and "adm" finds admin.
        com.evvalio.sdk.local.SDK.getPermAPI().appendACResource(networkId, "network.myAcTypeManage", 0, "admin", "user");
        assertEquals(0, JSON.parseArray(cmd(CMD + "load_userlist", "term", "张", "teamId", teamId)).size());
        assertEquals("admin", JSON.parseArray(cmd(CMD + "load_userlist", "term", "adm", "teamId", teamId)).getJSONObject(0).getString("uid"));
        // The users are expected in the order their ids were passed, so index 1 is the second id's
        // label.
        JSONArray users = data(cmd(CMD + "get_userlist", "userIds", "admin,zhangsan")).getJSONArray("users");
        assertEquals("张三", users.getJSONObject(1).getString("label"));
    }

    /** the profile page's 动态 tab, as the profile app opens it */
    @Test
    void profileTab() {
        // Renders admin's view of the ZS user's 动态 tab. The page must carry his user id and show
        // each stream's source.
        String page = new com.evvalio.apps.network.profile.DynamicProfile().getHome(UserContext.fromUID("admin"), "zhangsan", new HashMap<>());
        assertTrue(page.contains("data-user-id=\"zhangsan\"") && page.contains("data-show-source=\"true\""), page);
    }

    /** registerApp over HTTP checks its mainClass; a stream id that does not exist is answered, not thrown */
    @Test
    void aslpErrors() {
        // Sent over HTTP, registerApp without mainClass is refused with its fixed message.
        assertEquals("mainClass参数不允许为空!", err(aslp("aslp://com.evvalio.apps.network/registerApp", "title", "x")));
        // An unknown stream id gets the deleted-stream error answer, not an exception.
        assertEquals("该动态已被删除!", err(aslp("aslp://com.evvalio.apps.network/queryStreamDetail", "streamId", "none")));
        Map<String, Object> params = new HashMap<>();
        params.put("sid", HostTestSupport.sid());
        // A createStream call with only a session and no message answers an error.
        assertTrue(callASLP("createStream", params).isErr());
    }

    /** a stream sent by another app for a user id that the org does not know is refused, not posted as admin */
    @Test
    void streamOfUnknownUser() {
        // No sid is given, only a userId the org does not have. The message must name the invalid
        // parameter, and the SQL check shows no stream was stored under any user.
        Map<String, Object> params = new HashMap<>();
        params.put("userId", "nobody");
        params.put("message", "无名消息");
        assertEquals("参数userId无效", callASLP("createStream", params).getMsg());
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_NETWORK_STREAM WHERE STREAMCONTENT LIKE '%无名消息%'"));
    }
}
