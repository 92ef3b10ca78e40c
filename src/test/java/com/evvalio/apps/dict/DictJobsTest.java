/*
 * Calls jobs of the dictionary app through the host, mostly by aslp and cmd, and checks replies
 * and the rows they leave. Most tests first import their own dictionary through importDict, which
 * builds one kvDict entry from compact item strings. bindId then finds that dictionary's bind id
 * in BO_ACT_DICT_KV_MAIN, which the tests pass as a process instance id, as processInstId and as
 * the bind id of item rows. Several tests change rows by plain SQL to see whether a reply comes
 * from the cache or from the tables.
 */
package com.evvalio.apps.dict;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.event.StartEvent;
import com.evvalio.apps.dict.event.UpgradeEvent;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static com.evvalio.host.HostTestSupport.aslp;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.sid;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job of the dictionary app, through the host as the browser or another app calls it. */
class DictJobsTest {
    /**
     * Application id used for aslp addresses, as the owning app of most imported dictionaries and
     * in command names.
     */
    static final String APP = "com.evvalio.apps.dict";
    /**
     * Process definition id passed as processDefId to the meta save command and used to create a
     * bare instance.
     */
    static final String PDEF = "obj_f4af5739f9334c88aeb3eff76c05a949";

    /** importDict of one dictionary; items are "itemNo,cnName[,pNo]" */
    static String importDict(String action, String dictKey, String appId, int isCache, int isTree, String meta, String... items) {
        // Each item string is split on commas, so a name must not hold a comma. For "101,上海,1"
        // this gives itemNo 101, cnName 上海 and pNo 1; without a third field pNo is empty.
        JSONArray list = new JSONArray();
        for (int i = 0; i < items.length; i++) {
            String[] f = items[i].split(",");
            // enName is cnName plus "_en" and extText1 repeats cnName, which later asserts rely
            // on; orderIndex is the item's position, starting at 0.
            list.add(new JSONObject().fluentPut("itemNo", f[0]).fluentPut("cnName", f[1]).fluentPut("enName", f[1] + "_en")
                    .fluentPut("pNo", f.length > 2 ? f[2] : "").fluentPut("isActive", 1).fluentPut("orderIndex", i).fluentPut("isSys", 1)
                    .fluentPut("isLeaf", 0).fluentPut("extText1", f[1]).fluentPut("extDate1", "").fluentPut("extDate2", ""));
        }
        // meta must be JSON object text, since it is parsed here; isSys is always 1.
        JSONObject d = new JSONObject().fluentPut("dictKey", dictKey).fluentPut("dictName", dictKey).fluentPut("appId", appId)
                .fluentPut("isCache", isCache).fluentPut("isSys", 1).fluentPut("isTree", isTree).fluentPut("dictMeta", JSON.parseObject(meta))
                .fluentPut("componentSetting", "").fluentPut("items", list);
        // The one dictionary is wrapped in a kvDict array, and the aslp reply is returned
        // unparsed.
        return aslp("aslp://" + APP + "/importDict", "action", action, "data", new JSONObject().fluentPut("kvDict", new JSONArray().fluentAdd(d)).toJSONString());
    }

    /**
     * Returns the BINDID that the import stored for the key.
     */
    static String bindId(String dictKey) {
        return sql("SELECT BINDID FROM BO_ACT_DICT_KV_MAIN WHERE DICTKEY=?", dictKey);
    }

    /**
     * Calls a job of this app by name; params alternate names and values.
     */
    static String call(String name, String... params) {
        return aslp("aslp://" + APP + "/" + name, params);
    }

    @Test
    void importDictAnswersThroughValueOfKVAndDictValue() {
        // The reply counts two imported items, and two item rows carry the dictionary's bind id.
        assertTrue(importDict("install", "dict.sex", APP, 1, 0, "{}", "M,男", "F,女").contains("\"count\":2"));
        assertEquals("2", sql("SELECT COUNT(*) FROM BO_ACT_DICT_KV_ITEM WHERE DICTKEY='dict.sex' AND BINDID=?", bindId("dict.sex")));
        // The process row under the bind id must have been created by admin.
        assertEquals("admin", sql("SELECT CREATEUSER FROM WFC_PROCESS WHERE ID=?", bindId("dict.sex")));
        assertTrue(call("valueOfKV", "dictKey", "dict.sex", "itemNo", "F").contains("\"name\":\"女\""));
        // With lang en, valueOfKV answers the enName that importDict built, 女_en.
        assertTrue(call("valueOfKV", "dictKey", "dict.sex", "itemNo", "F", "lang", "en").contains("\"name\":\"女_en\""));
        // The script's first @dictValue gives the Chinese name and the one with ENNAME the English
        // name, giving 性别:女/女_en.
        assertEquals("性别:女/女_en", SDK.getRuleAPI().executeAtScript("性别:@dictValue(dict.sex,F)/@dictValue(dict.sex,F,ENNAME)", UserContext.fromUID("admin")));
    }

