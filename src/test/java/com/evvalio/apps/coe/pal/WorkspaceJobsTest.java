/*
 * Exercises further PAL commands through the host in the same way, reusing RepositoryJobsTest's
 * helpers to build workspaces, folders and processes. upload posts raw content to the host's /r/uf
 * endpoint, so commands can later find the file by repository, group, value and name. Its
 * two-argument form downloads an export and posts it into the tmp repository's import group, where
 * the import commands in these tests find it by file name. processWithShape creates a process and
 * sends one designer message that adds an event shape s1 with the given text. This lets the
 * export, import and version tests check that the shape survives. Tests that need an admin or org
 * user insert the row only when it is absent, so reruns on the same database add no duplicates.
 */
package com.evvalio.apps.coe.pal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodTemplateCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodTemplateModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeRepositoryImportUtil;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.apps.coe.pal.util.ReadExcelUtil;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import org.junit.jupiter.api.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static com.evvalio.apps.coe.pal.RepositoryJobsTest.APP;
import static com.evvalio.apps.coe.pal.RepositoryJobsTest.data;
import static com.evvalio.apps.coe.pal.RepositoryJobsTest.folder;
import static com.evvalio.apps.coe.pal.RepositoryJobsTest.process;
import static com.evvalio.apps.coe.pal.RepositoryJobsTest.root;
import static com.evvalio.apps.coe.pal.RepositoryJobsTest.workspace;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.login;
import static com.evvalio.host.HostTestSupport.sid;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.start;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Workspaces (versions, export and import), level export and import, name checks, shape files, used versions, statistics and tree data of the PAL, as the pages call them. */
class WorkspaceJobsTest {

