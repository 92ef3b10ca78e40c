/*
 * Runs the publisher's scheduled jobs through HostRegistry.runJob and calls its commands, ASLPs,
 * form saves, data windows and formula scripts through the host test support. Each test then
 * checks the effects in database rows. Helpers build the inputs in a fixed order. processInFolder
 * makes a workspace with a configured process in a folder, and sent creates a publish application,
 * adds its detail rows, saves its form and completes the apply task to admin. approve records an
 * opinion and completes the approve task, and pushed approves with 确认发布 and waits for the push
 * task row. scopeDepartment adds a department, a user and a process manager row once, and the kms
 * tests attach a dimension to folders before publishing.
 */
package com.evvalio.apps.coe.pal.publisher;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.output.pr.ReportPrJobsTest;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.host.HostRegistry;
import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static com.evvalio.host.HostTestSupport.aslp;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.login;
import static com.evvalio.host.HostTestSupport.sid;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The publisher's scheduled jobs (run as the host's scheduler runs them) and its extension commands. */
public class PublisherExtendJobsTest {
    static final String PAL = "com.evvalio.apps.coe.pal";
    /**
     * JOBS ends with a dot so job class names can be appended; without its last character it is
     * the publisher command prefix, used as prefix plus _save or _batch_save.
     */
    static final String JOBS = "com.evvalio.apps.coe.pal.publisher.";

    @Test
    void publishedFileGetsItsManualFromTheJobAndTheConversionJobRecordsItsOutcome() throws Exception {
        // p[0] is the workspace id and p[1] the process id, as the calls below use them.
        String[] p = ReportPrJobsTest.process();
        String processInstId = JSONObject.parseObject(cmd("com.evvalio.apps.coe.pal.publisher_save", "title", "发布申请", "teamId", "", "teamName", "",
                "wsId", p[0])).getJSONObject("data").getString("processInstId");
        // Adds one detail row of type N (a new publication) for the process.
        cmd("com.evvalio.apps.coe.pal.publisher_batch_save", "wsId", p[0], "teamId", "", "processInstId", processInstId, "type", "N",
                "data", "[{\"PUBLISHFILEID\":\"" + p[1] + "\",\"PUBLISHDESC\":\"首次发布\"}]");
        // the publish history that the end of the publish process writes
        String historyId = UUIDGener.getUUID();
        // The history row carries the application's processInstId; the list row points to it by
        // PID and names the file.
        update("INSERT INTO APP_ACT_COE_PAL_PUBLISH (ID, PROCESSINSTID, WSID, USERID) VALUES (?, ?, ?, 'admin')", historyId, processInstId, p[0]);
        update("INSERT INTO APP_ACT_COE_PAL_PUBLISH_LIST (ID, PID, PALREPOSITORYID, ACTIONTYPE) VALUES (?, ?, ?, 'N')", UUIDGener.getUUID(), historyId, p[1]);
        update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET ISPUBLISH=1 WHERE ID=?", p[1]);

        // other tests' applications are left out, so that the job makes this test's manuals only
        update("DELETE FROM BO_ACT_COE_PUBLISH_N WHERE BINDID NOT IN (SELECT PROCESSINSTID FROM APP_ACT_COE_PAL_PUBLISH WHERE PROCESSINSTID IS NOT NULL)");
        // an application still open has no publish history yet: its file gets its manual all the same, and the job goes on
        String[] q = ReportPrJobsTest.process();
        String open = JSONObject.parseObject(cmd("com.evvalio.apps.coe.pal.publisher_save", "title", "未结束的申请", "teamId", "", "teamName", "",
                "wsId", q[0])).getJSONObject("data").getString("processInstId");
        cmd("com.evvalio.apps.coe.pal.publisher_batch_save", "wsId", q[0], "teamId", "", "processInstId", open, "type", "N",
                "data", "[{\"PUBLISHFILEID\":\"" + q[1] + "\",\"PUBLISHDESC\":\"首次发布\"}]");
        // The output report job makes a manual for each remaining application's files and writes
        // the task id into the detail row.
        HostRegistry.runJob(JOBS + "job.CreateOutputReportJob");
        String taskId = sql("SELECT TASKID FROM BO_ACT_COE_PUBLISH_N WHERE PUBLISHFILEID=?", p[1]);
        // TASKSTATE 2 is the finished state expected of the manual's output task.
        assertEquals("2", sql("SELECT TASKSTATE FROM APP_ACT_COE_PAL_OUTPUT_TASK WHERE ID=?", taskId));
        // The job also copies the same task id into the publish history's list row.
        assertEquals(taskId, sql("SELECT TASKID FROM APP_ACT_COE_PAL_PUBLISH_LIST WHERE PID=?", historyId));
        // The open application's file gets a finished manual too, found by its BINDID.
        assertEquals("2", sql("SELECT TASKSTATE FROM APP_ACT_COE_PAL_OUTPUT_TASK WHERE ID=(SELECT TASKID FROM BO_ACT_COE_PUBLISH_N WHERE BINDID=?)", open));

        // the manual is a .doc, but no online document app converts it here
        HostRegistry.runJob(JOBS + "extend.PAlOnlinedocFileConvertJob");
        // The conversion job writes its failure text into the output report row of the file.
        assertEquals("文档转换服务不可用！", sql("SELECT RESULT FROM BO_EU_PAL_OUTPUTREPORT WHERE PLID=?", p[1]));
    }

