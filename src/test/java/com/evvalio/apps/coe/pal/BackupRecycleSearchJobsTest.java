/*
 * Drives the PAL's search, import, backup, recycle bin, component trees and designer versions
 * through host commands, the way a browser would, and checks both the replies and the database
 * rows behind them. Each test first creates its own workspace, so its queries can filter by that
 * wsId. The workspace, root, process and data helpers come from RepositoryJobsTest, saveShapes
 * posts a designer create message, and poll re-runs a command until its reply holds a given
 * substring. Backup, export and recover finish asynchronously, so their state is polled before the
 * next step. A few tests call the repository DAO directly instead of going through a command.
 */
package com.evvalio.apps.coe.pal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.UtilFile;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import static com.evvalio.apps.coe.pal.RepositoryJobsTest.data;
import static com.evvalio.apps.coe.pal.RepositoryJobsTest.process;
import static com.evvalio.apps.coe.pal.RepositoryJobsTest.root;
import static com.evvalio.apps.coe.pal.RepositoryJobsTest.workspace;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Search and import, backup, the recycle bin, components and designer versions of the PAL, as the browser calls them. */
class BackupRecycleSearchJobsTest {
    /**
     * Prefix of every command and aslp name used here; each command is APP plus an underscore
     * suffix.
     */
    static final String APP = "com.evvalio.apps.coe.pal";

    /** the designer's save of shapes (id, name, text) at one place */
    static void saveShapes(String uuid, String... idNameText) {
        JSONArray shapes = new JSONArray();
        // Arguments are read three at a time, and the i + 2 bound drops an incomplete trailing
        // group; for example, five arguments yield one shape and ignore the last two.
        for (int i = 0; i + 2 < idNameText.length; i += 3) {
            // The text is also copied into title, and every shape gets the process_epc category,
            // no data attributes and the same 110 by 50 box at (100, 100).
            shapes.add(new JSONObject().fluentPut("id", idNameText[i]).fluentPut("name", idNameText[i + 1]).fluentPut("text", idNameText[i + 2])
                    .fluentPut("title", idNameText[i + 2]).fluentPut("category", "process_epc").fluentPut("dataAttributes", new JSONArray())
                    .fluentPut("props", new JSONObject().fluentPut("x", 100).fluentPut("y", 100).fluentPut("w", 110).fluentPut("h", 50)));
        }
        // All shapes travel in a single create message, so one call saves the whole set.
        JSONArray messages = new JSONArray().fluentAdd(new JSONObject().fluentPut("action", "create").fluentPut("content", shapes));
        // Sends ver 0 with empty team and lock values, and asserts the ok result so that a failed
        // save stops the calling test at once.
        assertTrue(cmd(APP + "_pl_repository_designer_message", "action", "command", "type", "default", "uuid", uuid, "ver", "0",
                "messages", messages.toJSONString(), "teamId", "", "lockUser", "", "clientId", "c1").contains("\"result\":\"ok\""));
    }

    /**
     * Takes the new object's id from a create reply, using the data helper of RepositoryJobsTest.
     */
    static String id(String response) {
        return data(response, "id");
    }

    /** waits until the answer holds what the browser polls for */
    static String poll(Supplier<String> call, String expected) throws InterruptedException {
        // Makes the first call before any sleep, so a reply that is already ready returns at once.
        String r = call.get();
        // Retries at most 100 times, 100 ms apart, so roughly ten seconds plus the call time; on
        // timeout it returns the last reply instead of throwing, and the caller's assertion
        // reports it.
        for (int i = 0; i < 100 && !r.contains(expected); i++) {
            Thread.sleep(100);
            r = call.get();
        }
        return r;
    }

    /**
     * Only the file name and the shape name vary; the library, file type, shape type and attribute
     * filters are always sent empty.
     */
    static String search(String wsId, String fileName, String shapeName) {
        return cmd(APP + "_pl_search", "wsId", wsId, "plId", "", "fileType", "", "fileName", fileName, "shapeType", "", "shapeName", shapeName,
                "attributes", "");
    }

