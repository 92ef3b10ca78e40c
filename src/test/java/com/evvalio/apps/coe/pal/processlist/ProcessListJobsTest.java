/*
 * Exercises the PAL process list app through the host, by its commands and one ASLP, and checks
 * the JSON replies, the Excel download and database rows. Most tests build a new workspace with
 * two processes through workspaceWithTwoProcesses, so their totals and row orders are known. They
 * then query the header and data, export, save the column configuration or list a team's
 * processes. The count tests instead write repository rows straight into one fixed workspace id
 * and reload PALRepositoryCache before calling GetCountByProcessList. Because those rows persist
 * between tests, the count tests compare against a count taken before their insert, or guard an
 * insert with an existence check.
 */
package com.evvalio.apps.coe.pal.processlist;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.host.HostTestSupport;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The PAL process list, through the host as the browser or another app calls it. */
class ProcessListJobsTest {
    /**
     * Command names are APP plus an underscore and a suffix; PAL prefixes the commands of the PAL
     * app itself in the same way.
     */
    static final String APP = "com.evvalio.apps.coe.pal.processlist";
    static final String PAL = "com.evvalio.apps.coe.pal";
    /**
     * TABLE_FILTER keeps type process.epc with no status limit, and CUSTOM_FILTER sends every
     * custom array empty; header, data and export all get the same two strings, so the header's
     * totalCount matches the rows returned.
     */
    static final String TABLE_FILTER = "{\"type\":[\"process.epc\"],\"status\":[]}";
    static final String CUSTOM_FILTER = "{\"frameworkSearchInput1Arr\":[],\"frameworkSearchInput2Arr\":[],\"frameworkSearchInput3Arr\":[],\"issuingDepartmentArr\":[]}";

    /** a new workspace with the processes 采购流程 and 报销流程 under its architecture root */
    static String workspaceWithTwoProcesses(String name) {
        // An empty id makes ws_save create a workspace, whose new id comes back in data.id.
        String wsId = JSON.parseObject(cmd(PAL + "_ws_save", "id", "", "state", "0", "tctype", "0", "orderIndex", "1", "wsOrgType", "1", "wsName", name,
                "wsDm", "", "wsAdmin", "admin", "wsDsc", "", "wsBgUrl", "")).getJSONObject("data").getString("id");
        // The architecture root is the single PLLEVEL 1 repository row of the new workspace, and
        // sql returns that one value.
        String root = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLLEVEL=1", wsId);
        // The creation order here is the row order that listShowsTheWorkspacesProcesses asserts.
        for (String process : new String[]{"采购流程", "报销流程"}) {
            cmd(PAL + "_processlevel_repository_create_save_Designer", "wsId", wsId, "teamId", "", "category", "process", "method",
                    "process.epc", "parentId", root, "container", "", "securityLevel", "-1", "name", process);
        }
        return wsId;
    }

    /**
     * Collects each row's name in row order; each element must be a JSONObject or the cast throws,
     * and an empty array gives an empty list.
     */
    static List<String> names(JSONArray rows) {
        List<String> names = new ArrayList<>();
        rows.forEach(r -> names.add(((JSONObject) r).getString("name")));
        return names;
    }

    @Test
    void listShowsTheWorkspacesProcesses() {
        String wsId = workspaceWithTwoProcesses("清单资产库");
        // The home page must carry this workspace's id as a wsId JSON pair.
        assertTrue(cmd(APP + "_home", "wsId", wsId, "teamId", "").contains("\"wsId\":\"" + wsId + "\""));
        JSONObject header = JSON.parseObject(cmd(APP + "_header_query", "wsId", wsId, "teamId", "", "searchInput", "", "levelValue", "1,2,3",
                "tableFilter", TABLE_FILTER, "customFilter", CUSTOM_FILTER)).getJSONObject("data");
        // Only the two created processes count: with type limited to process.epc, the architecture
        // root row does not appear in the total.
        assertEquals(2, header.getIntValue("totalCount"));
        // tableHead is the header's own customTableCheckedData, sent back as JSON text; page 0
        // with a step of 20 holds both rows.
        JSONArray rows = JSON.parseObject(cmd(APP + "_data_query", "wsId", wsId, "teamId", "", "searchInput", "", "levelValue", "1,2,3",
                "currentPage", "0", "pageStep", "20", "tableHead", header.getJSONArray("customTableCheckedData").toJSONString(),
                "tableFilter", TABLE_FILTER, "customFilter", CUSTOM_FILTER)).getJSONObject("data").getJSONArray("data");
        // The rows come back in creation order, so the first row is 采购流程.
        assertEquals(List.of("采购流程", "报销流程"), names(rows));
        assertEquals("process.epc", rows.getJSONObject(0).getString("type"));
    }

