/*
 * Runs the XML import of the data migration command against a workspace made by
 * workspaceWithTwoProcesses, one test at a time. Each test first calls use for the attribute keys
 * of the process file, its four node shapes and the role shape. It then writes an AML document to
 * the upload path built by DCContext and calls the migrate command with the same group, file value
 * and file name, so the command reads that document. Each test waits on the log query through
 * logWhenDone and expects resultStatus 1 before checking what the import stored.
 */
package com.evvalio.apps.coe.pal.datamigration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.evvalio.apps.coe.pal.datamigration.DataMigrationJobsTest.APP;
import static com.evvalio.apps.coe.pal.datamigration.DataMigrationJobsTest.logWhenDone;
import static com.evvalio.apps.coe.pal.datamigration.DataMigrationJobsTest.workspaceWithTwoProcesses;
import static com.evvalio.apps.coe.pal.datamigration.PositionImportJobsTest.PAL;
import static com.evvalio.apps.coe.pal.datamigration.PositionImportJobsTest.use;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The ARIS XML import, through the host as the data migration page calls it. */
class ArisImportJobsTest {

    /**
     * Builds one object definition whose only attribute is its AT_NAME value; the id is what an
     * occurrence refers to through ObjDef.IdRef.
     */
    static String objDef(String id, String type, String symbol, String name) {
        return "<ObjDef ObjDef.ID=\"" + id + "\" TypeNum=\"" + type + "\" SymbolNum=\"" + symbol + "\"><AttrDef AttrDef.Type=\"AT_NAME\"><AttrValue>"
                + name + "</AttrValue></AttrDef></ObjDef>";
    }

    /**
     * Builds one occurrence of a definition, always at x 300 with a 330 by 150 size, so only y
     * varies; cxn is inserted raw inside the element, and an empty string gives an occurrence with
     * no connection.
     */
    static String objOcc(String id, String defId, String symbol, int y, String cxn) {
        return "<ObjOcc ObjOcc.ID=\"" + id + "\" ObjDef.IdRef=\"" + defId + "\" SymbolNum=\"" + symbol + "\"><Position Pos.X=\"300\" Pos.Y=\"" + y + "\"/><Size Size.dX=\"330\" Size.dY=\"150\"/>"
                + cxn + "</ObjOcc>";
    }