    @Test
    void searchFindsAProcessByNameAndByShapeTextAndExportsTheResult() {
        String wsId = workspace("检索库");
        // Only this process gets shapes; the second process serves only to show that a name search
        // leaves it out.
        String buy = id(process(wsId, root(wsId), "采购申请流程"));
        process(wsId, root(wsId), "报销流程");
        saveShapes(buy, "s1", "event", "收到申请", "s2", "function", "审批申请");
        assertTrue(cmd(APP + "_pl_search_page", "wsId", wsId, "plId", "", "palPath", "").contains(wsId));
        String byName = search(wsId, "采购", "");
        // The reply is passed as the assertion message so that a failure shows what the search
        // returned.
        assertTrue(byName.contains(buy) && !byName.contains("报销流程"), byName);
        // The hits sit at data.data of the reply; only s2's text holds the search term, so exactly
        // one hit with shapeId s2 is expected.
        JSONArray shapes = JSONObject.parseObject(search(wsId, "", "审批")).getJSONObject("data").getJSONArray("data");
        assertEquals(1, shapes.size());
        assertEquals("s2", shapes.getJSONObject(0).getString("shapeId"));

        // The export gets the hits themselves plus key/title pairs for its columns; the returned
        // url begins with "./", which substring(2) strips before it is appended to "/r/".
        String url = data(cmd(APP + "_pl_search_export", "exportData", shapes.toJSONString(),
                "exportAttributes", "[{\"key\":\"name\",\"name\":\"名称\"},{\"key\":\"shapeText\",\"name\":\"形状\"}]"), "url");
        // The CSV has a header row from the titles and one row per hit; the name column holds the
        // process name and shapeText holds the shape's text.
        assertEquals("名称,形状\n采购申请流程,审批申请\n", get("/r/" + url.substring(2)));
    }

    /** the search of the process lists, exact and fuzzy, finds a name with a quote, ordered by number */
    @Test
    void repositorySearchFindsANameWithAQuote() {
        String wsId = workspace("引号检索");
        String id = id(process(wsId, root(wsId), "O'Neil入库流程"));
        // Calls the DAO directly, bypassing the commands, so the name is passed as a plain
        // argument.
        com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository dao = new com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository();
        // The positional arguments are the workspace, the name, many empty filters, the category
        // "process" and the sort column PLNO; get(0) expects the new process to be the first
        // match.
        assertEquals(id, dao.searchRepositoryList(wsId, "O'Neil", null, "", -1, null, null, null, null, null, null, -1, null, "process", null,
                false, false, "", "", -1, null, "PLNO").get(0).getId());
        // Same query through the fuzzy search, this time with the category left null.
        assertEquals(id, dao.searchByBlur(wsId, "O'Neil", null, "", -1, null, null, null, null, null, null, -1, null, null, null,
                false, false, "", "", -1, null, "PLNO").get(0).getId());
    }

    /** the fuzzy search by another criterion than the name, or by none */
    @Test
    void fuzzySearchWithoutANameMatchesTheOtherCriteria() {
        String wsId = workspace("模糊检索");
        String id = id(process(wsId, root(wsId), "出库流程"));
        // Sets the number directly in the table so that the fuzzy search has a number to match.
        update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLNO='CK-001' WHERE ID=?", id);
        com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository dao = new com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository();
        // An empty name with the partial number "CK-0", a prefix of CK-001, as the only criterion.
        java.util.List<com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel> byNo = dao.searchByBlur(wsId, "", "CK-0", "", -1, null,
                null, null, null, null, null, -1, null, null, null, false, false, "", "", -1, null, "PLNO");
        assertEquals(1, byNo.size());
        assertEquals(id, byNo.get(0).getId());
        // With both the name and the number empty, the fuzzy search returns nothing rather than
        // every process.
        assertTrue(dao.searchByBlur(wsId, "", null, "", -1, null, null, null, null, null, null, -1, null, null, null,
                false, false, "", "", -1, null, "PLNO").isEmpty());
    }

