/*
 * Tests the knowledge base's rules end to end: dimension grants and borrowing, card security
 * levels, search filtering, file versions, the cancel-publish process, hotspot maps, cache
 * reloading and the error messages the ASLPs return. A shared dimension and two org users, kms_r2
 * and kms_r3, are created once before any test runs. Cards are created through the shared call and
 * card helpers and published into dimensions, and then each rule is checked. The checks go through
 * KMSUtil, the caches, the web classes, raw SQL on the KMS tables, and HTTP uploads to the running
 * host.
 */
package com.evvalio.apps.kms;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.job.FullsearchCreatedByFile;
import com.evvalio.apps.kms.job.ReloadCache;
import com.evvalio.apps.kms.service.SearchService;
import com.evvalio.apps.kms.service.DimensionService;
import com.evvalio.apps.kms.web.KnwlCenterWeb;
import com.evvalio.apps.processon.HotspotWeb;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.host.HostRegistry;
import com.evvalio.sdk.local.SDK;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static com.evvalio.apps.kms.KmsJobsTest.activeTask;
import static com.evvalio.apps.kms.KmsJobsTest.call;
import static com.evvalio.apps.kms.KmsJobsTest.card;
import static com.evvalio.apps.kms.KmsJobsTest.complete;
import static com.evvalio.host.HostTestSupport.aslp;
import static com.evvalio.host.HostTestSupport.sid;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the knowledge base's jobs rest on: permissions, file versions, cancel publish, hotspot maps, mistakes. */
class KmsRulesTest {
    /**
     * Prefixed to ASLP names (as in A + "SearchFileList") so that this class builds the same ASLP
     * addresses as KmsJobsTest.
     */
    static final String A = KmsJobsTest.A;
    static String dimensionId;

