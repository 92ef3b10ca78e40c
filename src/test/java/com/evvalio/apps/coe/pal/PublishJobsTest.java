/*
 * Exercises the PAL home pages, report output tasks, publish user groups, publish applications,
 * the console and the install wizard through the host helpers. cmd runs a command with the default
 * session, sql reads one value as a string, update writes rows directly, and get fetches a raw URL
 * with any session. Most tests seed their own rows under fresh UUIDs, then check the effect both
 * in the command's answer and in the tables. Several tests also rely on data the host already
 * holds, such as workspace w1, role r1 and the admin user.
 */
package com.evvalio.apps.coe.pal;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.util.UUIDGener;
import org.junit.jupiter.api.Test;

import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.login;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.start;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The PAL home pages, the publisher's extension app, the report generators and the publish portal's user groups, through the host. */
class PublishJobsTest {
    static final String APP = "com.evvalio.apps.coe.pal";
    /**
     * The home page names this class as the publisher's entry, and the app page takes it back as
     * clazzName.
     */
    static final String PUBLISH_WEB = "com.evvalio.apps.coe.pal.publisher.client.web.ProcessPublishWeb";

    @Test
    void homeMainAndAppPagesOpen() {
        start();
        assertTrue(cmd(APP + "_user_home_page").contains("data-uid=\"admin\""));
        // the publisher registered itself through registerExtendsApp at the start
        String home = cmd(APP + "_home_page", "wsid", "w1");
        // The rendered page is passed as the failure message, so a failed check shows what the
        // page contained.
        assertTrue(home.contains("clazzName=\"" + PUBLISH_WEB + "\""), home);
        assertTrue(cmd(APP + "_app_page", "wsId", "w1", "clazzName", PUBLISH_WEB).contains("<title>流程发布</title>"));
    }

    @Test
    void reportTaskOfARegisteredGeneratorIsSavedCountedAndDeleted() {
        start();
        // the two report apps registered their generators through registerOutputApp at the start
        String profileId = "com.jalmevik.user.apps.coe.pal.output.bd/表单-手册";
        // A random workspace id keeps the per-workspace count at exactly 1, whatever tasks other
        // tests have saved.
        String wsId = UUIDGener.getUUID();
        JSONObject saved = JSONObject.parseObject(cmd(APP + "_outputreport_complete", "lang", "cn", "taskName", "表单手册", "wsId", wsId, "teamId", "",
                "profileId", profileId, "isExecute", "N", "config", "{}", "targetFileId", "f1", "isModify", "false"));
        // The answer's data.taskId is the key of the row that the save wrote into
        // APP_ACT_COE_PAL_OUTPUT_TASK.
        String taskId = saved.getJSONObject("data").getString("taskId");
        // PROFILEID stores the full profile id: the app id and the generator name, joined by a
        // slash.
        assertEquals(profileId, sql("SELECT PROFILEID FROM APP_ACT_COE_PAL_OUTPUT_TASK WHERE ID=?", taskId));
        assertTrue(cmd(APP + "_outputreport_home_data_count", "wsid", wsId, "teamId", "", "data", "").contains("\"count\":1"));
        // The delete is given the workspace, the task id and the profile id together.
        assertTrue(cmd(APP + "_outputreport_delete", "wsid", wsId, "id", taskId, "profileId", profileId, "teamId", "").contains("\"result\":\"ok\""));
        // sql returns the count as text, which is why the expected value is the string "0".
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_OUTPUT_TASK WHERE ID=?", taskId));
        // a task that is gone is not deleted twice
        assertTrue(cmd(APP + "_outputreport_delete", "wsid", wsId, "id", taskId, "profileId", profileId, "teamId", "").contains("\"result\":\"error\""));
    }