    @Test
    void importDictTakesANullCategory() {
        // dictCategory is sent as JSON null, and the dictionary has no items.
        String r = call("importDict", "action", "install", "data", "{\"kvDict\":[{\"dictKey\":\"dict.cat\",\"dictName\":\"cat\",\"appId\":\"" + APP
                + "\",\"dictCategory\":null,\"isCache\":0,\"isSys\":1,\"isTree\":0,\"items\":[]}]}");
        assertTrue(r.contains("\"result\":\"ok\""), r);
        // The category column is expected to read back as an empty string.
        assertEquals("", sql("SELECT DICTCATEGORY FROM BO_ACT_DICT_KV_MAIN WHERE DICTKEY='dict.cat'"));
    }

    @Test
    void metaSaveCommandStoresMetaAndRefreshesCache() {
        importDict("install", "dict.meta", APP, 0, 0, "{}", "A,甲");
        // Enables EXTTEXT1 with a title and an order index of 10.
        String meta = "{\"optionsSet\":{\"EXTTEXT1\":{\"enabled\":true,\"title\":\"简称\",\"control\":\"\",\"orderIndex\":10}}}";
        // The bind id serves as processInstId and the main row's ID as boId.
        String r = cmd("com.evvalio.apps.dict_meta_save", "processInstId", bindId("dict.meta"), "processDefId", PDEF,
                "boId", sql("SELECT ID FROM BO_ACT_DICT_KV_MAIN WHERE DICTKEY='dict.meta'"), "dictMeta", meta, "componentSetting", "{}");
        assertTrue(r.contains("保存成功"), r);
        // The stored meta must equal the sent text exactly.
        assertEquals(meta, sql("SELECT DICTMETA FROM BO_ACT_DICT_KV_MAIN WHERE DICTKEY='dict.meta'"));
        // After the save, EXTTEXT1 comes right after ITEMNO, CNNAME and ORDERINDEX in the field
        // list.
        assertTrue(call("queryKVTableField", "dictKey", "dict.meta").contains("[\"ITEMNO\",\"CNNAME\",\"ORDERINDEX\",\"EXTTEXT1\","));
        // EXTTEXT1 holds 甲 because importDict copies cnName into extText1.
        assertTrue(call("queryKVData", "dictKey", "dict.meta").contains("\"EXTTEXT1\":\"甲\""));
    }

    @Test
    void itemCascadeAnswersTheParentOfATreeItem() {
        // A tree dictionary with code rule 9-99: item 1 and item 101 whose pNo is 1.
        importDict("install", "dict.area", APP, 0, 1, "{\"codeRule\":\"9-99\"}", "1,华东", "101,上海,1");
        // 102 was never imported, yet the test expects parent 1, the item sharing its first digit.
        assertTrue(cmd("com.evvalio.apps.dict_item_cascade", "processInstId", bindId("dict.area"), "itemNO", "102").contains("\"result\":\"ok\",\"msg\":\"\",\"data\":{\"PNO\":\"1\"}"));
        // 301 starts with 3, which matches no imported item, so the reply is an error.
        assertTrue(cmd("com.evvalio.apps.dict_item_cascade", "processInstId", bindId("dict.area"), "itemNO", "301").contains("\"result\":\"error\""));
    }

    @Test
    void redirectUrlOpensTheDictionaryForm() {
        importDict("install", "dict.form", APP, 0, 0, "{}", "X,某");
        String page = cmd("com.evvalio.apps.dict_redirect_url", "dictKey", "dict.form");
        // The form page must show the refresh button, the item's name in a cell and the dictionary
        // key in a read-only input.
        assertTrue(page.contains("<button type=\"button\">刷新缓存</button>") && page.contains("<td>某</td>") && page.contains("value=\"dict.form\" readonly"), page);
    }

    @Test
    void configPageShowsTheDecodedConfig() {
        // The config holds a < and > so the page's escaping can be checked.
        String config = Base64.getEncoder().encodeToString("{\"a\":\"<b>\"}".getBytes(StandardCharsets.UTF_8));
        String page = cmd("com.evvalio.apps.dict_meta_config_page", "uiId", "awsui-textbox", "appId", APP, "fieldName", "EXTTEXT1", "config", config);
        // The page must show the config Base64-decoded and HTML-escaped inside its textarea.
        assertTrue(page.contains(">{&quot;a&quot;:&quot;&lt;b&gt;&quot;}</textarea>") && page.contains("value=\"awsui-textbox\""), page);
    }

