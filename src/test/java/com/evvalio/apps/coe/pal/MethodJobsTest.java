/*
 * Tests the PAL's method management for the process.epc method: defining attributes, checking
 * their keys and flags, letting a workspace's shapes or files use and rename them, requiring them
 * in a model check, and configuring how a shape displays them. attribute() adds or updates one
 * attribute with a fixed title, group and description. Keys get a System.nanoTime suffix, and most
 * tests remove their attributes at the end, since the method's attribute list is shared across
 * workspaces. Workspaces and processes come from DesignerModelJobsTest, and the last two tests
 * call the designer's shape API and image utility directly.
 */
package com.evvalio.apps.coe.pal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.image.util.CoeDesignerImageUtil;
import org.junit.jupiter.api.Test;

import static com.evvalio.apps.coe.pal.DesignerJobsTest.APP;
import static com.evvalio.apps.coe.pal.DesignerModelJobsTest.process;
import static com.evvalio.apps.coe.pal.DesignerModelJobsTest.ws;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The PAL's method management: a method's attributes, their use by the shapes of a workspace, and the shapes' display configuration. */
class MethodJobsTest {

    /**
     * Attributes default to the function scope.
     */
    static String attribute(boolean isCreate, String key, String type, String ref) {
        return attribute(isCreate, key, type, ref, "function");
    }

    /**
     * isCreate true adds a new key, and false updates an existing one; the title, group,
     * description and most flags are fixed.
     */
    static String attribute(boolean isCreate, String key, String type, String ref, String scope) {
        return cmd(APP + "_pl_manage_method_attr_add_or_update_save", "methodId", "process.epc", "isCreate", String.valueOf(isCreate), "key", key,
                "title", "风险等级", "type", type, "ref", ref, "value", "", "readonly", "false", "groupPath", "基本属性", "isValid", "true",
                "scope", scope, "bpmFileShow", "false", "bpmShapeShow", "false", "desc", "活动的风险", "isRequired", "false");
    }

    @Test
    void methodsWithTheirShapesAndLinksAreListed() {
        assertTrue(cmd(APP + "_pl_manage_method_data_query").contains("\"id\":\"process.epc\""));
        // Saves a description for the function shape, which the shape listing below must then
        // show.
        assertTrue(cmd(APP + "_pl_manage_method_object_desc_save", "shapeName", "function", "desc", "业务活动", "methodId", "process.epc").contains("\"result\":\"ok\""));
        JSONArray shapes = JSONObject.parseObject(cmd(APP + "_pl_manage_method_shape_definition_data_query", "methodId", "process.epc"))
                .getJSONObject("data").getJSONArray("data");
        assertTrue(shapes.toJSONString().contains("\"id\":\"event\"") && shapes.toJSONString().contains("\"desc\":\"业务活动\""), shapes.toJSONString());
        // The method's links include the triggers link.
        assertTrue(cmd(APP + "_pl_manage_method_link_data_query", "methodId", "process.epc").contains("\"code\":\"triggers\""));
    }

