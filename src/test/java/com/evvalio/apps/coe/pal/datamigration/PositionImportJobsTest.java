/*
 * Drives the position Excel import and the PAL's org Excel import through host commands, then
 * checks the database rows and saved model definitions they leave behind. The helper model creates
 * a model and saves one shape into it with a designer create message, and use switches on
 * attributes for a method's file or for one shape name. The position test needs its steps in this
 * order: attributes are enabled, the org chart and role diagram exist, and the process gets shape
 * s1 and its role relation, all before the workbook is uploaded and imported. After the import,
 * the log is read through logWhenDone and downloaded. The org tests write a workbook to the file
 * path of a temporary file context and pass only its file name to the org import command.
 */
package com.evvalio.apps.coe.pal.datamigration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.server.fs.DCContext;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileOutputStream;

import static com.evvalio.apps.coe.pal.datamigration.DataMigrationJobsTest.APP;
import static com.evvalio.apps.coe.pal.datamigration.DataMigrationJobsTest.logWhenDone;
import static com.evvalio.apps.coe.pal.datamigration.DataMigrationJobsTest.uploadXls;
import static com.evvalio.apps.coe.pal.datamigration.DataMigrationJobsTest.workspaceWithTwoProcesses;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The position Excel import, through the host as the data migration page calls it. */
class PositionImportJobsTest {
    /**
     * Prefix of the PAL app's command names; each command is this prefix plus a suffix such as
     * _pl_repository_designer_message.
     */
    static final String PAL = "com.evvalio.apps.coe.pal";

    /** a model of the method with one shape, saved through the designer */
    static String model(String wsId, String category, String method, String parentId, String name, String shapeId, String shapeName, String text) {
        // The create command answers JSON whose data.id is the new model's id, and the designer
        // message and the caller both address the model by that id.
        String id = JSON.parseObject(cmd(PAL + "_processlevel_repository_create_save_Designer", "wsId", wsId, "teamId", "", "category", category,
                "method", method, "parentId", parentId, "container", "", "securityLevel", "-1", "name", name)).getJSONObject("data").getString("id");
        // The shape category is the method id with dots turned into underscores, so org.role gives
        // org_role. The shape sits at x 100, y 100 and is 110 wide and 50 high.
        JSONObject shape = new JSONObject().fluentPut("id", shapeId).fluentPut("name", shapeName).fluentPut("text", text).fluentPut("title", text)
                .fluentPut("category", method.replace(".", "_")).fluentPut("dataAttributes", new JSONArray())
                .fluentPut("props", new JSONObject().fluentPut("x", 100).fluentPut("y", 100).fluentPut("w", 110).fluentPut("h", 50));
        // One create action with this shape as its only content, saved at version 0. The answer is
        // not checked, so a failed save only shows up when a later assertion looks for the shape.
        cmd(PAL + "_pl_repository_designer_message", "action", "command", "type", "default", "uuid", id, "ver", "0",
                "messages", new JSONArray().fluentAdd(new JSONObject().fluentPut("action", "create").fluentPut("content", new JSONArray().fluentAdd(shape)))
                        .toJSONString(), "teamId", "", "lockUser", "", "clientId", "c1");
        return id;
    }

    /**
     * Enables attribute ids for a method, either on the file (type file with an empty shapeName)
     * or on one shape name (type shape).
     */
    static void use(String wsId, String methodId, String type, String shapeName, String... attrIds) {
        JSONArray attrData = new JSONArray();
        for (String attrId : attrIds) {
            // The sort value is read before the add, so it is 1-based in argument order. For
            // example, ARIS gets sort 1 and ARIS_process_name gets sort 2.
            attrData.add(new JSONObject().fluentPut("id", attrId).fluentPut("name", attrId).fluentPut("isUse", true).fluentPut("sort", attrData.size() + 1));
        }
        cmd(PAL + "_pl_manage_method_more_attr_config_save", "wsId", wsId, "methodId", methodId, "type", type, "shapeName", shapeName,
                "attrData", attrData.toJSONString());
    }