    @Test
    void publishUserGroupKeepsItsRolesAndProcessesUntilDeleted() {
        start();
        String roleId = UUIDGener.getUUID();
        // The role is written directly with category 门户. The save can then find it among the
        // roles, unlike no-such-role.
        update("INSERT INTO ORGROLE (ID, ROLENAME, CATEGORYNAME) VALUES (?, '浏览者', '门户')", roleId);
        String versionId = UUIDGener.getUUID();
        // a resource id is kept only when it is 36 characters long; an unknown role is dropped
        String r = cmd(APP + "_publish_publishgroup_create_save", "id", "", "wsId", "w1", "groupCode", "G1", "category", "门户", "groupName", "浏览组",
                "groupDesc", "", "resourceIds", versionId + ",short", "roleIds", roleId + ",no-such-role");
        assertTrue(r.contains("\"result\":\"ok\""), r);
        // The group id is not read from the save's answer. It is looked up by the group code and
        // workspace instead.
        String groupId = sql("SELECT ID FROM APP_ACT_COE_PAL_USERGRP WHERE GROUPCODE='G1' AND WSID='w1'");
        assertEquals(roleId, sql("SELECT ROLEID FROM APP_ACT_COE_PAL_USERGRP_ROLE WHERE GROUPID=?", groupId));
        // A single role row remains, so the unknown role in roleIds left no row behind.
        assertEquals("1", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_USERGRP_ROLE WHERE GROUPID=?", groupId));
        assertEquals(versionId, sql("SELECT RESOURCEID FROM APP_ACT_COE_PAL_USERGRP_PERM WHERE GROUPID=?", groupId));
        assertTrue(cmd(APP + "_publish_publishgroup_create_data_query", "id", groupId).contains("浏览组"));

        // Deleting the group also removes its permission and role rows. A second delete of the
        // same id then answers error.
        assertTrue(cmd(APP + "_publish_publishgroup_delete", "id", groupId).contains("\"result\":\"ok\""));
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_USERGRP_PERM WHERE GROUPID=?", groupId));
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_USERGRP_ROLE WHERE GROUPID=?", groupId));
        assertTrue(cmd(APP + "_publish_publishgroup_delete", "id", groupId).contains("\"result\":\"error\""));
    }

    @Test
    void removingAPublishApplicationEndsTheApprovalOfItsFiles() {
        start();
        String fileId = UUIDGener.getUUID();
        // The file row is inserted straight into the repository with its own random version id.
        // ISAPPROVAL is not set here.
        update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID, WSID, PLNAME, PLPARENTID, PLCATEGORY, PLMETHODID, PLVERSIONID) VALUES (?, 'w1', '发布的流程', 'process', 'process', 'process.epc', ?)",
                fileId, UUIDGener.getUUID());
        String pub = "com.evvalio.apps.coe.pal.publisher_";
        // save starts a publish application and answers with data.processInstId. The detail rows
        // and the approval flag are tied to that id.
        JSONObject saved = JSONObject.parseObject(cmd(pub + "save", "title", "发布申请", "teamId", "", "teamName", "", "wsId", "w1"));
        String processInstId = saved.getJSONObject("data").getString("processInstId");
        // Detail rows are a JSON array keyed by PUBLISHFILEID and PUBLISHDESC. Type N stores them
        // in BO_ACT_COE_PUBLISH_N, as the later count on that table shows.
        String rows = "[{\"PUBLISHFILEID\":\"" + fileId + "\",\"PUBLISHDESC\":\"首次发布\"}]";
        assertTrue(cmd(pub + "batch_save", "wsId", "w1", "teamId", "", "processInstId", processInstId, "type", "N", "data", rows).contains("\"count\":1"));
        // This marks the file as in approval, which the next line confirms in the repository.
        assertTrue(cmd(pub + "update_isApproval_status", "repositoryIds", fileId, "isApproval", "1").contains("\"count\":1"));
        assertEquals("1", sql("SELECT ISAPPROVAL FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", fileId));

