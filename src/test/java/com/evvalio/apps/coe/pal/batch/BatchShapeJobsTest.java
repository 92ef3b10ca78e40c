/*
 * Drives the PAL batch import of a shape list from start to finish through host commands. A test
 * makes a process in a workspace, writes an Excel sheet into the upload folder, runs the check
 * command on it, and passes the check's row results back to the save command. It then polls the
 * import log until the import ends. Each test finishes by reading the saved process definition's
 * elements map to see which shapes and linkers were written. The helpers pass the workspace id and
 * the upload name from step to step, so upload must run before check, and check before save.
 */
package com.evvalio.apps.coe.pal.batch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.host.Host;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The PAL batch create of shapes (the shape list of flowchart models), through the host as the browser calls it. */
class BatchShapeJobsTest {
    /**
     * Taken from BatchJobsTest so that the command names built here match the ones that test uses.
     */
    static final String APP = BatchJobsTest.APP;

    /** a flowchart process of a new workspace: {wsId, process id} */
    static String[] flowchartProcess(String wsName, String name) {
        return process(wsName, "process.flowchart", name);
    }

    /** a process of the method in a new workspace: {wsId, process id} */
    static String[] process(String wsName, String method, String name) {
        // The workspace id is the first entry of the returned pair; every later step of the tests
        // is scoped by it.
        String wsId = BatchJobsTest.workspace(wsName);
        // The workspace's level-1 repository row is the parent under which the new process is
        // made.
        String root = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLLEVEL=1", wsId);
        // Calls the designer's create command with the arguments the page sends, including an
        // empty team and container; the new model's id comes back under data.id.
        String id = JSON.parseObject(cmd("com.evvalio.apps.coe.pal_processlevel_repository_create_save_Designer", "wsId", wsId, "teamId", "", "category",
                "process", "method", method, "parentId", root, "container", "", "securityLevel", "-1", "name", name)).getJSONObject("data").getString("id");
        return new String[]{wsId, id};
    }

    /** the shape list (sheet of the template) put into the upload folder */
    static void upload(String fileValue, String[][] rows) throws Exception {
        // check below sends this same file name, so the two must stay in step.
        BatchJobsTest.upload(fileValue, "形状.xlsx", "process模型形状清单", rows);
    }

    static JSONObject check(String wsId, String fileValue) {
        // The answer nests the row results three data levels deep; checkedRows and the okCount
        // reads in the tests depend on that nesting.
        return JSON.parseObject(cmd(APP + "_create_process_data_check", "wsId", wsId, "teamId", "", "type", "shapeList",
                "fileValue", fileValue, "fileName", "形状.xlsx", "methodCategory", "process"));
    }

    /** the checked rows saved as the page sends them; the save's answer with the log once the import ends */
    static JSONObject save(String wsId, JSONObject checked) throws Exception {
        // Only the result rows of the check go into okData; the rest of the check's answer is not
        // sent back.
        JSONObject param = new JSONObject().fluentPut("type", "shapeList").fluentPut("wsId", wsId).fluentPut("teamId", "")
                .fluentPut("data", new JSONObject().fluentPut("okData", checkedRows(checked)));
        // The save answers at once with a logId and a path, and the import goes on after that,
        // which is why the log is polled.
        JSONObject saved = JSON.parseObject(cmd(APP + "_create_data_save", "param", param.toJSONString(), "methodCategory", "process")).getJSONObject("data");
        String log = "";
        // Polls at most 100 times with 100 ms between reads, so about ten seconds, and stops once
        // the log holds the end marker; if the marker never shows, the last log read is returned
        // and the caller's assertions fail on it.
        for (int i = 0; i < 100 && !log.contains("模型结构 End"); i++) {
            Thread.sleep(100);
            log = JSON.parseObject(cmd(APP + "_create_log_query", "type", "shapeList", "logId", saved.getString("logId"), "path", saved.getString("path"),
                    "timer", "t")).getJSONObject("data").getString("content");
        }
        // The log is added to the save's own answer, so callers still have path for the log
        // download.
        return saved.fluentPut("log", log);
    }

    /** the shape with this text in the process's saved definition */
    static JSONObject shape(String processId, String text) {
        // Reads the definition as stored, so it shows what the save wrote and not what the check
        // proposed.
        JSONObject elements = JSON.parseObject(PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(null, processId)).getJSONObject("elements");
        // The first element with a matching text is returned and orElseThrow fails the test when
        // none matches; if two shapes share a text, which one is returned depends on the map's
        // iteration order.
        return elements.values().stream().map(e -> (JSONObject) e).filter(e -> text.equals(e.getString("text"))).findFirst().orElseThrow();
    }

    static JSONArray checkedRows(JSONObject checked) {
        // Same nesting as check's answer: data.data.data.result holds one object per sheet row,
        // with fields such as isRowOk, excelNo, result and row.
        return checked.getJSONObject("data").getJSONObject("data").getJSONObject("data").getJSONArray("result");
    }