    /** the role of an activity in the Excel gets the positions named there: the role shape's post relation points at the org chart's position; the log downloads */
    @Test
    void positionExcelRelatesTheActivitysRoleToThePosition() throws Exception {
        // The process looked up below by the name 采购流程 comes from this workspace.
        String wsId = workspaceWithTwoProcesses("岗位导入资产库");
        use(wsId, "process.epc", "file", "", "ARIS", "ARIS_process_name");
        // The role attribute is switched on for each of the four EPC node shapes, including
        // method_approval_node, which s1 uses below.
        for (String node : new String[]{"method_approval_node", "method_service_node", "method_approval_node3", "method_service_node4"}) {
            use(wsId, "process.epc", "shape", node, "role");
        }
        // Role shapes get the post attribute, and the import's result is read back as a post
        // relation.
        use(wsId, "org.role", "shape", "role", "post");
        // Position p1's text matches the Excel's last column, and role r1's text matches the
        // Excel's 名称 column.
        String orgChart = model(wsId, "org", "org.normal", "org", "采购部", "p1", "position", "采购专员");
        String roleDiagram = model(wsId, "org", "org.role", "org", "采购角色图", "r1", "role", "采购员");
        String processId = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLNAME='采购流程'", wsId);
        // Adds s1, an approval node whose text 审批 matches the Excel's activity column, to the
        // process.
        cmd(PAL + "_pl_repository_designer_message", "action", "command", "type", "default", "uuid", processId, "ver", "0",
                "messages", "[{\"action\":\"create\",\"content\":[{\"id\":\"s1\",\"name\":\"method_approval_node\",\"text\":\"审批\",\"title\":\"人工节点\","
                        + "\"category\":\"process_epc\",\"dataAttributes\":[],\"props\":{\"x\":100,\"y\":100,\"w\":110,\"h\":50}}]}]",
                "teamId", "", "lockUser", "", "clientId", "c1");
        // Ties s1's role attribute to role shape r1 in the role diagram before the import runs.
        JSONArray role = new JSONArray().fluentAdd(new JSONObject().fluentPut("fileId", processId).fluentPut("shapeId", "s1").fluentPut("shapeText", "审批")
                .fluentPut("attrId", "role").fluentPut("relationFileId", roleDiagram).fluentPut("relationShapeId", "r1").fluentPut("relationShapeText", "采购员"));
        cmd(PAL + "_pl_repository_designer_relation_shape_relevance_save", "relationShapes", role.toJSONString(), "shapeId", "s1",
                "fileUUID", processId, "shapeGroupId", "", "attrId", "role", "ref", "{\"type\":\"shape\"}");

        // A header row, then one data row of process, activity, category 角色, role name and
        // position name. It is uploaded under group positionExcel with the value pos-2 that the
        // import receives as fileValue.
        uploadXls("positionExcel", "pos-2", "岗位.xls", new String[][]{{"流程名称", "活动名称", "类别", "名称", "现在岗位名称1"}, {"采购流程", "审批", "角色", "采购员", "采购专员"}});
        // The answer's data carries logId and path, which are used for both the log query and the
        // download.
        JSONObject ro = JSON.parseObject(cmd(APP + "_position_import", "wsId", wsId, "groupValue", "upfile", "fileValue", "pos-2", "fileName", "岗位.xls"));
        assertEquals("ok", ro.getString("result"), ro.toJSONString());
        JSONObject started = ro.getJSONObject("data");
        JSONObject log = logWhenDone(APP + "_position_import_log_query", started);
        // resultStatus 1 is the value expected of a successful run, and the log content serves as
        // the failure message.
        assertEquals(1, log.getIntValue("resultStatus"), log.getString("content"));
        // The import must have written a post relation from r1 into the org chart, and its related
        // shape must be p1.
        assertEquals("p1", sql("SELECT RELATIONSHAPEID FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND SHAPEID='r1' AND ATTRID='post' AND RELATIONFILEID=?",
                roleDiagram, orgChart), log.getString("content"));
        String url = JSON.parseObject(cmd(APP + "_position_import_log_download", "logId", started.getString("logId"), "path", started.getString("path")))
                .getJSONObject("data").getString("url");
        // The first two characters of the url are dropped before it is appended to /r/, and only a
        // non-empty body is checked.
        assertTrue(get("/r/" + url.substring(2)).length() > 0);
    }