        // Removing the application resets the file's ISAPPROVAL to 0 and drops its N detail rows.
        // Both are checked below.
        assertTrue(cmd(pub + "remove", "processInstIds", processInstId).contains("\"count\":1"));
        assertEquals("0", sql("SELECT ISAPPROVAL FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", fileId));
        assertEquals("0", sql("SELECT COUNT(*) FROM BO_ACT_COE_PUBLISH_N WHERE BINDID=?", processInstId));
        // an unknown detail type is refused
        assertTrue(cmd(pub + "batch_save", "wsId", "w1", "processInstId", processInstId, "type", "X", "data", "[]").contains("类型不正确"));
    }

    /** the console, its channel list and a channel's page (a row of SYS_COE_NAV_CHANNEL, which the platform's CoE init writes) open */
    @Test
    void consoleAndItsChannelPagesOpen() {
        // The console page refers to _console_params, the command that then supplies its channel
        // list.
        assertTrue(cmd(APP + "_console").contains("_console_params"));
        String channel = UUIDGener.getUUID();
        // The channel row is written directly, with an empty CLASS_IMPL and IS_SYSTEM '0'.
        update("INSERT INTO SYS_COE_NAV_CHANNEL (UUID, CHANNEL_TITLE, CLASS_IMPL, ORDER_INDEX, IS_SYSTEM) VALUES (?, '流程频道', '', 1, '0')", channel);
        // Each channel appears in the params as an editChannel call carrying its UUID.
        assertTrue(cmd(APP + "_console_params").contains("editChannel('" + channel + "')"));
        assertTrue(cmd(APP + "_console_channel_edit", "channelUUID", channel).contains("<div class='coe_nav_item' id='" + channel + "'>"));
    }

    /** the install wizard's first step (开始 on its page) runs the CoE script in the background and writes the id keys; the next step lists the CoE tables */
    @Test
    void installPagesOpen() throws Exception {
        // With initStep 0, the page holds the button that calls step1_start.
        assertTrue(cmd(APP + "_install_step1_page", "initStep", "0").contains("_install_system_init_step1_start"));
        // start answers ok while the install is still running, so the output is polled below.
        assertTrue(cmd(APP + "_install_system_init_step1_start").contains("\"result\":\"ok\""));
        String info = "";
        // This polls up to 50 times, 100 ms apart, for about 5 seconds. info accumulates every
        // answer, so the end marker and the CREATE TABLE line are found whether each query returns
        // only new output or the whole log.
        for (int i = 0; i < 50 && !info.contains("COE初始化安装[结束]"); i++) {
            Thread.sleep(100);
            info += cmd(APP + "_install_system_init_step1_info_query");
        }
        // If the marker never appears, the loop simply ends, and this assertion reports everything
        // collected.
        assertTrue(info.contains("CREATE TABLE IF NOT EXISTS SYS_COE_ANALYSIS_DIMENSION") && info.contains("COE初始化安装[结束]"), info);
        assertEquals("6", sql("SELECT PROPERTYVALUE FROM APP_ACT_COE_PROP WHERE PROPERTYKEY='InitStep'"));
        assertEquals("4", sql("SELECT COUNT(*) FROM SYS_SEQUENCE WHERE SEQUENCENAME LIKE 'SYS_COE_%'"));
        // This is the next step's table list. It must show the 数据量 column and no 连接异常 message.
        String tables = cmd(APP + "_install_system_init_coebi_query");
        assertTrue(tables.contains("<th>数据量</th>") && !tables.contains("连接异常"), tables);
    }

    /** as the wizard's page, its install step is the admin's: another user's call is refused and installs nothing */
    @Test
    void installStepIsRefusedToAnotherUser() {
        // The user is inserted only when it is missing, so a rerun against the same database does
        // not insert it twice.
        if ("0".equals(sql("SELECT COUNT(*) FROM ORGUSER WHERE USERID='pal_u1'"))) {
            update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, ROLEID) VALUES ('pal_u1-id', 'pal_u1', 'pal_u1', 'd1', 'r1')");
        }
        // Going through get with the session from login("pal_u1") runs the command as that user
        // instead of cmd's default session.
        String answer = get("/r/w?sid=" + login("pal_u1") + "&cmd=" + APP + "_install_system_init_step1_start");
        assertTrue(answer.contains("对不起，您不是管理员！") && !answer.contains("\"result\":\"ok\""), answer);
    }
}