    /** uploads a file into a repository of the PAL as the browser does (/r/uf) */
    static String upload(String repositoryName, String groupValue, String fileValue, String fileName, String content) {
        try {
            // The request carries the logged-in session id and the started host's port. Only
            // fileName is URL-encoded, because it is the value that holds non-ASCII text in these
            // tests.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + start().getPort() + "/r/uf?sid=" + sid() + "&appId=" + APP
                    + "&repositoryName=" + repositoryName + "&groupValue=" + groupValue + "&fileValue=" + fileValue + "&fileName="
                    + URLEncoder.encode(fileName, StandardCharsets.UTF_8)).openConnection();
            // setDoOutput makes HttpURLConnection send a POST whose raw body is the file content.
            c.setDoOutput(true);
            c.getOutputStream().write(content.getBytes(StandardCharsets.UTF_8));
            // Reading the input stream completes the request and returns the body. An error status
            // makes this throw an IOException.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // The IOException is wrapped so callers need no checked exception, and a failed upload
            // stops the test.
            throw new IllegalStateException(e);
        }
    }

    /** a downloaded export uploaded again to the import group of the app's tmp repository */
    static void upload(String downloadUrl, String fileName) {
        // The export's url is expected to start with a two-character prefix. It is dropped before
        // the rest is fetched under /r/, and the fetched text becomes the uploaded content.
        upload("tmp", "import", "file", fileName, get("/r/" + downloadUrl.substring(2)));
    }

    static String processWithShape(String wsId, String parentId, String name, String shapeText) {
        String id = data(process(wsId, parentId, name), "id");
        // A single create action whose content holds one event shape with id s1. Other tests open
        // or attach files to the shape by that id.
        DesignerJobsTest.message(id, new JSONArray().fluentAdd(new JSONObject().fluentPut("action", "create")
                .fluentPut("content", new JSONArray().fluentAdd(DesignerJobsTest.shape("s1", "event", shapeText)))));
        return id;
    }

    @Test
    void workspaceIsExportedAndImportedWithItsProcessesAndModels() {
        String wsId = workspace("导出资产库");
        String folderId = data(folder(wsId, root(wsId), "销售管理"), "id");
        String quote = processWithShape(wsId, folderId, "报价流程", "收到询价");
        // josnKey, as spelled, names the attribute to save. Here the output attribute, which the
        // copy must keep in PLOUTPUT.
        cmd(APP + "_processlevel_default_attr_content_save", "uuid", quote, "josnKey", "output", "josnContent", "报价单");
        cmd(APP + "_pl_file_security_level_update", "uuid", quote, "securityLevel", "2");
        // The export answer's url is downloaded and uploaded again under the name that the import
        // commands below look up.
        upload(data(cmd(APP + "_ws_exp", "id", wsId, "clientType", ""), "url"), "导出资产库.json");
        assertTrue(cmd(APP + "_ws_remote_import_query").contains("导出资产库.json"));
        assertTrue(cmd(APP + "_ws_is_exist", "wsFileName", "导出资产库.json", "source", "local").contains("\"exist\":true"));

        // replaceChoice 0 imports as a new workspace beside the original.
        String newWs = data(cmd(APP + "_ws_save_import", "wsFileName", "导出资产库.json", "replaceChoice", "0", "source", "local"), "id");
        // 17 rows are the 15 default rows plus the exported folder and process.
        assertEquals("17", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?", newWs));
        String copy = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLNAME=?", newWs, "报价流程");
        String parent = sql("SELECT PLPARENTID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", copy);
        // The copy keeps its place in the tree: its parent is the copied folder, not the root.
        assertEquals("销售管理", sql("SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", parent));
        assertTrue(cmd(APP + "_pl_repository_designer", "uuid", copy, "openType", "1").contains("收到询价"));
        assertEquals("报价单", sql("SELECT PLOUTPUT FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", copy));
        assertEquals("2", sql("SELECT SECURITYLEVEL FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", copy));

        // replacing removes the workspaces of that name first
        String replaced = data(cmd(APP + "_ws_save_import", "wsFileName", "导出资产库.json", "replaceChoice", "1", "source", "local"), "id");
        // Only one workspace of that name is left, so the original and the first import were both
        // removed before the new one was added.
        assertEquals("1", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_WORKSPACE WHERE WSNAME=?", "导出资产库"));
        assertEquals("17", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?", replaced));
        // An import of a file that was never uploaded answers that the file does not exist.
        assertTrue(cmd(APP + "_ws_save_import", "wsFileName", "没有上传.json", "replaceChoice", "0", "source", "local").contains("文件不存在"));
    }

    @Test
    void aNewVersionOfAWorkspaceIsUsedAndRemovingTheUsedOneUsesTheLatestLeft() {
        String wsId = workspace("版本资产库");
        // With maxVersionNo 1, saving a version of the workspace creates version 2, which carries
        // a copy of all 15 architecture rows.
        String v2 = data(cmd(APP + "_ws_version_save", "wsuuid", "", "maxVersionNo", "1", "wsVersionId", wsId, "wsUsedUUID", wsId), "id");
        assertEquals("2", sql("SELECT WSVER FROM APP_ACT_COE_PAL_WORKSPACE WHERE ID=?", v2));
        assertEquals("15", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?", v2));
        cmd(APP + "_ws_version_used", "wsUsedUUID", wsId, "wsSelectVersionId", v2);
        assertTrue(cmd(APP + "_ws_data").contains(v2));
        // The exact id field is matched so the check is not met by another field that holds the
        // first version's id.
        assertFalse(cmd(APP + "_ws_data").contains("\"id\":\"" + wsId + "\""));
        cmd(APP + "_ws_remove", "id", v2, "versionId", wsId);
        // Removing the used version v2 makes the first version, the only one left, the used one
        // again.
        assertEquals("1", sql("SELECT ISUSE FROM APP_ACT_COE_PAL_WORKSPACE WHERE ID=?", wsId));
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?", v2));
    }

    @Test
    void theAdministratorsToChooseAreThePalUsersButTheRemovedOnes() {
        start();
        if ("0".equals(sql("SELECT COUNT(*) FROM APP_ACT_COE_USER WHERE USERID='admin'"))) {
            // The admin must be a PAL user for the user list to offer it.
            update("INSERT INTO APP_ACT_COE_USER (ID, USERID, ISADMIN) VALUES ('coop-admin', 'admin', 1)");
        }
        JSONArray users = JSONObject.parseObject(cmd(APP + "_ws_userlist", "users", "admin", "removeUserIds", "")).getJSONObject("data").getJSONArray("data");
        // Users named in the users parameter come back with checked set.
        assertTrue(users.stream().anyMatch(u -> "admin".equals(((JSONObject) u).getString("userId")) && ((JSONObject) u).getBooleanValue("checked")), users.toJSONString());
        // Users named in removeUserIds are left out of the list.
        assertFalse(cmd(APP + "_ws_userlist", "users", "", "removeUserIds", "admin").contains("\"admin\""));
    }

    @Test
    void levelIsExportedAndImportedUnderAnotherParentKeepingItsTree() {
        String wsId = workspace("层级导出");
        String folderId = data(folder(wsId, root(wsId), "采购"), "id");
        processWithShape(wsId, folderId, "请购流程", "提出请购");
        // Exports the folder with everything under it, then uploads the export for the import
        // below.
        upload(data(cmd(APP + "_pl_repository_processlevel_repository_export", "wsId", wsId, "uuid", folderId), "url"), "采购.json");
        String target = workspace("层级导入");
        assertTrue(cmd(APP + "_pl_repository_processlevel_repository_import", "wsId", target, "uuid", root(target), "fileName", "采购.json")
                .contains("\"count\":2"));
        String copy = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLNAME=?", target, "请购流程");
        // Imported under the target's root at level 1, the folder lands at level 2 and the process
        // at level 3.
        assertEquals("3", sql("SELECT PLLEVEL FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", copy));
        assertTrue(cmd(APP + "_pl_repository_designer", "uuid", copy, "openType", "1").contains("提出请购"));
    }

    /** a user whose id is part of the workspace admin's id (adm, admin) is not offered the workspace's home */
    @Test
    void theWorkspaceHomeIsHiddenFromAUserWhoIsNoAdminOfIt() {
        String wsId = workspace("管理员入口");
        // The user adm is inserted only when missing, so it can log in and open the page with its
        // own session.
        if ("0".equals(sql("SELECT COUNT(*) FROM ORGUSER WHERE USERID='adm'"))) {
            update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, ROLEID) VALUES ('adm-id', 'adm', 'adm', 'd1', 'r1')");
        }
        assertTrue(get("/r/w?sid=" + login("adm") + "&cmd=" + APP + "_main_page&wsuuid=" + wsId).contains("style=\"display:none\""));
        // The default session belongs to the workspace's admin, so the home entry stays visible.
        assertFalse(cmd(APP + "_main_page", "wsuuid", wsId).contains("style=\"display:none\""));
    }

    @Test
    void aDuplicateNameIsReportedByTheNameCheck() {
        String wsId = workspace("重名");
        String id = data(process(wsId, root(wsId), "唯一的报销流程"), "id");
        // The name check looks for the title among models of the given method and answers the
        // existing model's id with the duplicate message.
        String answer = cmd(APP + "_pl_repository_designer_checkname", "title", "唯一的报销流程", "method", "process.epc");
        assertTrue(answer.contains("名称已存在") && answer.contains(id), answer);
        // The same title under another method is not a duplicate.
        assertTrue(cmd(APP + "_pl_repository_designer_checkname", "title", "唯一的报销流程", "method", "process.evc").contains("\"result\":\"ok\""));
    }

    @Test
    void aFileOfAShapeIsRegisteredListedAndDeleted() {
        String wsId = workspace("形状附件");
        String processId = processWithShape(wsId, root(wsId), "入职流程", "办理入职");
        // For shape files, the group is the process id and the file value is the shape id s1, and
        // the DCContext below uses the same pair.
        upload("COE_Upfile", processId, "s1", "清单.txt", "入职清单");
        DCContext dc = new DCContext(null, DCProfileManager.getDCProfile(APP, "COE_Upfile"), APP, processId, "s1", "清单.txt");
        assertTrue(cmd(APP + "_processlevel_shape_upfile_save", "appId", APP, "repositoryName", "COE_Upfile", "groupValue", processId, "ruuid", "s1",
                "fileNames", "清单.txt", "type", "").contains("上传成功"));
        String list = cmd(APP + "_processlevel_upfile_load", "pl_uuid", processId, "shape_uuid", "s1", "type", "s");
        // The first entry of the shape's file list is the registered file, whose uuid the read
        // command takes.
        String uuid = JSONObject.parseObject(list).getJSONObject("data").getJSONArray("data").getJSONObject(0).getString("uuid");
        assertTrue(cmd(APP + "_processlevel_upfile_read", "uuid", uuid).contains("入职清单"));
        assertTrue(cmd(APP + "_processlevel_shape_upfile_del", "appId", APP, "repositoryName", "COE_Upfile", "groupValue", processId, "ruuid", "s1",
                "fileName", "清单.txt").contains("删除成功"));
        // Deleting by group, shape and file name also removes the stored file.
        assertFalse(new java.io.File(dc.getFilePath()).exists());
    }

    @Test
    void theUsedVersionOfAFileIsFoundFromAnyOfItsVersions() {
        String wsId = workspace("使用版本");
        String first = data(process(wsId, root(wsId), "盘点流程"), "id");
        // Creates a second version of the process, and the answer's data.uuid is the new version's
        // id.
        String second = JSONObject.parseObject(cmd(APP + "_pl_repository_designer_version_manager_create", "wsId", wsId, "teamId", "", "id", first))
                .getJSONObject("data").getString("uuid");
        // While the first version is used, asking from the new version finds the first.
        assertTrue(cmd(APP + "_pl_using_plid_query", "uuid", second).contains("\"id\":\"" + first + "\""));
        cmd(APP + "_pl_repository_mark", "uuid", second);
        // After the second version is marked used, asking from the first finds the second, and the
        // first is no longer marked ISUSE=1.
        assertTrue(cmd(APP + "_pl_using_plid_query", "uuid", first).contains("\"id\":\"" + second + "\""));
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=? AND ISUSE=1", first));
    }

    @Test
    void versionNumbersOfOneIntegerPartSortBothWays() {
        // With false, the order is ascending, so 1.001 sorts before 1.002. With true, the
        // comparison is reversed.
        assertTrue(VersionUtil.compareVersionNo(1.001, 1.002, false) < 0);
        assertTrue(VersionUtil.compareVersionNo(1.001, 1.002, true) > 0);
    }

    @Test
    void statisticsCountTheUsedProcessesOfTheListsConditions() {
        String wsId = workspace("统计");
        String folderId = data(folder(wsId, root(wsId), "生产"), "id");
        data(process(wsId, folderId, "排产流程"), "id");
        data(process(wsId, folderId, "领料流程"), "id");
        // With an empty condition, the first entry under key 1 counts both new processes.
        JSONObject all = JSONObject.parseObject(cmd(APP + "_pl_count", "wsId", wsId, "condition", "")).getJSONObject("data");
        assertEquals(2, all.getJSONArray("1").getJSONObject(0).getIntValue("value"), all.toJSONString());
        // The condition filters by part of the name, so only one process is left, read under key
        // 3.
        String condition = new JSONObject().fluentPut("name", "排产").fluentPut("plM", -1).fluentPut("execType", -1).toJSONString();
        JSONObject one = JSONObject.parseObject(cmd(APP + "_pl_count", "wsId", wsId, "condition", condition)).getJSONObject("data");
        assertEquals(1, one.getJSONArray("3").getJSONObject(0).getIntValue("value"), one.toJSONString());
    }

    /** the pie chart data of the same statistics carries the counts */
    @Test
    void thePieDataOfTheStatisticsCarriesTheCounts() {
        String wsId = workspace("饼图统计");
        process(wsId, root(wsId), "排产流程");
        process(wsId, root(wsId), "领料流程");
        // getPlPieData answers a JSON array text of label and data pairs for the workspace.
        JSONArray pie = JSONArray.parseArray(new com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository().getPlPieData("1", wsId, ""));
        // the two new processes are bottom-level ones (底层流程)
        assertTrue(pie.stream().anyMatch(o -> ((JSONObject) o).getString("label").startsWith("底层流程,2") && ((JSONObject) o).getIntValue("data") == 2),
                pie.toJSONString());
    }

    @Test
    void theProcessListIsExportedAsAnExcelUnderTheListsConditions() throws Exception {
        String wsId = workspace("清单导出");
        data(process(wsId, root(wsId), "质检流程"), "id");
        data(process(wsId, root(wsId), "返工流程"), "id");
        String condition = new JSONObject().fluentPut("name", "质检").fluentPut("plM", -1).fluentPut("execType", -1).toJSONString();
        String url = data(cmd(APP + "_processlevel_expexcel", "wsId", wsId, "conditions", condition), "url");
        // The url carries the file's fileValue parameter. The regex extracts it to locate the
        // workbook in the tmp repository's processlist group.
        DCContext dc = new DCContext(null, DCProfileManager.getDCProfile(APP, "tmp"), APP, "processlist", url.replaceAll(".*fileValue=([^&]*).*", "$1"), "流程清单.xls");
        try (org.apache.poi.hssf.usermodel.HSSFWorkbook book = new org.apache.poi.hssf.usermodel.HSSFWorkbook(new java.io.FileInputStream(dc.getFilePath()))) {
            // getLastRowNum is 1 when there is a header row 0 and one data row, so the name filter
            // kept only the matching process.
            assertEquals(1, book.getSheetAt(0).getLastRowNum());
            // Column 1 of the data row holds the process name.
            assertEquals("质检流程", book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
        }
    }

    @Test
    void orgModelsAreExportedInTheFormatTheOrgImportReads() throws Exception {
        String wsId = workspace("组织导出");
        String company = data(cmd(APP + "_processlevel_repository_create_save_Designer", "wsId", wsId, "teamId", "", "category", "org", "method",
                "org.normal", "parentId", "org", "container", "", "securityLevel", "-1", "name", "集团"), "id");
        // The linker from s1 to s2 makes the second department a child of the first in the export.
        JSONObject linker = DesignerJobsTest.shape("l1", "linker", "").fluentPut("from", new JSONObject().fluentPut("id", "s1"))
                .fluentPut("to", new JSONObject().fluentPut("id", "s2"));
        DesignerJobsTest.message(company, new JSONArray().fluentAdd(new JSONObject().fluentPut("action", "create").fluentPut("content",
                new JSONArray().fluentAdd(DesignerJobsTest.shape("s1", "department", "总部")).fluentAdd(DesignerJobsTest.shape("s2", "department", "研发部")).fluentAdd(linker))));
        String unit = data(cmd(APP + "_processlevel_repository_create_save_Designer", "wsId", wsId, "teamId", "", "category", "org", "method",
                "org.normal", "parentId", company, "container", "", "securityLevel", "-1", "name", "研发中心"), "id");
        DesignerJobsTest.message(unit, new JSONArray().fluentAdd(new JSONObject().fluentPut("action", "create").fluentPut("content",
                new JSONArray().fluentAdd(DesignerJobsTest.shape("s1", "position", "架构师")))));

        String url = data(cmd(APP + "_pl_repository_export_org_data", "wsId", wsId, "ruuid", company), "url");
        String fileValue = url.replaceAll(".*fileValue=([^&]*).*", "$1");
        DCContext dc = new DCContext(null, DCProfileManager.getDCProfile(APP, "tmp"), APP, "org", fileValue, "组织模型.xls");
        // ORG_TITLES are the column titles the org import reads. Each sheet comes back with its
        // name and its rows keyed by those titles.
        JSONArray sheets = new ReadExcelUtil().readExcel(dc.getFilePath(), CoeRepositoryImportUtil.ORG_TITLES);
        assertEquals("集团", sheets.getJSONObject(0).getString("sheetName"));
        JSONArray rows = sheets.getJSONObject(0).getJSONArray("data");
        JSONObject child = rows.getJSONObject(1);
        assertEquals("研发部", child.getString("name"));
        assertEquals("department", child.getString("type"));
        // The child's parent number is the top row's number, taken from the linker, while the top
        // row has no parent number at all.
        assertEquals(rows.getJSONObject(0).getString("number"), child.getString("parent number"));
        assertFalse(rows.getJSONObject(0).containsKey("parent number"));
        // A child model's sheet is named after its parent and itself, joined by #.
        assertEquals("集团#研发中心", sheets.getJSONObject(1).getString("sheetName"));
    }

    /** a method app's template, as MethodAppManager loads it from method/<methodId>/template/<name>/ at the app's registration */
    @Test
    void theTemplatesOfAMethodAreListedForTheCreatePage() {
        // The host is started first so the command can be served from the cache filled below.
        start();
        PALMethodTemplateModel template = new PALMethodTemplateModel();
        template.setId("process.evc_三段式");
        template.setMethodId("process.evc");
        template.setName("三段式");
        template.setDefine(new JSONObject().fluentPut("elements", new JSONObject()));
        // The template is put straight into the cache, so no method app has to be registered.
        PALMethodTemplateCache.put(java.util.Collections.singletonList(template));
        String answer = cmd(APP + "_processlevel_create_template", "methodId", "process.evc");
        assertTrue(answer.contains("\"name\":\"三段式\"") && answer.contains("\"elements\""), answer);
        // A method without templates answers an empty data array rather than an error.
        assertTrue(cmd(APP + "_processlevel_create_template", "methodId", "process.bpmn2").contains("\"data\":[]"));
    }

    @Test
    void treeDataAnswersTheNodesAsAnArrayFilteredByMethod() {
        String wsId = workspace("树数据");
        String folderId = data(folder(wsId, root(wsId), "质量"), "id");
        data(process(wsId, folderId, "检验流程"), "id");
        // tree_data answers its nodes as a top-level data array. methodIds keeps only nodes of the
        // listed methods.
        JSONArray nodes = JSONObject.parseObject(cmd(APP + "_processlevel_tree_data", "wsId", wsId, "teamId", "", "pid", folderId,
                "createUsers", "", "orgIds", "", "methodIds", "process.epc")).getJSONArray("data");
        assertEquals(1, nodes.size());
        assertEquals("process", nodes.getJSONObject(0).getString("plCategory"));
        // No node under the folder uses process.evc, so the array is empty.
        assertTrue(JSONObject.parseObject(cmd(APP + "_processlevel_tree_data", "wsId", wsId, "teamId", "", "pid", folderId,
                "createUsers", "", "orgIds", "", "methodIds", "process.evc")).getJSONArray("data").isEmpty());
    }

    @Test
    void aTeamSeesInTheTreeOnlyTheFilesItMayVisit() {
        // The admin user is made a PAL user only when absent, before the team is created.
        if ("0".equals(sql("SELECT COUNT(*) FROM APP_ACT_COE_USER WHERE USERID='admin'"))) {
            update("INSERT INTO APP_ACT_COE_USER (ID, USERID, ISADMIN) VALUES ('coop-admin', 'admin', 1)");
        }
        String wsId = workspace("小组资产库");
        String folderId = data(folder(wsId, root(wsId), "研发"), "id");
        String allowed = data(process(wsId, folderId, "立项流程"), "id");
        data(process(wsId, folderId, "结项流程"), "id");
        // The team's repositorys list names the folder and only one of its two processes.
        JSONObject team = new JSONObject().fluentPut("teamName", "研发小组").fluentPut("category", "研发").fluentPut("teamDesc", "").fluentPut("teamLogo", "{}")
                .fluentPut("wsId", wsId).fluentPut("admins", new JSONArray()).fluentPut("repositorys", new JSONArray().fluentAdd(folderId).fluentAdd(allowed));
        cmd("com.evvalio.apps.coe.pal.cooperation_team_create_or_update_data_save", "data", team.toJSONString());
        // The team id is looked up by name, which relies on one team of that name in the table.
        String teamId = sql("SELECT ID FROM APP_ACT_COE_PAL_COOP_TEAM WHERE TEAMNAME='研发小组'");
        String tree = cmd(APP + "_processlevel_tree_data", "wsId", wsId, "teamId", teamId, "pid", folderId, "createUsers", "", "orgIds", "", "methodIds", "");
        // The team's tree under the folder shows the listed process and hides the other.
        assertTrue(tree.contains("立项流程") && !tree.contains("结项流程"), tree);
    }
}
