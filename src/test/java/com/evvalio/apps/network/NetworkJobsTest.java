/*
 * Drives the work network app through the running host, mostly as HTTP commands on /r/w and ASLP
 * calls, and checks the answers against the network tables and caches. The @BeforeAll method
 * starts the host, adds the org user zhangsan if absent, and signs him in once, so that cmdAs can
 * act in his session while cmd acts as admin. Tests build their fixtures with the network and team
 * helpers, which save through commands and return the new ids. The data helper asserts result "ok"
 * before handing back the data object, so a failed command fails the test right there, with the
 * raw answer as its message.
 */
package com.evvalio.apps.network;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.network.cache.NetworkAppAccessCache;
import com.evvalio.apps.network.cache.NetworkAppToolBarCache;
import com.evvalio.apps.network.cache.NetworkCache;
import com.evvalio.apps.network.cache.NetworkStreamCache;
import com.evvalio.apps.network.cache.NetworkStreamCommentCache;
import com.evvalio.apps.network.cache.NetworkTeamCache;
import com.evvalio.apps.network.cache.NetworkTeamMemberCache;
import com.evvalio.apps.network.cache.NetworkTopicCache;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.host.HostTestSupport;
import com.evvalio.sdk.local.SDK;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The work network's jobs, through the host as the browser or another app calls them. */
class NetworkJobsTest {
    /**
     * Prefix of the network commands; a command name is this prefix followed by an action such as
     * save_stream.
     */
    static final String CMD = "com.evvalio.apps.network_";
    static String ZS;

