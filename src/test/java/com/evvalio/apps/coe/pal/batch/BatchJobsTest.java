/*
 * Drives the batch app's import, attribute replace, scheduled sort and tree commands through the
 * host. upload writes an .xlsx with POI into the path that the batch app's tmp repository gives
 * for group upload, folder fileValue and file fileName. check then runs _create_process_data_check
 * on the same fileValue and fileName. Imports and replaces run in the background: the save answers
 * with a logId and a path, and the test polls the matching log command every 100 ms until an end
 * marker appears. workspace and workspaceWithTwoProcesses create the repository data those tests
 * act on.
 */
package com.evvalio.apps.coe.pal.batch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.host.Host;
import com.evvalio.host.HostRegistry;
import com.evvalio.host.HostTestSupport;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.i18n.I18nRes;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static com.evvalio.host.HostTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The PAL batch import, through the host as the browser calls it. */
class BatchJobsTest {
    /**
     * This is both the command prefix and the app id whose tmp DC profile holds the uploads.
     */
    static final String APP = "com.evvalio.apps.coe.pal.batch";

    /** an uploaded process list (the upload folder of the batch app's tmp repository) with the given header */
    static void upload(String fileValue, String fileName, String... titles) throws Exception {
        // The titles become the single first row of the sheet.
        upload(fileValue, fileName, new String[][]{titles});
    }

    /** an uploaded process list whose first row holds the titles */
    static void upload(String fileValue, String fileName, String[][] rows) throws Exception {
        // The sheet name is the PAL's i18n value for process plus 清单.
        // processListTemplateStartsWithTheFixedTitles reads the downloaded template under the same
        // name.
        upload(fileValue, fileName, I18nRes.findValue("com.evvalio.apps.coe.pal", "process") + "清单", rows);
    }

