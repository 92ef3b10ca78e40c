/*
 * Runs the knowledge base's jobs end to end. Dimensions and cards are made through its ASLP
 * services, publishing and borrowing go through their processes, and searches, pages and settings
 * are read back over HTTP or straight from the tables. The fixture in cards runs once and keeps in
 * static fields an examined dimension and two cards with one text file each, which every test may
 * use. Three ways in are mixed: aslp and cmd over HTTP, aslpTyped with one JSON parameter object,
 * and call, which invokes a service from another app's context with typed values such as numbers,
 * streams and file contexts. Process steps are driven either as a user would, through the
 * workbench services, or directly by saving an opinion and completing the task through the engine.
 */
package com.evvalio.apps.kms;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.kms.job.FullsearchCreatedByFile;
import com.evvalio.apps.kms.web.KnwlCenterWeb;
import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.core.helper.TaskInstanceHelper;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.AWSException;
import com.evvalio.host.HostRegistry;
import com.evvalio.host.HostTestSupport;
import com.evvalio.sdk.local.SDK;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static com.evvalio.host.HostTestSupport.aslp;
import static com.evvalio.host.HostTestSupport.aslpTyped;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.login;
import static com.evvalio.host.HostTestSupport.sid;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job of the knowledge base, through the host as its pages (over HTTP), another app (callASLP) or the
 *  process engine call it. */
class KmsJobsTest {
    /**
     * App id, used in command names and to name the app's file repository.
     */
    static final String APP = "com.evvalio.apps.kms";
    /**
     * Base URI of the app's ASLP services.
     */
    static final String A = "aslp://" + APP + "/";
    /**
     * Set once in cards. The dimension requires examination, so publishing into it goes through
     * review.
     */
    static String dimensionId;
    /**
     * The file of card1 holds the words that the full-text search test looks for.
     */
    static String card1;
    static String card2;

    /**
     * Fails the test on any result but ok, then returns the whole parsed answer rather than only
     * its data.
     */
    static JSONObject ok(String body) {
        JSONObject o = JSON.parseObject(body);
        assertEquals("ok", o.getString("result"), body);
        return o;
    }

