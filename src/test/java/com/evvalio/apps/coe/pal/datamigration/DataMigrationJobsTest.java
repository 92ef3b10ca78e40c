/*
 * Runs the PAL data migration app and its jobs end to end through the host test support. Each test
 * seeds rows with update, writes input files with POI into the data-center folders the commands
 * read, calls commands with cmd or jobs with HostRegistry.runJob, and then checks database rows,
 * model definitions and log output. The asynchronous imports answer with a logId and a path, and
 * logWhenDone polls the matching log query until resultStatus leaves 0; the data-file tests poll
 * their own log table in the same way. The helpers build fixtures that other test classes and the
 * tests below reuse.
 */
package com.evvalio.apps.coe.pal.datamigration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.output.pr.ReportPrJobsTest;
import com.evvalio.apps.coe.pal.publisher.PublisherExtendJobsTest;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.host.HostRegistry;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.sid;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.start;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The PAL data migration, through the host as the browser calls it. */
public class DataMigrationJobsTest {
    /**
     * App id that command names are built from (APP + suffix), that job ids start with (APP + "."
     * + job) and that owns the data-center profiles passed to DCContext.
     */
    static final String APP = "com.evvalio.apps.coe.pal.datamigration";

    /** an import into a disabled workspace stops; its log row and log file say why, and the log query shows them */
    @Test
    void versionNumberImportIntoADisabledWorkspaceStopsAndLogsWhy() {
        // sql returns the first column as a string, so the row is inserted only when the count
        // reads "0" and a rerun does not insert it twice; WSSTATE 1 is the state this test expects
        // the import to reject.
        if ("0".equals(sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_WORKSPACE WHERE ID='ws-dm-off'"))) {
            update("INSERT INTO APP_ACT_COE_PAL_WORKSPACE (ID, WSNAME, WSSTATE) VALUES ('ws-dm-off', '停用资产库', 1)");
        }
        // Even with result error, the answer carries data with logId and path, which the
        // assertions and the log query below depend on.
        JSONObject ro = JSON.parseObject(cmd(APP + "_version_no_import", "wsId", "ws-dm-off", "groupValue", "upfile",
                "fileValue", "vn-1", "fileName", "版本号.xls"));
        assertEquals("error", ro.getString("result"));
        assertEquals("资产库不存在或已停用", ro.getString("msg"));
        String logId = ro.getJSONObject("data").getString("logId");
        // Status 2 is the stopped state; the log query reports the same value as resultStatus.
        assertEquals("2", sql("SELECT RESULTSTATUS FROM APP_ACT_COE_PAL_DATAM_LOG WHERE ID=?", logId));
        assertEquals("[错误]资产库不存在或已停用，导入停止", sql("SELECT MAININFO FROM APP_ACT_COE_PAL_DATAM_LOG WHERE ID=?", logId));

        // The log query needs both the logId and the path from the start answer; timer is passed
        // as a plain token.
        JSONObject log = JSON.parseObject(cmd(APP + "_version_no_import_log_query", "logId", logId,
                "path", ro.getJSONObject("data").getString("path"), "timer", "t1")).getJSONObject("data");
        assertTrue(log.getString("content").contains("[错误]资产库不存在或已停用，导入停止"), log.getString("content"));
        assertEquals(2, log.getIntValue("resultStatus"));
    }

    /** a process whose model holds one shape s1 (the shape that the rich text belongs to) */
    static String processWithShape() {
        // start() comes first because the cache reload and the designer calls below need the
        // running host.
        start();
        String id = UUIDGener.getUUID();
        // The row is inserted directly with fresh ids for itself, its WSID and its PLVERSIONID, so
        // it joins no existing workspace; the cache reload after it lets CoeDesignerUtil and the
        // API manager find the new id.
        update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID, WSID, PLNAME, PLPARENTID, PLCATEGORY, PLMETHODID, PLVERSIONID, CREATEUSER, CREATEDATE, MODIFYUSER, MODIFYDATE) "
                + "VALUES (?, ?, '制度', 'process', 'process', 'process.epc', ?, 'admin', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP)",
                id, UUIDGener.getUUID(), UUIDGener.getUUID());
        PALRepositoryCache.getCache().reload();
        // Builds version 0 of the model; its definition JSON holds an elements object, and s1 is
        // added to it with position, size and zindex props.
        BaseModel model = CoeDesignerUtil.createModel(id, 0);
        JSONObject definition = JSON.parseObject(model.getDefinition());
        definition.getJSONObject("elements").put("s1", new JSONObject().fluentPut("id", "s1").fluentPut("name", "regulation").fluentPut("text", "制度")
                .fluentPut("props", new JSONObject().fluentPut("x", 100).fluentPut("y", 100).fluentPut("w", 100).fluentPut("h", 70).fluentPut("zindex", 1)));
        model.setDefinition(definition.toString());
        // Persists the edited definition, which the rich-text and policy-file commands later read
        // and extend with child shapes.
        CoeDesignerAPIManager.getInstance().storeDefinition(model);
        return id;
    }

    /**
     * Reads the stored version 0 definition and returns the text of each element whose parent is
     * shapeId, sorted by natural String order so assertions do not depend on the key order of the
     * elements object; children entered as second then first article come back first then second.
     */
    static List<String> textsUnder(String id, String shapeId) {
        JSONObject elements = JSON.parseObject(CoeDesignerAPIManager.getInstance().getDefinition(id, 0).getDefinition()).getJSONObject("elements");
        List<String> texts = new ArrayList<>();
        for (String key : elements.keySet()) {
            // Elements without a parent give null, and shapeId.equals(null) is false, so top-level
            // shapes such as s1 itself are skipped; shapeId must not be null.
            if (shapeId.equals(elements.getJSONObject(key).getString("parent"))) {
                texts.add(elements.getJSONObject(key).getString("text"));
            }
        }
        Collections.sort(texts);
        return texts;
    }

    /** the rich text of a shape is kept, and its paragraphs become the shape's content shapes; a new text replaces them */
    @Test
    void richTextOfAShapeBecomesItsContentShapes() {
        String id = processWithShape();
        // Two paragraphs, the second with bold markup; the expected child texts show the markup
        // dropped and each paragraph's text kept as one shape.
        assertTrue(cmd("com.evvalio.apps.coe.pal.saveRichtext", "content", "<p>第一条 总则</p><p><b>第二条</b> 范围</p>", "pluuid", id, "shapId", "s1")
                .contains("\"result\":\"ok\""));
        assertEquals(Arrays.asList("第一条 总则", "第二条 范围"), textsUnder(id, "s1"));
        // getRichtext answers with the stored HTML, not with the derived shapes.
        assertTrue(cmd("com.evvalio.apps.coe.pal.getRichtext", "pluuid", id, "shapId", "s1").contains("<p>第一条 总则</p>"));

        // A second save with one paragraph; the assertion after it expects exactly one child, so
        // the earlier children must be replaced rather than added to.
        cmd("com.evvalio.apps.coe.pal.saveRichtext", "content", "<p>第三条 附则</p>", "pluuid", id, "shapId", "s1");
        assertEquals(Arrays.asList("第三条 附则"), textsUnder(id, "s1"));
    }
    /** an uploaded .xls (made with POI) in the given repository's upfile folder */
    static void uploadXls(String repository, String fileValue, String fileName, String[][] rows) throws Exception {
        // DCContext resolves folder and file path from the app, the repository profile, group
        // "upfile", fileValue and fileName; start() is needed before the profile lookup.
        start();
        DCContext dc = new DCContext(null, DCProfileManager.getDCProfile(APP, repository), APP, "upfile", fileValue, fileName);
        // The folder is made before the stream opens, as FileOutputStream fails when the directory
        // is missing.
        new File(dc.getPath()).mkdirs();
        // try-with-resources closes the workbook and the stream after write, so the file is
        // complete before any command reads it.
        try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(dc.getFilePath())) {
            Sheet sheet = wb.createSheet("导入");
            for (int r = 0; r < rows.length; r++) {
                // A null entry leaves its row index unused, and later rows keep their array index:
                // {header, row, null, row} writes sheet rows 0, 1 and 3 with row 2 blank.
                if (rows[r] == null) {
                    continue;
                }
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Every cell is written as a string, version numbers such as V2.1 included.
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
    }

    /** a workspace whose EPC file attribute 版本 is in use (the PAL's attribute configuration), with the processes 采购流程 and 报销流程 */
    static String workspaceWithTwoProcesses(String name) {
        // Saves a new workspace with an empty id and reads the id it was given from data.id.
        String wsId = JSON.parseObject(cmd("com.evvalio.apps.coe.pal_ws_save", "id", "", "state", "0", "tctype", "0", "orderIndex", "1", "wsOrgType", "1",
                "wsName", name, "wsDm", "", "wsAdmin", "admin", "wsDsc", "", "wsBgUrl", "")).getJSONObject("data").getString("id");
        // Reads the level-1 root row that the workspace save creates; the processes are made under
        // it.
        String root = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLLEVEL=1", wsId);
        // Turns on the P_versions attribute named 版本 for process.epc files; the version import
        // writes this property, and the position and ARIS imports check the method configuration,
        // which here holds only this attribute.
        cmd("com.evvalio.apps.coe.pal_pl_manage_method_more_attr_config_save", "wsId", wsId, "methodId", "process.epc", "type", "file", "shapeName", "",
                "attrData", "[{\"id\":\"P_versions\",\"name\":\"版本\",\"isUse\":true,\"sort\":1}]");
        // The process names created here are what the Excel rows and SQL joins match by PLNAME.
        for (String process : new String[]{"采购流程", "报销流程"}) {
            cmd("com.evvalio.apps.coe.pal_processlevel_repository_create_save_Designer", "wsId", wsId, "teamId", "", "category", "process", "method",
                    "process.epc", "parentId", root, "container", "", "securityLevel", "-1", "name", process);
        }
        return wsId;
    }

    /**
     * Polls the log query up to 100 times with 100 ms sleeps, about ten seconds, and returns the
     * last log; on timeout that log may still show status 0, which the callers' status assertions
     * then report. started must hold logId and path.
     */
    static JSONObject logWhenDone(String queryCmd, JSONObject started) throws InterruptedException {
        JSONObject log = null;
        // getIntValue gives 0 for a missing key, so a log without resultStatus counts as still
        // running and polling goes on.
        for (int i = 0; i < 100 && (log == null || log.getIntValue("resultStatus") == 0); i++) {
            Thread.sleep(100);
            log = JSON.parseObject(cmd(queryCmd, "logId", started.getString("logId"), "path", started.getString("path"), "timer", "t")).getJSONObject("data");
        }
        return log;
    }

    /** a version number Excel fills the 版本 attribute (and the version) of both processes; its log then downloads */
    @Test
    void versionNumberExcelFillsTheVersionAttributeOfItsProcesses() throws Exception {
        String wsId = workspaceWithTwoProcesses("版本号资产库");
        // A header row then two data rows with columns type, process name and version number; each
        // row targets one of the two processes.
        uploadXls("versionNoExcel", "vn-2", "版本号.xls", new String[][]{{"类型", "流程名称", "版本号"}, {"process.epc", "采购流程", "V2.1"}, {"process.epc", "报销流程", "V3.0"}});
        JSONObject started = JSON.parseObject(cmd(APP + "_version_no_import", "wsId", wsId, "groupValue", "upfile", "fileValue", "vn-2",
                "fileName", "版本号.xls")).getJSONObject("data");
        JSONObject log = logWhenDone(APP + "_version_no_import_log_query", started);
        // Status 1 is the finished state; the log content is the failure message, so a failing run
        // shows what the import logged.
        assertEquals(1, log.getIntValue("resultStatus"), log.getString("content"));
        assertEquals("V2.1", sql("SELECT p.PROPERTYVALUE FROM APP_ACT_COE_PAL_PROP p JOIN APP_ACT_COE_PAL_REPOSITORY r ON r.ID=p.PLID "
                + "WHERE r.WSID=? AND r.PLNAME='采购流程' AND p.PROPERTYID='P_versions'", wsId));
        assertEquals("V3.0", sql("SELECT p.PROPERTYVALUE FROM APP_ACT_COE_PAL_PROP p JOIN APP_ACT_COE_PAL_REPOSITORY r ON r.ID=p.PLID "
                + "WHERE r.WSID=? AND r.PLNAME='报销流程' AND p.PROPERTYID='P_versions'", wsId));
        // The download answers with a url whose first two characters are cut off before it is
        // fetched under /r/.
        String url = JSON.parseObject(cmd(APP + "_version_no_import_log_download", "logId", started.getString("logId"), "path", started.getString("path")))
                .getJSONObject("data").getString("url");
        // A non-empty body shows the log file is served.
        assertTrue(get("/r/" + url.substring(2)).length() > 0);
    }

    /** a blank row between the rows of the version number Excel is passed over; the rows after it are read */
    @Test
    void versionNumberExcelWithABlankRowReadsTheRowsAfterIt() throws Exception {
        String wsId = workspaceWithTwoProcesses("空行版本号资产库");
        // The null entry leaves sheet row 2 blank between the two data rows.
        uploadXls("versionNoExcel", "vn-3", "版本号.xls", new String[][]{{"类型", "流程名称", "版本号"}, {"process.epc", "采购流程", "V2.1"}, null, {"process.epc", "报销流程", "V3.0"}});
        JSONObject started = JSON.parseObject(cmd(APP + "_version_no_import", "wsId", wsId, "groupValue", "upfile", "fileValue", "vn-3",
                "fileName", "版本号.xls")).getJSONObject("data");
        JSONObject log = logWhenDone(APP + "_version_no_import_log_query", started);
        assertEquals(1, log.getIntValue("resultStatus"), log.getString("content"));
        // Only the row after the blank one is checked, since that is the one a stop at the blank
        // row would lose.
        assertEquals("V3.0", sql("SELECT p.PROPERTYVALUE FROM APP_ACT_COE_PAL_PROP p JOIN APP_ACT_COE_PAL_REPOSITORY r ON r.ID=p.PLID "
                + "WHERE r.WSID=? AND r.PLNAME='报销流程' AND p.PROPERTYID='P_versions'", wsId));
    }

    /** the position import checks the methods' shapes and attributes first; this workspace uses no ARIS file attribute, so it stops and logs why */
    @Test
    void positionImportStopsAtTheMethodCheckAndItsLogDownloads() throws Exception {
        String wsId = workspaceWithTwoProcesses("岗位资产库");
        // One data row: process, activity, kind, current name and the new position name.
        uploadXls("positionExcel", "pos-1", "岗位.xls", new String[][]{{"流程名称", "活动名称", "类别", "名称", "现在岗位名称1"}, {"采购流程", "审批", "角色", "采购员", "采购专员"}});
        // Unlike the version import, this command answers error at once, yet its data still holds
        // logId and path.
        JSONObject ro = JSON.parseObject(cmd(APP + "_position_import", "wsId", wsId, "groupValue", "upfile", "fileValue", "pos-1", "fileName", "岗位.xls"));
        assertEquals("error", ro.getString("result"));
        JSONObject started = ro.getJSONObject("data");
        JSONObject log = logWhenDone(APP + "_position_import_log_query", started);
        assertEquals(2, log.getIntValue("resultStatus"));
        // The log must contain the same message the command returned.
        assertTrue(log.getString("content").contains(ro.getString("msg")), log.getString("content"));
        String url = JSON.parseObject(cmd(APP + "_position_import_log_download", "logId", started.getString("logId"), "path", started.getString("path")))
                .getJSONObject("data").getString("url");
        // The url is only checked to name the positionExcel repository; it is not fetched.
        assertTrue(url.contains("repositoryName=positionExcel"), url);
    }
    /** a role diagram (its EXT2 names the process) out of use while its process is in use is listed, and the fix puts it in use (only processes with several versions are checked) */
    @Test
    void roleOutOfStepWithItsProcessIsListedAndFixed() {
        String wsId = workspaceWithTwoProcesses("角色资产库");
        String processId = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLNAME='采购流程'", wsId);
        // A second row of 采购流程 with PLVERSIONID set to the first process id, PLVER 2 and ISUSE 0
        // gives that process two versions, which the doc comment says the check needs.
        update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID, WSID, PLNAME, PLLEVEL, PLPARENTID, PLCATEGORY, PLMETHODID, PLVERSIONID, PLVER, ISUSE, "
                + "CREATEUSER, CREATEDATE, MODIFYUSER, MODIFYDATE) VALUES ('process-v2', ?, '采购流程', 2, 'process', 'process', 'process.epc', ?, 2, 0, "
                + "'admin', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP)", wsId, processId);
        // The role row is out of use (ISUSE 0) and its EXT2 is the bracketed text of org.role and
        // the process id, the form the check reads.
        update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID, WSID, PLNAME, PLLEVEL, PLPARENTID, PLCATEGORY, PLMETHODID, PLVERSIONID, PLVER, ISUSE, EXT2, "
                + "CREATEUSER, CREATEDATE, MODIFYUSER, MODIFYDATE) VALUES ('role-use-1', ?, '采购员', 1, 'org', 'org', 'org.role', 'role-use-1', 1, 0, ?, "
                + "'admin', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP)", wsId, "[org.role, " + processId + "]");
        // Reload so the query sees the rows inserted directly.
        PALRepositoryCache.getCache().reload();
        JSONObject errors = JSON.parseObject(cmd(APP + "_role_use_error_query")).getJSONObject("data");
        assertTrue(errors.getJSONArray("list").toJSONString().contains("role-use-1"), errors.toJSONString());
        // The update sets the role in use; the query after it must no longer list it.
        cmd(APP + "_role_use_error_update");
        assertEquals("1", sql("SELECT ISUSE FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID='role-use-1'"));
        assertFalse(cmd(APP + "_role_use_error_query").contains("role-use-1"));
    }
    /** the ARIS XML import checks the EPC method's ARIS attributes and node shapes first; this workspace uses none of them, so it stops and logs why */
    @Test
    void arisImportStopsAtTheMethodCheckAndLogsWhy() throws Exception {
        String wsId = workspaceWithTwoProcesses("ARIS资产库");
        // No file is written for aris-1; the command answers error at once with data holding logId
        // and path.
        JSONObject ro = JSON.parseObject(cmd(APP + "_data_migrate", "wsId", wsId, "groupValue", "upfile", "fileValue", "aris-1", "fileName", "流程.xml"));
        assertEquals("error", ro.getString("result"));
        assertTrue(ro.getString("msg").contains("不存在"), ro.getString("msg"));
        JSONObject log = logWhenDone(APP + "_data_migrate_log_query", ro.getJSONObject("data"));
        assertEquals(2, log.getIntValue("resultStatus"));
        // The stop text written to the log is checked, not the command's message.
        assertTrue(log.getString("content").contains("导入停止"), log.getString("content"));
    }
    /** a policy Word file (.docx made with POI) uploaded for a process: its paragraphs become the content shapes of the process's regulation shape */
    @Test
    void policyWordFileBecomesTheRegulationsContentShapes() throws Exception {
        String id = processWithShape();
        // The Word file goes under the migration profile, group policyFile, with the process id as
        // fileValue, the same values the save command receives as repositoryName, groupValue and
        // ruuid.
        DCContext dc = new DCContext(null, DCProfileManager.getDCProfile(APP, "migration"), APP, "policyFile", id, "制度.docx");
        new File(dc.getPath()).mkdirs();
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(dc.getFilePath())) {
            // Each paragraph here is one article; the assertion expects one child shape per
            // paragraph.
            doc.createParagraph().createRun().setText("第一条 目的");
            doc.createParagraph().createRun().setText("第二条 适用范围");
            doc.write(out);
        }
        assertTrue(cmd("com.evvalio.apps.coe.pal.policy_file_upfile_save", "appId", APP, "repositoryName", "migration", "groupValue", "policyFile",
                "ruuid", id, "fileNames", "制度.docx", "type", "").contains("\"result\":\"ok\""));
        // containsAll rather than equals, so other children of s1 do not fail the test.
        assertTrue(textsUnder(id, "s1").containsAll(Arrays.asList("第一条 目的", "第二条 适用范围")), textsUnder(id, "s1").toString());
    }
    /** a data file named after a process (batch data file import) becomes that process's attachment, and the import's log record says so */
    @Test
    void dataFileNamedAfterAProcessBecomesItsAttachment() throws Exception {
        String wsId = workspaceWithTwoProcesses("附件资产库");
        String root = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLLEVEL=1", wsId);
        // The new process has the same name as the data file without its extension; that name is
        // what links the file to it.
        String processId = JSON.parseObject(cmd("com.evvalio.apps.coe.pal_processlevel_repository_create_save_Designer", "wsId", wsId, "teamId", "",
                "category", "process", "method", "process.epc", "parentId", root, "container", "", "securityLevel", "-1", "name", "供应商数据"))
                .getJSONObject("data").getString("id");
        // The data file goes under group dataFile with fileValue df-1, the values passed to the
        // batch import.
        DCContext dc = new DCContext(null, DCProfileManager.getDCProfile(APP, "migration"), APP, "dataFile", "df-1", "供应商数据.xlsx");
        new File(dc.getPath()).mkdirs();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(dc.getFilePath())) {
            wb.createSheet("供应商").createRow(0).createCell(0).setCellValue("供应商名称");
            wb.write(out);
        }
        assertTrue(cmd("com.evvalio.apps.coe.pal.batchDataFile_import", "wsId", wsId, "groupValue", "dataFile", "fileValue", "df-1",
                "fileName", "供应商数据.xlsx").contains("\"result\":\"ok\""));
        // Polls the log table up to 100 times at 100 ms until a row for the process exists; sql
        // gives null while there is none.
        String state = null;
        for (int i = 0; i < 100 && state == null; i++) {
            Thread.sleep(100);
            state = sql("SELECT UPFILESTATE FROM BO_ACT_FORMDATDFILE_LOG_ALL WHERE PALID=?", processId);
        }
        assertEquals("上传成功!", state);
        // The attachment row points at the process id made above.
        assertEquals("供应商数据.xlsx", sql("SELECT FILENAME FROM APP_ACT_COE_PAL_UPFILE WHERE PALREPOSITORYID=?", processId));
    }

    /** a data file named after a process whose name has two characters becomes its attachment as well */
    @Test
    void dataFileOfAShortNamedProcessBecomesItsAttachment() throws Exception {
        // The workspace comes from the shared helper; the two-character process 标书 is created
        // under its root.
        String wsId = workspaceWithTwoProcesses("短名附件资产库");
        String root = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLLEVEL=1", wsId);
        String processId = JSON.parseObject(cmd("com.evvalio.apps.coe.pal_processlevel_repository_create_save_Designer", "wsId", wsId, "teamId", "",
                "category", "process", "method", "process.epc", "parentId", root, "container", "", "securityLevel", "-1", "name", "标书"))
                .getJSONObject("data").getString("id");
        DCContext dc = new DCContext(null, DCProfileManager.getDCProfile(APP, "migration"), APP, "dataFile", "df-2", "标书.xlsx");
        new File(dc.getPath()).mkdirs();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(dc.getFilePath())) {
            wb.createSheet("标书").createRow(0).createCell(0).setCellValue("标书名称");
            wb.write(out);
        }
        // The answer is not checked here; the log and attachment rows below show the outcome.
        cmd("com.evvalio.apps.coe.pal.batchDataFile_import", "wsId", wsId, "groupValue", "dataFile", "fileValue", "df-2", "fileName", "标书.xlsx");
        String state = null;
        for (int i = 0; i < 100 && state == null; i++) {
            Thread.sleep(100);
            // Keyed by file name; COALESCE turns a null state into an empty string, so polling
            // stops once the row exists and the assertion then shows whether the state was filled.
            state = sql("SELECT COALESCE(UPFILESTATE, '') FROM BO_ACT_FORMDATDFILE_LOG_ALL WHERE FILENAME='标书.xlsx'");
        }
        assertEquals("上传成功!", state);
        assertEquals("标书.xlsx", sql("SELECT FILENAME FROM APP_ACT_COE_PAL_UPFILE WHERE PALREPOSITORYID=?", processId));
    }

    /**
     * Prefix of the base PAL app's commands used by the job tests below.
     */
    static final String PAL = "com.evvalio.apps.coe.pal";

    /** @getRoleAt: the incentive countersign of the process manager configuration of a proofreader and a manager */
    @Test
    void roleFormulaReadsTheProcessManagerConfiguration() {
        // One process manager row keyed by department number dm_1 and manager number pm_1 with
        // countersign 是.
        update("INSERT INTO BO_ACT_PROCESSMANAGER (ID, ORGDEPART, DEAPRTMNUM, PROCESSMNUMBER, INCENTIVECOUNTERSIGNATURE) VALUES (?, '加签部', 'dm_1', 'pm_1', '是')",
                UUIDGener.getUUID());
        // /r/at evaluates the URL-encoded formula for the session sid; a matching pair gives a
        // list holding the countersign value, and an unknown manager gives an empty list.
        assertEquals("[是]", get("/r/at?sid=" + sid() + "&script=" + URLEncoder.encode("[@getRoleAt(dm_1,pm_1)]", StandardCharsets.UTF_8)));
        assertEquals("[]", get("/r/at?sid=" + sid() + "&script=" + URLEncoder.encode("[@getRoleAt(dm_1,nobody)]", StandardCharsets.UTF_8)));
    }

    /** updateqxjob refreshes a publish scope row from its file's architecture properties and issuing department */
    @Test
    void scopeJobRefreshesAScopeRowFromTheFilesProperties() throws Exception {
        // p[1] from the shared fixture serves both as the file uuid for the commands and as
        // PALVERSIONID of the scope row.
        String[] p = ReportPrJobsTest.process();
        // josnKey and josnContent are the parameter names the command reads; this stores the L1
        // architecture property.
        cmd(PAL + "_processlevel_more_attr_content_save", "uuid", p[1], "josnKey", "Process_Architecture_L1", "josnContent", "采购管理");
        // Relates department d1, named 管理部, to the file as its Issuing_department attribute.
        cmd(PAL + "_pl_repository_designer_aws_org_relevance_save", "relationAwsOrg", "[{\"id\":\"d1\",\"name\":\"管理部\",\"type\":\"department\"}]",
                "shapeId", "", "fileId", p[1], "shapeGroupId", "", "attrId", "Issuing_department", "shapeText", "");
        String scope = UUIDGener.getUUID();
        // The scope row starts with an old L1 value, so the assertion shows the job overwrote it.
        update("INSERT INTO BO_ACT_PUBLISH_PERM_SCOPE (ID, PALVERSIONID, PALNAME, PROCESS_ARCHITECTURE_L1) VALUES (?, ?, '报告流程', '旧架构')", scope, p[1]);
        HostRegistry.runJob(APP + ".updateqxjob");
        assertEquals("采购管理", sql("SELECT PROCESS_ARCHITECTURE_L1 FROM BO_ACT_PUBLISH_PERM_SCOPE WHERE ID=?", scope));
        assertEquals("管理部", sql("SELECT PUBLISHDEPT FROM BO_ACT_PUBLISH_PERM_SCOPE WHERE ID=?", scope));
    }

    /** InsertDyrsJob counts a publication receipt's unread and read recipients; DaibanJob marks the OA item that its parameter names read */
    @Test
    void receiptCountsAndOaItemMarkedRead() throws Exception {
        String pi = UUIDGener.getUUID();
        update("INSERT INTO BO_EU_PAL_PULBISH_SUCCESS (ID, PROCESSID, TITLE) VALUES (?, ?, '回执')", UUIDGener.getUUID(), pi);
        // Two recipient rows for the same process id; the job is expected to count both as unread
        // (DYRS 2) and none as read (YYRS 0).
        update("INSERT INTO BO_ACT_DATAID (ID, PROCESSID, USER_ID, DATAID) VALUES (?, ?, 'admin', 'oa-1'), (?, ?, 'pub20_zs', 'oa-2')",
                UUIDGener.getUUID(), pi, UUIDGener.getUUID(), pi);
        HostRegistry.runJob(APP + ".InsertDyrsJob");
        assertEquals("2", sql("SELECT DYRS FROM BO_EU_PAL_PULBISH_SUCCESS WHERE PROCESSID=?", pi));
        assertEquals("0", sql("SELECT YYRS FROM BO_EU_PAL_PULBISH_SUCCESS WHERE PROCESSID=?", pi));
        String item = UUIDGener.getUUID();
        update("INSERT INTO HOST_OA_MESSAGE (ID, ACTION, USERID, READSTATE) VALUES (?, 'read', 'admin', 0)", item);
        // The second runJob argument is the job parameter, here the id of the OA item to mark
        // read.
        HostRegistry.runJob(APP + ".DaibanJob", item);
        assertEquals("1", sql("SELECT READSTATE FROM HOST_OA_MESSAGE WHERE ID=?", item));
    }

    /** CopyJob pushes an approved publication's read items to its scope's users again; InsertOAJob lists them for the supplementary sending */
    @Test
    void oaJobsPushAndListAPublicationsReadItems() throws Exception {
        // Builds the publication with the publisher test fixtures; a[0] is the id the jobs and
        // queries use, and a[1] is passed along to approve.
        PublisherExtendJobsTest.scopeDepartment();
        String[] p = PublisherExtendJobsTest.processInFolder("补发制度");
        String[] a = PublisherExtendJobsTest.sent(p, "pub20_d", false);
        PublisherExtendJobsTest.approve(a[0], a[1], "同意");
        // CopyJob takes the publication id as its parameter and is run only after the approval.
        HostRegistry.runJob(APP + ".CopyJob", a[0]);
        assertEquals("pub20_zs", sql("SELECT USERID FROM HOST_OA_MESSAGE WHERE SOURCEID=?", a[0]));
        assertEquals("pub20_zs", sql("SELECT USER_ID FROM BO_ACT_DATAID WHERE PROCESSID=?", a[0]));
        // InsertOAJob runs after CopyJob, which has already written the BO_ACT_DATAID row for the
        // scope user.
        HostRegistry.runJob(APP + ".InsertOAJob", a[0]);
        assertEquals("pub20_zs", sql("SELECT USERIDS FROM BO_EU_JSIS_DATA WHERE PROCESSID=?", a[0]));
        assertEquals("未读", sql("SELECT ZT FROM BO_ACT_OA_SUPP_SENDING WHERE JSRCODE='pub20_zs'"));
    }

    /** CopyJob of a publication not approved yet (no approve task done) pushes nothing and records its scope's users as failed */
    @Test
    void copyJobOfAnUnapprovedPublicationRecordsItsUsersAsFailed() throws Exception {
        PublisherExtendJobsTest.scopeDepartment();
        String[] p = PublisherExtendJobsTest.processInFolder("待审制度");
        String[] a = PublisherExtendJobsTest.sent(p, "pub20_d", false);
        // No approve step runs before the job, which is the case this test covers.
        HostRegistry.runJob(APP + ".CopyJob", a[0]);
        assertEquals("0", sql("SELECT COUNT(*) FROM HOST_OA_MESSAGE WHERE SOURCEID=?", a[0]));
        // LIMIT 1 because the read count table may hold more than one row for the user.
        assertEquals("待处理", sql("SELECT RESULT FROM BO_EU_READ_COUNT WHERE PROCESSID=? AND NAME='pub20_zs' LIMIT 1", a[0]));
    }

    /** SynchronousOrgJob copies the departments into org models of the workspace it names; SynchronousPostJob draws the users' positions */
    @Test
    void orgAndPostJobsCopyTheOrg() throws Exception {
        // Department and user are inserted once; reruns find them and skip.
        if ("0".equals(sql("SELECT COUNT(*) FROM ORGDEPARTMENT WHERE ID='so_d'"))) {
            update("INSERT INTO ORGDEPARTMENT (ID, COMPANYID, PARENTDEPARTMENTID, DEPARTMENTNO, DEPARTMENTNAME, LAYER, ORDERINDEX) VALUES ('so_d', 'c1', '0', 'SO', '同步部', 1, 2)");
            update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, ROLEID, POSITION_NAME) VALUES ('so_u', 'so_ww', '王五', 'so_d', 'r1', '同步专员')");
        }
        // The workspace id that the sync jobs write into, used here only to query their output.
        String ws = "6f4e292c-1b90-4dd2-8c20-7da159cb20a5";
        HostRegistry.runJob(APP + ".job.SynchronousOrgJob");
        // EXT1 holds the source department id, so the copied row is found by it.
        assertEquals("同步部", sql("SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND EXT1='so_d'", ws));
        HostRegistry.runJob(APP + ".job.SynchronousPostJob");
        // Takes the newest row named 示例企业 without EXT1 as the model the post job draws; its
        // definition must then hold the user's position name.
        String model = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLNAME='示例企业' AND EXT1 IS NULL ORDER BY CREATEDATE DESC LIMIT 1", ws);
        assertTrue(CoeDesignerAPIManager.getInstance().getDefinition(model, 0).getDefinition().contains("同步专员"));
    }

    /** SynchronousOrgJob copies every department of an org of more than twenty */
    @Test
    void orgJobCopiesAnOrgOfMoreThanTwentyDepartments() throws Exception {
        if ("0".equals(sql("SELECT COUNT(*) FROM ORGDEPARTMENT WHERE ID LIKE 'so25_%'"))) {
            // 25 departments, more than twenty, all under parent d1 at layer 2 with ORDERINDEX 1
            // to 25.
            for (int i = 1; i <= 25; i++) {
                update("INSERT INTO ORGDEPARTMENT (ID, COMPANYID, PARENTDEPARTMENTID, DEPARTMENTNO, DEPARTMENTNAME, LAYER, ORDERINDEX) VALUES (?, 'c1', 'd1', ?, ?, 2, ?)",
                        "so25_" + i, "SO25_" + i, "同步部" + i, i);
            }
        }
        HostRegistry.runJob(APP + ".job.SynchronousOrgJob");
        // COUNT DISTINCT EXT1 counts each source department once, even if repeated runs leave
        // several rows for it.
        assertEquals("25", sql("SELECT COUNT(DISTINCT EXT1) FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID='6f4e292c-1b90-4dd2-8c20-7da159cb20a5' AND EXT1 LIKE 'so25_%'"));
    }

    /** HdqdJob rebuilds the process list of the portal workspace's processes, one row a shape */
    @Test
    void processListJobListsTheShapesOfThePortalWorkspace() throws Exception {
        String id = portalWorkspaceProcess("清单任务");
        // Gives the process an L1 architecture value, which the job copies into the list's L1
        // column.
        cmd(PAL + "_processlevel_more_attr_content_save", "uuid", id, "josnKey", "Process_Architecture_L1", "josnContent", "采购");
        HostRegistry.runJob(APP + ".HdqdJob");
        assertEquals("清单任务", sql("SELECT SHAPENAME FROM BO_ACT_PAL_PROCESS_MANIFEST WHERE MODELID=?", id));
        assertEquals("采购", sql("SELECT L1 FROM BO_ACT_PAL_PROCESS_MANIFEST WHERE MODELID=?", id));
    }

    /** a process with one activity in the portal workspace, whose id the process list's job and data window name */
    public static String portalWorkspaceProcess(String activity) {
        // Fixed portal workspace id that the process list's job and data window name; the
        // workspace is inserted with state 0 only when absent.
        String ws = "7d3ca852-a0bd-42e6-80b1-3dcea6f55083";
        if ("0".equals(sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_WORKSPACE WHERE ID=?", ws))) {
            update("INSERT INTO APP_ACT_COE_PAL_WORKSPACE (ID, WSNAME, WSSTATE) VALUES (?, '门户资产库', 0)", ws);
        }
        // Creates the process under the parent "process" and reads its id from data.id.
        String id = JSON.parseObject(cmd(PAL + "_processlevel_repository_create_save", "wsId", ws, "teamId", "", "category", "process",
                "method", "process.epc", "parentId", "process", "container", "")).getJSONObject("data").getString("id");
        // A designer message with one create action adds shape s1 of type method_approval_node
        // named after the activity, the shape the list job turns into a row.
        cmd(PAL + "_pl_repository_designer_message", "action", "command", "type", "default", "uuid", id, "ver", "0", "messages",
                "[{\"action\":\"create\",\"content\":[" + ReportPrJobsTest.shape("s1", "method_approval_node", activity, 100) + "]}]",
                "teamId", "", "lockUser", "", "clientId", "c1");
        return id;
    }
}
