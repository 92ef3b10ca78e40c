/*
 * Checks the dictionary's rules by importing small dictionaries through the helpers of
 * DictJobsTest, then reading the results in three ways: the text an import or service call
 * returns, SQL on the item and main tables, and the HTML of forms opened or toolbar buttons run on
 * a process instance. Each dictionary is bound to a process instance whose id is its bindId, so
 * forms and buttons are run on that instance. Every test uses its own dictKey, so tests share no
 * dictionary rows. The one test that changes the shared BO cache resets it in a finally block.
 */
package com.evvalio.apps.dict;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import org.junit.jupiter.api.Test;

import static com.evvalio.apps.dict.DictJobsTest.APP;
import static com.evvalio.apps.dict.DictJobsTest.bindId;
import static com.evvalio.apps.dict.DictJobsTest.call;
import static com.evvalio.apps.dict.DictJobsTest.importDict;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules of the dictionary's form events and the checks its commands and services make. */
class DictRulesTest {
    /**
     * Looks up the process instance bound to the dictionary, which the form engine needs to open
     * the dictionary's forms and run its buttons.
     */
    static ProcessInstance instance(String dictKey) {
        return SDK.getProcessAPI().getInstanceById(bindId(dictKey));
    }

    @Test
    void itemCodesFollowTheCodeRule() {
        // Under rule 9-99 these tests treat the first level as one digit and the second as two
        // more, so a valid code has one or three digits.
        importDict("install", "dict.rule", APP, 0, 1, "{\"codeRule\":\"9-99\"}", "1,甲");
        // 1000 has four digits, which fits no level of 9-99, so the upgrade is refused with the
        // code rule in the message.
        assertTrue(importDict("upgrade", "dict.rule", APP, 0, 1, "{\"codeRule\":\"9-99\"}", "1000,乙,1").contains("代码不符合编码规则:9-99"));
        // 205 is a second-level code, but its first-level parent 2 was never created, so it is
        // refused as skipping a level.
        assertTrue(importDict("upgrade", "dict.rule", APP, 0, 1, "{\"codeRule\":\"9-99\"}", "205,丙").contains("不允许越级创建节点"));
        // 102 is 1 plus the two digits 02 and names 1 as parent, so it is accepted and counted
        // once.
        assertTrue(importDict("upgrade", "dict.rule", APP, 0, 1, "{\"codeRule\":\"9-99\"}", "102,戊,1").contains("\"count\":1"));
        // Adding 102 under 1 turns 1 into a branch: ordered by code, the leaf flags read 0 for 1
        // and 1 for 102. The refused codes left no rows.
        assertEquals("0,1", sql("SELECT GROUP_CONCAT(ISLEAF ORDER BY ITEMNO) FROM BO_ACT_DICT_KV_ITEM WHERE DICTKEY='dict.rule'"));
        // Without a code rule the import still checks symbols: the underscore in a_b is refused,
        // because only '-' may appear.
        assertTrue(importDict("install", "dict.sym", APP, 0, 0, "{}", "a_b,丁").contains("代码不允许出现除-外的任何符号"));
    }

    @Test
    void removingATreeItemRemovesItsChildren() {
        // Rule 9-9-9 gives the chain 1 > 11 > 111 plus a second root, 2.
        importDict("install", "dict.tree", APP, 1, 1, "{\"codeRule\":\"9-9-9\"}", "1,甲", "11,乙,1", "111,丙,11", "2,丁");
        // The item is removed through the BO API, and the assertions below expect 11 and 111 to go
        // with 1, leaving only 2.
        SDK.getBOAPI().remove("BO_ACT_DICT_KV_ITEM", sql("SELECT ID FROM BO_ACT_DICT_KV_ITEM WHERE DICTKEY='dict.tree' AND ITEMNO='1'"));
        assertEquals("2", sql("SELECT GROUP_CONCAT(ITEMNO) FROM BO_ACT_DICT_KV_ITEM WHERE DICTKEY='dict.tree'"));
        // The query service must agree with the table: 丁 (item 2) is still listed and 乙 (item 11)
        // is not.
        String r = call("queryKVData", "dictKey", "dict.tree");
        assertTrue(r.contains("丁") && !r.contains("乙"), r);
    }