    /** the rows as the sheet of that name; a null row is left out, as a blank line */
    static void upload(String fileValue, String fileName, String sheetName, String[][] rows) throws Exception {
        // DCProfileManager is used before any command, so the host is started first.
        start();
        // This context is built from the tmp profile, group upload, folder fileValue and file
        // name. It yields the file path that the check command later resolves from the same
        // values.
        DCContext dc = new DCContext(null, DCProfileManager.getDCProfile(APP, "tmp"), APP, "upload", fileValue, fileName);
        // Resources close in reverse order, out before wb. The data is already complete once
        // wb.write has run.
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(dc.getFilePath()))) {
            XSSFSheet sheet = wb.createSheet(sheetName);
            // The array index is the sheet row index. A null entry leaves that row empty while
            // later rows keep their positions. For example, {titles, null, data} puts the data in
            // row 2.
            for (int r = 0; r < rows.length; r++) {
                if (rows[r] == null) {
                    continue;
                }
                XSSFRow row = sheet.createRow(r);
                for (int i = 0; i < rows[r].length; i++) {
                    // Every cell is a string cell, including file types such as process.epc.
                    row.createCell(i).setCellValue(rows[r][i]);
                }
            }
            wb.write(out);
        }
    }

    static JSONObject check(String fileValue, String fileName) {
        // ws-batch is the workspace id used by the tests that check only titles or a missing
        // upload.
        return check("ws-batch", fileValue, fileName);
    }

    static JSONObject check(String wsId, String fileValue, String fileName) {
        return JSON.parseObject(cmd(APP + "_create_process_data_check", "wsId", wsId, "teamId", "", "type", "processList",
                "fileValue", fileValue, "fileName", fileName, "methodCategory", "process"));
    }

    /** the process list template opens with the fixed titles that the check of an upload requires */
    @Test
    void processListTemplateStartsWithTheFixedTitles() throws Exception {
        // The template is written under tmp/template, and the test finds it by walking that
        // folder.
        JSONObject ro = JSON.parseObject(cmd(APP + "_create_download_template", "type", "processList", "wsId", "ws-batch",
                "versionIds", "", "methodCategory", "process"));
        assertEquals("ok", ro.getString("result"), ro.toJSONString());
        String sheetName = I18nRes.findValue("com.evvalio.apps.coe.pal", "process") + "清单";
        File dir = new File(Host.dataDir(), "dc/" + APP + "/tmp/template");
        File template;
        // The stream from Files.walk is closed by the try. If no file ends with 清单模板.xlsx,
        // orElseThrow fails the test with NoSuchElementException.
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            template = files.filter(f -> f.toString().endsWith("清单模板.xlsx")).findFirst().orElseThrow().toFile();
        }
        try (XSSFWorkbook wb = new XSSFWorkbook(template)) {
            // POI's getSheet returns null for an unknown name, so a sheet name that does not match
            // ends in a NullPointerException here.
            XSSFRow titles = wb.getSheet(sheetName).getRow(0);
            assertEquals("名称", titles.getCell(0).getStringCellValue());
            assertEquals("上级名称", titles.getCell(1).getStringCellValue());
            assertEquals("文件类型", titles.getCell(2).getStringCellValue());
        }
    }

    @Test
    void processListWithWrongFixedTitlesIsRefusedNamingThem() throws Exception {
        // The middle title is 上级 rather than 上级名称, and the error message names exactly that title.
        upload("batch-1", "清单.xlsx", "名称", "上级", "文件类型");
        JSONObject ro = check("batch-1", "清单.xlsx");
        assertEquals("error", ro.getString("result"));
        assertTrue(ro.getString("msg").contains("不符合要求的属性标题范围：上级"), ro.getString("msg"));
    }

    @Test
    void missingUploadIsReported() {
        // batch-none is never uploaded, so no file exists for it.
        JSONObject ro = check("batch-none", "清单.xlsx");
        assertEquals("上传文件不存在", ro.getString("msg"));
    }
    static String workspace(String name) {
        // The new workspace's id is read from data.id, as in the other workspace saves.
        return JSON.parseObject(cmd("com.evvalio.apps.coe.pal_ws_save", "id", "", "state", "0", "tctype", "0", "orderIndex", "1", "wsOrgType", "1",
                "wsName", name, "wsDm", "", "wsAdmin", "admin", "wsDsc", "", "wsBgUrl", "")).getJSONObject("data").getString("id");
    }

    /** the rows of a check's answer */
    static JSONArray checkedRows(JSONObject checked) {
        // The check's answer nests data three levels deep. The innermost level holds result,
        // okCount and errCount.
        return checked.getJSONObject("data").getJSONObject("data").getJSONObject("data").getJSONArray("result");
    }

    /** a checked list of a folder and two processes is saved (the rows that passed, as the page sends them): all three are created, the processes under the folder */
    @Test
    void processListCreatesTwoProcessesUnderAFolder() throws Exception {
        String wsId = workspace("批量资产库");
        // The folder's parent is written as process, and both processes name the folder 采购管理 as
        // their parent. An okCount of 3 means all three rows passed.
        upload("batch-2", "清单.xlsx", new String[][]{{"名称", "上级名称", "文件类型"}, {"采购管理", "process", "文件夹"},
                {"采购流程", "采购管理", "process.epc"}, {"报销流程", "采购管理", "process.epc"}});
        JSONObject checked = check(wsId, "batch-2", "清单.xlsx");
        assertEquals(3, checked.getJSONObject("data").getJSONObject("data").getJSONObject("data").getIntValue("okCount"), checked.toJSONString());
        // The save gets what the page would send: the type, the workspace and data.okData holding
        // the checked rows unchanged.
        JSONObject param = new JSONObject().fluentPut("type", "processList").fluentPut("wsId", wsId)
                .fluentPut("data", new JSONObject().fluentPut("okData", checkedRows(checked)));
        JSONObject saved = JSON.parseObject(cmd(APP + "_create_data_save", "param", param.toJSONString(), "methodCategory", "process")).getJSONObject("data");
        String log = "";
        // This polls up to 100 times, 100 ms apart, for about 10 seconds. Each answer replaces
        // log, so the marker must be in the content of a single answer. If it never comes, the
        // assertion below shows the last content.
        for (int i = 0; i < 100 && !log.contains("[完成]导入完成"); i++) {
            Thread.sleep(100);
            log = JSON.parseObject(cmd(APP + "_create_log_query", "type", "processList", "logId", saved.getString("logId"), "path", saved.getString("path"),
                    "timer", "t")).getJSONObject("data").getString("content");
        }
        assertTrue(log.contains("导入成功[3]条"), log);
        // The folder is found by name and by method default. The processes are then counted under
        // it.
        String folder = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLNAME='采购管理' AND PLMETHODID='default'", wsId);
        assertEquals("2", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLPARENTID=? AND PLMETHODID='process.epc' "
                + "AND PLNAME IN ('采购流程', '报销流程')", wsId, folder));
        assertTrue(cmd(APP + "_create_log_download", "path", saved.getString("path"), "type", "processList").contains("\"result\":\"ok\""));
    }

    @Test
    void rowOfAnUnknownFileTypeIsRefusedWithItsRowNumber() throws Exception {
        // The folder row is valid. The second data row names a file type that does not exist.
        upload("batch-3", "清单.xlsx", new String[][]{{"名称", "上级名称", "文件类型"}, {"采购管理", "process", "文件夹"}, {"错误流程", "采购管理", "不存在的类型"}});
        JSONObject checked = check(workspace("类型资产库"), "batch-3", "清单.xlsx");
        // This takes the first row whose isRowOk is false.
        JSONObject bad = checkedRows(checked).stream().map(r -> (JSONObject) r).filter(r -> !r.getBooleanValue("isRowOk")).findFirst().orElseThrow();
        // excelNo matches the sheet's 0-based row index: titles are row 0, the folder row 1 and
        // the bad row 2.
        assertEquals(2, bad.getIntValue("excelNo"));
        // In the row array, index 2 is the result for the 文件类型 cell.
        assertEquals("该文件类型不存在", bad.getJSONArray("row").getJSONObject(2).getString("msg"));
        // errCount is 1 because the folder row still passes.
        assertEquals(1, checked.getJSONObject("data").getJSONObject("data").getJSONObject("data").getIntValue("errCount"));
    }
    /** a workspace with the processes 采购流程 and 报销流程, whose EPC file attributes 版本 and 流程目的 are in use (the PAL's attribute configuration) */
    static String[] workspaceWithTwoProcesses(String name) {
        String wsId = workspace(name);
        // The root is the PLLEVEL 1 row of the new workspace.
        String root = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLLEVEL=1", wsId);
        // This marks the process.epc file attributes P_versions and purpose as in use for this
        // workspace.
        cmd("com.evvalio.apps.coe.pal_pl_manage_method_more_attr_config_save", "wsId", wsId, "methodId", "process.epc", "type", "file", "shapeName", "",
                "attrData", "[{\"id\":\"P_versions\",\"name\":\"版本\",\"isUse\":true,\"sort\":1},{\"id\":\"purpose\",\"name\":\"流程目的\",\"isUse\":true,\"sort\":2}]");
        // Returns {wsId, rootId, processId1, processId2}. The two empty slots are filled by the
        // loop at indexes 2 and 3.
        String[] ids = {wsId, root, "", ""};
        String[] names = {"采购流程", "报销流程"};
        for (int i = 0; i < 2; i++) {
            // The Designer variant of the create takes a name and a security level of -1, and
            // returns the new id in data.id.
            ids[i + 2] = JSON.parseObject(cmd("com.evvalio.apps.coe.pal_processlevel_repository_create_save_Designer", "wsId", wsId, "teamId", "", "category", "process",
                    "method", "process.epc", "parentId", root, "container", "", "securityLevel", "-1", "name", names[i])).getJSONObject("data").getString("id");
        }
        return ids;
    }

    /** the processes found by a condition get the replaced attribute value, as the page sends the rule for the chosen results */
    @Test
    void batchReplaceChangesAnAttributeOfBothProcesses() throws Exception {
        String[] ws = workspaceWithTwoProcesses("替换资产库");
        assertTrue(cmd(APP + "_replace_attribute_tree_data_query", "wsId", ws[0], "type", "file", "methodId", "process.epc").contains("流程目的"));
        // The condition searches under the root for names containing 流程, which matches both 采购流程
        // and 报销流程.
        JSONObject condition = new JSONObject().fluentPut("wsId", ws[0]).fluentPut("rootFileId", ws[1]).fluentPut("nameScope", "contain").fluentPut("name", "流程")
                .fluentPut("teamId", "").fluentPut("methodId", "process.epc").fluentPut("type", "file").fluentPut("uuid", "").fluentPut("extAttr", new JSONArray());
        JSONArray found = JSON.parseObject(cmd(APP + "_replace_process_condition_result_query", "conditionData", condition.toJSONString()))
                .getJSONObject("data").getJSONArray("data");
        JSONObject chosen = new JSONObject();
        // chosen maps each found id to its name2. A size of 2 shows the condition matched the two
        // processes.
        found.forEach(f -> chosen.put(((JSONObject) f).getString("id"), ((JSONObject) f).getString("name2")));
        assertEquals(2, chosen.size());
        // One rule sets purpose to 规范采购 as a textarea value, applied to the chosen ids.
        JSONObject param = new JSONObject().fluentPut("wsId", ws[0]).fluentPut("teamId", "").fluentPut("type", "file").fluentPut("methodId", "process.epc")
                .fluentPut("conditionData", condition).fluentPut("data", chosen).fluentPut("replaceRule", new JSONArray().fluentAdd(new JSONObject()
                        .fluentPut("propertyKey", "purpose").fluentPut("propertyName", "流程目的").fluentPut("propertyType", "textarea").fluentPut("propertyValue", "规范采购")));
        JSONObject saved = JSON.parseObject(cmd(APP + "_replace_data_save", "param", param.toJSONString())).getJSONObject("data");
        String log = "";
        for (int i = 0; i < 100 && !log.contains("Replace End"); i++) {
            Thread.sleep(100);
            log = JSON.parseObject(cmd(APP + "_replace_log_query", "type", "file", "logId", saved.getString("logId"), "path", saved.getString("path"), "timer", "t"))
                    .getJSONObject("data").getString("content");
        }
        // The count uses full-width parentheses, as the log writes them.
        assertTrue(log.contains("更新（2）条"), log);
        // Indexes 2 and 3 are the two process ids from workspaceWithTwoProcesses.
        for (int i = 2; i < 4; i++) {
            assertEquals("规范采购", sql("SELECT PROPERTYVALUE FROM APP_ACT_COE_PAL_PROP WHERE PLID=? AND PROPERTYID='purpose'", ws[i]));
        }
        // The download answer's url points into the logs repository.
        assertTrue(JSON.parseObject(cmd(APP + "_replace_log_download", "path", saved.getString("path"), "type", "file")).getJSONObject("data").getString("url").contains("repositoryName=logs"));
    }

    /** a rule on an attribute of the EPC method that the workspace's attribute configuration does not list (目的) is replaced in both processes too */
    @Test
    void batchReplaceChangesAMethodAttributeOutsideTheConfiguration() throws Exception {
        String[] ws = workspaceWithTwoProcesses("替换方法属性资产库");
        JSONObject condition = new JSONObject().fluentPut("wsId", ws[0]).fluentPut("rootFileId", ws[1]).fluentPut("nameScope", "contain").fluentPut("name", "流程")
                .fluentPut("teamId", "").fluentPut("methodId", "process.epc").fluentPut("type", "file").fluentPut("uuid", "").fluentPut("extAttr", new JSONArray());
        JSONObject chosen = new JSONObject();
        JSON.parseObject(cmd(APP + "_replace_process_condition_result_query", "conditionData", condition.toJSONString())).getJSONObject("data").getJSONArray("data")
                .forEach(f -> chosen.put(((JSONObject) f).getString("id"), ((JSONObject) f).getString("name2")));
        JSONObject param = new JSONObject().fluentPut("wsId", ws[0]).fluentPut("teamId", "").fluentPut("type", "file").fluentPut("methodId", "process.epc")
                .fluentPut("conditionData", condition).fluentPut("data", chosen).fluentPut("replaceRule", new JSONArray().fluentAdd(new JSONObject()
                        .fluentPut("propertyKey", "goal").fluentPut("propertyName", "目的").fluentPut("propertyType", "textarea").fluentPut("propertyValue", "统一目的")));
        JSONObject saved = JSON.parseObject(cmd(APP + "_replace_data_save", "param", param.toJSONString())).getJSONObject("data");
        String log = "";
        for (int i = 0; i < 100 && !log.contains("Replace End"); i++) {
            Thread.sleep(100);
            log = JSON.parseObject(cmd(APP + "_replace_log_query", "type", "file", "logId", saved.getString("logId"), "path", saved.getString("path"), "timer", "t"))
                    .getJSONObject("data").getString("content");
        }
        assertTrue(log.contains("更新（2）条"), log);
        for (int i = 2; i < 4; i++) {
            assertEquals("统一目的", sql("SELECT PROPERTYVALUE FROM APP_ACT_COE_PAL_PROP WHERE PLID=? AND PROPERTYID='goal'", ws[i]));
        }
    }

    /** batchUpdateSort (scheduled by the batch app's manifest) links a process's KPI chart, named after it, to the process once */
    @Test
    void sortJobLinksTheKpiChartToItsProcess() throws Exception {
        String wsId = workspace("绩效资产库");
        String root = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLLEVEL=1", wsId);
        String processId = JSON.parseObject(cmd("com.evvalio.apps.coe.pal_processlevel_repository_create_save_Designer", "wsId", wsId, "teamId", "", "category",
                "process", "method", "process.epc", "parentId", root, "container", "", "securityLevel", "-1", "name", "绩效考核流程")).getJSONObject("data").getString("id");
        // The KPI chart row is inserted directly. Its name is the process name plus 绩效图, with
        // method control.kpi and parent control.
        update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID, WSID, PLNAME, PLLEVEL, PLPARENTID, PLCATEGORY, PLMETHODID, PLVERSIONID, PLVER, ISUSE, "
                + "CREATEUSER, CREATEDATE, MODIFYUSER, MODIFYDATE) VALUES ('kpi-sort-1', ?, '绩效考核流程绩效图', 1, 'control', 'control', 'control.kpi', 'kpi-sort-1', 1, 1, "
                + "'admin', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP)", wsId);
        // runJob runs the scheduled job immediately instead of waiting for its schedule.
        HostRegistry.runJob("com.evvalio.apps.coe.pal.batch.job.batchUpdateSort");
        // After the job, EXT2 holds the text of a two-item list: the method id and the process id.
        assertEquals("[control.kpi, " + processId + "]", sql("SELECT EXT2 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID='kpi-sort-1'"));
    }
    /** the uploaded file downloads from the URL that the page gets, and once deleted its check finds no file */
    @Test
    void uploadedFileDownloadsAndIsDeleted() throws Exception {
        // The uploaded file holds only the title row.
        upload("batch-4", "清单.xlsx", "名称", "上级名称", "文件类型");
        String url = JSON.parseObject(cmd(APP + "_create_uploaded_file_download", "fileValue", "batch-4", "fileName", "清单.xlsx")).getJSONObject("data").getString("url");
        // The first two characters of url are dropped so the rest can follow /r/. An .xlsx is a
        // zip archive, and zip files begin with PK.
        assertTrue(HostTestSupport.get("/r/" + url.substring(2)).startsWith("PK"), url);
        cmd(APP + "_create_uploaded_file_delete", "fileValue", "batch-4", "fileName", "清单.xlsx");
        // After the delete, check reports the same message as for a file that was never uploaded.
        assertEquals("上传文件不存在", check("batch-4", "清单.xlsx").getString("msg"));
    }
    /** the main page opens for a workspace, and the repository tree gives the root's children and the ids of all under a folder */
    @Test
    void mainPageAndRepositoryTree() {
        String[] ws = workspaceWithTwoProcesses("树资产库");
        assertTrue(cmd(APP + "_main_page", "mainPage", "", "wsId", ws[0], "teamId", "", "methodCategory", "process", "palId", "").contains(ws[0]));
        // A tree query from pid process returns the root node named 流程架构.
        assertTrue(cmd(APP + "_create_repository_tree_data", "wsId", ws[0], "teamId", "", "pid", "process", "categorys", "process").contains("流程架构"));
        // The all-child query under the root returns both process ids from
        // workspaceWithTwoProcesses.
        String children = cmd(APP + "_create_repository_all_child_data_query", "wsId", ws[0], "teamId", "", "pid", ws[1]);
        assertTrue(children.contains(ws[2]) && children.contains(ws[3]), children);
    }
}