    /** an ARIS EPC (an event triggering a function, done by a role) fills the empty PAL process whose ARIS path and name are the model's; the role goes to a role diagram and the function's role attribute */
    @Test
    void arisEpcFillsThePalProcessOfItsPath() throws Exception {
        // The returned workspace id scopes every later use call, the SQL lookup and the migrate
        // command.
        String wsId = workspaceWithTwoProcesses("ARIS导入资产库");
        // For the process file, the keys given to use include ARIS and ARIS_process_name, the two
        // attributes that the save calls below fill on the target process.
        use(wsId, "process.epc", "file", "", "lead_process", "rear_process", "ARIS", "ARIS_process_name");
        // The same six attribute keys are given to each of the four node shapes; the definition is
        // later expected to hold method_service_node4.
        for (String node : new String[]{"method_approval_node", "method_service_node", "method_approval_node3", "method_service_node4"}) {
            use(wsId, "process.epc", "shape", node, "activity_number", "input", "output", "activity_description", "role", "information_systems");
        }
        // The role shape gets post_text.
        use(wsId, "org.role", "shape", "role", "post_text");
        // Looks the process up by its PLNAME within this workspace; its ID is where the definition
        // and the role relation are read back.
        String processId = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLNAME='采购流程'", wsId);
        // Gives the process the path the XML places the model under, with a leading backslash and
        // one backslash per group level; josnKey is the command's own parameter name.
        cmd(PAL + "_processlevel_more_attr_content_save", "uuid", processId, "josnKey", "ARIS", "josnContent", "\\示例公司\\采购");
        // Gives the process the same name the model carries in its AT_NAME, so path and name
        // together match this process.
        cmd(PAL + "_processlevel_more_attr_content_save", "uuid", processId, "josnKey", "ARIS_process_name", "josnContent", "采购流程");

        // Two nested groups, with the inner one named like the last path segment, hold three
        // definitions (an event, a function and a person type) and one EPC model.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AML><Group Group.ID=\"g0\"><Group Group.ID=\"g1\">"
                + "<AttrDef AttrDef.Type=\"AT_NAME\"><AttrValue>采购</AttrValue></AttrDef>"
                + objDef("d1", "OT_EVT", "ST_EV", "收到采购需求") + objDef("d2", "OT_FUNC", "ST_FUNC", "填写采购申请") + objDef("d3", "OT_PERS_TYPE", "ST_EMPL_TYPE", "采购员")
                + "<Model Model.ID=\"m1\" Model.Type=\"MT_EEPC\" CreationTimeStamp=\"10:20:30.000;05/06/2021\" Creator=\"system\" "
                + "LastModificationTimeStamp=\"10:20:30.000;05/06/2021\" LastModifier=\"system\"><AttrDef AttrDef.Type=\"AT_NAME\"><AttrValue>采购流程</AttrValue></AttrDef>"
                + objOcc("o1", "d1", "ST_EV", 300, "<CxnOcc ToObjOcc.IdRef=\"o2\"><Position Pos.X=\"465\" Pos.Y=\"450\"/><Position Pos.X=\"465\" Pos.Y=\"600\"/></CxnOcc>")
                + objOcc("o2", "d2", "ST_FUNC", 600, "")
                + objOcc("o3", "d3", "ST_EMPL_TYPE", 600, "<CxnOcc ToObjOcc.IdRef=\"o2\"><Position Pos.X=\"630\" Pos.Y=\"675\"/><Position Pos.X=\"900\" Pos.Y=\"675\"/></CxnOcc>") + "</Model></Group></Group></AML>";
        // The first argument is null; group upfile, file value aris-2 and the file name must match
        // the migrate command below.
        DCContext dc = new DCContext(null, DCProfileManager.getDCProfile(APP, "arisXML"), APP, "upfile", "aris-2", "采购.xml");
        // Files.write does not create parent folders, so the folder has to exist first.
        new File(dc.getPath()).mkdirs();
        // The document is written as UTF-8, matching the encoding its XML declaration names.
        Files.write(new File(dc.getFilePath()).toPath(), xml.getBytes(StandardCharsets.UTF_8));

        // groupValue, fileValue and fileName repeat the DCContext values, so the command resolves
        // the file just written.
        JSONObject ro = JSON.parseObject(cmd(APP + "_data_migrate", "wsId", wsId, "groupValue", "upfile", "fileValue", "aris-2", "fileName", "采购.xml"));
        // On failure the message is the whole reply.
        assertEquals("ok", ro.getString("result"), ro.toJSONString());
        // The data object of the reply is handed on with the log query command; each log check
        // below uses the returned log's content as its message.
        JSONObject log = logWhenDone(APP + "_data_migrate_log_query", ro.getJSONObject("data"));
        assertEquals(1, log.getIntValue("resultStatus"), log.getString("content"));
        // Reads the stored definition of the matched process, passing 0 as the second argument.
        String definition = CoeDesignerAPIManager.getInstance().getDefinition(processId, 0).getDefinition();
        // The event and function names and the node name method_service_node4 must all appear in
        // the definition of the once empty process.
        assertTrue(definition.contains("填写采购申请") && definition.contains("method_service_node4") && definition.contains("收到采购需求"), log.getString("content"));
        // The person type's name must be stored as the relation text of the function's role
        // attribute on the process.
        assertEquals("采购员", sql("SELECT RELATIONSHAPETEXT FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND ATTRID='role'", processId), log.getString("content"));
    }

