/*
 * End-to-end tests that drive the linked-process app's commands through the host. The helpers
 * create a workspace with a model folder, point the app setting SUB_PROCESS_MODEL_LOCATION at that
 * folder, create EPC processes with one function each, and save rear-process links between them.
 * The tests then generate end-to-end models into the folder, read the stored definitions back
 * through the designer API, expand and close nodes, browse trees, clear diff messages and check
 * refusals. The setting is shared app state, so workspace() must run before init_data, which
 * resolves the setting to the folder id.
 */
package com.evvalio.apps.coe.method.process.subprocess;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The end-to-end graph of linked processes: its commands, as the method app's pages call them. */
class SubProcessJobsTest {
    /**
     * Command names are built as prefix plus suffix, so PAL + "_ws_save" calls the asset-library
     * command and APP + "_init_data" calls the app's own.
     */
    static final String PAL = "com.evvalio.apps.coe.pal";
    static final String APP = "com.evvalio.apps.coe.method.process.subprocess";

    /** a workspace with the folder for end-to-end models, named by the app's setting */
    static String workspace() {
        // The random eight-character suffix gives each test its own workspace name, so the path
        // set on the setting names only the workspace just created.
        String wsName = "端到端" + UUIDGener.getUUID().substring(0, 8);
        // The save answer carries the new workspace id under data.id.
        String ws = JSONObject.parseObject(cmd(PAL + "_ws_save", "id", "", "state", "0", "tctype", "0", "orderIndex", "1", "wsOrgType", "0",
                "wsName", wsName, "wsDm", "", "wsAdmin", "admin", "wsDsc", "", "wsBgUrl", "")).getJSONObject("data").getString("id");
        // The folder goes under the workspace's process root, and its name must match the last
        // segment of the setting path and the PLNAME queried in the first test.
        cmd(PAL + "_processlevel_folder_create_save", "wsId", ws, "teamId", "", "method", "default", "id", "", "parentId", "process",
                "name", "端到端模型", "desc", "");
        // The path is the workspace name, then the process architecture root, then the folder;
        // init_data turns this path into locationId.
        SDK.getAppAPI().setProperty(APP, "SUB_PROCESS_MODEL_LOCATION", wsName + "/流程架构/端到端模型");
        return ws;
    }

    /**
     * Builds one EPC designer shape placed at x 100 and the given y, with a fixed 110 by 50 box
     * and the label in both text and title.
     */
    static JSONObject shape(String id, String name, String text, double y) {
        return new JSONObject().fluentPut("id", id).fluentPut("name", name).fluentPut("text", text).fluentPut("title", text)
                .fluentPut("category", "process_epc").fluentPut("dataAttributes", new JSONArray())
                .fluentPut("props", new JSONObject().fluentPut("x", 100).fluentPut("y", y).fluentPut("w", 110).fluentPut("h", 50));
    }

    /** an EPC process with one function, saved through the designer */
    static String process(String ws, String name, String function) {
        // Creates a process.epc model under the process root; data.id in the answer is its
        // repository id.
        String id = JSONObject.parseObject(cmd(PAL + "_processlevel_repository_create_save_Designer", "wsId", ws, "teamId", "", "category", "process",
                "method", "process.epc", "parentId", "process", "container", "", "securityLevel", "-1", "name", name)).getJSONObject("data").getString("id");
        // A single create message puts shape f1 into version 0, so each process holds one function
        // whose text later marks activity content in expanded nodes.
        cmd(PAL + "_pl_repository_designer_message", "action", "command", "type", "default", "uuid", id, "ver", "0",
                "messages", new JSONArray().fluentAdd(new JSONObject().fluentPut("action", "create")
                        .fluentPut("content", new JSONArray().fluentAdd(shape("f1", "function", function, 100)))).toJSONString(),
                "teamId", "", "lockUser", "", "clientId", "c1");
        return id;
    }

