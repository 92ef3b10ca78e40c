package com.evvalio.apps.coe.pal.publisher;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.output.pr.ReportPrJobsTest;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.host.HostRegistry;
import org.junit.jupiter.api.Test;

import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The publisher's scheduled jobs (run as the host's scheduler runs them) and its extension commands. */
class PublisherExtendJobsTest {
    static final String PAL = "com.evvalio.apps.coe.pal";
    static final String JOBS = "com.evvalio.apps.coe.pal.publisher.";

    @Test
    void publishedFileGetsItsManualFromTheJobAndTheConversionJobRecordsItsOutcome() throws Exception {
        String[] p = ReportPrJobsTest.process();
        String processInstId = JSONObject.parseObject(cmd("com.evvalio.apps.coe.pal.publisher_save", "title", "发布申请", "teamId", "", "teamName", "",
                "wsId", p[0])).getJSONObject("data").getString("processInstId");
        cmd("com.evvalio.apps.coe.pal.publisher_batch_save", "wsId", p[0], "teamId", "", "processInstId", processInstId, "type", "N",
                "data", "[{\"PUBLISHFILEID\":\"" + p[1] + "\",\"PUBLISHDESC\":\"首次发布\"}]");
        // the publish history that the end of the publish process writes
        String historyId = UUIDGener.getUUID();
        update("INSERT INTO APP_ACT_COE_PAL_PUBLISH (ID, PROCESSINSTID, WSID, USERID) VALUES (?, ?, ?, 'admin')", historyId, processInstId, p[0]);
        update("INSERT INTO APP_ACT_COE_PAL_PUBLISH_LIST (ID, PID, PALREPOSITORYID, ACTIONTYPE) VALUES (?, ?, ?, 'N')", UUIDGener.getUUID(), historyId, p[1]);
        update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET ISPUBLISH=1 WHERE ID=?", p[1]);

        // the job stops at the first row without a publish history, as the code has it: other tests' open applications go first
        update("DELETE FROM BO_ACT_COE_PUBLISH_N WHERE BINDID NOT IN (SELECT PROCESSINSTID FROM APP_ACT_COE_PAL_PUBLISH WHERE PROCESSINSTID IS NOT NULL)");
        HostRegistry.runJob(JOBS + "job.CreateOutputReportJob");
        String taskId = sql("SELECT TASKID FROM BO_ACT_COE_PUBLISH_N WHERE PUBLISHFILEID=?", p[1]);
        assertEquals("2", sql("SELECT TASKSTATE FROM APP_ACT_COE_PAL_OUTPUT_TASK WHERE ID=?", taskId));
        assertEquals(taskId, sql("SELECT TASKID FROM APP_ACT_COE_PAL_PUBLISH_LIST WHERE PID=?", historyId));

        // the manual is a .doc, but no online document app converts it here
        HostRegistry.runJob(JOBS + "extend.PAlOnlinedocFileConvertJob");
        assertEquals("文档转换服务不可用！", sql("SELECT RESULT FROM BO_EU_PAL_OUTPUTREPORT WHERE PLID=?", p[1]));
    }

    @Test
    void fileStateIsSetAndAFileNeverPublishedIsNotRepublished() {
        String[] p = ReportPrJobsTest.process();
        String cmd = "com.jalmevik.user.apps.app.controller.updatePalFileState";
        assertTrue(cmd(cmd, "plId", p[1], "state", "1", "type", "0").contains("\"result\":\"ok\""));
        assertEquals("1", sql("SELECT ISPUBLISH FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", p[1]));
        // type 1 regenerates the manual of a published file only
        assertTrue(cmd(cmd, "plId", p[1], "state", "1", "type", "1").contains("\"result\":\"error\""));
    }