    @Test
    void importedFilesBecomeProcessesAndAFailedOneIsReported() {
        String wsId = workspace("导入库");
        // The JSON form of an importable file: a name, method process.epc, category process, an
        // empty description, bottomLevel 1 and no properties.
        JSONObject file = new JSONObject().fluentPut("name", "导入的流程").fluentPut("methodId", "process.epc").fluentPut("methodCategory", "process")
                .fluentPut("desc", "").fluentPut("bottomLevel", 1).fluentPut("propertys", new JSONArray());
        // The file sits under the app's tmp profile in the import/file group, where the import
        // command is expected to find it by name.
        DCContext good = new DCContext(null, DCProfileManager.getDCProfile(APP, "tmp"), APP, "import", "file", "good.json");
        new UtilFile(good.getFilePath()).write(file.toJSONString().getBytes(StandardCharsets.UTF_8));
        // bad.json goes into the same folder via getPath(), with content that does not parse as
        // JSON.
        new UtilFile(good.getPath() + "bad.json").write("不是JSON".getBytes(StandardCharsets.UTF_8));

        assertTrue(cmd(APP + "_pl_import_page").contains("<h2>导入</h2>"));
        assertTrue(cmd(APP + "_pl_search_import", "wsId", wsId, "fileName", "good.json", "category", "process").contains("good.json"));
        // Both files go in one request, to be placed under the workspace root.
        String r = cmd(APP + "_pl_import", "fileList", "[\"good.json\",\"bad.json\"]", "wsId", wsId, "teamId", "", "plCategory", "process",
                "parentId", root(wsId));
        // A partial failure still answers with a reply that lists good.json under success and
        // bad.json under fail.
        assertTrue(r.contains("部分文件导入失败") && r.contains("\"success\":[\"good.json\"]") && r.contains("\"fail\":[\"bad.json\"]"), r);
        // The imported process hangs directly under the root passed as parentId.
        assertEquals(root(wsId), sql("SELECT PLPARENTID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLNAME='导入的流程'", wsId));
        assertTrue(cmd(APP + "_pl_import_result", "data", r).contains("good.json"));
        // The reply's fileName names the stored result that the export turns into a CSV.
        String url = data(cmd(APP + "_pl_import_result_export", "fileName", data(r, "fileName")), "url");
        assertEquals("文件,结果\ngood.json,成功\nbad.json,失败\n", get("/r/" + url.substring(2)));
        // An unknown result name produces an error message rather than a file.
        assertTrue(cmd(APP + "_pl_import_result_export", "fileName", "none.json").contains("导入结果不存在"));
    }