    @Test
    void queryKVDictListsByAppAndByUserRights() {
        importDict("install", "dict.list", APP, 0, 0, "{\"codeRule\":\"\"}", "A,甲");
        assertTrue(call("queryKVDict", "appId", APP, "dictKey", "dict.list").contains("\"dictKey\":\"dict.list\""));
        // Before any access row exists, admin's list must not hold the new dictionary.
        assertFalse(call("queryKVDictByUser", "uid", "admin").contains("dict.list"));
        // Grants admin access to the dictionary's bind id under resource type platform.dict.form
        // with access mode 1.
        update("INSERT INTO SYS_AC (ID, RESOURCETYPE, RESOURCEID, ASSIGNMENTID, ACCESSMODE) VALUES ('dict.ac1', 'platform.dict.form', ?, 'admin', 1)", bindId("dict.list"));
        assertTrue(call("queryKVDictByUser", "uid", "admin").contains("\"dictKey\":\"dict.list\""));
    }

    @Test
    void queryKVDictOfAnAppListsTheDictionariesOfTheAppsItRequires() {
        // The dictionary belongs to the coe.pal app, not to the one queried below.
        importDict("install", "dict.req", "com.evvalio.apps.coe.pal", 0, 0, "{}", "A,甲");
        // Querying the batch app must still list it, as the test name states.
        assertTrue(call("queryKVDict", "appId", "com.evvalio.apps.coe.pal.batch").contains("\"dictKey\":\"dict.req\""));
        // An app id with no dictionaries gives an empty list.
        assertTrue(call("queryKVDict", "appId", "dict.none.app").contains("\"list\":[]"));
    }

    @Test
    void queryKVDataFiltersTheCachedItems() {
        // isCache 1, so the filter is applied to cached items.
        importDict("install", "dict.data", APP, 1, 0, "{}", "A,甲", "B,乙");
        String r = call("queryKVData", "dictKey", "dict.data", "filter", "[{\"filter\":\"ITEMNO\",\"filterCondition\":\"=\",\"filterValue\":\"B\"}]");
        assertTrue(r.contains("\"NAME\":\"乙\"") && !r.contains("甲"), r);
    }

    @Test
    void queryKVDataOfTheCacheMatchesNumbersAndWholeListItems() {
        importDict("install", "dict.num", APP, 1, 0, "{}", "1,甲", "2,乙", "12,丙");
        // orderIndex is the item's position, so 甲 has 0, 乙 1 and 丙 2; only 乙 matches 1, and 12 (丙)
        // must not match through its digit 1.
        String r = call("queryKVData", "dictKey", "dict.num", "filter", "[{\"filter\":\"ORDERINDEX\",\"filterCondition\":\"=\",\"filterValue\":\"1\"}]");
        assertTrue(r.contains("乙") && !r.contains("甲") && !r.contains("丙"), r);
        // The in list (12,13) must match 12 as a whole item, not the items 1 or 2 that its text
        // contains.
        r = call("queryKVData", "dictKey", "dict.num", "filter", "[{\"filter\":\"ITEMNO\",\"filterCondition\":\"in\",\"filterValue\":\"(12,13)\"}]");
        assertTrue(r.contains("丙") && !r.contains("甲") && !r.contains("乙"), r);
    }

    @Test
    void exportedDictionaryImportsBackOverItsSystemItems() {
        importDict("install", "dict.exp", APP, 0, 0, "{}", "A,甲");
        JSONObject dict = JSON.parseObject(call("exportDict")).getJSONObject("data").getJSONObject("dict");
        // The export holds every dictionary; only dict.exp is kept so the upgrade touches just it.
        dict.getJSONArray("kvDict").removeIf(o -> !"dict.exp".equals(((JSONObject) o).getString("dictKey")));
        JSONObject item = dict.getJSONArray("kvDict").getJSONObject(0).getJSONArray("items").getJSONObject(0);
        assertEquals("甲", item.getString("cnName"));
        item.put("cnName", "改");
        // The changed name is imported back with action upgrade.
        String r = call("importDict", "action", "upgrade", "data", dict.toJSONString());
        // The reply counts 0, yet the next assert expects the stored name to be changed.
        assertTrue(r.contains("\"count\":0"), r);
        assertEquals("改", sql("SELECT CNNAME FROM BO_ACT_DICT_KV_ITEM WHERE DICTKEY='dict.exp'"));
    }