    @BeforeAll
    static void dimension() {
        sid();
        // The users are inserted only when COUNT(*) comes back as "0", so a database already
        // holding them from an earlier run gets no duplicate rows.
        for (String uid : new String[]{"kms_r2", "kms_r3"}) {
            if ("0".equals(sql("SELECT COUNT(*) FROM ORGUSER WHERE USERID=?", uid))) {
                update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, ROLEID) VALUES (?, ?, ?, 'd1', 'r1')", uid + "-id", uid, uid);
            }
        }
        // A root dimension (empty parent id) with no grants, so the cards published into it are
        // limited only by their own security level.
        dimensionId = new DimensionService().createDimension("规章", "", 1, false, "", "admin", "", true);
    }

    /** a dimension with access grants is open to its grantees; one granted only borrowing must borrow */
    @Test
    void dimensionAccessAndBorrowing() {
        String d = new DimensionService().createDimension("机密档案", "", 1, false, "", "admin", "", true);
        // The check runs before any grant is appended, so it shows the case of a dimension with no
        // grants.
        assertTrue(KMSUtil.canAccessDimension(d, "kms_r2"), "no grant set: open to all");
        SDK.getPermAPI().appendACResource(d, "kms.dimensionmgr", 0, "kms_r3", "user");
        // kms_r3 is given grant type 0 and kms_r2 type 1; the two asserts below show that only the
        // type-1 grantee has to borrow.
        SDK.getPermAPI().appendACResource(d, "kms.dimensionmgr", 1, "kms_r2", "user");
        assertTrue(KMSUtil.isNeedBorrow(d, "kms_r2"));
        assertFalse(KMSUtil.isNeedBorrow(d, "kms_r3"));
        String child = new DimensionService().createDimension("子目录", d, 1, false, "", "admin", "", true);
        // The type-2 grant is put on the parent only, after the child already exists, so the first
        // assert below shows that the child takes it on from its parent.
        SDK.getPermAPI().appendACResource(d, "kms.dimensionmgr", 2, "kms_r3", "user");
        assertTrue(KMSUtil.isDimensionManager(child, "kms_r3"), "a manager of the parent manages the child");
        assertFalse(KMSUtil.isDimensionManager(child, "kms_r2"));
    }

    /** a card above the user's security level is refused */
    @Test
    void securityLevel() {
        // The card has security level 2; this test never sets kms_r2's SECURITYLEVEL, so the first
        // check refuses that user.
        String cardId = (String) call("CreateKnwl", "knwlName", "密件", "onlineLevel", 0, "securityLevel", 2, "isComment", false, "isRate", false).get("cardId");
        assertFalse(KMSUtil.checkSecurity("kms_r2", CardCache.getCache().get(cardId)));
        // Raising kms_r3 to level 2, equal to the card's level, is enough for the second check to
        // pass.
        update("UPDATE ORGUSER SET SECURITYLEVEL=2 WHERE USERID='kms_r3'");
        assertTrue(KMSUtil.checkSecurity("kms_r3", CardCache.getCache().get(cardId)));
    }

    /** the card search lists a card of a dimension open only to others, or above the user's security level, to no one else */
    @Test
    void cardSearchHidesCardsTheUserMayNotOpen() throws Exception {
        String d = new DimensionService().createDimension("受控目录", "", 1, false, "", "admin", "", true);
        // Only kms_r3 is granted on this dimension, which closes it to kms_r2.
        SDK.getPermAPI().appendACResource(d, "kms.dimensionmgr", 0, "kms_r3", "user");
        String closed = card("受控规程甲", "甲.txt", "正文");
        // The second card is hidden for a different reason: it sits in the open shared dimension
        // but has security level 2.
        String secret = (String) call("CreateKnwl", "knwlName", "受控规程乙", "onlineLevel", 0, "securityLevel", 2, "isComment", false, "isRate", false).get("cardId");
        call("PublishKnwl", "knwlIDArray", "[\"" + closed + "\"]", "dimensionIDArray", "[\"" + d + "\"]");
        call("PublishKnwl", "knwlIDArray", "[\"" + secret + "\"]", "dimensionIDArray", "[\"" + dimensionId + "\"]");
        // The full-text job is run after both cards are published, so the searches below find them
        // by the shared name prefix.
        HostRegistry.runJob(FullsearchCreatedByFile.class.getName());
        assertTrue(new SearchService().fullSearchWrap(UserContext.fromUID("kms_r3"), 0, 10, "受控规程", null, "2").contains(closed));
        String found = new SearchService().fullSearchWrap(UserContext.fromUID("kms_r2"), 0, 10, "受控规程", null, "2");
        // kms_r2 must see neither card, one for the dimension grant and one for the security
        // level; the whole result is shown if this fails.
        assertFalse(found.contains(closed) || found.contains(secret), found);
    }

    /** listing one's own cards fills in their bodies without changing the cached cards */
    @Test
    void myCardsLeaveTheCachedCards() {
        // The body holds a link that carries a sid query parameter; the final assert checks that
        // the cached body string is the same after the listing.
        String cardId = (String) call("CreateKnwl", "knwlName", "自有知识", "onlineLevel", 0, "securityLevel", 0, "isComment", false, "isRate", false,
                "cardContext", "<a href='x?sid=old&y=1'>正文</a>").get("cardId");
        String before = CardCache.getCache().get(cardId).getCardContext();
        String list = new KnwlCenterWeb(UserContext.fromUID("admin")).getMeCardListJson(1, 10, "", "", "自有知识");
        assertTrue(list.contains(cardId) && list.contains("正文"), list);
        assertEquals(before, CardCache.getCache().get(cardId).getCardContext());
    }

    /** the same file name again is its next version; the earlier one is no longer the current file */
    @Test
    void fileVersions() {
        String cardId = card("版本测试", "说明.txt", "第一版");
        // Same file name as the first upload, so this upload becomes version 2.0 of that file.
        call("CreateFileByInputStream", "cardId", cardId, "fileName", "说明.txt", "in", new ByteArrayInputStream("第二版".getBytes(StandardCharsets.UTF_8)));
        // FILESTATE 1 marks the current file and 0 an earlier one; after two uploads exactly one
        // row is in each state.
        assertEquals("2.0", sql("SELECT FILEVER FROM APP_ACT_KMS_FILE WHERE CARDID=? AND FILESTATE=1", cardId));
        assertEquals("1", sql("SELECT COUNT(*) FROM APP_ACT_KMS_FILE WHERE CARDID=? AND FILESTATE=0", cardId));
        JSONObject files = JSON.parseObject(aslp(A + "SearchFileList", "knwlId", cardId));
        // Either the versioned file name or the bare version number is accepted in the listing.
        assertTrue(files.toString().contains("说明_v2.0.txt") || files.toString().contains("2.0"), files.toString());
    }

    /** a card published directly (PublishKnwl) is taken back through the cancel-publish process */
    @Test
    void cancelPublish() {
        String cardId = card("作废规定", "作废.txt", "内容");
        call("PublishKnwl", "knwlIDArray", "[\"" + cardId + "\"]", "dimensionIDArray", "[\"" + dimensionId + "\"]");
        // The publish row's id is what starts the cancel process; the asserts at the end expect
        // this row to be gone.
        String publishId = sql("SELECT ID FROM APP_ACT_KMS_PUBLISH WHERE CARDID=?", cardId);
        new KnwlCenterWeb(UserContext.fromUID("admin")).startCancelPublishProcess(publishId);
        String pi = sql("SELECT BINDID FROM BO_ACT_KMS_CANCEL_PUBLISH WHERE PUBLISHID=?", publishId);
        // The first task is submitted, and only after that does the review task exist for the
        // check of who reviews.
        complete(activeTask(pi), "提交");
        TaskInstance review = activeTask(pi);
        assertEquals("admin", review.getTarget(), "no dimension manager or knowledge manager: admin reviews");
        complete(review, "同意");
        // Approval deletes the publish row and clears the card's ISPUBLISHED flag to "0".
        assertNull(sql("SELECT ID FROM APP_ACT_KMS_PUBLISH WHERE ID=?", publishId));
        assertEquals("0", sql("SELECT ISPUBLISHED FROM APP_ACT_KMS_CARD WHERE ID=?", cardId));
    }

    /** a hotspot map is uploaded as a pos file (its meta id answered), refused a second time, and drawn on its dimension */
    @Test
    void hotspotMap() {
        // A pos document with meta id meta-1, a 100x50 image and one shape, s1, at x 10, y 20, w
        // 30, h 40; these numbers show up on the page as
        // left:10.0px;top:20.0px;width:30.0px;height:40.0px.
        String pos = "{\"meta\":{\"id\":\"meta-1\"},\"diagram\":{\"image\":{\"x\":0,\"y\":0,\"width\":100,\"height\":50,\"pngdata\":\"iVBORw0KGgo=\"},"
                + "\"elements\":{\"elements\":{\"s1\":{\"id\":\"s1\",\"shapeStyle\":{},\"textBlock\":[{\"text\":\"采购\"}],"
                + "\"props\":{\"x\":10,\"y\":20,\"w\":30,\"h\":40,\"angle\":0,\"zindex\":1}}}}}}";
        // The same upload URL is used twice: first to read back the meta id, then to be refused.
        String up = "/r/uf?sid=" + sid() + "&appId=com.evvalio.apps.kms&repositoryName=hotspot&groupValue=grouphotspot&fileValue=filehotspot&fileName=map.pos";
        JSONObject answer = JSON.parseObject(upload(up, pos));
        assertEquals("meta-1", answer.getJSONObject("data").getString("hotspotMetaId"), answer.toString());
        // The definition is registered between the two uploads, and so the second upload of
        // map.pos gets result "error".
        new com.evvalio.apps.kms.service.HotspotDefService().addHotspotDef("map.pos", "meta-1", "", "admin");
        String defId = sql("SELECT ID FROM APP_ACT_KMS_HOTSPOT_DEF WHERE HOTSPOTMETAID='meta-1'");
        assertEquals("error", JSON.parseObject(upload(up, pos)).getString("result"), "the same name again");
        // The hotspot definition's id is passed in the dimension's last-but-one argument, which
        // links the map to the dimension that getHotspot draws.
        String d = new DimensionService().createDimension("流程地图", "", 0, false, "", "admin", defId, true);
        String page = new HotspotWeb(UserContext.fromUID("admin")).getHotspot(d);
        assertTrue(page.contains("left:10.0px;top:20.0px;width:30.0px;height:40.0px"), page);
    }

    /**
     * POSTs the body to the running host and returns the response text, whatever the status code.
     */
    static String upload(String pathAndQuery, String body) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
                    + com.evvalio.host.HostTestSupport.start().getPort() + pathAndQuery).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            // For status 400 or above the error stream is read, so an error answer comes back as
            // text instead of failing the call with an IOException.
            return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // Any other I/O failure becomes unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** rows written outside the caches are seen after ReloadCache */
    @Test
    void reloadCache() throws Exception {
        // Inserted by SQL only, so the card cache has no entry until it is reloaded.
        update("INSERT INTO APP_ACT_KMS_CARD (ID, CARDNAME, CREATEUSER, CREATETIME) VALUES ('kms-direct', '外部导入', 'admin', CURRENT_TIMESTAMP)");
        assertNull(CardCache.getCache().get("kms-direct"));
        // The job is run directly with a null argument; after it the card cache holds the inserted
        // row.
        new ReloadCache().execute(null);
        assertEquals("外部导入", CardCache.getCache().get("kms-direct").getCardName());
    }

    /** the mistakes the ASLPs check: an empty dimension name, an unknown security level, an unknown card */
    @Test
    void mistakes() {
        // A name made only of a space is refused, the same as an empty one.
        assertEquals("维度名称不允许为空", JSON.parseObject(aslp(A + "createDimension", "dimensionName", " ", "parentId", "", "showType", "1",
                "isExamine", "false", "isEnabled", "true")).getString("msg"));
        Map<String, Object> p = new HashMap<>();
        p.put("sid", sid());
        p.put("knwlName", "x");
        p.put("onlineLevel", 0);
        p.put("securityLevel", 5);
        // Called in-process with no app context; the session id goes in the parameter map instead
        // of in a URL.
        ResponseObject ro = SDK.getAppAPI().callASLP(null, A + "CreateKnwl", p);
        // Level 5 is outside the accepted levels, so the card is not created and the message names
        // the level.
        assertEquals("保密级别值不正确", ro.getMsg());
        assertEquals("知识不存在", JSON.parseObject(aslp(A + "GetKnwl", "knwlId", "nope")).getString("msg"));
    }
}