    /** an ASLP called from another app (typed parameters), answered ok */
    static ResponseObject call(String name, Object... nameValues) {
        // sid goes in first, so a sid passed among the pairs would replace it.
        Map<String, Object> p = new HashMap<>();
        p.put("sid", sid());
        // Values are read two at a time; a trailing value without a partner is skipped.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            p.put((String) nameValues[i], nameValues[i + 1]);
        }
        // Called from the context of com.evvalio.apps.coe.pal, so the service is invoked as if
        // from another app and gets the values in the map as they are.
        ResponseObject ro = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal"), A + name, p);
        assertTrue(ro.isOk(), ro.toString());
        return ro;
    }

    static String card(String name, String fileName, String text) {
        // The levels are passed as numbers and the flags as booleans, as a calling app would pass
        // them.
        String cardId = (String) call("CreateKnwl", "knwlName", name, "onlineLevel", 0, "securityLevel", 0, "isComment", true, "isRate", true).get("cardId");
        // The text goes in as UTF-8 bytes through a stream, so the stored file holds the Chinese
        // words that the searches look for.
        call("CreateFileByInputStream", "cardId", cardId, "fileName", fileName, "in", new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return cardId;
    }

    /** the reviewer kms_u2 manages the dimension */
    @BeforeAll
    static void cards() {
        sid();
        // The reviewer is inserted only when absent, so a second run on the same database does not
        // duplicate the fixed id.
        if ("0".equals(sql("SELECT COUNT(*) FROM ORGUSER WHERE USERID='kms_u2'"))) {
            update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, ROLEID) VALUES ('kms_u2-id', 'kms_u2', '审核员', 'd1', 'r1')");
        }
        // Examination is on, so cards published into this dimension need its manager's approval.
        dimensionId = ok(aslp(A + "createDimension", "dimensionName", "制度文件", "parentId", "", "showType", "1", "isExamine", "true",
                "isEnabled", "true")).getJSONObject("data").getString("dimensionId");
        // Grants kms_u2 the dimension manager resource on this dimension; the publish test expects
        // him to be offered as the next participant.
        SDK.getPermAPI().appendACResource(dimensionId, "kms.dimensionmgr", 2, "kms_u2", "user");
        card1 = card("安全生产制度", "安全.txt", "安全生产责任制全文");
        card2 = card("质量手册", "质量.txt", "质量方针与目标");
    }

    /** completes the task with the opinion, as the user's form sends it */
    static void complete(TaskInstance task, String opinion) {
        TaskCommentTempModel c = new TaskCommentTempModel();
        // A fresh id makes a new comment row, tied to this process and task, which carries the
        // opinion.
        c.setId(com.evvalio.bpms.util.UUIDGener.getUUID());
        c.setProcessInstId(task.getProcessInstId());
        c.setTaskInstId(task.getId());
        c.setActionName(opinion);
        // The opinion is saved before completion, and completion then runs as the task's target
        // user; the borrow tests read the last opinion back as the status.
        TaskInstanceHelper.getInstance().saveAuditMenuData(c, true);
        TaskAPIManager.getInstance().completeTask(task, UserContext.fromUID(task.getTarget()), true);
    }

    /** the reviewer approves (同意) in his own session, as his task form does: the opinion saved, then the task sent on */
    static void approveAs(String reviewerSid, String processInstId, String taskInstId) {
        String w = "aslp://com.evvalio.apps.workbench/";
        JSONObject c = new JSONObject().fluentPut("commentId", com.evvalio.bpms.util.UUIDGener.getUUID()).fluentPut("commentOption", "同意").fluentPut("msg", "同意")
                .fluentPut("processInstId", processInstId).fluentPut("taskInstId", taskInstId).fluentPut("isCommentCreate", true);
        // Both calls run in the reviewer's session, the comment first. The publish test then
        // expects the card to be marked published.
        ok(aslpTyped(reviewerSid, w + "UserTaskCommentSaveASLP", new JSONObject().fluentPut("commentInfos", new JSONArray().fluentAdd(c)).toJSONString()));
        ok(aslpTyped(reviewerSid, w + "ProcessOperateASLP", new JSONObject().fluentPut("function", "@getNextActivityDefId")
                .fluentPut("processInstId", processInstId).fluentPut("taskInstId", taskInstId).toJSONString()));
    }

    static TaskInstance activeTask(String processInstId) {
        // Reads the id of the process's task row; callers rely on the process having one task row
        // at a time.
        return SDK.getTaskAPI().getInstanceById(sql("SELECT ID FROM WFC_TASK WHERE PROCESSINSTID=?", processInstId));
    }

    @Test
    void dimensionAndCardsAreCreatedWithTheirFiles() {
        // GetDimension reads back the fixture dimension's name.
        assertEquals("制度文件", ok(aslp(A + "GetDimension", "dimensionId", dimensionId)).getJSONObject("data").getJSONObject("dimension").getString("dimensionName"));
        // A second dimension, without examination, is made under the first and then renamed.
        String other = ok(aslp(A + "createDimension", "dimensionName", "草稿", "parentId", dimensionId, "showType", "1", "isExamine", "false",
                "isEnabled", "true")).getJSONObject("data").getString("dimensionId");
        ok(aslp(A + "updateDimension", "dimensionId", other, "dimensionName", "草稿箱"));
        assertTrue(ok(aslp(A + "searchDimensionList", "parentId", dimensionId)).toString().contains("草稿箱"));
        // A new card's first file gets version 1.0.
        assertEquals("1.0", sql("SELECT FILEVER FROM APP_ACT_KMS_FILE WHERE CARDID=?", card1));
        assertEquals("质量.txt", sql("SELECT FILENAME FROM APP_ACT_KMS_FILE WHERE CARDID=?", card2));
        // The file is stored in the -doc- repository under the card id, named with _v and its
        // version before the extension: 质量.txt becomes 质量_v1.0.txt.
        assertTrue(new com.evvalio.bpms.server.fs.DCContext(null, com.evvalio.bpms.server.fs.dc.DCProfileManager.getDCProfile(APP, "-doc-"), APP,
                "admin", card2, "质量_v1.0.txt").existFile(), "the file is kept under its version's name");
    }

    /** a dimension moved under another (updateDimension with parentId) and back to the top, listed from the root */
    @Test
    void dimensionMovedUnderAnother() {
        String parent = ok(aslp(A + "createDimension", "dimensionName", "部门制度", "parentId", "", "showType", "1", "isExamine", "false",
                "isEnabled", "true")).getJSONObject("data").getString("dimensionId");
        String moved = ok(aslp(A + "createDimension", "dimensionName", "考勤", "parentId", "", "showType", "1", "isExamine", "false",
                "isEnabled", "true")).getJSONObject("data").getString("dimensionId");
        // Moving a dimension is an update of parentId alone.
        ok(aslp(A + "updateDimension", "dimensionId", moved, "parentId", parent));
        assertEquals(parent, sql("SELECT PARENTID FROM APP_ACT_KMS_DIMENSION WHERE ID=?", moved));
        assertTrue(ok(aslp(A + "searchDimensionList", "parentId", parent, "permType", "all")).toString().contains(moved));
        // An empty parentId moves it back to the top. It is stored as an empty PARENTID and listed
        // under the parent id root.
        ok(aslp(A + "updateDimension", "dimensionId", moved, "parentId", ""));
        assertEquals("", sql("SELECT PARENTID FROM APP_ACT_KMS_DIMENSION WHERE ID=?", moved));
        assertTrue(ok(aslp(A + "searchDimensionList", "parentId", "root", "permType", "all")).toString().contains(moved));
    }

    /** over HTTP as users do it: the workbench starts 知识发布, the applicant fills its form (the form save) and sends it to the
     *  dimension's manager, who approves it (同意) in his own session; the card is then found by the list and the full-text search */
    @Test
    void publishedThroughItsProcessAndFound() throws Exception {
        String w = "aslp://com.evvalio.apps.workbench/";
        // Started through the workbench in admin's session; the answer holds the new process and
        // its first task.
        JSONObject apply = ok(aslp(w + "StartMobileProcessASLP", "processDefId", KMSConstant.PUBLISH_PROCESS_DEF_ID, "processGroupId", "obj_kms_group",
                "title", "发布")).getJSONObject("data").getJSONObject("startMobileProcessList");
        String pi = apply.getString("processInstId");
        String t = apply.getString("taskInstId");
        // The form save sends the applicant, the dimension, the card list as a URL-encoded JSON
        // array, and empty schema metadata.
        ok(get("/r/form?action=save&sid=" + sid() + "&processInstId=" + pi + "&taskInstId=" + t + "&APPLYUSER=admin&DIMENSIONID=" + dimensionId
                + "&CARDIDS=" + URLEncoder.encode("[\"" + card1 + "\"]", StandardCharsets.UTF_8) + "&SCHEMAMETADATA="
                + URLEncoder.encode("{\"01\":[],\"2\":[]}", StandardCharsets.UTF_8)));
        // Because kms_u2 manages the dimension, the next step offers him as the participant.
        assertTrue(aslp(w + "ProcessOperateASLP", "function", "@getNextActivityDefId", "processInstId", pi, "taskInstId", t).contains("\"uid\":\"kms_u2\""));
        // Once the task is sent on to the examine step, the publish record reads 审批中.
        ok(aslp(w + "ProcessOperateASLP", "function", "@completeTaskInstance", "processInstId", pi, "taskInstId", t, "participants", "kms_u2",
                "title", "知识发布", "nextUserTaskDefId", "obj_kms_publish_examine"));
        assertEquals("审批中", sql("SELECT STATUS FROM BO_ACT_KMS_PUBLISH WHERE BINDID=?", pi));
        // kms_u2 logs in, and the review task of this process is picked from his to-do list of up
        // to 50 tasks.
        String reviewer = login("kms_u2");
        String review = ok(aslpTyped(reviewer, w + "TodoTask", "{\"start\":0,\"limit\":50}")).getJSONObject("data").getJSONArray("taskList")
                .toJavaList(JSONObject.class).stream().filter(o -> pi.equals(o.getString("processInstId"))).findFirst().get().getString("taskInstId");
        approveAs(reviewer, pi, review);
        // His approval marks card1 as published.
        assertEquals("1", sql("SELECT ISPUBLISHED FROM APP_ACT_KMS_CARD WHERE ID=?", card1));

        // The list search finds the card in its dimension by a fragment of its name.
        JSONObject found = ok(aslp(A + "SearchKnwlList", "curPage", "1", "rowsPerPage", "10", "sortIndx", "PUBLISHTIME", "sortDir", "down",
                "dimensionIdArray", "[\"" + dimensionId + "\"]", "knwlName", "安全"));
        assertTrue(found.toString().contains(card1), found.toString());

        // The job is run at once to fill the full-text index, so that the text search can see the
        // words inside the file.
        HostRegistry.runJob(FullsearchCreatedByFile.class.getName());
        JSONObject full = ok(cmd(APP + "_knwl_fullsearch_list_json", "curPage", "0", "rowsPerPage", "10", "searchText", "责任制",
                "docTypes", "[\"txt\"]", "searchType", "1"));
        assertTrue(full.getString("data").contains(card1), full.toString());

        // The index table is emptied, then rebuilt by ReIndexFullsearch.
        update("DELETE FROM SYS_FULLSEARCH");
        new com.evvalio.apps.kms.job.ReIndexFullsearch().execute(null);
        assertTrue(cmd(APP + "_knwl_fullsearch_list_json", "curPage", "0", "rowsPerPage", "10", "searchText", "责任制", "docTypes", "[\"txt\"]",
                "searchType", "1").contains(card1), "found again after the index is rebuilt");
        // Search type 2 matches card names, here with no document type given.
        assertTrue(cmd(APP + "_knwl_fullsearch_list_json", "curPage", "0", "rowsPerPage", "10", "searchText", "安全生产", "docTypes", "",
                "searchType", "2").contains(card1), "a card found by its name");
    }

    /** over HTTP with typed parameters (params={...}), as a page sends them: a card made (CreateKnwl), published (PublishKnwl)
     *  and found (SearchKnwlList), then changed (UpdateKnwl) */
    @Test
    void cardMadePublishedAndChangedOverHttp() {
        // Parameters go as one typed JSON object, so levels stay numbers and flags stay booleans.
        String cardId = ok(aslpTyped(sid(), A + "CreateKnwl", "{\"knwlName\":\"消防预案\",\"onlineLevel\":0,\"securityLevel\":0,\"isComment\":true,"
                + "\"isRate\":false}")).getJSONObject("data").getString("cardId");
        // This dimension has no examination, so the card published into it is found at once, with
        // no review.
        String other = ok(aslp(A + "createDimension", "dimensionName", "应急", "parentId", "", "showType", "1", "isExamine", "false",
                "isEnabled", "true")).getJSONObject("data").getString("dimensionId");
        ok(aslpTyped(sid(), A + "PublishKnwl", "{\"knwlIDArray\":[\"" + cardId + "\"],\"dimensionIDArray\":[\"" + other + "\"],\"tagArray\":[\"消防\"],"
                + "\"schemaMetaDataObject\":{\"01\":[],\"2\":[]}}"));
        assertTrue(aslpTyped(sid(), A + "SearchKnwlList", "{\"curPage\":1,\"rowsPerPage\":10,\"sortIndx\":\"PUBLISHTIME\",\"sortDir\":\"down\","
                + "\"dimensionIdArray\":[\"" + other + "\"],\"knwlName\":\"消防\"}").contains(cardId));
        ok(aslpTyped(sid(), A + "UpdateKnwl", "{\"knwlId\":\"" + cardId + "\",\"knwlName\":\"消防应急预案\",\"onlineLevel\":1,\"isRate\":true}"));
        // The new name and online level are read back from the card table.
        assertEquals("消防应急预案", sql("SELECT CARDNAME FROM APP_ACT_KMS_CARD WHERE ID=?", cardId));
        assertEquals("1", sql("SELECT ONLINELEVEL FROM APP_ACT_KMS_CARD WHERE ID=?", cardId));
    }

    @Test
    void borrowed() {
        // Starting the borrow creates a borrow record whose BINDID is the new process.
        String page = new KnwlCenterWeb(UserContext.fromUID("admin")).startBorrowProcess(card2, dimensionId, "pc");
        assertNotNull(page);
        String pi = sql("SELECT BINDID FROM BO_ACT_KMS_BORROW WHERE CARDID=?", card2);
        // Two steps: the applicant submits, then the approver agrees, and the status ends up as
        // the last opinion, 同意.
        complete(activeTask(pi), "提交");
        complete(activeTask(pi), "同意");
        assertEquals("同意", sql("SELECT STATUS FROM BO_ACT_KMS_BORROW WHERE BINDID=?", pi));
    }

    /** a borrow granted for one reading opens the card once, then no more */
    @Test
    void borrowedCardReadAsOftenAsGranted() {
        String cardId = card("借阅限次", "限次.txt", "正文");
        new KnwlCenterWeb(UserContext.fromUID("kms_u2")).startBorrowProcess(cardId, dimensionId, "pc");
        String pi = sql("SELECT BINDID FROM BO_ACT_KMS_BORROW WHERE CARDID=?", cardId);
        // The limit is set on the record before the steps run, so the approval grants one reading.
        update("UPDATE BO_ACT_KMS_BORROW SET CONTROLTYPE='限制阅读次数', TIMES=1 WHERE BINDID=?", pi);
        complete(activeTask(pi), "提交");
        complete(activeTask(pi), "同意");
        String boId = sql("SELECT ID FROM BO_ACT_KMS_BORROW WHERE BINDID=?", pi);
        KnwlCenterWeb web = new KnwlCenterWeb(UserContext.fromUID("kms_u2"));
        // The first reading through the borrow record boId passes.
        ok(web.getBrowseCardInfo(UserContext.fromUID("kms_u2"), cardId, true, boId, false, dimensionId));
        // The second reading is refused with an exception instead of an error answer.
        AWSException e = assertThrows(AWSException.class, () -> web.getBrowseCardInfo(UserContext.fromUID("kms_u2"), cardId, true, boId, false, dimensionId));
        assertEquals("无权阅读此知识", e.getMessage());
    }

    @Test
    void versionAndHotspotDefinitionAddedAndRemoved() {
        // A version is added by its number and then deleted by its row id, which the delete
        // command takes as versionNos.
        ok(cmd(APP + "_system_mgr_add_version", "versionNo", "11.0", "memo", "新版"));
        String versionId = sql("SELECT ID FROM APP_ACT_KMS_VERSION WHERE VERSIONNO='11.0'");
        ok(cmd(APP + "_knwl_center_delete_version", "versionNos", versionId));
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_KMS_VERSION WHERE VERSIONNO='11.0'"));

        // A hotspot definition goes through the check command before the delete command.
        ok(cmd(APP + "_system_mgr_add_hotspot_def", "hotspotName", "地图.pos", "hotspotMetaId", "m1", "memo", ""));
        String defId = sql("SELECT ID FROM APP_ACT_KMS_HOTSPOT_DEF WHERE HOTSPOTMETAID='m1'");
        ok(cmd(APP + "_knwl_center_delete_hotspot_check", "hotspotDefIds", defId));
        ok(cmd(APP + "_knwl_center_delete_hotspot_def", "hotspotDefIds", defId));
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_KMS_HOTSPOT_DEF WHERE HOTSPOTMETAID='m1'"));
    }

    /** a card renamed (UpdateKnwl), read back (GetKnwl), its files listed and read (SearchFileList, GetFile), a file copied
     *  in from another repository (CreateFile) and a form link added (CreateFormLink) */
    @Test
    void cardUpdatedAndItsFilesRead() throws Exception {
        String cardId = card("采购流程", "采购.txt", "采购申请");
        // Through call, as another app would do it: the card is renamed.
        call("UpdateKnwl", "knwlId", cardId, "knwlName", "采购管理流程");
        assertTrue(ok(aslp(A + "GetKnwl", "knwlId", cardId)).toString().contains("采购管理流程"));
        String fileId = sql("SELECT ID FROM APP_ACT_KMS_FILE WHERE CARDID=?", cardId);
        assertTrue(ok(aslp(A + "SearchFileList", "knwlId", cardId)).toString().contains(fileId));
        assertTrue(ok(aslp(A + "GetFile", "fileId", fileId)).toString().contains("采购"));

        // A temporary file of the app is written by hand, its folder created first, then handed to
        // CreateFile as a file context.
        com.evvalio.bpms.server.fs.DCContext tmp = com.evvalio.bpms.server.fs.dc.DCUtil.createTempFileContext(APP, "in", "附件", "txt");
        java.nio.file.Files.createDirectories(java.nio.file.Paths.get(tmp.getFilePath()).getParent());
        java.nio.file.Files.write(java.nio.file.Paths.get(tmp.getFilePath()), "附件正文".getBytes(StandardCharsets.UTF_8));
        assertNotNull(call("CreateFile", "cardId", cardId, "dc", tmp).get("fileId"));
        assertNotNull(call("CreateFormLink", "cardId", cardId, "formJSON", "{\"processInstId\":\"p1\",\"taskInstId\":\"t1\",\"formName\":\"采购单\"}").get("fileId"));
        // Three files: the one made by card, the copied file and the form link.
        assertEquals("3", sql("SELECT COUNT(*) FROM APP_ACT_KMS_FILE WHERE CARDID=?", cardId));
    }

    /** the search page and the lists it loads: dimension trees, schema attributes, attribute search, departments, users, members */
    @Test
    void searchPageAndItsLists() {
        // The search page and each list it loads must answer. The department search by 管理 lists
        // d1, and the user search by 审核 lists kms_u2 through his name 审核员.
        assertTrue(cmd(APP + "_knwl_search").contains("kms-knwl-search"));
        assertTrue(cmd(APP + "_knwl_search_attr_dimension_tree_all_json").contains(dimensionId));
        assertTrue(cmd(APP + "_knwl_search_attr_dimension_tree_json", "parentId", "").contains("制度文件"));
        ok(cmd(APP + "_knwl_search_schema_attr_list_json"));
        ok(cmd(APP + "_knwl_attr_search_dosearch", "curPage", "1", "rowsPerPage", "10", "sortIndx", "publishTime", "sortDir", "down",
                "searchDimensionIds", "[]", "schemaMetaData", "{\"01\":[],\"2\":[]}", "cardName", "", "publishUser", "", "publishTime", "",
                "tags", "[]", "lastPublishId", "", "searchType", "", "departId", ""));
        assertTrue(cmd(APP + "_knwl_search_getdeptment_list_json", "curPage", "1", "rowsPerPage", "10", "searchText", "管理").contains("d1"));
        assertTrue(cmd(APP + "_knwl_search_getuser_list_json", "curPage", "1", "rowsPerPage", "10", "searchText", "审核").contains("kms_u2"));
        assertTrue(cmd(APP + "_knwl_memberlist", "term", "kms").contains("kms_u2"));
        // An unknown file id gives an error answer, not a preview.
        assertEquals("error", JSON.parseObject(cmd(APP + "_knwl_filePreview", "fileId", "nope")).getString("result"));
    }

    /** portal fast cards: a category, its cards saved, ordered, loaded and removed; the card tree */
    @Test
    void xpageFastCards() {
        ok(cmd(APP + "_xpage_savexpagecategory", "categoryName", "首页"));
        assertTrue(cmd(APP + "_xpage_getxpagecategory").contains("首页"));
        // Both fixture cards join the category 首页.
        ok(cmd(APP + "_xpage_savexpagefastcard", "categoryName", "首页", "cardIds", card1 + "," + card2));
        String id = sql("SELECT ID FROM APP_ACT_KMS_XP_CATEGORY_CARDS WHERE CARDID=?", card2);
        // Sets the order of card2's row to 0 by its row id.
        ok(cmd(APP + "_xpage_savefastcardorder", "data", "[{\"ID\":\"" + id + "\",\"ORDERINDEX\":\"0\"}]"));
        assertEquals("0", sql("SELECT ORDERINDEX FROM APP_ACT_KMS_XP_CATEGORY_CARDS WHERE ID=?", id));
        ok(cmd(APP + "_xpage_loadfastcard", "categoryName", "首页", "publishTimeFormat", "1"));
        // Removing card2's row leaves card1 alone in the category.
        ok(cmd(APP + "_xpage_deletexpagefastcard", "id", id));
        assertEquals("1", sql("SELECT COUNT(*) FROM APP_ACT_KMS_XP_CATEGORY_CARDS WHERE CATEGORYNAME='首页'"));
        assertTrue(cmd(APP + "_xpage_getcardtree").contains("kms-kms-cardtree"));
        assertTrue(cmd(APP + "_xpage_getcardtreedata", "type", "dimension", "pid", "", "hasPerm", "1").startsWith("["));
    }

    /** system parameters saved and read back */
    @Test
    void systemParameters() {
        // Saved as plain command parameters; gridRowPP is read back as 15.
        ok(cmd(APP + "_system_mgr_save_param", "maxFileSize", "50", "blackFileList", "exe", "gridRowPP", "15", "browserPreview", "1"));
        assertEquals("15", ok(cmd(APP + "_system_mgr_get_param_json")).getJSONObject("data").getJSONObject("systemParam").getString("gridRowPP"));
        assertTrue(cmd(APP + "_system_mgr").contains("kms-system-mgr"));
    }

    /** a system parameter saved is read back at the next start, over the manifest's default */
    @Test
    void systemParameterKeptAcrossARestart() throws Exception {
        // The host is started twice: the first start saves gridRowPP 30, and the second must still
        // read 30 rather than the manifest's default.
        HostTestSupport.twoStarts(out -> ok(HostTestSupport.other(out, "/r/w", "cmd=" + APP + "_system_mgr_save_param&maxFileSize=20&blackFileList=exe&gridRowPP=30&browserPreview=")),
                again -> assertEquals("30", ok(HostTestSupport.other(again, "/r/w", "cmd=" + APP + "_system_mgr_get_param_json")).getJSONObject("data")
                        .getJSONObject("systemParam").getString("gridRowPP")));
    }

    /** an empty keyword finds nothing: the search matches no empty text, the answer stays on the first page */
    @Test
    void emptyKeywordSearch() {
        // curPage 0 is asked for, but the answer reports page 1.
        JSONObject full = ok(aslp(A + "FullSearch", "curPage", "0", "rowsPerPage", "10", "searchText", ""));
        assertEquals(0, full.getJSONObject("data").getJSONArray("result").size(), full.toString());
        assertEquals(1, full.getJSONObject("data").getIntValue("curPage"));
    }

    /** a card's accessURL (GetKnwl) opens the card's page */
    @Test
    void cardOpensFromItsAccessUrl() {
        String url = ok(aslp(A + "GetKnwl", "knwlId", card1, "isPage", "true")).getJSONObject("data").getJSONObject("knwl").getString("accessURL");
        // The accessURL is relative: its first two characters are cut, and the rest is fetched
        // under /r/.
        String page = get("/r/" + url.substring(2));
        // The page carries the card id and the page flag.
        assertTrue(page.contains("data-card-id=\"" + card1 + "\"") && page.contains("data-is-page=\"true\""), page);
    }

    /** a card's form link (CreateFormLink) opens the process form that it names */
    @Test
    void formLinkOpensItsForm() {
        String cardId = card("借阅表单", "借阅.txt", "借阅说明");
        // A borrow process supplies a real process and task for the link to name.
        new KnwlCenterWeb(UserContext.fromUID("admin")).startBorrowProcess(cardId, dimensionId, "pc");
        String pi = sql("SELECT BINDID FROM BO_ACT_KMS_BORROW WHERE CARDID=?", cardId);
        String formJSON = new JSONObject().fluentPut("processInstId", pi).fluentPut("taskInstId", activeTask(pi).getId()).fluentPut("formName", "借阅").toJSONString();
        String fileId = (String) call("CreateFormLink", "cardId", cardId, "formJSON", formJSON).get("fileId");
        // Previewing the link returns the named form, recognised by the process id in the page.
        assertTrue(cmd(APP + "_knwl_browser_preview_form", "fileId", fileId).contains(pi));
    }
}
