/*
 * Exercises EPC to flowchart conversion through the PAL's commands and the modelconvert app's
 * ASLPs, then checks the new flowchart models, their definitions, copied attributes, relations and
 * attachments, and the conversion history. The helpers workspace, shape and linker feed the two
 * epc helpers, which create an EPC model and save all its shapes and linkers with one designer
 * create message. convert runs a single conversion and returns the workspace's flowchart id. The
 * tests cover an event folded into linkers, batch conversion with a copy name, attribute and
 * attachment copying, conversions running at once, and refused input.
 */
package com.evvalio.apps.coe.pal.modelconvert;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import static com.evvalio.host.HostTestSupport.aslp;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.sid;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.start;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** EPC to flowchart conversion: the PAL's commands, the modelconvert app's ASLPs and its history. */
class ModelConvertJobsTest {
    /**
     * Prefix of the PAL app's command names.
     */
    static final String PAL = "com.evvalio.apps.coe.pal";

    /**
     * Creates a new workspace with admin as administrator and returns data.id. Queries filtered by
     * WSID therefore see only the models of the test that called it.
     */
    static String workspace() {
        return JSONObject.parseObject(cmd(PAL + "_ws_save", "id", "", "state", "0", "tctype", "0", "orderIndex", "1", "wsOrgType", "0",
                "wsName", "转换空间", "wsDm", "", "wsAdmin", "admin", "wsDsc", "", "wsBgUrl", "")).getJSONObject("data").getString("id");
    }

    /**
     * A 110 by 50 EPC shape at the given x and y.
     */
    static JSONObject shape(String id, String name, String text, double x, double y) {
        return new JSONObject().fluentPut("id", id).fluentPut("name", name).fluentPut("text", text).fluentPut("title", text).fluentPut("category", "process_epc")
                .fluentPut("dataAttributes", new JSONArray())
                .fluentPut("props", new JSONObject().fluentPut("x", x).fluentPut("y", y).fluentPut("w", 110).fluentPut("h", 50));
    }

    /**
     * Both ends sit at x 155, the horizontal centre of a shape at x 100 that is 110 wide. fromY
     * and toY are passed in: 150 is the bottom of a shape at y 100 that is 50 high, and 200 is the
     * top of the next one.
     */
    static JSONObject linker(String id, String from, double fromY, String to, double toY) {
        return new JSONObject().fluentPut("id", id).fluentPut("name", "linker").fluentPut("text", "").fluentPut("points", new JSONArray())
                .fluentPut("dataAttributes", new JSONArray())
                .fluentPut("from", new JSONObject().fluentPut("id", from).fluentPut("x", 155).fluentPut("y", fromY))
                .fluentPut("to", new JSONObject().fluentPut("id", to).fluentPut("x", 155).fluentPut("y", toY));
    }

    /** an EPC process of three shapes (function, event, function) saved through the designer */
    static String epc(String ws) {
        // Creates a process.epc model under the process root and reads its id from data.id.
        String id = JSONObject.parseObject(cmd(PAL + "_processlevel_repository_create_save", "wsId", ws, "teamId", "", "category", "process",
                "method", "process.epc", "parentId", "process", "container", "")).getJSONObject("data").getString("id");
        // Three shapes stacked 100 apart, joined f1 to e1 by l1 and e1 to f2 by l2.
        JSONArray create = new JSONArray().fluentAdd(shape("f1", "function", "提交申请", 100, 100)).fluentAdd(shape("e1", "event", "申请已提交", 100, 200))
                .fluentAdd(shape("f2", "function", "审批申请", 100, 300)).fluentAdd(linker("l1", "f1", 150, "e1", 200)).fluentAdd(linker("l2", "e1", 250, "f2", 300));
        String saved = cmd(PAL + "_pl_repository_designer_message", "action", "command", "type", "default", "uuid", id, "ver", "0",
                "messages", new JSONArray().fluentAdd(new JSONObject().fluentPut("action", "create").fluentPut("content", create)).toJSONString(),
                "teamId", "", "lockUser", "", "clientId", "c1");
        // The save must answer ok, so a bad fixture fails here rather than in the conversion.
        assertTrue(saved.contains("\"result\":\"ok\""), saved);
        return id;
    }