    /** an IT system model in the workspace whose shape has no attribute group yet leaves the import running to its end */
    @Test
    void itSystemModelInTheWorkspaceLeavesTheImportRunning() throws Exception {
        // The same workspace and use calls as the first test, so only the added model differs.
        String wsId = workspaceWithTwoProcesses("ARIS信息系统资产库");
        use(wsId, "process.epc", "file", "", "lead_process", "rear_process", "ARIS", "ARIS_process_name");
        for (String node : new String[]{"method_approval_node", "method_service_node", "method_approval_node3", "method_service_node4"}) {
            use(wsId, "process.epc", "shape", node, "activity_number", "input", "output", "activity_description", "role", "information_systems");
        }
        use(wsId, "org.role", "shape", "role", "post_text");
        // One UUID is used as both the row ID and its PLVERSIONID.
        String it = UUIDGener.getUUID();
        // Inserts a level 1 repository row of category itsystem with method itsystem.normal; it is
        // the model whose shape has no attribute group.
        update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID, WSID, PLNAME, PLLEVEL, PLPARENTID, PLCATEGORY, PLMETHODID, PLVERSIONID, CREATEUSER, CREATEDATE, MODIFYUSER, MODIFYDATE) "
                + "VALUES (?, ?, '业务系统', 1, 'itsystem', 'itsystem', 'itsystem.normal', ?, 'admin', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP)", it, wsId, it);
        // The row was written by plain SQL, so the cache is reloaded before createModel works with
        // this id.
        PALRepositoryCache.getCache().reload();
        // Starts from a new model for the inserted id, version argument 0.
        BaseModel model = CoeDesignerUtil.createModel(it, 0);
        JSONObject definition = JSON.parseObject(model.getDefinition());
        // Adds one shape whose dataAttributes list is empty; this is the state the test expects
        // the import to survive.
        definition.getJSONObject("elements").put("it1", JSON.parseObject("{\"id\":\"it1\",\"name\":\"itsystem\",\"text\":\"ERP\",\"category\":\"itsystem_normal\","
                + "\"dataAttributes\":[],\"props\":{\"x\":100,\"y\":100,\"w\":110,\"h\":50,\"zindex\":1}}"));
        // The changed JSON is written back into the model before it is stored.
        model.setDefinition(definition.toString());
        CoeDesignerAPIManager.getInstance().storeDefinition(model);

        // The model's name matches no process and it holds no objects, so the import has nothing
        // to fill.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AML><Group Group.ID=\"g0\">"
                + "<Model Model.ID=\"m1\" Model.Type=\"MT_EEPC\" CreationTimeStamp=\"10:20:30.000;05/06/2021\" Creator=\"system\" "
                + "LastModificationTimeStamp=\"10:20:30.000;05/06/2021\" LastModifier=\"system\"><AttrDef AttrDef.Type=\"AT_NAME\"><AttrValue>无对应流程</AttrValue></AttrDef>"
                + "</Model></Group></AML>";
        // File value aris-3 keeps this upload apart from the one in the first test.
        DCContext dc = new DCContext(null, DCProfileManager.getDCProfile(APP, "arisXML"), APP, "upfile", "aris-3", "信息系统.xml");
        new File(dc.getPath()).mkdirs();
        Files.write(new File(dc.getFilePath()).toPath(), xml.getBytes(StandardCharsets.UTF_8));

        JSONObject ro = JSON.parseObject(cmd(APP + "_data_migrate", "wsId", wsId, "groupValue", "upfile", "fileValue", "aris-3", "fileName", "信息系统.xml"));
        assertEquals("ok", ro.getString("result"), ro.toJSONString());
        JSONObject log = logWhenDone(APP + "_data_migrate_log_query", ro.getJSONObject("data"));
        // Only an import that ran to its end is checked here, through resultStatus 1.
        assertEquals(1, log.getIntValue("resultStatus"), log.getString("content"));
    }
}