    @Test
    void removeKVDictDeletesTheAppsDictionaries() {
        // Owned by dict.test.app, so removeKVDict for that app covers it; isCache 1 puts it in the
        // cache.
        importDict("install", "dict.rm", "dict.test.app", 1, 0, "{}", "A,甲");
        // The bind id is read before removal, since the main row it comes from is then gone.
        String bind = bindId("dict.rm");
        // A menu entry whose link opens this dictionary's form; removal is expected to delete it
        // too.
        update("INSERT INTO SYS_NAV_FUNCTION (ID, FUNCTIONNAME, LINKURL) VALUES ('dict.nav.rm', 'rm', './w?sid=@sid&cmd=com.evvalio.apps.dict_redirect_url&dictKey=dict.rm')");
        assertTrue(call("removeKVDict", "appId", "dict.test.app").contains("\"result\":\"ok\""));
        assertEquals("0", sql("SELECT COUNT(*) FROM BO_ACT_DICT_KV_ITEM WHERE BINDID=?", bind));
        assertEquals("0", sql("SELECT COUNT(*) FROM WFC_PROCESS WHERE ID=?", bind));
        assertEquals("0", sql("SELECT COUNT(*) FROM SYS_NAV_FUNCTION WHERE ID='dict.nav.rm'"));
        // After removal valueOfKV answers an empty name, so the cached entry is gone as well.
        assertTrue(call("valueOfKV", "dictKey", "dict.rm", "itemNo", "A").contains("\"name\":\"\""));
        assertTrue(call("queryKVData", "dictKey", "dict.rm").contains("\"items\":[]"));
    }

    @Test
    void removingAnInstanceThatHoldsNoDictionary() {
        // A bare instance of the dictionary process with no dictionary rows behind it.
        String id = SDK.getProcessAPI().createBOProcessInstance(PDEF, "admin", "新建字典").getId();
        // Deleting it must still succeed and leave no process row.
        assertTrue(SDK.getProcessAPI().deleteById(id, "admin"));
        assertEquals("0", sql("SELECT COUNT(*) FROM WFC_PROCESS WHERE ID=?", id));
    }

    @Test
    void addOnPageListsTheDictionaries() {
        importDict("install", "dict.addon", APP, 0, 0, "{}", "A,甲");
        // The add-on page is fetched with the session id from sid and must list the dictionary key
        // in a cell.
        assertTrue(get("/r/addon?sid=" + sid() + "&appId=" + APP).contains("<td>dict.addon</td>"));
    }

    @Test
    void cachesServeUntilTheRefreshButton() throws Exception {
        importDict("install", "dict.cache", APP, 1, 0, "{}", "A,甲");
        // Changes the name only in the table, bypassing the cache.
        update("UPDATE BO_ACT_DICT_KV_ITEM SET CNNAME='新' WHERE DICTKEY='dict.cache'");
        // The cached dictionary still answers the old name.
        assertTrue(call("valueOfKV", "dictKey", "dict.cache", "itemNo", "A").contains("\"name\":\"甲\""));
        // Runs the form's refresh button on the dictionary's instance as admin.
        String r = FormEngine.runButton(UserContext.fromUID("admin"), SDK.getProcessAPI().getInstanceById(bindId("dict.cache")), "刷新缓存");
        // The reply reports one refreshed cache.
        assertTrue(r.contains("缓存已刷新[1个]"), r);
        assertTrue(call("valueOfKV", "dictKey", "dict.cache", "itemNo", "A").contains("\"name\":\"新\""));
    }

    @Test
    void upgradeFillsAddressPinyinAndStartRestoresComponentSetting() {
        // Only the key GB.ADDR gets the pinyin fill checked below.
        importDict("install", "GB.ADDR", APP, 0, 0, "{}", "31,上海");
        // After the upgrade event, EXTTEXT5 of item 31 must hold shanghai.
        new UpgradeEvent().after(SDK.getAppAPI().getAppContext(APP));
        assertEquals("shanghai", sql("SELECT EXTTEXT5 FROM BO_ACT_DICT_KV_ITEM WHERE DICTKEY='GB.ADDR'"));
        // A component setting written by plain SQL, which the cache has not seen.
        update("UPDATE BO_ACT_DICT_KV_MAIN SET COMPONENTSETTING='{\"EXTTEXT1\":{}}' WHERE DICTKEY='GB.ADDR'");
        // After the start event, the cached model of the dictionary must carry the setting written
        // by SQL.
        new StartEvent().after(SDK.getAppAPI().getAppContext(APP));
        assertEquals("{\"EXTTEXT1\":{}}", KVDictCache.getModelByBindId(bindId("GB.ADDR")).getComponentSetting());
    }
}