    @Test
    void attributeAddedToAMethodIsUsedByAShapeOfAWorkspaceAndReachesTheDesigner() {
        String ws = ws();
        String id = process(ws, "采购流程", "s1", "收到申请", "s2", "审批申请");
        // A unique key, so runs against the same database do not collide.
        String key = "risk" + System.nanoTime();
        // A select attribute whose ref holds its option list as a JSON array.
        assertTrue(attribute(true, key, "select", "[\"高\",\"低\"]").contains("\"result\":\"ok\""));
        assertTrue(cmd(APP + "_pl_manage_method_attr_table_data_query", "wsId", ws, "methodId", "process.epc", "type", "shape").contains("\"key\":\"" + key + "\""));
        // The options map the key to its option list, stored as a JSON string, hence the escaped
        // quotes.
        assertTrue(cmd(APP + "_pl_attribute_option", "category", "process_epc").contains("\"" + key + "\":\"[\\\"高\\\",\\\"低\\\"]\""));

        // the workspace's function shapes take it into use, under a title of their own
        String attrData = new JSONArray().fluentAdd(new JSONObject().fluentPut("id", key).fluentPut("name", "风险等级").fluentPut("isUse", true).fluentPut("sort", 1)).toJSONString();
        assertTrue(cmd(APP + "_pl_manage_method_more_attr_config_save", "wsId", ws, "methodId", "process.epc", "type", "shape", "shapeName", "function",
                "attrData", attrData).contains("\"result\":\"ok\""));
        // Renames the attribute for this workspace only, and the use config below then shows the
        // new name.
        cmd(APP + "_pl_manage_method_attr_file_and_shape_update", "wsId", ws, "methodId", "process.epc", "type", "shape", "attrId", key,
                "newTitle", "风险", "orderIndex", "1");
        String used = cmd(APP + "_pl_manage_method_shape_more_attr_config_query", "wsId", ws, "methodId", "process.epc", "shapeName", "function");
        assertTrue(used.contains("{\"isUse\":true,\"name\":\"风险\",\"id\":\"" + key + "\""), used);
        assertTrue(cmd(APP + "_pl_manage_shape_config_attr_tree_query", "wsId", ws, "methodId", "process.epc", "shapeId", "function").contains("\"id\":\"" + key + "\""));
        assertTrue(cmd(APP + "_pl_more_attribute", "type", "1", "wsId", ws, "uuid", id, "processDefId", "", "shapeName", "function",
                "category", "process_epc", "defaultCategory", "process_epc").contains("\"key\":\"" + key + "\""));
        // the shape display's attribute picker marks the attributes that the workspace's shape uses
        assertTrue(cmd(APP + "_pl_more_attribute", "type", "shapeConfigSelect", "wsId", ws, "uuid", id, "processDefId", "", "shapeName", "function",
                "category", "process_epc", "defaultCategory", "process.epc").contains("var selectIds = [\"" + key + "\"]"));
        String page = cmd(APP + "_pl_repository_designer", "uuid", id, "openType", "1");
        assertTrue(page.contains("\"key\":\"" + key + "\""), page);

        // Once removed from the method, the attribute disappears from the table and the options
        // alike.
        assertTrue(cmd(APP + "_pl_manage_method_attr_remove", "methodId", "process.epc", "attrId", key).contains("\"result\":\"ok\""));
        assertFalse(cmd(APP + "_pl_manage_method_attr_table_data_query", "wsId", ws, "methodId", "process.epc", "type", "shape").contains(key));
        assertFalse(cmd(APP + "_pl_attribute_option", "category", "process_epc").contains(key));
    }

    @Test
    void fileAttributesOfAMethodAreTakenIntoUseAndOrderedByAWorkspace() {
        String ws = ws();
        String owner = "owner" + System.nanoTime();
        String cycle = "cycle" + System.nanoTime();
        // Scope % is used for these two file attributes, unlike the function default.
        attribute(true, owner, "string", "", "%");
        attribute(true, cycle, "string", "", "%");
        // Two file attributes in use, owner with sort 1 and cycle with sort 2.
        String data = new JSONArray().fluentAdd(new JSONObject().fluentPut("id", owner).fluentPut("name", "流程所有者").fluentPut("isUse", true).fluentPut("sort", 1))
                .fluentAdd(new JSONObject().fluentPut("id", cycle).fluentPut("name", "评审周期").fluentPut("isUse", true).fluentPut("sort", 2)).toJSONString();
        assertTrue(cmd(APP + "_pl_manage_method_more_attr_config_save", "wsId", ws, "methodId", "process.epc", "type", "file", "shapeName", "",
                "attrData", data).contains("\"result\":\"ok\""));
        // The sort update takes its order from the list, cycle first, and also renames owner.
        cmd(APP + "_pl_manage_method_attr_file_and_shape_sort_update", "wsId", ws, "methodId", "process.epc", "type", "file",
                "attrs", "[{\"id\":\"" + cycle + "\",\"newTitle\":\"评审周期\"},{\"id\":\"" + owner + "\",\"newTitle\":\"所有者\"}]");
        String used = cmd(APP + "_pl_manage_method_file_more_attr_config_query", "wsId", ws, "methodId", "process.epc");
        // The stored sort values are strings and follow the list: cycle 1, owner 2.
        assertTrue(used.contains("{\"isUse\":true,\"name\":\"所有者\",\"id\":\"" + owner + "\",\"sort\":\"2\"}")
                && used.contains("{\"isUse\":true,\"name\":\"评审周期\",\"id\":\"" + cycle + "\",\"sort\":\"1\"}"), used);
        // taken out of use again, it stays configured but unused
        cmd(APP + "_pl_manage_method_more_attr_config_save", "wsId", ws, "methodId", "process.epc", "type", "file", "shapeName", "",
                "attrData", JSONArray.parseArray(data).fluentSet(0, JSONArray.parseArray(data).getJSONObject(0).fluentPut("isUse", false)).toJSONString());
        assertTrue(cmd(APP + "_pl_manage_method_file_more_attr_config_query", "wsId", ws, "methodId", "process.epc").contains("{\"isUse\":false,\"name\":\"所有者\""));
        cmd(APP + "_pl_manage_method_attr_remove", "methodId", "process.epc", "attrId", owner);
        cmd(APP + "_pl_manage_method_attr_remove", "methodId", "process.epc", "attrId", cycle);
    }