    /** the template offers the flowchart's shape types; a list of three shapes of a flowchart process, one with a 扩展 attribute, is checked,
     *  saved as the page sends the rows that passed, and the process's definition then holds the shapes joined by linkers */
    @Test
    void shapeListAddsShapesToAFlowchartProcess() throws Exception {
        // The template is requested first; the command answers ok, and the file is then looked for
        // on disk under the app's tmp/template folder.
        JSONObject ro = JSON.parseObject(cmd(APP + "_create_download_template", "type", "shapeList", "wsId", "ws-batch", "versionIds", "", "methodCategory", "process"));
        assertEquals("ok", ro.getString("result"), ro.toJSONString());
        File template;
        // The whole folder is walked because only the file name's ending is known here.
        try (Stream<Path> files = Files.walk(new File(Host.dataDir(), "dc/" + APP + "/tmp/template").toPath())) {
            template = files.filter(f -> f.toString().endsWith("模型结构模板.xlsx")).findFirst().orElseThrow().toFile();
        }
        try (XSSFWorkbook wb = new XSSFWorkbook(template)) {
            XSSFRow titles = wb.getSheet("process模型形状清单").getRow(0);
            assertEquals("模型名称,模型类型,形状名称,形状类型", String.join(",", titles.getCell(0).getStringCellValue(), titles.getCell(1).getStringCellValue(),
                    titles.getCell(2).getStringCellValue(), titles.getCell(3).getStringCellValue()));
            XSSFSheet types = wb.getSheet("形状类型选项");
            // The type options sheet must list the flowchart step type somewhere in its first
            // column.
            assertTrue(IntStream.rangeClosed(0, types.getLastRowNum()).anyMatch(r -> "流程".equals(types.getRow(r).getCell(0).getStringCellValue())));
        }
        String[] p = flowchartProcess("形状资产库", "采购流程图");
        // The fifth header names an extension attribute; only the second data row gives it a
        // value, and the other rows leave it blank.
        upload("shape-1", new String[][]{{"模型名称", "模型类型", "形状名称", "形状类型", "扩展<描述>"}, {"采购流程图", "process.flowchart", "开始", "开始/结束", ""},
                {"采购流程图", "process.flowchart", "提交申请", "流程", "填写采购单"}, {"采购流程图", "process.flowchart", "是否批准", "判定", ""}});
        JSONObject checked = check(p[0], "shape-1");
        // All three rows must pass the check.
        assertEquals(3, checked.getJSONObject("data").getJSONObject("data").getJSONObject("data").getIntValue("okCount"), checked.toJSONString());
        JSONObject saved = save(p[0], checked);
        // The log counts one successful import for three rows of the same process.
        assertTrue(saved.getString("log").contains("导入成功[1]条"), saved.getString("log"));
        JSONObject elements = JSON.parseObject(PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(null, p[1])).getJSONObject("elements");
        // Five elements: the three shapes plus the two linkers counted below.
        assertEquals(5, elements.size());
        JSONObject step = shape(p[1], "提交申请");
        assertEquals("process", step.getString("name"));
        // The extension value sits in the first attribute of the first data attribute group of the
        // shape.
        assertEquals("填写采购单", step.getJSONArray("dataAttributes").getJSONObject(0).getJSONArray("attributesJsonArray").getJSONObject(0).getString("value"));
        assertEquals(2, elements.values().stream().filter(e -> "linker".equals(((JSONObject) e).getString("name"))).count());
        // The log of this import can be downloaded through the path that the save returned.
        assertTrue(cmd(APP + "_create_log_download", "path", saved.getString("path"), "type", "shapeList").contains("\"result\":\"ok\""));
    }

    @Test
    void rowOfAModelNotInThePalIsRefusedWithItsRowNumber() throws Exception {
        String[] p = flowchartProcess("形状校验资产库", "报销流程图");
        upload("shape-2", new String[][]{{"模型名称", "模型类型", "形状名称", "形状类型"}, {"报销流程图", "process.flowchart", "提交报销", "流程"},
                {"不存在的流程图", "process.flowchart", "审批", "流程"}});
        JSONObject checked = check(p[0], "shape-2");
        // Picks the first row that failed the check.
        JSONObject bad = checkedRows(checked).stream().map(r -> (JSONObject) r).filter(r -> !r.getBooleanValue("isRowOk")).findFirst().orElseThrow();
        // The unknown model is named in the second row under the header, and excelNo is 2 for that
        // row.
        assertEquals(2, bad.getIntValue("excelNo"));
        assertEquals("PAL中不存在对应的模型", bad.getJSONArray("row").getJSONObject(0).getString("msg"));
        // The row of the existing model still passes, so one bad row does not fail the whole
        // sheet.
        assertEquals(1, checked.getJSONObject("data").getJSONObject("data").getJSONObject("data").getIntValue("okCount"));
    }