    /**
     * One conversion, checked for its name, the source's count, the designer page, the definition
     * and the history.
     */
    @Test
    void epcOfThreeShapesConvertsToAFlowchartThatOpensInTheDesignerAndIsInTheHistory() {
        String ws = workspace();
        String id = epc(ws);
        String name = sql("SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", id);
        // duplicateName false asks for no copy name, since no flowchart exists yet.
        String answer = cmd(PAL + ".handle_epc_to_flowchart", "repositoryId", id, "sourceMethod", "process.epc", "targetMethod", "process.flowchart", "duplicateName", "false");
        assertTrue(answer.contains("\"result\":\"ok\""), answer);
        // This workspace's only flowchart, the one just made.
        String flowchart = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLMETHODID='process.flowchart'", ws);
        assertEquals(name, sql("SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", flowchart));
        // The source model's CONVERTCOUNT becomes 1 after its first conversion.
        assertEquals("1", sql("SELECT CONVERTCOUNT FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", id));

        String page = cmd(PAL + "_pl_repository_designer", "uuid", flowchart, "openType", "1");
        // the functions stay, the event becomes the text of one linker from f1 to f2, a start and an end are added
        assertTrue(page.contains("提交申请") && page.contains("审批申请") && page.contains("开始") && page.contains("结束"), page);
        assertFalse(page.contains("申请已提交"), page);
        JSONObject elements = JSONObject.parseObject(CoeDesignerAPIManager.getInstance().getDefinition(flowchart, 0).getDefinition()).getJSONObject("elements");
        // Finds the element whose text is 事件. get() throws if there is none, which fails the test.
        JSONObject event = elements.values().stream().map(o -> (JSONObject) o).filter(e -> "事件".equals(e.getString("text"))).findFirst().get();
        assertEquals("f1", event.getJSONObject("from").getString("id"));
        assertEquals("f2", event.getJSONObject("to").getString("id"));

        // The workspace has had one conversion, so the first record is that one.
        JSONObject record = JSONObject.parseObject(cmd(PAL + ".model_convert_history_record_list", "wsId", ws, "teamId", ""))
                .getJSONObject("data").getJSONArray("recordList").getJSONObject(0);
        assertEquals("EPC转FlowChart", record.getString("convertType"));
        assertEquals(name, record.getString("repositoryNames"));
        assertEquals("管理员", record.getString("operatorName"));
        // The record's detail list must name the source model's id.
        String detail = cmd(PAL + ".model_convert_history_record_detail_list", "historyId", record.getString("historyId"));
        assertTrue(detail.contains(id), detail);
    }