    /** a second user 张三 (zhangsan) of the org, with his own session (signed in through /r/login) */
    @BeforeAll
    static synchronized void org() {
        HostTestSupport.start();
        // COUNT(*) comes back as text, so "0" means the user is missing; PRESPELL is filled in
        // along with the name.
        if ("0".equals(sql("SELECT COUNT(*) FROM ORGUSER WHERE USERID='zhangsan'"))) {
            update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, PRESPELL) VALUES ('nw_u1','zhangsan','张三','d1','ZS')");
        }
        if (ZS == null) {
            ZS = HostTestSupport.login("zhangsan");
        }
    }

    /**
     * Asserts result "ok" with the whole answer as the failure message, then returns only the data
     * object.
     */
    static JSONObject data(String json) {
        JSONObject o = JSON.parseObject(json);
        assertEquals("ok", o.getString("result"), json);
        return o.getJSONObject("data");
    }

    /** a command as 张三 */
    static String cmdAs(String sid, String cmd, String... nameValuePairs) {
        // Unlike cmd, the session comes from the caller, so the command runs as whichever user
        // owns that session.
        StringBuilder q = new StringBuilder("/r/w?sid=" + sid + "&cmd=" + cmd);
        // Takes the arguments in pairs; an odd last name has no value and is dropped, so ("a",
        // "1", "b") adds only &a=1.
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            // Only values are URL-encoded, so names must already be safe in a query string, while
            // Chinese text and the #, @ and < signs in values are escaped.
            q.append('&').append(nameValuePairs[i]).append('=').append(URLEncoder.encode(nameValuePairs[i + 1], StandardCharsets.UTF_8));
        }
        return get(q.toString());
    }

    /**
     * Calls an ASLP in-process under the network app's context, with no HTTP round trip.
     */
    static ResponseObject callASLP(String name, Map<String, Object> params) {
        AppContext app = SDK.getAppAPI().getAppContext("com.evvalio.apps.network");
        return SDK.getAppAPI().callASLP(app, "aslp://com.evvalio.apps.network/" + name, params);
    }

    static String network(String name) {
        // Saves a network with an empty description and returns the id from the answer's
        // networkModel.
        return data(cmd(CMD + "save_network", "networkName", name, "networkDesc", "")).getJSONObject("networkModel").getString("id");
    }

    static String team(String networkId, String name) {
        // Saves a team of type 1 with an empty description and returns its id.
        return data(cmd(CMD + "save_team", "networkId", networkId, "teamName", name, "teamType", "1", "teamDesc", "")).getJSONObject("team")
                .getString("id");
    }

    /**
     * A linear scan for an element whose id matches; an empty list gives false.
     */
    static boolean hasId(JSONArray list, String id) {
        for (int i = 0; i < list.size(); i++) {
            if (id.equals(list.getJSONObject(i).getString("id"))) {
                return true;
            }
        }
        return false;
    }

    /** admin makes a network and a team, adds 张三, posts with a #topic# and an @mention, 张三 and admin react */
    @Test
    void networkTeamStreamTopicMentionCommentPraise() {
        String networkId = network("研发网络");
        assertEquals("研发网络", sql("SELECT NETWORKNAME FROM APP_ACT_NETWORK WHERE ID=?", networkId));
        String teamId = team(networkId, "平台组");
        data(cmd(CMD + "save_team_member_data", "teamId", teamId, "userId", "zhangsan", "joinType", "1", "memberType", "2"));
        // Two active members (MEMBERSTATUS '1') after adding zhangsan with joinType 1 and
        // memberType 2.
        assertEquals("2", sql("SELECT COUNT(*) FROM APP_ACT_NETWORK_TEAM_MEMBER WHERE TEAMID=? AND MEMBERSTATUS='1'", teamId));

        // #周报# is the topic syntax and @张三<zhangsan> a mention (display name, then user id); the
        // saved content comes back marked up with network-topic.
        JSONObject stream = data(cmd(CMD + "save_stream", "networkId", networkId, "teamId", teamId, "streamType", "1",
                "content", "本周 #周报# 请 @张三<zhangsan> 看一下")).getJSONObject("stream");
        String streamId = stream.getString("id");
        assertTrue(stream.getJSONObject("streamContent").getString("content").contains("network-topic"));

        JSONArray teamStreams = data(cmd(CMD + "load_stream", "networkId", networkId, "teamId", teamId, "start", "0", "limit", "10"))
                .getJSONArray("streams");
        assertTrue(hasId(teamStreams, streamId), teamStreams.toString());

        JSONArray topics = data(cmd(CMD + "load_network_topic", "networkId", networkId, "start", "0", "limit", "10")).getJSONArray("topics");
        assertEquals("#周报#", topics.getJSONObject(0).getString("topicName"));
        JSONArray topicStreams = data(cmd(CMD + "load_topic_stream", "topicId", topics.getJSONObject(0).getString("id"), "start", "0", "limit", "10"))
                .getJSONArray("streams");
        assertTrue(hasId(topicStreams, streamId));

        // Both the full @me list and the unread one must contain the stream, since zhangsan has
        // not yet opened it.
        JSONArray atMe = data(cmdAs(ZS, CMD + "load_atme_stream", "start", "0", "limit", "10", "unRead", "false")).getJSONArray("streams");
        assertTrue(hasId(atMe, streamId), atMe.toString());
        JSONArray unread = data(cmdAs(ZS, CMD + "load_atme_stream", "start", "0", "limit", "10", "unRead", "true")).getJSONArray("streams");
        assertTrue(hasId(unread, streamId), unread.toString());

        // commentType 3 is zhangsan's reply and 1 is admin's praise, as the detail's counts below
        // show: one comment, one praise, praiseSize 1 and replysSize 1.
        data(cmdAs(ZS, CMD + "save_streamcomment", "streamId", streamId, "commentContent", "收到", "commentType", "3", "teamId", teamId));
        data(cmd(CMD + "save_streamcomment", "streamId", streamId, "commentContent", "点赞", "commentType", "1", "teamId", teamId));
        JSONObject detail = data(cmd(CMD + "get_stream_detail", "streamId", streamId));
        assertEquals("收到", detail.getJSONArray("comments").getJSONObject(0).getString("commentContent"));
        assertEquals(1, detail.getJSONArray("praises").size());
        assertEquals(1, detail.getJSONObject("stream").getIntValue("praiseSize"));
        assertEquals(1, detail.getJSONObject("stream").getIntValue("replysSize"));
    }

    /** a notice and a praise list as such; 张三 finds the praise of him; a favorite lists and is taken back */
    @Test
    void noticesPraisesFavorites() {
        String networkId = network("表扬网络");
        // streamType 3 makes a notice with a title; streamType 4 below makes a praise.
        String notice = data(cmd(CMD + "save_stream", "networkId", networkId, "streamType", "3", "title", "放假通知", "content", "周五放假"))
                .getJSONObject("stream").getString("id");
        // The praised person is given as a user id and comes back with the name; the badge key
        // gift comes back as a path ending in /praise/gift.png. pariseDefinition is the parameter
        // name as this command uses it.
        JSONObject praise = data(cmd(CMD + "save_stream", "networkId", networkId, "streamType", "4", "content", "干得好", "praisePeople", "zhangsan",
                "praiseBadge", "gift", "pariseDefinition", "给力")).getJSONObject("stream");
        assertTrue(praise.getJSONObject("streamContent").getString("praisePeopleName").contains("张三"));
        assertTrue(praise.getJSONObject("streamContent").getString("praiseBadge").endsWith("/praise/gift.png"));
        assertTrue(hasId(data(cmd(CMD + "load_notices", "networkId", networkId)).getJSONArray("streams"), notice));
        JSONArray praises = data(cmd(CMD + "load_parises", "networkId", networkId)).getJSONArray("streams");
        // The praise list holds the praise stream and not the notice, so the two types are listed
        // apart.
        assertTrue(hasId(praises, praise.getString("id")) && !hasId(praises, notice));
        // The ASLP is called over HTTP in zhangsan's session, so the praise is found from the
        // praised user's side.
        assertTrue(hasId(data(get("/r/aslp?sid=" + ZS + "&aslp=aslp://com.evvalio.apps.network/queryStreamOfMyPraise&userId=zhangsan"))
                .getJSONArray("streams"), praise.getString("id")));

        // commentType 2 marks a favorite; its comment id is what later opens the favorite and
        // deletes it.
        String favorite = data(cmdAs(ZS, CMD + "save_streamcomment", "streamId", notice, "commentContent", "收藏", "commentType", "2"))
                .getString("streamCommentId");
        assertTrue(hasId(data(cmdAs(ZS, CMD + "load_myfavorite_stream", "start", "0", "limit", "10")).getJSONArray("streams"), notice));
        // the favorite app opens it through the view that the network registers with it
        assertTrue(new com.evvalio.apps.network.favorite.FavoriteViewWeb(com.evvalio.bpms.server.UserContext.fromUID("zhangsan"))
                .getHome("放假通知", favorite).contains("\"id\":\"" + notice + "\""));
        // Deleting the favorite comment removes the notice from zhangsan's favorites.
        data(cmdAs(ZS, CMD + "delete_streamcomment_favorite", "id", favorite));
        assertFalse(hasId(data(cmdAs(ZS, CMD + "load_myfavorite_stream", "start", "0", "limit", "10")).getJSONArray("streams"), notice));
    }

    /** a file uploaded into the stream repository (/r/uf, as the browser does) and saved with a stream opens again */
    @Test
    void fileSavedWithStreamOpensAgain() throws Exception {
        // The upload group is the current year and month (yyyyMM), the same group that
        // storage_mydriver gets later.
        String group = new java.text.SimpleDateFormat("yyyyMM").format(new java.util.Date());
        // The file name is URL-encoded because it is Chinese; fileValue admin matches the
        // createUser set on the attachment.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HostTestSupport.start().getPort() + "/r/uf?sid=" + HostTestSupport.sid()
                + "&appId=com.evvalio.apps.network&repositoryName=!stream-file-&groupValue=" + group + "&fileValue=admin&fileName="
                + URLEncoder.encode("计划.txt", StandardCharsets.UTF_8)).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("第一季度计划".getBytes(StandardCharsets.UTF_8));
        JSONObject uploaded = data(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The attachment entry is built from the upload's answer: the stored fileName and fileSize
        // from the repository, with the original name and type added.
        JSONObject file = new JSONObject();
        file.put("fileName", uploaded.getString("fileName"));
        file.put("fileActName", "计划.txt");
        file.put("fileType", "txt");
        file.put("fileSize", uploaded.getIntValue("fileSize"));
        file.put("createUser", "admin");
        JSONObject stream = data(cmd(CMD + "save_stream", "networkId", network("文件网络"), "content", "附件", "attachement", "[" + file + "]"))
                .getJSONObject("stream");
        JSONObject att = stream.getJSONObject("streamContent").getJSONArray("attachement").getJSONObject(0);
        assertEquals(uploaded.getString("fileUUID"), att.getString("fileUUID"));
        // The first two characters of the stream's relative link are cut off before it is put
        // after /r/, and the download must give back the uploaded text.
        assertEquals("第一季度计划", get("/r/" + att.getString("url").substring(2)), "the stream's own link downloads the file");
        // openfile gets the group from the saved stream and must give a link to the same content.
        String url = data(cmd(CMD + "openfile", "repositoryName", "!stream-file-", "groupValue", stream.getString("groupValue"), "fileValue", "admin",
                "fileName", att.getString("fileName"), "fileNameOriginal", "计划.txt")).getString("url");
        assertEquals("第一季度计划", get("/r/" + url.substring(2)));
        // fileSize 18 is the UTF-8 length of 第一季度计划: 6 characters of 3 bytes each.
        JSONObject o = JSON.parseObject(cmd(CMD + "storage_mydriver", "groupValue", group, "fileValue", "admin",
                "fileName", att.getString("fileName"), "fileActName", "计划.txt", "fileSize", "18"));
        // Saving to the personal drive answers with the message that the enterprise drive app is
        // not installed.
        assertEquals("未安装企业网盘", o.getString("msg"));
    }

    /** the address book registers with the network at the start (AppExtensionProfile -> registerApp), shows in its app list and opens from it */
    @Test
    void addressBookInAppList() {
        // The first entry of a new network's app list is the address book, which registered itself
        // when the host started.
        JSONArray apps = data(cmd("com.evvalio.apps.network.team_get_applist", "networkId", network("应用网络"))).getJSONArray("list");
        assertEquals("com.evvalio.apps.entaddress", apps.getJSONObject(0).getString("appId"), apps.toString());
        assertEquals("单位通讯录", apps.getJSONObject(0).getString("title"));
        // Opened with an empty team id; the page must show the company name 总公司.
        String page = cmd("com.evvalio.apps.network.team_open_appAccess", "teamId", "", "id", apps.getJSONObject(0).getString("id"));
        assertTrue(page.contains("<span id=\"companyName\">总公司</span>"), page);
    }

    /** a network's app list and a team's app access list load each by its own command */
    @Test
    void networkAppListAndTeamAppAccessList() {
        String networkId = network("应用清单网络");
        String teamId = team(networkId, "应用清单组");
        // The app is saved in two places, once on the network's app list and once as the team's
        // app access, and each list is then loaded by its own command.
        data(cmd(CMD + "network_save_applist", "networkId", networkId, "appId", "x2", "appType", "1"));
        data(cmd(CMD + "team_save_appaccess", "teamId", teamId, "appId", "x2"));
        assertEquals("x2", data(cmd(CMD + "network_loadall_applist", "networkId", networkId)).getJSONArray("list").getJSONObject(0).getString("appId"));
        JSONArray access = data(cmd(CMD + "team_loadall_appaccess", "teamId", teamId)).getJSONArray("list");
        assertEquals(1, access.size(), access.toString());
        // Each access entry carries the name of its team.
        assertEquals("应用清单组", access.getJSONObject(0).getString("teamName"));
    }

    /** the start made the default network, named after the company, and the job runs */
    @Test
    void startEventAndJob() throws Exception {
        // Exactly one network bears the company's name; the job below passes if it runs without
        // throwing.
        assertEquals("1", sql("SELECT COUNT(*) FROM APP_ACT_NETWORK WHERE NETWORKNAME='总公司'"));
        com.evvalio.host.HostRegistry.runJob("com.evvalio.apps.network.job.PersistenceActiveDateJob");
    }

    /** the ASLPs over HTTP, as another app's page calls them: network, team, invitation, stream, @me, members */
    @Test
    void aslpsOverHttp() {
        String a = "aslp://com.evvalio.apps.network/";
        // createNetwork answers with networkInfo as a JSON string, which is parsed again to get
        // the id.
        String info = data(HostTestSupport.aslp(a + "createNetwork", "networkName", "接口网络")).getString("networkInfo");
        String networkId = JSON.parseObject(info).getJSONObject("data").getJSONObject("networkModel").getString("id");
        // The saved team comes back under the key "stream".
        String teamId = data(HostTestSupport.aslp(a + "saveTeam", "networkId", networkId, "teamName", "接口组", "teamType", "1"))
                .getJSONObject("stream").getString("id");
        // isAgree true adds zhangsan at once, so the team has two members in the check below.
        data(HostTestSupport.aslp(a + "inviteMember", "teamId", teamId, "userId", "zhangsan", "isAgree", "true"));
        // The stream is created from the team id alone; the SQL check shows that it was stored
        // under the team's network.
        String streamId = data(HostTestSupport.aslp(a + "createStream", "teamId", teamId, "message", "接口 @张三<zhangsan>")).getString("streamId");
        assertEquals(networkId, sql("SELECT NETWORKID FROM APP_ACT_NETWORK_STREAM WHERE ID=?", streamId));
        // The @me ASLP is called in zhangsan's session, with no user id given.
        JSONArray atMe = data(get("/r/aslp?sid=" + ZS + "&aslp=" + a + "queryStreamAtMe")).getJSONArray("streams");
        assertTrue(hasId(atMe, streamId));
        assertEquals(2, data(HostTestSupport.aslp(a + "queryTeamMemberByTeamId", "teamId", teamId)).getJSONArray("teamMembers").size());
        assertTrue(hasId(data(HostTestSupport.aslp(a + "queryNetworks")).getJSONArray("networks"), networkId));
    }

    /** the stream ASLPs that Plugins registers: by source type (the caller's own, paged), a network's streams (paged), anonymity */
    @Test
    void streamsBySourceAndOfNetworkAndAnonymity() {
        String a = "aslp://com.evvalio.apps.network/";
        String networkId = network("来源网络");
        // Parameters are passed as one JSON object in params; the source type and channel type
        // saved here are what queryStreamBySource filters on and reports.
        String sourced = data(HostTestSupport.aslp(a + "createStream", "params", "{\"networkId\":\"" + networkId
                + "\",\"message\":\"周报\",\"sourceType\":\"pub20report\",\"sourceId\":\"r1\",\"channelType\":\"weekly\"}")).getString("streamId");
        // isAnonymous "1" marks the stream anonymous; the sourced stream is not.
        String anonymous = data(cmd(CMD + "save_stream", "networkId", networkId, "content", "匿名建议", "isAnonymous", "1")).getJSONObject("stream").getString("id");
        JSONObject bySource = data(HostTestSupport.aslp(a + "queryStreamBySource", "params", "{\"sourceType\":\"pub20report\",\"start\":0,\"limit\":5}"));
        assertEquals(sourced, bySource.getJSONArray("streams").getJSONObject(0).getString("id"), bySource.toString());
        assertEquals("[\"weekly\"]", bySource.getJSONArray("channelTypes").toString());
        // The network has two streams, so a page of limit 1 holds one and pageCount is 2.
        JSONObject page = data(HostTestSupport.aslp(a + "queryStreamComments", "params", "{\"networkId\":\"" + networkId + "\",\"start\":0,\"limit\":1}"));
        assertEquals(1, page.getJSONArray("streams").size());
        assertEquals(2, page.getIntValue("pageCount"));
        assertTrue(data(HostTestSupport.aslp(a + "isAnonymousByStreamId", "streamId", anonymous)).getBooleanValue("isAnonymous"));
        assertFalse(data(HostTestSupport.aslp(a + "isAnonymousByStreamId", "streamId", sourced)).getBooleanValue("isAnonymous"));
    }

    /** a team's streams paged by QueryStreams with typed start and limit (params={...}), as another app passes them */
    @Test
    void streamsPagedWithTypedStartAndLimit() {
        String networkId = network("分页网络");
        String teamId = team(networkId, "分页组");
        for (String c : new String[]{"一", "二", "三"}) {
            data(cmd(CMD + "save_stream", "networkId", networkId, "teamId", teamId, "content", c));
        }
        // start and limit are sent as JSON numbers; with three streams, start 2 and limit 2 leave
        // one stream on the page, and pageCount is 2 (3 streams at 2 per page, rounded up).
        JSONObject page = data(HostTestSupport.aslpTyped(ZS, "aslp://com.evvalio.apps.network/queryStreams",
                "{\"networkId\":\"" + networkId + "\",\"teamId\":\"" + teamId + "\",\"start\":2,\"limit\":2}"));
        assertEquals(1, page.getJSONArray("streams").size(), page.toString());
        assertEquals(2, page.getIntValue("pageCount"));
    }

    /** QueryStreams without start, limit or streamId answers all the team's streams */
    @Test
    void streamsWithoutLimit() {
        String networkId = network("全部网络");
        String teamId = team(networkId, "全部组");
        data(cmd(CMD + "save_stream", "networkId", networkId, "teamId", teamId, "content", "一"));
        data(cmd(CMD + "save_stream", "networkId", networkId, "teamId", teamId, "content", "二"));
        // With no start, limit or streamId, both saved streams are answered.
        JSONObject all = data(HostTestSupport.aslpTyped(ZS, "aslp://com.evvalio.apps.network/queryStreams",
                "{\"networkId\":\"" + networkId + "\",\"teamId\":\"" + teamId + "\"}"));
        assertEquals(2, all.getJSONArray("streams").size(), all.toString());
    }

    /** the caches load from the tables at the start: reloaded, they hold what was saved */
    @Test
    void cachesLoadFromTables() {
        String networkId = network("缓存网络");
        String teamId = team(networkId, "缓存组");
        String streamId = data(cmd(CMD + "save_stream", "networkId", networkId, "teamId", teamId, "content", "#缓存# 一条")).getJSONObject("stream")
                .getString("id");
        data(cmd(CMD + "save_streamcomment", "streamId", streamId, "commentContent", "好", "commentType", "3"));
        data(cmd(CMD + "team_save_appaccess", "teamId", teamId, "appId", "x1"));
        data(cmd(CMD + "save_team_toolbar", "teamId", teamId, "appId", "x1"));
        // Every network cache is reloaded from its table, so the checks below read only what was
        // stored, not what was kept in memory when the data was saved.
        for (Class<?> c : new Class<?>[]{NetworkCache.class, NetworkTeamCache.class, NetworkTeamMemberCache.class, NetworkStreamCache.class,
                NetworkStreamCommentCache.class, NetworkTopicCache.class, NetworkAppAccessCache.class, NetworkAppToolBarCache.class}) {
            ((Cache<?, ?>) CacheManager.getCache(c)).reload();
        }
        JSONObject detail = data(cmd(CMD + "get_stream_detail", "streamId", streamId));
        assertEquals("缓存组", detail.getJSONObject("stream").getString("teamName"));
        assertEquals(1, detail.getJSONArray("comments").size());
        assertEquals("#缓存#", data(cmd(CMD + "load_network_topic", "networkId", networkId, "start", "0", "limit", "5")).getJSONArray("topics")
                .getJSONObject(0).getString("topicName"));
        assertEquals(1, data(cmd(CMD + "load_team_toolbar", "teamId", teamId)).getJSONArray("list").size());
        // One team has app x1 in its app access, so listing teams by app x1 gives exactly one.
        assertEquals(1, data(cmd(CMD + "team_loadAll_team_app", "appId", "x1")).getJSONArray("teams").size());
    }

    /** posting an empty stream */
    @Test
    void emptyStream() {
        // An empty content is refused with result "error" and the message that the stream content
        // must not be empty.
        JSONObject o = JSON.parseObject(cmd(CMD + "save_stream", "networkId", network("空网络"), "content", ""));
        assertEquals("error", o.getString("result"));
        assertEquals("动态内容不能为空", o.getString("msg"));
    }
}