    @Test
    void requiredAttributeInUseMustBeFilledBeforeTheModelPassesItsCheck() {
        String ws = ws();
        String id = process(ws, "采购流程", "s1", "收到申请", "s2", "审批申请");
        String key = "risk" + System.nanoTime();
        attribute(true, key, "string", "");
        // Makes the attribute required while it stays editable and valid.
        cmd(APP + "_pl_manage_method_attr_readonly_and_valid_update", "methodId", "process.epc", "key", key, "readonly", "false",
                "isValid", "true", "isRequired", "true");
        // The workspace's function shapes must use the attribute for the required check to apply
        // to them.
        cmd(APP + "_pl_manage_method_more_attr_config_save", "wsId", ws, "methodId", "process.epc", "type", "shape", "shapeName", "function",
                "attrData", new JSONArray().fluentAdd(new JSONObject().fluentPut("id", key).fluentPut("name", "风险等级").fluentPut("isUse", true).fluentPut("sort", 1)).toJSONString());
        // An empty value fails the check, and the reply names the attribute and the shape by its
        // text.
        String check = cmd(APP + "_repository_define_shape_attr_valid", "uuid", id, "define", define(key, ""));
        assertTrue(check.contains("校验未通过") && check.contains("\"attrId\":\"" + key + "\"") && check.contains("\"shapeName\":\"审批申请\""), check);
        assertTrue(cmd(APP + "_repository_define_shape_attr_valid", "uuid", id, "define", define(key, "高")).contains("\"result\":\"ok\""));
        cmd(APP + "_pl_manage_method_attr_remove", "methodId", "process.epc", "attrId", key);
    }

    /** a model whose function shape carries the attribute's value, as the designer keeps it */
    static String define(String key, String value) {
        // The value sits inside attributesJsonArray within dataAttributes, the form the check
        // reads it from.
        JSONArray attributes = new JSONArray().fluentAdd(new JSONObject().fluentPut("attributesJsonArray",
                new JSONArray().fluentAdd(new JSONObject().fluentPut("id", key).fluentPut("value", value))));
        JSONObject shape = new JSONObject().fluentPut("id", "s2").fluentPut("name", "function").fluentPut("text", "审批申请")
                .fluentPut("category", "process_epc").fluentPut("dataAttributes", attributes);
        // Only one function shape, s2, makes up the model.
        return new JSONObject().fluentPut("elements", new JSONObject().fluentPut("s2", shape)).toJSONString();
    }

    @Test
    void attributeKeysAreCheckedAndARelationStaysReadonly() {
        String key = "owner" + System.nanoTime();
        // Updating a key that does not exist is refused.
        assertTrue(attribute(false, key, "string", "").contains("属性代码[" + key + "]不存在"));
        assertTrue(attribute(true, key, "relation", DesignerModelJobsTest.REF).contains("\"result\":\"ok\""));
        // Creating the same key a second time is refused as a duplicate.
        assertTrue(attribute(true, key, "string", "").contains("属性代码[" + key + "]重复"));
        // A relation attribute cannot be made editable, so readonly false is refused.
        assertTrue(cmd(APP + "_pl_manage_method_attr_readonly_and_valid_update", "methodId", "process.epc", "key", key, "readonly", "false",
                "isValid", "true", "isRequired", "false").contains("关联类型限定[只读]"));
        // These flags are accepted and then read back from the full table below.
        cmd(APP + "_pl_manage_method_attr_readonly_and_valid_update", "methodId", "process.epc", "key", key, "readonly", "true",
                "isValid", "false", "isRequired", "true");
        JSONObject row = null;
        // Scans every attribute with type all and an empty wsId, keeping the last row whose key
        // matches.
        for (Object o : JSONObject.parseObject(cmd(APP + "_pl_manage_method_attr_table_data_query", "wsId", "", "methodId", "process.epc", "type", "all"))
                .getJSONArray("data")) {
            row = key.equals(((JSONObject) o).getString("key")) ? (JSONObject) o : row;
        }
        assertTrue(row.getBooleanValue("isRequired") && !row.getBooleanValue("isValid") && row.getBooleanValue("readonly"), String.valueOf(row));
        cmd(APP + "_pl_manage_method_attr_remove", "methodId", "process.epc", "attrId", key);
    }