    @Test
    void batchConvertsTwoModelsUnderOneHistoryRecordAndNamesACopyWhenTheNameIsTaken() {
        String ws = workspace();
        String a = epc(ws);
        String b = epc(ws);
        // Both ids as a JSON array string, the form both batch commands take.
        String ids = new JSONArray().fluentAdd(a).fluentAdd(b).toJSONString();
        // Before any conversion, no flowchart carries either name.
        assertTrue(cmd(PAL + ".check_repository_name_exist_batch", "repositoryIds", ids, "targetMethod", "process.flowchart").contains("\"duplicateName\":false"));
        // The answer is not checked; the history below shows the effect.
        cmd(PAL + ".handle_epc_to_flowchart_batch", "repositoryIds", ids, "sourceMethod", "process.epc", "targetMethod", "process.flowchart", "duplicateName", "false");
        JSONArray records = JSONObject.parseObject(cmd(PAL + ".model_convert_history_record_list", "wsId", ws, "teamId", ""))
                .getJSONObject("data").getJSONArray("recordList");
        // Both models are recorded under one history record with a convertCount of 2.
        assertEquals(1, records.size());
        assertEquals("2", records.getJSONObject(0).getString("convertCount"));

        // now a flowchart of that name exists: the check says so, and a conversion asked to copy names the copy after the count
        String name = sql("SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", a);
        assertTrue(cmd(PAL + ".check_repository_name_exist", "repositoryId", a, "targetMethod", "process.flowchart").contains("\"duplicateName\":true"));
        cmd(PAL + ".handle_epc_to_flowchart", "repositoryId", a, "sourceMethod", "process.epc", "targetMethod", "process.flowchart", "duplicateName", "true");
        // Exactly one model in this workspace carries the copy name.
        assertEquals("1", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLNAME=?", ws, name + "副本_1"));
    }

    /** an EPC process of the given shapes saved through the designer */
    static String epc(String ws, JSONArray create) {
        String id = JSONObject.parseObject(cmd(PAL + "_processlevel_repository_create_save", "wsId", ws, "teamId", "", "category", "process",
                "method", "process.epc", "parentId", "process", "container", "")).getJSONObject("data").getString("id");
        // Unlike the three-shape overload, the answer of this save is not checked.
        cmd(PAL + "_pl_repository_designer_message", "action", "command", "type", "default", "uuid", id, "ver", "0",
                "messages", new JSONArray().fluentAdd(new JSONObject().fluentPut("action", "create").fluentPut("content", create)).toJSONString(),
                "teamId", "", "lockUser", "", "clientId", "c1");
        return id;
    }

    /**
     * The returned id comes from a query for the workspace's flowchart, so the tests call this
     * once per workspace.
     */
    static String convert(String ws, String id) {
        String answer = cmd(PAL + ".handle_epc_to_flowchart", "repositoryId", id, "sourceMethod", "process.epc", "targetMethod", "process.flowchart", "duplicateName", "false");
        assertTrue(answer.contains("\"result\":\"ok\""), answer);
        return sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLMETHODID='process.flowchart'", ws);
    }

    /**
     * Event e1 has one incoming linker from f1 and two outgoing ones to f2 and f3, so each
     * outgoing path becomes a 事件 linker starting at f1.
     */
    @Test
    void anEventBetweenOneFunctionAndTwoKeepsBothConnections() {
        String ws = workspace();
        String id = epc(ws, new JSONArray().fluentAdd(shape("f1", "function", "提交申请", 100, 100)).fluentAdd(shape("e1", "event", "申请已提交", 100, 200))
                .fluentAdd(shape("f2", "function", "审批申请", 100, 300)).fluentAdd(shape("f3", "function", "退回申请", 300, 300))
                .fluentAdd(linker("l1", "f1", 150, "e1", 200)).fluentAdd(linker("l2", "e1", 250, "f2", 300)).fluentAdd(linker("l3", "e1", 250, "f3", 300)));
        JSONObject elements = JSONObject.parseObject(CoeDesignerAPIManager.getInstance().getDefinition(convert(ws, id), 0).getDefinition()).getJSONObject("elements");
        // Each 事件 linker is written as from>to and the list is sorted, so the order of the
        // elements does not matter.
        List<String> joins = elements.values().stream().map(o -> (JSONObject) o).filter(e -> "事件".equals(e.getString("text")))
                .map(e -> e.getJSONObject("from").getString("id") + ">" + e.getJSONObject("to").getString("id")).sorted().collect(Collectors.toList());
        assertEquals(List.of("f1>f2", "f1>f3"), joins);
    }

    /** a shape attribute entry without an id (beside the attribute that both methods configure) is passed over; a restricted attachment stays restricted */
    @Test
    void anAttributeEntryWithoutIdAndARestrictedAttachmentAreCopiedAsTheyAre() {
        String ws = workspace();
        // remark is configured as a string attribute of method_approval_node for both methods, so
        // it has a place on both sides of the conversion.
        for (String method : new String[] {"process.epc", "process.flowchart"}) {
            update("INSERT INTO APP_ACT_COE_PAL_SHAPE_ATTR (ID, WSID, ATTRID, ATTRNAME, METHODID, TYPE, SHAPENAME) VALUES (?, ?, 'remark', '备注', ?, 'string', 'method_approval_node')",
                    UUID.randomUUID().toString(), ws, method);
        }
        // The attribute array holds one entry with only a name and one remark entry whose value 按时
        // must reach the flowchart.
        JSONObject step = shape("s1", "method_approval_node", "审批申请", 100, 100).fluentPut("dataAttributes", JSONArray.parseArray(
                "[{'attributesJsonArray':[{'name':'说明'},{'id':'remark','key':'remark','name':'备注','type':'string','value':'按时','groupPath':'default'}]}]"));
        String id = epc(ws, new JSONArray().fluentAdd(step));
        // An attachment row on the EPC model with DOWNLOAD 0 and SECURITYLEVEL 2, the values the
        // flowchart's row must keep.
        update("INSERT INTO APP_ACT_COE_PAL_UPFILE (ID, PALREPOSITORYID, SHAPEID, FILETYPE, FILENAME, DOWNLOAD, SECURITYLEVEL) VALUES (?, ?, '', 'f', '制度.txt', 0, 2)", ws, id);
        String flowchart = convert(ws, id);
        assertTrue(CoeDesignerAPIManager.getInstance().getDefinition(flowchart, 0).getDefinition().contains("按时"));
        // CONCAT joins the flowchart attachment's DOWNLOAD and SECURITYLEVEL into the string
        // "0,2".
        assertEquals("0,2", sql("SELECT CONCAT(DOWNLOAD, ',', SECURITYLEVEL) FROM APP_ACT_COE_PAL_UPFILE WHERE PALREPOSITORYID=?", flowchart));
    }

    /** conversions of different models that run at once each copy their own shapes' relations */
    @Test
    void conversionsRunningAtOnceEachKeepTheirShapesRelations() throws Exception {
        String ws = workspace();
        // role is configured as a relation attribute of method_approval_node for both methods, so
        // role relations are copied.
        for (String method : new String[] {"process.epc", "process.flowchart"}) {
            update("INSERT INTO APP_ACT_COE_PAL_SHAPE_ATTR (ID, WSID, ATTRID, ATTRNAME, METHODID, TYPE, SHAPENAME) VALUES (?, ?, 'role', '角色', ?, 'relation', 'method_approval_node')",
                    UUID.randomUUID().toString(), ws, method);
        }
        // Four threads, one task per model.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> runs = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Each model has a single shape s0 to s3 and one role relation row pointing at the
            // fixed ids rf and rs.
            String id = epc(ws, new JSONArray().fluentAdd(shape("s" + i, "method_approval_node", "审批" + i, 100, 100)));
            update("INSERT INTO APP_ACT_COE_PAL_SHAPE_RLAT (ID, FILEID, SHAPEID, SHAPETEXT, ATTRID, RELATIONFILEID, RELATIONSHAPEID, RELATIONSHAPETEXT) VALUES (?, ?, ?, ?, 'role', 'rf', 'rs', '岗位')",
                    UUID.randomUUID().toString(), id, "s" + i, "审批" + i);
            // Each task converts its own model 15 times, so 4 × 15 = 60 conversions of different
            // models overlap.
            runs.add(pool.submit(() -> {
                for (int r = 0; r < 15; r++) {
                    cmd(PAL + ".handle_epc_to_flowchart", "repositoryId", id, "sourceMethod", "process.epc", "targetMethod", "process.flowchart", "duplicateName", "false");
                }
            }));
        }
        for (Future<?> run : runs) {
            // get rethrows any failure inside a task, which fails the test.
            run.get();
        }
        pool.shutdown();
        // Each of the 60 conversions must have made its own flowchart.
        assertEquals("60", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLMETHODID='process.flowchart'", ws));
        // No flowchart may lack a role relation row under its own id.
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_REPOSITORY R WHERE R.WSID=? AND R.PLMETHODID='process.flowchart' "
                + "AND NOT EXISTS (SELECT 1 FROM APP_ACT_COE_PAL_SHAPE_RLAT S WHERE S.FILEID=R.ID AND S.ATTRID='role')", ws));
    }

    @Test
    void unknownModelsUnsupportedMethodsAndMissingIdsAreRefused() {
        // No workspace is made in this test, so start() runs before the first command.
        start();
        // The single and batch name checks both refuse an id that matches no model.
        assertTrue(cmd(PAL + ".check_repository_name_exist", "repositoryId", "no-such-model", "targetMethod", "process.flowchart").contains("未找到被转换的模型信息"));
        assertTrue(cmd(PAL + ".check_repository_name_exist_batch", "repositoryIds", "[\"no-such-model\"]", "targetMethod", "process.flowchart").contains("未找到被转换的模型信息"));
        String convert = "aslp://com.evvalio.apps.coe.pal.modelconvert/modelConvert";
        // Calls the ASLP directly with the methods reversed and passes the session id itself.
        String unsupported = aslp(convert, "repositoryId", "x", "sourceMethod", "process.flowchart", "targetMethod", "process.epc", "duplicateName", "false", "sid", sid());
        assertTrue(unsupported.contains("暂不支持process.flowchart转换process.epc"), unsupported);
        // The batch ASLP is called without repositoryIds at all.
        assertTrue(aslp("aslp://com.evvalio.apps.coe.pal.modelconvert/modelConvertBatch", "sourceMethod", "process.epc",
                "targetMethod", "process.flowchart").contains("被转换的模型ID的集合不允许为空"));
    }
}