    /** an org Excel (the PAL's org import, one sheet a model) becomes an org.normal model whose position shapes the position import reads */
    @Test
    void orgExcelBecomesAnOrgModelWithItsPositions() throws Exception {
        String wsId = workspaceWithTwoProcesses("组织导入资产库");
        // The import command below receives only a file name, so the workbook is written at this
        // context's file path.
        DCContext dc = DCUtil.createTempFileContext(PAL, "_import", null, "xls");
        dc.setFileName("组织.xls");
        // FileOutputStream fails when the parent directory is missing, so the directory is created
        // first.
        new File(dc.getPath()).mkdirs();
        // Try-with-resources closes both the workbook and the stream before the import reads the
        // file.
        try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(dc.getFilePath())) {
            // The sheet name becomes the model's name, which the query below looks up.
            Sheet sheet = wb.createSheet("采购部");
            Row title = sheet.createRow(0);
            String[] titles = {"Number", "Type", "Name", "Parent Number"};
            for (int c = 0; c < titles.length; c++) {
                title.createCell(c).setCellValue(titles[c]);
            }
            Row manager = sheet.createRow(1);
            // Numbers are written as numeric cells. Row 1 has no Parent Number, so it has no
            // parent.
            manager.createCell(0).setCellValue(1);
            manager.createCell(1).setCellValue("position");
            manager.createCell(2).setCellValue("采购经理");
            Row clerk = sheet.createRow(2);
            clerk.createCell(0).setCellValue(2);
            clerk.createCell(1).setCellValue("position");
            clerk.createCell(2).setCellValue("采购专员");
            // Parent Number 1 puts the clerk under the manager, which should give two position
            // shapes joined by exactly one linker.
            clerk.createCell(3).setCellValue(1);
            wb.write(out);
        }
        String ro = cmd(PAL + "_repository_import_org", "wsId", wsId, "teamId", "", "parentId", "org", "fileName", "组织.xls");
        assertTrue(ro.contains("\"result\":\"ok\""), ro);
        String orgId = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLNAME='采购部' AND PLMETHODID='org.normal'", wsId);
        // Reads version 0 of the saved definition and counts its elements by name.
        JSONObject elements = JSON.parseObject(CoeDesignerAPIManager.getInstance().getDefinition(orgId, 0).getDefinition()).getJSONObject("elements");
        int positions = 0;
        int linkers = 0;
        for (String key : elements.keySet()) {
            String name = elements.getJSONObject(key).getString("name");
            positions += "position".equals(name) ? 1 : 0;
            linkers += "linker".equals(name) ? 1 : 0;
        }
        assertEquals(2, positions, elements.toJSONString());
        assertEquals(1, linkers, elements.toJSONString());
    }

    /** an org .xlsx whose sheet holds the titles and one row becomes a model with that one position */
    @Test
    void orgXlsxWithOneRowBecomesAnOrgModel() throws Exception {
        String wsId = workspaceWithTwoProcesses("组织单行资产库");
        DCContext dc = DCUtil.createTempFileContext(PAL, "_import", null, "xls");
        // The name ends in .xlsx although the context was created with xls, and the workbook
        // written is an XSSF one.
        dc.setFileName("单行组织.xlsx");
        new File(dc.getPath()).mkdirs();
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(); FileOutputStream out = new FileOutputStream(dc.getFilePath())) {
            Sheet sheet = wb.createSheet("仓储部");
            // The data row has three cells with no Parent Number, and its number is the text "1"
            // rather than a numeric cell.
            String[][] rows = {{"Number", "Type", "Name", "Parent Number"}, {"1", "position", "仓库主管"}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        String ro = cmd(PAL + "_repository_import_org", "wsId", wsId, "teamId", "", "parentId", "org", "fileName", "单行组织.xlsx");
        assertTrue(ro.contains("\"result\":\"ok\""), ro);
        String orgId = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLNAME='仓储部' AND PLMETHODID='org.normal'", wsId);
        // Only checks that the position text appears somewhere in the definition.
        assertTrue(CoeDesignerAPIManager.getInstance().getDefinition(orgId, 0).getDefinition().contains("仓库主管"));
    }
}