    @Test
    void newItemFormOfATreeProposesTheNextCode() {
        importDict("install", "dict.next", APP, 0, 1, "{\"codeRule\":\"9-99\"}", "1,甲", "101,乙,1");
        // 1 already has the child 101, so the new item form should propose 102, the next code on
        // that level, with 1 checked as the parent.
        String page = FormEngine.openForm(UserContext.fromUID("admin"), instance("dict.next"), "BO_ACT_DICT_KV_ITEM", null);
        assertTrue(page.contains("id=\"ITEMNO\" name=\"ITEMNO\" value=\"102\"") && page.contains("value=\"1\" checked"), page);
    }

    @Test
    void singleLevelRuleAndLeadingZerosInTheProposedCode() {
        // A one-level rule accepts a code with a leading zero.
        assertTrue(importDict("install", "dict.one", APP, 0, 1, "{\"codeRule\":\"99\"}", "01,甲").contains("\"count\":1"));
        // Under 999-9, 0011 is the parent 001 plus one digit.
        importDict("install", "dict.pad", APP, 0, 1, "{\"codeRule\":\"999-9\"}", "001,甲", "0011,乙,001");
        String page = FormEngine.openForm(UserContext.fromUID("admin"), instance("dict.pad"), "BO_ACT_DICT_KV_ITEM", null);
        // The proposed next code is 0012: the increment keeps the four-digit width with its
        // leading zeros, rather than giving 12.
        assertTrue(page.contains("id=\"ITEMNO\" name=\"ITEMNO\" value=\"0012\""), page);
    }