    /** the rear process of a process, saved as the designer saves its file attribute rear_process */
    static void rear(String processId, String... rearIds) {
        // Adds one relation per rear id, all under the file attribute rear_process, with empty
        // shape fields because the link belongs to the file rather than to a shape.
        JSONArray relation = new JSONArray();
        for (String rearId : rearIds) {
            relation.add(new JSONObject().fluentPut("fileId", processId).fluentPut("shapeId", "")
                    .fluentPut("shapeText", "").fluentPut("attrId", "rear_process").fluentPut("relationFileId", rearId));
        }
        // The ref of type file and the empty shapeId save the links as a file attribute, matching
        // the entries built above.
        cmd(PAL + "_pl_repository_designer_relation_shape_relevance_save", "relationShapes", relation.toJSONString(), "shapeId", "",
                "fileUUID", processId, "shapeGroupId", "", "attrId", "rear_process", "ref", "{\"type\":\"file\"}");
    }

    @Test
    void endToEndModelOfTwoLinkedProcessesHoldsBothAndOpensInTheDesigner() {
        String ws = workspace();
        String a = process(ws, "采购申请", "提交采购申请");
        String b = process(ws, "采购付款", "支付货款");
        String c = process(ws, "供应商评价", "评价供应商");
        // Only a is linked, to b, so c stays isolated.
        rear(a, b);
        // The locationId from init_data must be the id of the folder made by workspace(), which is
        // what the next line checks.
        String locationId = JSONObject.parseObject(cmd(APP + "_init_data")).getJSONObject("data").getString("locationId");
        assertEquals(locationId, sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLNAME='端到端模型'", ws));
        String ids = new JSONArray().fluentAdd(a).fluentAdd(b).fluentAdd(c).toJSONString();
        // only the unlinked one is independent; the page then leaves it out
        JSONArray independent = JSONObject.parseObject(cmd(APP + "_independent_node", "processIdJsonArr", ids)).getJSONObject("data").getJSONArray("independentNodeVos");
        assertEquals(1, independent.size());
        assertEquals(c, independent.getJSONObject(0).getString("id"));

        // c is passed in excludeProcessIdArr, so the generated model should hold only the two
        // linked processes.
        assertTrue(cmd(APP + "_generator_end_to_end_model", "processIdJsonArr", ids, "locationId", locationId, "direction", "vertical",
                "level", "process", "modelName", "采购端到端", "excludeProcessIdArr", new JSONArray().fluentAdd(c).toJSONString()).contains("\"result\":\"ok\""));
        // The generated model is found as the process.subprocess child of the folder, and this
        // test's workspace holds just one.
        String model = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLPARENTID=? AND PLMETHODID='process.subprocess'", locationId);
        // Opening the model in the designer with openType 1 renders the node names into the page,
        // so the excluded process must not appear.
        String page = cmd(PAL + "_pl_repository_designer", "uuid", model, "openType", "1");
        assertTrue(page.contains("采购申请") && page.contains("采购付款") && !page.contains("供应商评价"), page);

        // The one-click close action returns the model's elements; nodes are then picked out by
        // the name subProcess and linkers by the name linker.
        JSONObject elements = JSONObject.parseObject(cmd(APP + "_shape_one_click", "action", "close", "repositoryId", model,
                "define", define(model))).getJSONObject("data").getJSONObject("elements");
        List<JSONObject> nodes = elements.values().stream().map(o -> (JSONObject) o).filter(e -> "subProcess".equals(e.getString("name"))).collect(Collectors.toList());
        List<JSONObject> linkers = elements.values().stream().map(o -> (JSONObject) o).filter(e -> "linker".equals(e.getString("name"))).collect(Collectors.toList());
        assertEquals(2, nodes.size());
        assertEquals(1, linkers.size());
        // The linker's from.id is the key of its source node, and that node's extendAttr.id holds
        // the process repository id, so the edge must start at a.
        JSONObject from = elements.getJSONObject(linkers.get(0).getJSONObject("from").getString("id"));
        assertEquals(a, from.getJSONObject("extendAttr").getString("id"));
    }

    /** the back edges of a cycle (a to b and c, b back to a) are routed in both layouts: no linker is left at the origin */
    @Test
    void backEdgesOfACycleAreRoutedInBothLayouts() {
        String ws = workspace();
        String a = process(ws, "计划编制", "编制计划");
        String b = process(ws, "计划审批", "审批计划");
        String c = process(ws, "计划执行", "执行计划");
        // a links to b and c, and b links back to a, giving three edges where b to a closes a
        // cycle.
        rear(a, b, c);
        rear(b, a);
        String locationId = JSONObject.parseObject(cmd(APP + "_init_data")).getJSONObject("data").getString("locationId");
        // Each direction gets its own modelName, so both models can sit in one folder and be found
        // by name below.
        for (String direction : List.of("vertical", "horizontal")) {
            assertTrue(cmd(APP + "_generator_end_to_end_model", "processIdJsonArr", new JSONArray().fluentAdd(a).fluentAdd(b).fluentAdd(c).toJSONString(),
                    "locationId", locationId, "direction", direction, "level", "process", "modelName", "计划" + direction, "excludeProcessIdArr", "[]").contains("\"result\":\"ok\""));
            JSONObject elements = JSONObject.parseObject(define(sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLPARENTID=? AND PLNAME=?", locationId, "计划" + direction))).getJSONObject("elements");
            List<JSONObject> linkers = elements.values().stream().map(o -> (JSONObject) o).filter(e -> "linker".equals(e.getString("name"))).collect(Collectors.toList());
            // Three relations must become three linkers in each layout.
            assertEquals(3, linkers.size());
            for (JSONObject linker : linkers) {
                // A linker whose from and to both sit at x 0 counts as unrouted; the failure
                // message names the direction and the linker.
                assertFalse(linker.getJSONObject("from").getDoubleValue("x") == 0 && linker.getJSONObject("to").getDoubleValue("x") == 0, direction + " " + linker);
            }
        }
    }

    /**
     * Reads the stored version 0 definition of a model as a JSON string.
     */
    static String define(String model) {
        return CoeDesignerAPIManager.getInstance().getDefinition(model, 0).getDefinition();
    }

    @Test
    void subProcessNodeExpandsIntoItsActivitiesAndClosesAgain() {
        String ws = workspace();
        String a = process(ws, "入库申请", "登记入库");
        String b = process(ws, "入库验收", "验收货物");
        rear(a, b);
        String locationId = JSONObject.parseObject(cmd(APP + "_init_data")).getJSONObject("data").getString("locationId");
        // An empty string is passed for excludeProcessIdArr here, where the cycle test passes
        // "[]".
        cmd(APP + "_generator_end_to_end_model", "processIdJsonArr", new JSONArray().fluentAdd(a).fluentAdd(b).toJSONString(), "locationId", locationId,
                "direction", "horizontal", "level", "process", "modelName", "入库端到端", "excludeProcessIdArr", "");
        String model = sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLPARENTID=? AND PLMETHODID='process.subprocess'", locationId);
        String define = define(model);
        String elements = JSONObject.parseObject(define).getString("elements");
        // The icon check is given only the elements and must report that nodes can be expanded.
        assertTrue(cmd(APP + "_shape_expand_and_close_icon_show", "repositoryId", model, "elements", elements).contains("\"showExpandFlag\":true"));

        // Finds the element key of a's node; elements without extendAttr, such as linkers, map to
        // null and never match, and get() fails the test if no node holds a.
        String nodeA = JSONObject.parseObject(elements).entrySet().stream().filter(e -> a.equals(((JSONObject) e.getValue()).getJSONObject("extendAttr") == null ? null
                : ((JSONObject) e.getValue()).getJSONObject("extendAttr").getString("id"))).findFirst().get().getKey();
        // Expanding takes the whole definition and returns a new one under data, where node A
        // keeps its key but becomes a scopeLimitation holding a's function.
        String expanded = JSONObject.parseObject(cmd(APP + "_shape_node_expand", "repositoryId", model, "shapeId", nodeA,
                "endToEndProcessDefineStr", define)).getString("data");
        JSONObject scope = JSONObject.parseObject(expanded).getJSONObject("elements").getJSONObject(nodeA);
        assertEquals("scopeLimitation", scope.getString("name"));
        assertTrue(expanded.contains("登记入库"), expanded);

        // Closing works on the expanded definition and should restore the subProcess shape and
        // drop the function text again.
        String closed = JSONObject.parseObject(cmd(APP + "_shape_node_close", "repositoryId", model, "shapeId", nodeA,
                "endToEndProcessDefineStr", expanded)).getString("data");
        assertEquals("subProcess", JSONObject.parseObject(closed).getJSONObject("elements").getJSONObject(nodeA).getString("name"));
        assertFalse(closed.contains("登记入库"), closed);

        // at the activity level every node is generated expanded
        cmd(APP + "_generator_end_to_end_model", "processIdJsonArr", new JSONArray().fluentAdd(a).fluentAdd(b).toJSONString(), "locationId", locationId,
                "direction", "vertical", "level", "activity", "modelName", "入库活动", "excludeProcessIdArr", "");
        String activity = define(sql("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLPARENTID=? AND PLNAME='入库活动'", locationId));
        assertTrue(activity.contains("登记入库") && activity.contains("验收货物") && !activity.contains("\"subProcess\""), activity);
    }

    @Test
    void treesOfferTheProcessesToLinkAndTheFolderToSaveIn() {
        String ws = workspace();
        String a = process(ws, "发货申请", "提交发货");
        // the process tree keeps the EPC processes and leaves out folders without one
        String processes = cmd(APP + "_subprocess_tree_node", "wsId", ws, "teamId", "", "pid", "process", "createUsers", "", "orgIds", "", "methodIds", "");
        assertTrue(processes.contains("发货申请") && !processes.contains("端到端模型"), processes);
        // Asking for all child nodes of a's key must answer with a's name.
        assertTrue(cmd(APP + "_mode_tree_child_node_all", "nodeKeyJsonArr", new JSONArray().fluentAdd(a).toJSONString()).contains("发货申请"));
        // the position tree offers only the folder that the setting names
        String positions = cmd(APP + "_position_tree", "wsId", ws, "teamId", "", "pid", "process");
        assertTrue(positions.contains("端到端模型") && !positions.contains("发货申请"), positions);
    }

    @Test
    void diffMessageIsClearedFromTheStoredModel() {
        String ws = workspace();
        String a = process(ws, "退货申请", "提交退货");
        BaseModel model = CoeDesignerAPIManager.getInstance().getDefinition(a, 0);
        // The diff message is written straight into the stored definition, so the clear command
        // has a key to remove.
        model.setDefinition(JSONObject.parseObject(model.getDefinition()).fluentPut("sourceNodeDiffMsg", "源流程已修改").toJSONString());
        CoeDesignerAPIManager.getInstance().storeDefinition(model);
        assertTrue(cmd(APP + "_source_node_diff_msg_clear", "repositoryId", a).contains("\"result\":\"ok\""));
        assertFalse(define(a).contains("sourceNodeDiffMsg"));
    }

    @Test
    void aNodeWithoutItsProcessAndAMissingLocationSettingAreRefused() {
        // start() is called directly because this test creates no workspace.
        start();
        // The repository id does not exist and node s1 has no extendAttr, so there is no process
        // to expand and the answer carries the refusal text.
        String answer = cmd(APP + "_shape_node_expand", "repositoryId", "no-such-model", "shapeId", "s1", "endToEndProcessDefineStr",
                "{\"elements\":{\"s1\":{\"name\":\"subProcess\",\"props\":{}}},\"processProperties\":{}}");
        assertTrue(answer.contains("没有关联的子流程"), answer);
        // An empty setting and a path naming a workspace that does not exist each make init_data
        // answer with an error naming the setting or the workspace; tests that need the setting
        // set it again through workspace().
        SDK.getAppAPI().setProperty(APP, "SUB_PROCESS_MODEL_LOCATION", "");
        assertTrue(cmd(APP + "_init_data").contains("应用参数【SUB_PROCESS_MODEL_LOCATION】异常"));
        SDK.getAppAPI().setProperty(APP, "SUB_PROCESS_MODEL_LOCATION", "无此资产库/流程架构/端到端模型");
        assertTrue(cmd(APP + "_init_data").contains("中配置的资产库【无此资产库】不存在"));
    }
}