    @Test
    void workspaceIsBackedUpExportedDownloadedAndRecovered() throws Exception {
        String wsId = workspace("备份库");
        String keep = id(process(wsId, root(wsId), "保留流程"));
        saveShapes(keep, "s1", "event", "备份前的形状");
        // The attachment is written under the COE_Upfile profile in group file/keep before it is
        // registered, so that the read at the end can return its content.
        DCContext attachment = new DCContext(null, DCProfileManager.getDCProfile(APP, "COE_Upfile"), APP, "file", keep, "制度.txt");
        new UtilFile(attachment.getFilePath()).write("采购制度".getBytes(StandardCharsets.UTF_8));
        // Registers the file on the process with no shape; the uuid in the reply is the id used to
        // read it back.
        String fileId = data(cmd(APP + "_processlevel_upfile_add", "pl_uuid", keep, "shape_uuid", "", "type", "f", "download", "1",
                "fileName", "制度.txt", "securityLevel", ""), "uuid");
        assertTrue(cmd(APP + "_backup_add", "wsId", wsId, "remark", "第一次备份").contains("\"result\":\"ok\""));
        // The fresh workspace has only this backup row, so its id can be read from the table.
        String backupId = sql("SELECT ID FROM APP_ACT_COE_PAL_BACKUP WHERE WSID=?", wsId);
        // The backup runs asynchronously; the test waits for state 1 before using it.
        assertTrue(poll(() -> cmd(APP + "_backup_state", "wsId", wsId, "id", backupId), "\"state\":1").contains("\"state\":1"));
        assertTrue(cmd(APP + "_backup_data", "wsId", wsId).contains("第一次备份"));
        assertTrue(cmd(APP + "_backup_home", "wsId", wsId).contains(wsId));

        // a process deleted after the backup goes to the recycle bin and comes back from it
        cmd(APP + "_processlevel_remove", "wsId", wsId, "teamId", "", "repositoryIds", keep);
        // The first page, holding up to ten entries, of this workspace's recycle bin.
        String bin = cmd(APP + "_recycle_data_query", "currentPage", "0", "pageStep", "10", "wsId", wsId, "teamId", "", "searchInput", "");
        // A bin entry's id is its remove id, which differs from the process id; restore takes the
        // remove id.
        String removeId = JSONObject.parseObject(bin).getJSONArray("data").getJSONObject(0).getString("id");
        assertTrue(bin.contains("保留流程"), bin);
        assertTrue(cmd(APP + "_recycle_restore", "removeIds", removeId).contains("还原成功"));
        // A count of one shows that the process is back in the repository table.
        assertEquals("1", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", keep));

        // export, its progress and the download of the zip
        assertTrue(cmd(APP + "_backup_export", "wsId", wsId, "id", backupId).contains("等待完成bak"));
        // The export also runs asynchronously, and its progress becomes the word finish when the
        // file is ready.
        assertTrue(poll(() -> cmd(APP + "_backup_export_progress", "wsId", wsId, "id", backupId), "finish").contains("\"progress\":\"finish\""));
        String url = data(cmd(APP + "_backup_export_download", "wsId", wsId, "id", backupId), "downloadUrl");
        String zip = get("/r/" + url.substring(2));
        // A zip file starts with "PK" and stores its entry names uncompressed, so these checks
        // work on the raw text.
        assertTrue(zip.startsWith("PK") && zip.contains("repository.json") && zip.contains("wsMessage.txt"), url);

        // a process deleted for good is back once the backup is recovered
        cmd(APP + "_processlevel_remove", "wsId", wsId, "teamId", "", "repositoryIds", keep);
        // Emptying the bin removes the process for good, which the next line confirms with a count
        // of zero.
        cmd(APP + "_recycle_all_delete");
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", keep));
        cmd(APP + "_backup_recover", "wsId", wsId, "id", backupId);
        // Recovery runs asynchronously too; state 4 is the state this test waits for before
        // checking the restored data.
        assertTrue(poll(() -> cmd(APP + "_backup_state", "wsId", wsId, "id", backupId), "\"state\":4").contains("\"state\":4"));
        // The recovery brings back the name, the saved shapes and the attachment's content.
        assertEquals("保留流程", sql("SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", keep));
        assertTrue(cmd(APP + "_repository_tree_component_shapejson", "id", keep).contains("备份前的形状"));
        assertTrue(cmd(APP + "_processlevel_upfile_read", "uuid", fileId).contains("采购制度"));

        // After the delete, the same remark update on the removed id fails, showing the row is
        // gone.
        assertTrue(cmd(APP + "_backup_update", "id", backupId, "remark", "改过的备注").contains("修改成功"));
        assertTrue(cmd(APP + "_backup_delete", "wsId", wsId, "id", backupId).contains("\"result\":\"ok\""));
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_BACKUP WHERE ID=?", backupId));
        assertTrue(cmd(APP + "_backup_update", "id", backupId, "remark", "x").contains("修改失败"));
    }

    @Test
    void recycleBinCountsPagesSearchesAndDeletes() {
        String wsId = workspace("回收站");
        // Three processes are created and sent to the bin straight away.
        for (String name : new String[] { "甲流程", "乙流程", "丙流程" }) {
            cmd(APP + "_processlevel_remove", "wsId", wsId, "teamId", "", "repositoryIds", id(process(wsId, root(wsId), name)));
        }
        assertTrue(cmd(APP + "_recycle_header_query", "wsId", wsId, "teamId", "", "searchInput", "").contains("\"data\":3"));
        // The search text narrows the bin count to the single matching name.
        assertTrue(cmd(APP + "_recycle_header_query", "wsId", wsId, "teamId", "", "searchInput", "乙").contains("\"data\":1"));
        // pages count from 0
        JSONArray second = JSONObject.parseObject(cmd(APP + "_recycle_data_query", "currentPage", "1", "pageStep", "2", "wsId", wsId, "teamId", "",
                "searchInput", "")).getJSONArray("data");
        // With a page size of two, the three entries leave one on page 1.
        assertEquals(1, second.size());
        String removeId = second.getJSONObject(0).getString("id");
        // Links the bin entry to its row in the recycle table by the remove id.
        String removed = sql("SELECT ID FROM APP_ACT_COE_PAL_REPO_R WHERE REMOVEID=?", removeId);
        assertTrue(cmd(APP + "_recycle_delete", "removeIds", removeId).contains("删除成功"));
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPO_R WHERE ID=?", removed));
        assertTrue(cmd(APP + "_recycle_header_query", "wsId", wsId, "teamId", "", "searchInput", "").contains("\"data\":2"));
        // An empty selection is refused with a message instead of restoring anything.
        assertTrue(cmd(APP + "_recycle_restore", "removeIds", "").contains("请选择要还原的模型"));
    }

    @Test
    void aProcessWhoseFolderIsGoneIsRestoredUnderItsCategory() {
        String wsId = workspace("无父级");
        String folderId = id(RepositoryJobsTest.folder(wsId, root(wsId), "行政管理"));
        String processId = id(process(wsId, folderId, "用印流程"));
        // The process goes to the bin before its folder, so the folder is already gone when the
        // process is restored.
        cmd(APP + "_processlevel_remove", "wsId", wsId, "teamId", "", "repositoryIds", processId);
        String removeId = sql("SELECT REMOVEID FROM APP_ACT_COE_PAL_REPO_R WHERE ID=?", processId);
        cmd(APP + "_processlevel_remove", "wsId", wsId, "teamId", "", "repositoryIds", folderId);
        assertTrue(cmd(APP + "_recycle_restore", "removeIds", removeId).contains("还原成功"));
        // With no parent left, the process hangs under the category id process at level 1.
        assertEquals("process", sql("SELECT PLPARENTID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", processId));
        assertEquals("1", sql("SELECT PLLEVEL FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", processId));
    }

    @Test
    void designerVersionsAreListedAndComparedShapeByShape() {
        String wsId = workspace("版本库");
        String first = id(process(wsId, root(wsId), "采购流程"));
        saveShapes(first, "s1", "event", "收到申请", "s2", "function", "审批申请");
        // Creates a new version from the first one; the reply's uuid identifies that version's own
        // model.
        String second = data(cmd(APP + "_pl_repository_designer_version_manager_create", "wsId", wsId, "teamId", "", "id", first), "uuid");
        // The new version keeps s1, changes the text of s2 and adds s3.
        saveShapes(second, "s1", "event", "收到申请", "s2", "function", "复核申请", "s3", "event", "申请完成");

        JSONArray versions = JSONObject.parseObject(cmd(APP + "_pl_repository_designer_version_list", "wsId", wsId, "teamId", "", "id", first))
                .getJSONObject("data").getJSONArray("versionList");
        assertEquals(2, versions.size());
        // The list puts version 2.0 first, while the original version at index 1 stays the one in
        // use.
        assertEquals("2.0", versions.getJSONObject(0).getString("versionNo"));
        assertEquals("use", versions.getJSONObject(1).getString("versionStatus"));

        // Compares the original against the new version: s1 has no change types, the text change
        // of s2 is reported as style, and s3 as add.
        String page = cmd(APP + "_pl_repository_designer_version_compare", "wsId", wsId, "teamId", "", "compareVerId", first, "curId", second);
        assertTrue(page.contains("{\"id\":\"s1\",\"type\":[]}") && page.contains("{\"id\":\"s2\",\"type\":[\"style\"]}")
                && page.contains("{\"id\":\"s3\",\"type\":[\"add\"]}"), page);
        // An unknown current version id produces a failure message instead of a compare page.
        assertTrue(cmd(APP + "_pl_repository_designer_version_compare", "wsId", wsId, "teamId", "", "compareVerId", first, "curId", "no-such")
                .contains("获取当前使用的版本数据失败"));
    }

    @Test
    void componentsListTheTreeItsShapesAndTheOrg() {
        String wsId = workspace("组件库");
        String processId = id(process(wsId, root(wsId), "招聘流程"));
        saveShapes(processId, "s1", "event", "收到简历");
        // With an empty pid, the tree starts at the category node whose id is process.
        String top = cmd(APP + "_repository_tree_component_subjson", "wsId", wsId, "teamId", "", "pid", "", "categorys", "process");
        assertTrue(top.contains("\"id\":\"process\""), top);
        assertTrue(cmd(APP + "_repository_tree_component_subjson", "wsId", wsId, "teamId", "", "pid", root(wsId), "categorys", "process")
                .contains("招聘流程"));
        // A search hit shows its path as names joined by ">", from the root to the process.
        assertTrue(cmd(APP + "_repository_tree_component_search", "wsId", wsId, "teamId", "", "rootId", "", "categorys", "process", "name", "招聘")
                .contains("流程架构>招聘流程"));
        assertTrue(cmd(APP + "_repository_tree_component_shapejson", "id", processId).contains("收到简历"));
        assertTrue(cmd(APP + "_repository_tree_component_file_query", "versionIds", processId).contains("招聘流程"));
        // Each chosen shape comes back as a child entry with its id and its text as the name.
        assertTrue(cmd(APP + "_repository_tree_component_file_shape_query", "fileIds", processId, "shapeIds", "s1")
                .contains("\"children\":[{\"shapeId\":\"s1\",\"name\":\"收到简历\"}]"));
        // The org tree's top level, with an empty pid, holds a company node.
        assertTrue(cmd(APP + "_bpm_org_address_component_subjson", "addressType", "department", "pid", "", "parentType", "", "highSecurityFilter", "")
                .contains("\"type\":\"company\""));
        // the company opens on its top departments (parent 0), the seeded d1 among them
        assertTrue(cmd(APP + "_bpm_org_address_component_subjson", "addressType", "department", "pid", "c1", "parentType", "company",
                "highSecurityFilter", "").contains("\"id\":\"d1\""));
    }

    @Test
    void orgImportTakesSheetsWithTheTemplatesTitlesOnly() throws Exception {
        String wsId = workspace("组织库");
        // The template's url is fetched through the same /r/ prefix as the other downloads.
        String template = data(cmd(APP + "_repository_import_org_template", "category", "org"), "url");
        // The downloaded template equals the template file on disk, read as UTF-8.
        assertEquals(new UtilFile(com.evvalio.apps.coe.pal.pal.repository.util.CoeRepositoryImportUtil.ORG_TEMPLATE_PATH).readStr("UTF-8"),
                get("/r/" + template.substring(2)), "the template downloads");
        DCContext upload = DCUtil.createTempFileContext(APP, "_import", null, "xls");
        // The file name is set so that the import command can find the upload as wrong.xls.
        upload.setFileName("wrong.xls");
        // A sheet whose title row has a single column and one data row, which does not match the
        // template's titles.
        try (HSSFWorkbook book = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(upload.getFilePath())) {
            HSSFSheet sheet = book.createSheet("组织");
            sheet.createRow(0).createCell(0).setCellValue("编号");
            sheet.createRow(1).createCell(0).setCellValue("1");
            book.write(out);
        }
        assertTrue(cmd(APP + "_repository_import_org", "wsId", wsId, "teamId", "", "parentId", root(wsId), "fileName", "wrong.xls")
                .contains("Excel格式错误或内容为空"));
    }

    @Test
    void treeDataListsTheUsedFilesAndThoseOfTheUsersDepartment() {
        String wsId = workspace("部门库");
        String processId = id(process(wsId, root(wsId), "部门流程"));
        assertTrue(cmd(APP + "_repository_get_pal_treedata", "wsId", wsId, "categorys", "process").contains("部门流程"));
        // No process has a duty department yet, so the by-department tree is an empty array.
        assertEquals("[]", cmd(APP + "_repository_get_pal_treedata_by_dept", "wsId", wsId, "categorys", "process"));
        // Gives the process the admin user's department, read from the org table within the update
        // itself.
        update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLDUTYDEPT=(SELECT DEPARTMENTID FROM ORGUSER WHERE USERID='admin') WHERE ID=?", processId);
        assertTrue(cmd(APP + "_repository_get_pal_treedata_by_dept", "wsId", wsId, "categorys", "process").contains(processId));
        // The department filter still respects the category: asking for org leaves this process
        // out.
        assertFalse(cmd(APP + "_repository_get_pal_treedata_by_dept", "wsId", wsId, "categorys", "org").contains(processId));
    }

    /** the files of a level by more than 900 departments stay in the workspace asked for */
    @Test
    void filesOfALevelByManyDepartmentsStayInTheirWorkspace() {
        String other = workspace("部门层级其他库");
        String processId = id(process(other, root(other), "其他库流程"));
        // The process of the other workspace has dept901, one of the ids in the list below.
        update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLDUTYDEPT='dept901' WHERE ID=?", processId);
        // Builds 902 quoted ids, dept0 to dept901, in the form a SQL IN list takes.
        StringBuilder deptIds = new StringBuilder("'dept0'");
        for (int i = 1; i <= 901; i++) {
            deptIds.append(",'dept").append(i).append("'");
        }
        // The queried workspace is new and empty, so any hit could only come from the other
        // workspace.
        assertTrue(new com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository().getSpecityLevelByDeptId(deptIds.toString(), workspace("部门层级库"),
                null, null, false, false, 0).isEmpty());
    }
}