    @Test
    void formRightsFollowTheAccessControl() {
        // dictuser is created with no grant on this dictionary.
        importDict("install", "dict.acl", APP, 0, 0, "{}", "A,甲");
        update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID) VALUES ('dict.u1', 'dictuser', '字典用户', 'd1')");
        String page = FormEngine.openForm(UserContext.fromUID("dictuser"), instance("dict.acl"), "BO_ACT_DICT_KV_MAIN", null);
        // Without a grant the main form opens with no buttons, the key field read-only and no
        // delete action.
        assertTrue(!page.contains("<button") && page.contains("value=\"dict.acl\" readonly") && !page.contains("删除"), page);
        // An access row of type platform.dict.form on this dictionary's bindId, assigned to
        // dictuser, gives him the toolbar with its refresh-cache button and the delete action.
        update("INSERT INTO SYS_AC (ID, RESOURCETYPE, RESOURCEID, ASSIGNMENTID, ACCESSMODE) VALUES ('dict.ac2', 'platform.dict.form', ?, 'dictuser', 1)", bindId("dict.acl"));
        page = FormEngine.openForm(UserContext.fromUID("dictuser"), instance("dict.acl"), "BO_ACT_DICT_KV_MAIN", null);
        assertTrue(page.contains("<div class=\"toolbar\"><button type=\"button\">刷新缓存</button></div>") && page.contains("删除"), page);
    }

    @Test
    void renamingADictionaryMovesItsItemsAndNavigation() {
        importDict("install", "dict.old", APP, 0, 0, "{}", "A,甲");
        // The navigation link carries the old key, so the test can check that the rename rewrites
        // it.
        update("INSERT INTO SYS_NAV_FUNCTION (ID, FUNCTIONNAME, LINKURL) VALUES ('dict.nav.old', 'old', './w?sid=@sid&cmd=com.evvalio.apps.dict_redirect_url&dictKey=dict.old')");
        com.evvalio.bpms.bo.engine.BO main = SDK.getBOAPI().query("BO_ACT_DICT_KV_MAIN").detailByBindId(bindId("dict.old"));
        // Changing DICTKEY on the main record is the rename. The assertions expect the items under
        // the same bindId, the navigation link and the value service to use the new key.
        SDK.getBOAPI().update("BO_ACT_DICT_KV_MAIN", main.set("DICTKEY", "dict.new"));
        assertEquals("dict.new", sql("SELECT DICTKEY FROM BO_ACT_DICT_KV_ITEM WHERE BINDID=?", main.getBindId()));
        assertTrue(sql("SELECT LINKURL FROM SYS_NAV_FUNCTION WHERE ID='dict.nav.old'").endsWith("dictKey=dict.new"));
        assertTrue(call("valueOfKV", "dictKey", "dict.new", "itemNo", "A").contains("甲"));
    }

    @Test
    void toolbarButtonsOfTheDictionaryForm() throws Exception {
        importDict("install", "dict.btn", APP, 0, 1, "{\"codeRule\":\"9-99\"}", "1,甲");
        UserContext admin = UserContext.fromUID("admin");
        ProcessInstance pi = instance("dict.btn");
        // No field refers to dict.btn yet, so the usage button reports no usage.
        assertTrue(FormEngine.runButton(admin, pi, "使用情况").contains("暂无使用场景"));
        // Points field EXTTEXT9 of the item BO at dict.btn through its component setting. BOCache
        // is shared by all tests, so the setting is cleared in finally.
        BOCache.getInstance().getBOItemModelByBOName("BO_ACT_DICT_KV_ITEM", "EXTTEXT9").setComponentSetting("{\"dataType\":\"dictKey\",\"dictKey\":\"dict.btn\"}");
        try {
            // With the field pointing at it, the usage list names the data dictionary together
            // with the storage model that refers to it.
            assertTrue(FormEngine.runButton(admin, pi, "使用情况").contains("<td>数据字典</td><td>存储模型</td>"));
        } finally {
            BOCache.getInstance().getBOItemModelByBOName("BO_ACT_DICT_KV_ITEM", "EXTTEXT9").setComponentSetting(null);
        }
        // Advanced options show the stored code rule 9-99 in its input.
        assertTrue(FormEngine.runButton(admin, pi, "高级选项").contains("name=\"codeRule\"id=\"codeRule\" style=\"width: 100%\" value=\"9-99\""));
        // The deploy wizard link carries dictKey=dict.btn URL-encoded inside another parameter,
        // and uses the key as the function name.
        assertTrue(FormEngine.runButton(admin, pi, "部署向导").contains("dictKey%3Ddict.btn&functionName=dict.btn"));
        // The rights button uses the process instance id as resourceId. This is the same bindId
        // that the access row in formRightsFollowTheAccessControl is keyed on.
        assertTrue(FormEngine.runButton(admin, pi, "维护权限").contains("\"resourceId\":\"" + pi.getId() + "\""));
    }

    @Test
    void rejectsUnknownOrInvalidInput() {
        // Every call here must fail with its own message, starting with a redirect for a key that
        // no dictionary has.
        assertTrue(cmd("com.evvalio.apps.dict_redirect_url", "dictKey", "dict.none").contains("基础字典[dict.none]未找到数据"));
        // Saving meta for a process instance and BO id that do not exist reports a failed save.
        assertTrue(cmd("com.evvalio.apps.dict_meta_save", "processInstId", "none", "boId", "none", "dictMeta", "{}").contains("保存失败"));
        // The import refuses the action remove, though install and upgrade pass.
        assertTrue(call("importDict", "action", "remove", "data", "{\"kvDict\":[{\"dictKey\":\"dict.x\",\"isCache\":0,\"isSys\":0,\"isTree\":0}]}").contains("无效的action参数"));
        importDict("install", "dict.filter", APP, 0, 0, "{}", "A,甲");
        // A filter on a column name the item table lacks is refused by name.
        assertTrue(call("queryKVData", "dictKey", "dict.filter", "filter", "[{\"filter\":\"NOSUCH\",\"filterCondition\":\"=\",\"filterValue\":\"1\"}]").contains("过滤字段名不正确"));
        // The filter value holds quotes and an OR clause. It must be matched as plain text, so no
        // row comes back and 甲 is absent.
        assertFalse(call("queryKVData", "dictKey", "dict.filter", "isActive", "false", "filter",
                "[{\"filter\":\"CNNAME\",\"filterCondition\":\"=\",\"filterValue\":\"' OR '1'='1\"}]").contains("甲"));
    }
}