    @Test
    void fileStateIsSetAndAFileNeverPublishedIsNotRepublished() {
        String[] p = ReportPrJobsTest.process();
        // Called once as admin through cmd, then once by raw URL under another user's session.
        String cmd = "com.jalmevik.user.apps.app.controller.updatePalFileState";
        // State 1 with type 0 sets ISPUBLISH to 1 and replies ok.
        assertTrue(cmd(cmd, "plId", p[1], "state", "1", "type", "0").contains("\"result\":\"ok\""));
        assertEquals("1", sql("SELECT ISPUBLISH FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", p[1]));
        // a user who is neither a PAL admin nor an admin of the file's workspace changes nothing
        scopeDepartment();
        // The attempt to set state 0 is refused, and ISPUBLISH stays 1.
        assertTrue(get("/r/w?sid=" + login("pub20_zs") + "&cmd=" + cmd + "&plId=" + p[1] + "&state=0&type=0").contains("\"result\":\"error\""));
        assertEquals("1", sql("SELECT ISPUBLISH FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", p[1]));
        // type 1 regenerates the manual of a published file only
        assertTrue(cmd(cmd, "plId", p[1], "state", "1", "type", "1").contains("\"result\":\"error\""));
    }

    @Test
    void fileIsMovedFromTheWrongFrameworkToTheRightOne() {
        // Workspace names are not unique here, so later lookups use the returned id.
        String ws = JSONObject.parseObject(cmd(PAL + "_ws_save", "id", "", "state", "0", "tctype", "0", "orderIndex", "1", "wsOrgType", "0",
                "wsName", "架构空间", "wsDm", "", "wsAdmin", "admin", "wsDsc", "", "wsBgUrl", "")).getJSONObject("data").getString("id");
        String wrong = folder(ws, "1.1 采购旧");
        String right = folder(ws, "1.2 采购");
        String file = JSONObject.parseObject(cmd(PAL + "_processlevel_repository_create_save_Designer", "wsId", ws, "teamId", "", "category", "process",
                "method", "process.epc", "parentId", wrong, "container", "", "securityLevel", "-1", "name", "架构调整流程")).getJSONObject("data").getString("id");
        // The tool row matches the file by PALNAME and the folders by name, with RESULT set to an
        // empty string.
        update("INSERT INTO BO_EU_PAL_FRAMEWORK_TOOL (ID, PALNAME, ERRORFRAMEWORK, CORRECTFRAMEWORK, RESULT) VALUES (?, '架构调整流程', '1.1 采购旧', '1.2 采购', '')",
                UUIDGener.getUUID());
        // Moving by plname reparents the file from the wrong folder to the right one.
        assertTrue(cmd("com.jalmevik.user.apps.app.controller.movePalFile", "plname", "架构调整流程").contains("\"result\":\"ok\""));
        assertEquals(right, sql("SELECT PLPARENTID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", file));
        // it is no longer under the wrong framework, so a second move fails and says so
        assertTrue(cmd("com.jalmevik.user.apps.app.controller.movePalFile", "plname", "架构调整流程").contains("\"result\":\"error\""));
        assertEquals("文件移动失败，架构不匹配！", sql("SELECT RESULT FROM BO_EU_PAL_FRAMEWORK_TOOL WHERE PALNAME='架构调整流程'"));
        // a row as the tool's form leaves it, with no result yet, is moved by the move of all pending rows
        String other = JSONObject.parseObject(cmd(PAL + "_processlevel_repository_create_save_Designer", "wsId", ws, "teamId", "", "category", "process",
                "method", "process.epc", "parentId", wrong, "container", "", "securityLevel", "-1", "name", "架构调整流程二")).getJSONObject("data").getString("id");
        // RESULT is left out of the insert, so it keeps its column default.
        update("INSERT INTO BO_EU_PAL_FRAMEWORK_TOOL (ID, PALNAME, ERRORFRAMEWORK, CORRECTFRAMEWORK) VALUES (?, '架构调整流程二', '1.1 采购旧', '1.2 采购')",
                UUIDGener.getUUID());
        // The reply is not checked; only the file's new parent is.
        cmd("com.jalmevik.user.apps.app.controller.movePalFile", "plname", "");
        assertEquals(right, sql("SELECT PLPARENTID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", other));
    }