    @Test
    void fileIsMovedFromTheWrongFrameworkToTheRightOne() {
        String ws = JSONObject.parseObject(cmd(PAL + "_ws_save", "id", "", "state", "0", "tctype", "0", "orderIndex", "1", "wsOrgType", "0",
                "wsName", "架构空间", "wsDm", "", "wsAdmin", "admin", "wsDsc", "", "wsBgUrl", "")).getJSONObject("data").getString("id");
        String wrong = folder(ws, "1.1 采购旧");
        String right = folder(ws, "1.2 采购");
        String file = JSONObject.parseObject(cmd(PAL + "_processlevel_repository_create_save_Designer", "wsId", ws, "teamId", "", "category", "process",
                "method", "process.epc", "parentId", wrong, "container", "", "securityLevel", "-1", "name", "架构调整流程")).getJSONObject("data").getString("id");
        update("INSERT INTO BO_EU_PAL_FRAMEWORK_TOOL (ID, PALNAME, ERRORFRAMEWORK, CORRECTFRAMEWORK, RESULT) VALUES (?, '架构调整流程', '1.1 采购旧', '1.2 采购', '')",
                UUIDGener.getUUID());
        assertTrue(cmd("com.jalmevik.user.apps.app.controller.movePalFile", "plname", "架构调整流程").contains("\"result\":\"ok\""));
        assertEquals(right, sql("SELECT PLPARENTID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", file));
        // it is no longer under the wrong framework, so a second move fails and says so
        assertTrue(cmd("com.jalmevik.user.apps.app.controller.movePalFile", "plname", "架构调整流程").contains("\"result\":\"error\""));
        assertEquals("文件移动失败，架构不匹配！", sql("SELECT RESULT FROM BO_EU_PAL_FRAMEWORK_TOOL WHERE PALNAME='架构调整流程'"));
    }

    static String folder(String ws, String name) {
        cmd(PAL + "_processlevel_folder_create_save", "wsId", ws, "teamId", "", "method", "default", "id", "", "parentId", ws, "name", name, "desc", "");
        return sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLNAME=?", ws, name);
    }

    @Test
    void feedbackProcessIsStartedAndItsFormOpens() {
        String r = cmd("com.jalmevik.user.apps.xitongfankui.createProcess", "processDefId", "obj_workbench_delegation");
        String processInstId = r.replaceAll(".*processInstId=([^&]*)&.*", "$1");
        assertNotNull(sql("SELECT ID FROM WFC_TASK WHERE PROCESSINSTID=?", processInstId), r);
    }

    @Test
    void newFileOfTheScopeWorkspaceIsListedForItsPublishScope() throws Exception {
        String id = UUIDGener.getUUID();
        update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID, WSID, PLNAME, PLPARENTID, PLCATEGORY, PLMETHODID, PLVERSIONID, PLLEVEL) "
                + "VALUES (?, '7d3ca852-a0bd-42e6-80b1-3dcea6f55083', '销售流程', 'process', 'process', 'process.epc', ?, 2)", id, id);
        HostRegistry.runJob(JOBS + "extend.SelectPremJob");
        assertEquals("流程模型", sql("SELECT FILETYPE FROM BO_EU_PUBLISH_SCOPE_IMPORT WHERE PALVERSIONID=?", id));
        assertEquals("未发布", sql("SELECT IDPLUBSH FROM BO_EU_PUBLISH_SCOPE_IMPORT WHERE PALVERSIONID=?", id));
    }

    @Test
    void publishScopeIsImportedForTheDepartmentsFoundAndAnEmptyScopeFails() {
        String[] p = ReportPrJobsTest.process();
        String name = sql("SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", p[1]);
        String found = UUIDGener.getUUID();
        String empty = UUIDGener.getUUID();
        update("INSERT INTO BO_ACT_PUBLISH_SCOPE_IMPORT (ID, PALNAME, ORGPERM, POSTPERM, LEVELPERM, SEND_SCOP) VALUES (?, ?, '无此部门，管理部', '', '', '0')", found, name);
        update("INSERT INTO BO_ACT_PUBLISH_SCOPE_IMPORT (ID, PALNAME, ORGPERM, POSTPERM, LEVELPERM, SEND_SCOP) VALUES (?, ?, '无此部门', '', '', '0')", empty, name);
        cmd("com.jalmevik.user.apps.xitongfankui.createPrem", "processDefId", "");
        assertEquals("导入成功！", sql("SELECT RESULT FROM BO_ACT_PUBLISH_SCOPE_IMPORT WHERE ID=?", found));
        assertEquals("无此部门,", sql("SELECT ORGFAIL FROM BO_ACT_PUBLISH_SCOPE_IMPORT WHERE ID=?", found));
        assertEquals("d1", sql("SELECT ORGPERM FROM BO_ACT_PUBLISH_PERM_SCOPE2 WHERE PALVERSIONID=?", p[1]));
        assertEquals("导入失败！", sql("SELECT RESULT FROM BO_ACT_PUBLISH_SCOPE_IMPORT WHERE ID=?", empty));
    }
}