    @Test
    void shapeDisplayConfiguredForAWorkspaceIsDrawnByItsDesigner() {
        String ws = ws();
        String id = process(ws, "采购流程", "s1", "收到申请", "s2", "审批申请");
        String config = "[{\"type\":\"text\",\"horizontal\":\"center\",\"verity\":\"top\",\"showType\":\"attribute\",\"key\":\"number\",\"attrName\":\"编号\"}]";
        // a row of the shape that the cache lacks (as a restored backup's rows) is replaced too
        update("INSERT INTO APP_ACT_COE_PAL_SHAPE_CONFIG (ID, WSID, METHODID, SHAPEID, ATTRIBUTE, ORDERINDEX) VALUES (RANDOM_UUID(), ?, 'process.epc', 'function', '{}', 1)", ws);
        assertTrue(cmd(APP + "_pl_manage_shape_config_save", "wsId", ws, "methodId", "process.epc", "shapeId", "function", "data", config).contains("\"result\":\"ok\""));
        JSONArray saved = JSONObject.parseObject(cmd(APP + "_pl_manage_shape_config_query", "wsId", ws, "methodId", "process.epc", "shapeId", "function"))
                .getJSONArray("data");
        assertEquals(1, saved.size());
        // One row in the table shows the save replaced the pre-inserted row instead of adding
        // beside it.
        assertEquals("1", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_SHAPE_CONFIG WHERE WSID=? AND SHAPEID='function'", ws));
        // The saved item's attribute field is a JSON string whose key is number.
        assertEquals("number", JSONObject.parseObject(saved.getJSONObject(0).getString("attribute")).getString("key"));
        String page = cmd(APP + "_pl_repository_designer", "uuid", id, "openType", "1");
        // The designer page carries the config for function shapes under commonShapeConfig.
        assertTrue(page.contains("\"commonShapeConfig\":{\"function\":[{"), page);

        // The dialog page embeds the given config unchanged in a script variable.
        assertTrue(cmd(APP + "_pl_manage_shape_config_dialog_page", "wsId", ws, "type", "common", "shapeId", "function", "category", "process_epc",
                "defaultCategory", "process_epc", "commonShapeConfig", config).contains("var commonShapeConfig = " + config + ";"));
        assertTrue(cmd(APP + "_pl_manage_shape_config_update_dialog_page", "wsId", ws, "shapeId", "function", "category", "process_epc",
                "defaultCategory", "process_epc", "horVerArray", "", "type", "text", "horizontal", "left", "verity", "top", "showType", "text",
                "textContent", "审批", "key", "", "attrName", "", "isShowAttrName", "false", "iconContent", "").contains("\"horizontal\":\"left\""));
        // The choices for showType are text, attribute and icon.
        assertTrue(cmd(APP + "_pl_manage_shape_config_update_select_content").contains("\"showTypes\":[\"text\",\"attribute\",\"icon\"]"));
    }

    /** a shape's display configured as an icon carries that icon in what the model's picture draws */
    @Test
    void iconDisplayCarriesItsIcon() {
        String id = process(ws(), "图标流程", "s1", "收到申请", "s2", "审批申请");
        // A define whose function shape has an icon display config in its dataAttributes.
        String define = "{\"elements\":{\"s2\":{\"name\":\"function\",\"category\":\"process_epc\",\"dataAttributes\":[{\"dataShowConfig\":{\"config\":"
                + "[{\"horizontal\":\"right\",\"verity\":\"top\",\"showType\":\"icon\",\"iconContent\":\"shape_attribute.png\"}]}}]}}}";
        // Calls the shape API directly and walks to the first entry of the value array it adds to
        // the display config.
        JSONObject value = JSONObject.parseObject(CoeDesignerShapeAPIManager.getInstance().updateShapeConfig(id, define)).getJSONObject("elements")
                .getJSONObject("s2").getJSONArray("dataAttributes").getJSONObject(0).getJSONObject("dataShowConfig").getJSONArray("value").getJSONObject(0);
        // The entry's icon is taken from the config's iconContent.
        assertEquals("shape_attribute.png", value.getString("icon"), value.toJSONString());
    }

    /** a shape's svg icon is labelled as svg in its data URI, a png one as png */
    @Test
    void iconDataUriCarriesItsImageType() throws Exception {
        // Both icons are written to a new temporary folder.
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("icons");
        java.nio.file.Path svg = java.nio.file.Files.writeString(dir.resolve("task.svg"), "<svg xmlns=\"http://www.w3.org/2000/svg\"/>");
        java.nio.file.Path png = java.nio.file.Files.write(dir.resolve("task.png"), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // Only the data URI's prefix is checked, with svg for the svg file and png for the png
        // one.
        assertTrue(CoeDesignerImageUtil.convertCommonImageToBase64(svg.toFile()).startsWith("data:image/svg+xml;base64,"));
        assertTrue(CoeDesignerImageUtil.convertCommonImageToBase64(png.toFile()).startsWith("data:image/png;base64,"));
    }
}