    /** a row of a stopped (停用) model is refused as readonly, as one of a published model */
    @Test
    void rowOfAStoppedModelIsRefused() throws Exception {
        String[] p = flowchartProcess("形状停用资产库", "停用流程图");
        // Marks the model stopped by writing status S straight through the repository DAO instead
        // of through the page.
        new com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository().updatePublishStatusAndDate("S", p[1], null, new java.sql.Timestamp(System.currentTimeMillis()));
        upload("shape-6", new String[][]{{"模型名称", "模型类型", "形状名称", "形状类型"}, {"停用流程图", "process.flowchart", "开始", "开始/结束"}});
        JSONObject row = checkedRows(check(p[0], "shape-6")).getJSONObject(0);
        // A stopped model's row comes back with a readonly result, not an error, and carries its
        // message in the row's first cell.
        assertEquals("readonly", row.getString("result"), row.toJSONString());
        assertEquals("模型已停用不可编辑", row.getJSONArray("row").getJSONObject(0).getString("msg"));
    }

    /** a blank line in the shape list hides none of the rows below it from the check */
    @Test
    void rowsBelowABlankLineAreChecked() throws Exception {
        String[] p = flowchartProcess("形状空行资产库", "空行流程图");
        // The null entry stands for the blank line between the two data rows.
        upload("shape-5", new String[][]{{"模型名称", "模型类型", "形状名称", "形状类型"}, {"空行流程图", "process.flowchart", "开始", "开始/结束"}, null,
                {"空行流程图", "process.flowchart", "审批", "流程"}});
        JSONObject checked = check(p[0], "shape-5");
        // Both rows count as passing, including the one below the blank line.
        assertEquals(2, checked.getJSONObject("data").getJSONObject("data").getJSONObject("data").getIntValue("okCount"), checked.toJSONString());
    }

    /** a row naming a shape that the model already has (same name and type) updates its attribute and adds nothing */
    @Test
    void rowOfAnExistingShapeUpdatesIt() throws Exception {
        String[] p = flowchartProcess("形状更新资产库", "付款流程图");
        String[] titles = {"模型名称", "模型类型", "形状名称", "形状类型", "扩展<描述>"};
        upload("shape-3", new String[][]{titles, {"付款流程图", "process.flowchart", "付款", "流程", "网银付款"}});
        // The first import creates the shape; its id is kept so it can be compared after the
        // second import.
        save(p[0], check(p[0], "shape-3"));
        String id = shape(p[1], "付款").getString("id");
        upload("shape-4", new String[][]{titles, {"付款流程图", "process.flowchart", "付款", "流程", "现金付款"}});
        JSONObject checked = check(p[0], "shape-4");
        // The check already marks the row as an update, because the model has a shape of the same
        // name and type.
        assertEquals("update", checkedRows(checked).getJSONObject(0).getString("result"));
        save(p[0], checked);
        JSONObject updated = shape(p[1], "付款");
        // The same id shows that the shape was changed in place and not replaced.
        assertEquals(id, updated.getString("id"));
        assertEquals("现金付款", updated.getJSONArray("dataAttributes").getJSONObject(0).getJSONArray("attributesJsonArray").getJSONObject(0).getString("value"));
        // Still one element: the update adds no shape, and one shape alone gets no linker.
        assertEquals(1, JSON.parseObject(PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(null, p[1])).getJSONObject("elements").size());
    }

    /** two shapes of an EPC process from a shape list are joined by a linker (the shapes' anchors), and the process's picture draws them */
    @Test
    void shapeListOfAnEpcProcessIsDrawnInItsPicture() throws Exception {
        // An EPC process, so the shape types in the rows are the EPC method's and not the
        // flowchart's.
        String[] p = process("EPC形状资产库", "process.epc", "请购流程");
        upload("shape-epc", new String[][]{{"模型名称", "模型类型", "形状名称", "形状类型"}, {"请购流程", "process.epc", "收到请购单", "事件"},
                {"请购流程", "process.epc", "审批请购单", "人工节点"}});
        assertTrue(save(p[0], check(p[0], "shape-epc")).getString("log").contains("导入成功[1]条"));
        JSONObject elements = JSON.parseObject(PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(null, p[1])).getJSONObject("elements");
        // Two shapes give exactly one linker between them.
        assertEquals(1, elements.values().stream().filter(e -> "linker".equals(((JSONObject) e).getString("name"))).count(), elements.toJSONString());
        // Asks the PAL to render and save the process picture; the file is then found under the
        // workspace folder as the process id followed by .png.
        assertTrue(cmd("com.evvalio.apps.coe.pal_pl_repository_image_save", "uuid", p[1]).contains("\"result\":\"ok\""));
        java.awt.image.BufferedImage picture;
        try (Stream<Path> files = Files.walk(new File(Host.dataDir(), "dc/com.evvalio.apps.coe.pal/workspace/" + p[0]).toPath())) {
            picture = javax.imageio.ImageIO.read(files.filter(f -> f.endsWith(p[1] + ".png")).findFirst().orElseThrow().toFile());
        }
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                // The alpha byte is masked off so that only the RGB value is collected.
                colours.add(picture.getRGB(x, y) & 0xffffff);
            }
        }
        // Both fill colours must appear somewhere in the picture; where they appear is not
        // checked.
        assertTrue(colours.contains(0xffd6ea) && colours.contains(0xd6f0d6), "the event's and the node's fill are drawn");
    }
}