    /** the export runs in the background; its log then gives the Excel file's download URL */
    @Test
    void exportWritesAnExcelFileThatDownloads() throws Exception {
        String wsId = workspaceWithTwoProcesses("导出资产库");
        // The export replies at once with the 文档生成中 text while the file is still being built.
        assertTrue(cmd(APP + "_data_export", "wsId", wsId, "teamId", "", "searchInput", "", "levelValue", "1,2,3",
                "tableFilter", TABLE_FILTER, "customFilter", CUSTOM_FILTER).contains("文档生成中"));
        JSONObject export = null;
        // Polls at most 100 times, 100 ms apart (about 10 s), and stops once the first export log
        // entry has a nonzero status; in a new workspace that entry is this export, and a timeout
        // surfaces as the failing assert below with the entry's JSON.
        for (int i = 0; i < 100 && (export == null || export.getIntValue("status") == 0); i++) {
            Thread.sleep(100);
            export = JSON.parseObject(cmd(APP + "_export_log_data", "wsId", wsId)).getJSONObject("data").getJSONArray("exportList").getJSONObject(0);
        }
        assertEquals("已完成", export.getString("statusText"), export.toJSONString());
        // The export table stores the finished state as STATUS 1.
        assertEquals("1", sql("SELECT STATUS FROM APP_ACT_COE_PAL_PRL_EXPORT WHERE ID=?", export.getString("id")));
        // exportIds is a JSON array of ids passed as text, here holding one id.
        JSONObject status = JSON.parseObject(cmd(APP + "_export_executing_status_get", "wsId", wsId, "exportIds", "[\"" + export.getString("id") + "\"]"));
        assertTrue(status.getJSONObject("data").getBooleanValue("isAllComplate"));

        // The first two characters of downloadUrl are dropped and the rest is appended to /r/ on
        // the running host's port.
        String url = "http://127.0.0.1:" + HostTestSupport.start().getPort() + "/r/" + export.getString("downloadUrl").substring(2);
        List<String> texts = new ArrayList<>();
        // The whole body is read into memory and parsed as an HSSF (.xls) workbook;
        // try-with-resources closes both the stream and the workbook.
        try (InputStream in = new URL(url).openStream(); HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(in.readAllBytes()))) {
            // Gathers the text of every cell of the first sheet only.
            for (Row row : wb.getSheetAt(0)) {
                for (Cell cell : row) {
                    texts.add(cell.toString());
                }
            }
        }
        // The workspace name must be a whole cell, while the process names need only end a cell,
        // so a cell may carry text before them.
        assertTrue(texts.contains("导出资产库"), texts.toString());
        assertTrue(texts.stream().anyMatch(t -> t.endsWith("采购流程")) && texts.stream().anyMatch(t -> t.endsWith("报销流程")), texts.toString());
    }

    @Test
    void executingStatusWithoutIdsIsRefused() {
        // An empty exportIds is refused with msg 参数异常; the workspace id ws-pl is not created
        // anywhere in this test.
        assertEquals("参数异常", JSON.parseObject(cmd(APP + "_export_executing_status_get", "wsId", "ws-pl", "exportIds", "")).getString("msg"));
    }

    /** the saved columns are the ones the header then offers */
    @Test
    void savedColumnsAreTheHeadersColumns() {
        String wsId = workspaceWithTwoProcesses("配置资产库");
        // Saves a single default column, name, as the workspace's checked columns.
        assertTrue(cmd(APP + "_config_save", "wsId", wsId, "customTableCheckedData", "[{\"columnType\":\"default\",\"id\":\"name\"}]").contains("\"result\":\"ok\""));
        JSONArray columns = JSON.parseObject(cmd(APP + "_header_query", "wsId", wsId, "teamId", "", "searchInput", "", "levelValue", "1,2,3",
                "tableFilter", TABLE_FILTER, "customFilter", CUSTOM_FILTER)).getJSONObject("data").getJSONArray("customTableCheckedData");
        // The header then offers exactly that one column, under the display name 流程名称.
        assertEquals(1, columns.size());
        assertEquals("流程名称", columns.getJSONObject(0).getString("name"));
    }

    /** GetCountByProcessList counts the published files of the portal's workspace for the session that the caller names */
    @Test
    void countOfPublishedProcesses() {
        // This fixed workspace id is shared by the three count tests; the workspace row is
        // inserted only when absent, so test order and reruns do not matter.
        String wsId = "7d3ca852-a0bd-42e6-80b1-3dcea6f55083";
        if ("0".equals(sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_WORKSPACE WHERE ID=?", wsId))) {
            update("INSERT INTO APP_ACT_COE_PAL_WORKSPACE (ID, WSNAME, WSSTATE) VALUES (?, '门户资产库', 0)", wsId);
        }
        // Row pl-count-1 is published (ISPUBLISH 1), in use and created by admin; it is inserted
        // only once.
        if ("0".equals(sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID='pl-count-1'"))) {
            update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID, WSID, PLNAME, PLLEVEL, PLPARENTID, PLCATEGORY, PLMETHODID, PLVERSIONID, ISUSE, ISPUBLISH, "
                    + "CREATEUSER, CREATEDATE, MODIFYUSER, MODIFYDATE) VALUES ('pl-count-1', ?, '发布的流程', 1, 'process', 'process', 'process.epc', 'pl-count-1', 1, 1, "
                    + "'admin', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP)", wsId);
            // The cache is reloaded so that it holds the row written straight to the table.
            PALRepositoryCache.getCache().reload();
        }
        JSONObject ro = JSON.parseObject(HostTestSupport.aslp("aslp://" + APP + "/GetCountByProcessList", "createUser", "admin"));
        // Exactly 1 holds because the other count tests' rows are either unpublished (pl-count-2)
        // or created by another user (pl-count-3).
        assertEquals(1, ro.getJSONObject("data").getIntValue("processFile"), ro.toJSONString());
        assertEquals(1, ro.getJSONObject("data").getIntValue("fileTotal"));
    }
    /** a process still in approval is no published file: the count leaves it out */
    @Test
    void countLeavesOutAProcessInApproval() {
        String wsId = "7d3ca852-a0bd-42e6-80b1-3dcea6f55083";
        if ("0".equals(sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_WORKSPACE WHERE ID=?", wsId))) {
            update("INSERT INTO APP_ACT_COE_PAL_WORKSPACE (ID, WSNAME, WSSTATE) VALUES (?, '门户资产库', 0)", wsId);
        }
        String countAslp = "aslp://" + APP + "/GetCountByProcessList";
        // The baseline is read first rather than fixed, since earlier tests may already have added
        // published rows to this workspace.
        int before = JSON.parseObject(HostTestSupport.aslp(countAslp, "createUser", "admin")).getJSONObject("data").getIntValue("processFile");
        // The row is in approval (ISAPPROVAL 1) and not published (ISPUBLISH 0), so processFile
        // must stay at the baseline.
        update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID, WSID, PLNAME, PLLEVEL, PLPARENTID, PLCATEGORY, PLMETHODID, PLVERSIONID, ISUSE, ISPUBLISH, ISAPPROVAL, "
                + "CREATEUSER, CREATEDATE, MODIFYUSER, MODIFYDATE) VALUES ('pl-count-2', ?, '审核中的流程', 1, 'process', 'process', 'process.epc', 'pl-count-2', 1, 0, 1, "
                + "'admin', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP)", wsId);
        PALRepositoryCache.getCache().reload();
        assertEquals(before, JSON.parseObject(HostTestSupport.aslp(countAslp, "createUser", "admin")).getJSONObject("data").getIntValue("processFile"));
    }
    /** the count is of the files that createUser created: another user's published process counts for that user only */
    @Test
    void countIsOfTheFilesThatCreateUserCreated() {
        String wsId = "7d3ca852-a0bd-42e6-80b1-3dcea6f55083";
        if ("0".equals(sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_WORKSPACE WHERE ID=?", wsId))) {
            update("INSERT INTO APP_ACT_COE_PAL_WORKSPACE (ID, WSNAME, WSSTATE) VALUES (?, '门户资产库', 0)", wsId);
        }
        String countAslp = "aslp://" + APP + "/GetCountByProcessList";
        // The baseline is taken for admin before another user's published row is added.
        int before = JSON.parseObject(HostTestSupport.aslp(countAslp, "createUser", "admin")).getJSONObject("data").getIntValue("processFile");
        update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID, WSID, PLNAME, PLLEVEL, PLPARENTID, PLCATEGORY, PLMETHODID, PLVERSIONID, ISUSE, ISPUBLISH, "
                + "CREATEUSER, CREATEDATE, MODIFYUSER, MODIFYDATE) VALUES ('pl-count-3', ?, '张三的流程', 1, 'process', 'process', 'process.epc', 'pl-count-3', 1, 1, "
                + "'zhangsan', CURRENT_TIMESTAMP, 'zhangsan', CURRENT_TIMESTAMP)", wsId);
        PALRepositoryCache.getCache().reload();
        assertEquals(before, JSON.parseObject(HostTestSupport.aslp(countAslp, "createUser", "admin")).getJSONObject("data").getIntValue("processFile"));
        // The same ASLP, asked for the other user, counts that user's single published file.
        JSONObject ro = JSON.parseObject(HostTestSupport.aslp(countAslp, "createUser", "zhangsan"));
        assertEquals(1, ro.getJSONObject("data").getIntValue("processFile"), ro.toJSONString());
        assertEquals(1, ro.getJSONObject("data").getIntValue("fileTotal"));
    }
    /** in a team's list only the processes of the team's data permission show */
    @Test
    void teamListShowsOnlyTheTeamsProcesses() {
        // Makes admin a COE user with ISADMIN 1, inserting the row only when it is absent.
        if ("0".equals(sql("SELECT COUNT(*) FROM APP_ACT_COE_USER WHERE USERID='admin'"))) {
            update("INSERT INTO APP_ACT_COE_USER (ID, USERID, ISADMIN) VALUES ('pl-admin', 'admin', 1)");
        }
        String wsId = workspaceWithTwoProcesses("小组清单资产库");
        // The team's repositorys list takes the purchase process's PLVERSIONID, not its row ID.
        String purchase = sql("SELECT PLVERSIONID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLNAME='采购流程'", wsId);
        JSONObject team = new JSONObject().fluentPut("teamName", "采购小组").fluentPut("category", "采购").fluentPut("teamDesc", "").fluentPut("teamLogo", "{}")
                .fluentPut("wsId", wsId).fluentPut("admins", new JSONArray()).fluentPut("repositorys", new JSONArray().fluentAdd(purchase));
        cmd("com.evvalio.apps.coe.pal.cooperation_team_create_or_update_data_save", "data", team.toJSONString());
        // The team id is looked up by name, so the name 采购小组 must be unique in
        // APP_ACT_COE_PAL_COOP_TEAM.
        String teamId = sql("SELECT ID FROM APP_ACT_COE_PAL_COOP_TEAM WHERE TEAMNAME='采购小组'");
        // The same filters as the workspace list, but with the team id and a single name column.
        JSONArray rows = JSON.parseObject(cmd(APP + "_data_query", "wsId", wsId, "teamId", teamId, "searchInput", "", "levelValue", "1,2,3",
                "currentPage", "0", "pageStep", "20", "tableHead", "[{\"columnType\":\"default\",\"id\":\"name\"}]",
                "tableFilter", TABLE_FILTER, "customFilter", CUSTOM_FILTER)).getJSONObject("data").getJSONArray("data");
        // Only the process in the team's repositorys shows; 报销流程 is left out.
        assertEquals(List.of("采购流程"), names(rows));
    }
}