    /**
     * Creates a folder directly under the workspace, then finds its id by workspace and name, so
     * names must be unique within the workspace.
     */
    static String folder(String ws, String name) {
        cmd(PAL + "_processlevel_folder_create_save", "wsId", ws, "teamId", "", "method", "default", "id", "", "parentId", ws, "name", name, "desc", "");
        return sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLNAME=?", ws, name);
    }

    @Test
    void feedbackProcessIsStartedAndItsFormOpens() {
        String r = cmd("com.jalmevik.user.apps.xitongfankui.createProcess", "processDefId", "obj_workbench_delegation");
        // Takes the text between processInstId= and the next &; without a match replaceAll returns
        // the whole reply, no task row is found and the assert shows the reply.
        String processInstId = r.replaceAll(".*processInstId=([^&]*)&.*", "$1");
        assertNotNull(sql("SELECT ID FROM WFC_TASK WHERE PROCESSINSTID=?", processInstId), r);
    }

    @Test
    void newFileOfTheScopeWorkspaceIsListedForItsPublishScope() throws Exception {
        // The same id serves as both ID and PLVERSIONID of the inserted file.
        String id = UUIDGener.getUUID();
        update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID, WSID, PLNAME, PLPARENTID, PLCATEGORY, PLMETHODID, PLVERSIONID, PLLEVEL) "
                + "VALUES (?, '7d3ca852-a0bd-42e6-80b1-3dcea6f55083', '销售流程', 'process', 'process', 'process.epc', ?, 2)", id, id);
        // The job lists the workspace's new file in BO_EU_PUBLISH_SCOPE_IMPORT with its file type
        // and an unpublished mark.
        HostRegistry.runJob(JOBS + "extend.SelectPremJob");
        assertEquals("流程模型", sql("SELECT FILETYPE FROM BO_EU_PUBLISH_SCOPE_IMPORT WHERE PALVERSIONID=?", id));
        assertEquals("未发布", sql("SELECT IDPLUBSH FROM BO_EU_PUBLISH_SCOPE_IMPORT WHERE PALVERSIONID=?", id));
        // the next day's run lists it no second time
        HostRegistry.runJob(JOBS + "extend.SelectPremJob");
        // A second run adds no row, so the count stays 1.
        assertEquals("1", sql("SELECT COUNT(*) FROM BO_EU_PUBLISH_SCOPE_IMPORT WHERE PALVERSIONID=?", id));
    }

    @Test
    void publishScopeIsImportedForTheDepartmentsFoundAndAnEmptyScopeFails() {
        String[] p = ReportPrJobsTest.process();
        String name = sql("SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", p[1]);
        String found = UUIDGener.getUUID();
        String empty = UUIDGener.getUUID();
        // ORGPERM names departments separated by a full-width comma: one unknown and 管理部, which
        // the import resolves to d1; the second row names only the unknown one.
        update("INSERT INTO BO_ACT_PUBLISH_SCOPE_IMPORT (ID, PALNAME, ORGPERM, POSTPERM, LEVELPERM, SEND_SCOP) VALUES (?, ?, '无此部门，管理部', '', '', '0')", found, name);
        update("INSERT INTO BO_ACT_PUBLISH_SCOPE_IMPORT (ID, PALNAME, ORGPERM, POSTPERM, LEVELPERM, SEND_SCOP) VALUES (?, ?, '无此部门', '', '', '0')", empty, name);
        // The command, given an empty processDefId, imports the pending scope rows.
        cmd("com.jalmevik.user.apps.xitongfankui.createPrem", "processDefId", "");
        assertEquals("导入成功！", sql("SELECT RESULT FROM BO_ACT_PUBLISH_SCOPE_IMPORT WHERE ID=?", found));
        // ORGFAIL lists each unresolved department followed by an ASCII comma.
        assertEquals("无此部门,", sql("SELECT ORGFAIL FROM BO_ACT_PUBLISH_SCOPE_IMPORT WHERE ID=?", found));
        // The resolved department is stored in the scope table under the file's id.
        assertEquals("d1", sql("SELECT ORGPERM FROM BO_ACT_PUBLISH_PERM_SCOPE2 WHERE PALVERSIONID=?", p[1]));
        assertEquals("导入失败！", sql("SELECT RESULT FROM BO_ACT_PUBLISH_SCOPE_IMPORT WHERE ID=?", empty));
    }

    static final String OPERATE = "aslp://com.evvalio.apps.workbench/ProcessOperateASLP";
    /**
     * The activity the apply task is completed to, passed as nextUserTaskDefId in sent.
     */
    static final String APPROVE = "obj_c9e5a3144b200001b68cffa01ed0153e";

    /** {wsId, folderId, processId}: a process with the shapes, file attributes and architecture levels that its manual and its publication read, in a folder of a new workspace */
    public static String[] processInFolder(String name) {
        String ws = JSONObject.parseObject(cmd(PAL + "_ws_save", "id", "", "state", "0", "tctype", "0", "orderIndex", "1", "wsOrgType", "0",
                "wsName", name + "空间", "wsDm", "", "wsAdmin", "admin", "wsDsc", "", "wsBgUrl", "")).getJSONObject("data").getString("id");
        // Turns on two file attributes of process.epc in this workspace so the manual and the
        // publication can read them.
        cmd(PAL + "_pl_manage_method_more_attr_config_save", "wsId", ws, "methodId", "process.epc", "type", "file", "shapeName", "",
                "attrData", "[{'id':'goal','name':'目的','sort':1,'isUse':true},{'id':'T_supplementary_articles','name':'补充条款','sort':2,'isUse':true}]");
        String folder = JSONObject.parseObject(cmd(PAL + "_processlevel_folder_create_save", "wsId", ws, "teamId", "", "method", "default", "id", "",
                "parentId", "process", "name", "制度文件", "desc", "")).getJSONObject("data").getString("id");
        // The process is created without a name; the next call sets its title to name.
        String id = JSONObject.parseObject(cmd(PAL + "_processlevel_repository_create_save", "wsId", ws, "teamId", "", "category", "process",
                "method", "process.epc", "parentId", folder, "container", "")).getJSONObject("data").getString("id");
        cmd(PAL + "_pl_repository_designer_updatetitle", "uuid", id, "title", name);
        // A create message adds one approval node shape, built by ReportPrJobsTest.shape, to the
        // model.
        cmd(PAL + "_pl_repository_designer_message", "action", "command", "type", "default", "uuid", id, "ver", "0", "messages",
                new JSONArray().fluentAdd(new JSONObject().fluentPut("action", "create").fluentPut("content",
                        new JSONArray().fluentAdd(ReportPrJobsTest.shape("s1", "method_approval_node", "提交申请", 100)))).toJSONString(),
                "teamId", "", "lockUser", "", "clientId", "c1");
        cmd(PAL + "_processlevel_more_attr_content_save", "uuid", id, "josnKey", "goal", "josnContent", "按时审批");
        cmd(PAL + "_processlevel_more_attr_content_save", "uuid", id, "josnKey", "T_supplementary_articles", "josnContent", "");
        // Writes Process_Architecture_L1 to L4 with the values L1 to L4, for example
        // Process_Architecture_L3 gets L3.
        for (int l = 1; l <= 4; l++) {
            cmd(PAL + "_processlevel_more_attr_content_save", "uuid", id, "josnKey", "Process_Architecture_L" + l, "josnContent", "L" + l);
        }
        return new String[] { ws, folder, id };
    }

    /** the file's publish application (its manual when asked, its number), its form filled by the applicant through the form save
     *  (approver admin, option type, the reading scope of a department) and sent to admin: {processInstId, approve task} */
    public static String[] sent(String[] p, String scopeDept, boolean manual) {
        // With manual false the TASKID is an empty string, so the detail row names no manual.
        String taskId = manual ? JSONObject.parseObject(cmd(PAL + "_outputreport_output_process_create", "wsId", p[0], "teamId", "", "fileId", p[2]))
                .getJSONObject("data").getString("taskId") : "";
        // ZD-001 is the publish number that the EHSQ check in
        // confirmedPublicationIsPushedToOaEhsqAndKms expects as FILECODE.
        return sent(p[0], scopeDept, new JSONObject().fluentPut("N", new JSONArray().fluentAdd(new JSONObject().fluentPut("PUBLISHFILEID", p[2])
                .fluentPut("PUBLISHFILENAME", sql("SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", p[2])).fluentPut("TASKID", taskId)
                .fluentPut("PUBLISH_NUMBER", "ZD-001"))));
    }

    /** a publish application of the workspace with the detail rows of each type (N, C, S), sent as above */
    static String[] sent(String ws, String scopeDept, JSONObject rows) {
        JSONObject saved = JSONObject.parseObject(cmd(JOBS.substring(0, JOBS.length() - 1) + "_save", "title", "发布申请", "teamId", "", "teamName", "",
                "wsId", ws)).getJSONObject("data");
        String pi = saved.getString("processInstId");
        // One batch_save for each key of rows, sending that key's array as the type's detail rows.
        for (String type : rows.keySet()) {
            cmd(JOBS.substring(0, JOBS.length() - 1) + "_batch_save", "wsId", ws, "teamId", "", "processInstId", pi, "type", type, "data",
                    rows.getJSONArray(type).toJSONString());
        }
        // Saves the form as the applicant, with approver admin, the option type (URL-encoded
        // because it is Chinese), SEND_SCOP 0 and the scope department.
        assertTrue(get("/r/form?sid=" + sid() + "&action=save&processInstId=" + pi + "&taskInstId=" + saved.getString("taskInstId") + "&AUDITOR1=admin"
                + "&OPTIONTYPE=" + URLEncoder.encode("流程制度发布", StandardCharsets.UTF_8) + "&SEND_SCOP=0&SEND_SCOPE_ORG=" + scopeDept).contains("\"ok\""));
        // Completes the apply task to the approve activity with admin as participant, which must
        // reply ok.
        assertTrue(aslp(OPERATE, "function", "@completeTaskInstance", "processInstId", pi, "taskInstId", saved.getString("taskInstId"),
                "participants", "admin", "title", "发布", "nextUserTaskDefId", APPROVE).contains("\"result\":\"ok\""));
        // Returns the processInstId and the WFC_TASK id left for it, which is the approve task
        // once the apply task is completed.
        return new String[] { pi, sql("SELECT ID FROM WFC_TASK WHERE PROCESSINSTID=?", pi) };
    }

    /** admin chooses the opinion on the approve task and completes it, which ends the publish process */
    public static void approve(String pi, String task, String opinion) {
        // The opinion is saved as a comment first, so it is on the task when the task is completed
        // next.
        aslp("aslp://com.evvalio.apps.workbench/UserTaskCommentSaveASLP", "commentInfos", new JSONArray().fluentAdd(new JSONObject()
                .fluentPut("commentId", UUIDGener.getUUID()).fluentPut("commentOption", opinion).fluentPut("processInstId", pi)
                .fluentPut("taskInstId", task).fluentPut("msg", opinion).fluentPut("isCommentCreate", true)).toJSONString());
        assertTrue(aslp(OPERATE, "function", "@getNextActivityDefId", "processInstId", pi, "taskInstId", task).contains("\"result\":\"ok\""));
    }

    /** a department under the top one with a user in it (pub20_zs) */
    public static synchronized void scopeDepartment() {
        // Guarded by the user's existence, so the three rows are inserted once; synchronized so
        // concurrent callers do not both insert.
        if ("0".equals(sql("SELECT COUNT(*) FROM ORGUSER WHERE USERID='pub20_zs'"))) {
            update("INSERT INTO ORGDEPARTMENT (ID, COMPANYID, PARENTDEPARTMENTID, DEPARTMENTNO, DEPARTMENTNAME, LAYER, ORDERINDEX) VALUES ('pub20_d', 'c1', 'd1', 'P20', '推送部', 2, 1)");
            update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, ROLEID) VALUES ('pub20_u', 'pub20_zs', '张三', 'pub20_d', 'r1')");
            // the process manager configuration of the top department: proofreader pub20_zs, manager admin
            update("INSERT INTO BO_ACT_PROCESSMANAGER (ID, ORGDEPART, DEAPRTMNUM, PROCESSMNUMBER) VALUES ('pub20_pm', '管理部', 'pub20_zs', 'admin')");
        }
    }

    /**
     * Evaluates a formula script through /r/at; the script is URL-encoded because of its brackets,
     * parentheses and Chinese text.
     */
    static String at(String script) {
        return get("/r/at?sid=" + sid() + "&script=" + URLEncoder.encode(script, StandardCharsets.UTF_8));
    }

    /** a kms dimension for the pushed files of the folders */
    static void dimension(String name, String... folders) {
        // The new dimension's id goes into EXT4 of each folder, where the push looks for the
        // files' dimension.
        String dimension = JSONObject.parseObject(aslp("aslp://com.evvalio.apps.kms/createDimension", "dimensionName", name, "parentId", "",
                "showType", "1", "isExamine", "false", "isEnabled", "true")).getJSONObject("data").getString("dimensionId");
        for (String folder : folders) {
            update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4=? WHERE ID=?", dimension, folder);
        }
    }

    /** admin approves the application with 确认发布 and the push thread ends */
    static void pushed(String[] a) throws InterruptedException {
        approve(a[0], a[1], "确认发布");
        // Waits at most 120 times 500 ms (about 60 s) for ISTASKEND 2; on timeout it returns
        // quietly and the caller's asserts fail instead.
        for (int i = 0; i < 120 && !"2".equals(sql("SELECT ISTASKEND FROM BO_ACT_EXECUTIVE_TASK WHERE TASKID=?", a[0])); i++) {
            Thread.sleep(500);
        }
    }

    static String cards(String name) {
        // Searches kms cards by name, first page of 10, newest PUBLISHTIME first.
        return aslp("aslp://com.evvalio.apps.kms/SearchKnwlList", "params", "{\"curPage\":1,\"rowsPerPage\":10,\"sortIndx\":\"PUBLISHTIME\","
                + "\"sortDir\":\"down\",\"knwlName\":\"" + name + "\"}");
    }

    /** approved with 确认发布: the OA stand-in has the read item of the scope's user, the EHSQ stand-in the file, kms the file as a published card */
    @Test
    void confirmedPublicationIsPushedToOaEhsqAndKms() throws Exception {
        scopeDepartment();
        String[] p = processInFolder("推送制度");
        dimension("推送制度分类", p[1]);
        // The application has a manual and the reading scope of the department that
        // scopeDepartment adds.
        String[] a = sent(p, "pub20_d", true);
        pushed(a);
        // The scope's user gets the OA read item, and BO_ACT_DATAID records it for the process.
        assertEquals("pub20_zs", sql("SELECT USERID FROM HOST_OA_MESSAGE WHERE SOURCEID=?", a[0]));
        assertEquals("pub20_zs", sql("SELECT USER_ID FROM BO_ACT_DATAID WHERE PROCESSID=?", a[0]));
        assertEquals("ZD-001", sql("SELECT FILECODE FROM HOST_EHSQ_FILE WHERE FILENAME='推送制度'"));
        // After the push the file's EXT4 holds its kms card id, which the search must return.
        String card = sql("SELECT EXT4 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", p[2]);
        String found = cards("推送制度");
        assertTrue(card != null && found.contains(card), found);
    }

    /** a stop (停用) and a change (变更) approved with 确认发布: kms's CancelPublishKnwl unpublishes the stopped file's card and the changed
     *  file's old card, the new version's card is published */
    @Test
    void stoppedAndChangedFilesCardsAreUnpublished() throws Exception {
        scopeDepartment();
        String[] s = processInFolder("停用制度"), c = processInFolder("变更制度");
        dimension("停用变更分类", s[1], c[1]);
        pushed(sent(s, "pub20_d", true));
        pushed(sent(c, "pub20_d", true));
        // Card ids of the first publications, which both must be found before the stop and change.
        String stopped = sql("SELECT EXT4 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", s[2]), old = sql("SELECT EXT4 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", c[2]);
        assertTrue(cards("停用制度").contains(stopped) && cards("变更制度").contains(old));
        // A new version of the changed process, with its own manual for the change row.
        String v2 = JSONObject.parseObject(cmd(PAL + "_pl_repository_designer_version_manager_create", "wsId", c[0], "teamId", "", "id", c[2]))
                .getJSONObject("data").getString("uuid");
        String manual = JSONObject.parseObject(cmd(PAL + "_outputreport_output_process_create", "wsId", c[0], "teamId", "", "fileId", v2))
                .getJSONObject("data").getString("taskId");
        // One application carries a change row (old file, new version, manual) and a stop row.
        pushed(sent(c[0], "pub20_d", new JSONObject()
                .fluentPut("C", new JSONArray().fluentAdd(new JSONObject().fluentPut("CHANGEFILEID", c[2]).fluentPut("CHANGEDFILEIDNEW", v2)
                        .fluentPut("CHANGEDFILENAMENEW", "变更制度").fluentPut("TASKID", manual)))
                .fluentPut("S", new JSONArray().fluentAdd(new JSONObject().fluentPut("STOPFILEID", s[2]).fluentPut("STOPFILENAME", "停用制度")))));
        assertEquals("0", sql("SELECT ISPUBLISHED FROM APP_ACT_KMS_CARD WHERE ID=?", stopped));
        assertEquals("0", sql("SELECT ISPUBLISHED FROM APP_ACT_KMS_CARD WHERE ID=?", old));
        String card = sql("SELECT EXT4 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", v2), found = cards("变更制度");
        // Neither old card is found any more, and the new version has a card that the search
        // returns.
        assertTrue(!cards("停用制度").contains(stopped) && !found.contains(old) && !card.isEmpty() && found.contains(card), found);
    }

    /** approved with 同意, nothing is pushed; then the publisher's ASLPs on it: a read item through SendOARead, the issuing department
     *  through UpdateDepView, and the published files' data window sets the reading scope */
    @Test
    void approvalPushesNothingAndTheSendASLPsAndDataWindowWorkOnIt() {
        scopeDepartment();
        String[] p = processInFolder("审批制度");
        // Relates department d1 to the file as its Issuing_department attribute.
        cmd(PAL + "_pl_repository_designer_aws_org_relevance_save", "relationAwsOrg", "[{\"id\":\"d1\",\"name\":\"管理部\",\"type\":\"department\"}]",
                "shapeId", "", "fileId", p[2], "shapeGroupId", "", "attrId", "Issuing_department", "shapeText", "");
        String[] a = sent(p, "pub20_d", false);
        approve(a[0], a[1], "同意");
        // With 同意 no executive task row is made for the process, so nothing is pushed.
        assertEquals("0", sql("SELECT COUNT(*) FROM BO_ACT_EXECUTIVE_TASK WHERE TASKID=?", a[0]));
        String q = "aslp://com.evvalio.apps.coe.pal.publisher/";
        aslp(q + "SendOARead", "processId", a[0], "userIds", "admin", "type", "批量推送");
        // The BO_ACT_DATAID row records the id of admin's OA message from SendOARead.
        assertEquals(sql("SELECT ID FROM HOST_OA_MESSAGE WHERE SOURCEID=? AND USERID='admin'", a[0]), sql("SELECT DATAID FROM BO_ACT_DATAID WHERE PROCESSID=?", a[0]));
        // SENDNUM counts the one send made so far.
        assertEquals("1", sql("SELECT SENDNUM FROM BO_ACT_OA_REAL_TIME WHERE PROCESSID=?", a[0]));
        assertTrue(aslp(q + "SendOA", "processId", a[0], "taskId", a[1]).contains("结果未知"));
        aslp(q + "UpdateDepView", "processId", a[0]);
        // UpdateDepView writes the issuing department d1 into EXT6 and 1 into EXT5 of the file.
        assertEquals("d1", sql("SELECT EXT6 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", p[2]));
        assertEquals("1", sql("SELECT EXT5 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", p[2]));
        // The repository as queried through the PAL app shows the same EXT5 and EXT6 values.
        JSONObject cached = JSONObject.parseObject(aslp("aslp://" + PAL + "/queryRepositoryById", "palId", p[2])).getJSONObject("data").getJSONObject("data");
        assertEquals("d1", cached.getString("ext6"));
        assertEquals("1", cached.getString("ext5"));
        assertTrue(get("/r/dw?sid=" + sid() + "&appId=com.evvalio.apps.coe.pal.publisher&dwId=obj_pal_publish_file_dw").contains("审批制度"));
        // Loading the published files' data window overwrites EXT6 with the scope department,
        // replacing d1.
        assertEquals("pub20_d", sql("SELECT EXT6 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", p[2]));
    }

    /** started from the workbench, the apply task's event seeds the application with the configured proofreader and manager; its form shows the three file grids */
    @Test
    void applyTaskIsSeededAndTheFormShowsItsFileGrids() {
        scopeDepartment();
        JSONObject started = JSONObject.parseObject(aslp("aslp://com.evvalio.apps.workbench/StartMobileProcessASLP", "processDefId", "obj_coe_pal_publish",
                "processGroupId", "obj_coe_pal_publish_group", "title", "")).getJSONObject("data").getJSONObject("startMobileProcessList");
        String pi = started.getString("processInstId");
        // The proofreader and manager come from the process manager row that scopeDepartment
        // inserts, in its DEAPRTMNUM and PROCESSMNUMBER columns.
        assertEquals("pub20_zs", sql("SELECT DEPARTMENT_PROOFREADER FROM BO_ACT_COE_PUBLISH WHERE BINDID=?", pi));
        assertEquals("admin", sql("SELECT PROCESS_MANAGER FROM BO_ACT_COE_PUBLISH WHERE BINDID=?", pi));
        // The detail row names a file id and name that no repository row has; only the grid's text
        // is checked.
        cmd(JOBS.substring(0, JOBS.length() - 1) + "_batch_save", "wsId", "", "teamId", "", "processInstId", pi, "type", "N", "data",
                "[{\"PUBLISHFILEID\":\"pub20-file\",\"PUBLISHFILENAME\":\"季度制度\"}]");
        String form = get("/r/form?sid=" + sid() + "&processInstId=" + pi + "&taskInstId=" + started.getString("taskInstId"));
        // The form must have the openModel handler, the added file name and the
        // BO_ACT_COE_PUBLISH_S grid.
        assertTrue(form.contains("onclick=\"openModel(") && form.contains("季度制度") && form.contains("id=\"BO_ACT_COE_PUBLISH_S\""), form);
    }

    /** the publisher's formulas on their configuration tables and on a publication's files */
    @Test
    void publisherFormulasEvaluate() {
        scopeDepartment();
        // Both configuration rows are inserted once, keyed by department 推送部.
        if ("0".equals(sql("SELECT COUNT(*) FROM BO_ACT_SENDPUBLISHMESSAGE WHERE DEPNAME='推送部'"))) {
            update("INSERT INTO BO_ACT_SENDPUBLISHMESSAGE (ID, DEPNAME, SENDPERSON) VALUES ('pub20_sp', '推送部', 'pub20_zs')");
            update("INSERT INTO BO_ACT_CONSULTATION_SEND_PRO (ID, DEPNAME, SENDPERSON) VALUES ('pub20_cs', '推送部', 'admin')");
        }
        // The bracketed scripts return their result as a list, hence the brackets in the expected
        // text.
        assertEquals("[pub20_zs]", at("[@findProcessAndProofreader(管理部)]"));
        assertTrue(at("@getPublisherAdmin(d1,2)").contains("admin"));
        assertEquals("[pub20_zs]", at("[@sendPublisherMessage(推送部)]"));
        assertEquals("[admin]", at("[@configurationSendMessage(推送部)]"));
        // An application with no workspace, created by admin, so admin is its file's publisher.
        String pi = JSONObject.parseObject(cmd(JOBS.substring(0, JOBS.length() - 1) + "_save", "title", "公式", "teamId", "", "teamName", "", "wsId", ""))
                .getJSONObject("data").getString("processInstId");
        cmd(JOBS.substring(0, JOBS.length() - 1) + "_batch_save", "wsId", "", "teamId", "", "processInstId", pi, "type", "N", "data", "[{\"PUBLISHFILEID\":\"pub20-at\"}]");
        assertEquals("admin", at("@getPALFilePublisher(pub20-at)"));
        // a file of no application has no publisher
        assertEquals("", at("@getPALFilePublisher(pub20-none)"));
    }

    /** the process list's data window rebuilds the list of the portal workspace's processes, one row a shape, before it loads */
    @Test
    void processListDataWindowIsRebuiltBeforeItLoads() {
        // The helper creates a process in the portal workspace and returns its model id.
        String id = com.evvalio.apps.coe.pal.datamigration.DataMigrationJobsTest.portalWorkspaceProcess("清单活动");
        assertTrue(get("/r/dw?sid=" + sid() + "&appId=com.evvalio.apps.coe.pal.publisher&dwId=obj_pal_process_manifest_dw").contains("清单活动"));
        // The manifest table holds the shape's row for that model after the window loads.
        assertEquals("清单活动", sql("SELECT SHAPENAME FROM BO_ACT_PAL_PROCESS_MANIFEST WHERE MODELID=?", id));
    }
}
