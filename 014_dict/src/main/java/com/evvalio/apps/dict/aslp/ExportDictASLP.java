/*
 * Exports as JSON every key/value dictionary whose APPID equals the calling app's id, each with
 * its item rows attached. call first reads the dictionary header rows through the BO API and then
 * checks that the caller may export. It then copies each header into a map and fetches its items
 * with a direct SQL query; ItemMapper turns each item row into a map with null text replaced by
 * empty strings. The result nests as dict, then kvDict, then a list of dictionaries, each holding
 * an items array ordered by ORDERINDEX.
 */
package com.evvalio.apps.dict.aslp;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextRequire;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 导出调用方应用的键值字典及其字典项数据
 */
public class ExportDictASLP implements ASLP {

    /**
     * 接口
     *
     * @param params Map<String , Object>参数映射表
     * @return ResponseObject
     */
    @Meta(parameter = "")
    public ResponseObject call(Map<String, Object> params) {
        // The calling app's context is read from the "caller" entry; if that entry is absent,
        // caller.getId() on the next statement throws NullPointerException.
        AppContext caller = (AppContext) params.get("caller");
        JSONObject data = new JSONObject();
        JSONArray dictJ = new JSONArray();
        // 导出AppId 数据
        List<BO> list = SDK.getBOAPI().query("BO_ACT_DICT_KV_MAIN", true).addQuery("APPID=", caller.getId()).list();
        // When the caller owns no dictionary, the permission check is skipped and the response is
        // {"dict": {}} with no kvDict key, so a missing kvDict means there was nothing to export.
        if (list != null && !list.isEmpty()) {
            // Export is allowed only if the caller declares a requirement on
            // com.evvalio.apps.dict or is that app itself. Otherwise AWSForbiddenException
            // stops the call before anything is built.
            boolean isReq = false;
            List<AppContextRequire> requires = caller.getRequires();
            if (requires != null) {
                for (AppContextRequire require : requires) {
                    // The match is on the exact app id string.
                    if (require.getAppId().equals("com.evvalio.apps.dict")) {
                        isReq = true;
                        break;
                    }
                }
            }
            // For example, the app com.evvalio.apps.dict passes even when it has no requires list,
            // while any other app whose requires list is null is rejected.
            if (!isReq && !caller.getId().equals("com.evvalio.apps.dict")) {
                throw new AWSForbiddenException("未设置该应用对com.evvalio.apps.dict的关联依赖，字典数据不允许执行导出操作");
            }
            List<Map<String, Object>> dictList = new ArrayList<Map<String, Object>>();
            // Each header row is copied into a plain map so the items array can be added to it
            // later; the map keys become the JSON field names of the export.
            for (BO bo : list) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("dictKey", bo.getString("DICTKEY"));
                item.put("dictName", bo.getString("DICTNAME"));
                item.put("dictMeta", bo.getString("DICTMETA"));
                // A null or empty category is exported as an empty string rather than omitted.
                item.put("dictCategory", UtilString.isNotEmpty(bo.getString("DICTCATEGORY")) ? bo.getString("DICTCATEGORY") : "");
                item.put("appId", bo.getString("APPID"));
                // The three flags are read as strings and parsed to int; a null or non-numeric
                // value makes Integer.parseInt throw NumberFormatException, which ends the whole
                // export.
                item.put("isCache", Integer.parseInt(bo.getString("ISCACHE")));
                item.put("isSys", Integer.parseInt(bo.getString("ISSYS")));
                item.put("isTree", Integer.parseInt(bo.getString("ISTREE")));
                item.put("memo", bo.getString("MEMO"));
                item.put("componentSetting", bo.getString("COMPONENTSETTING"));
                dictList.add(item);
            }
            //根据 dictkey 获取字典数据
            for(Map<String ,Object> dict : dictList){
                JSONArray itemJ = new JSONArray();
                // One query runs per dictionary, with the key bound as a parameter. Items come
                // back sorted ascending by ORDERINDEX, so items indexed 2, 0, 1 are exported in
                // the order 0, 1, 2.
                List<Map<String ,Object>> items = DBSql.query("SELECT * FROM BO_ACT_DICT_KV_ITEM WHERE DICTKEY=? ORDER BY ORDERINDEX ASC", new ItemMapper(),
                        new Object[] { dict.get("dictKey") });
                // A null or empty result leaves itemJ empty, so a dictionary without items is
                // still exported with an empty items array.
                if (items != null && !items.isEmpty()) {
                    for(Map<String ,Object> item : items){
                        itemJ.add(item);
                    }
                }
                // The items array goes into the same map built above, and that map is added to the
                // JSON array, so dictionary fields and items sit side by side.
                dict.put("items" , itemJ);
                dictJ.add(dict);
            }
            data.put("kvDict",dictJ);
        }
        // Unless an exception was thrown, the payload is wrapped under "dict", whether or not it
        // holds kvDict.
        return ResponseObject.newOkResponse().put("dict", data);
    }

    private class DictMapper implements RowMapper<Map<String, Object>> {
        @Override
        public Map<String, Object> mapRow(ResultSet rset, int rowNum) throws SQLException {
            Map<String, Object> item = new HashMap<String, Object>();
            String dictKey = rset.getString("DICTKEY");
            String dictName = rset.getString("DICTNAME");
            String dictMeta = rset.getString("DICTMETA");
            String dictCategory = rset.getString("DICTCATEGORY");
            String appId = rset.getString("APPID");
            int isCache = rset.getInt("ISCACHE");
            int isSys = rset.getInt("ISSYS");
            int isTree = rset.getInt("ISTREE");
            String memo = rset.getString("MEMO");
            if (dictKey == null) {
                dictKey = "";
            }
            if (dictMeta == null) {
                dictMeta = "";
            }
            if (appId == null) {
                appId = "";
            }

            if (memo == null) {
                memo = "";
            }
            item.put("dictKey", dictKey);
            item.put("dictName", dictName);
            item.put("dictMeta", dictMeta);
            item.put("dictCategory", UtilString.isNotEmpty(dictCategory) ? dictCategory : "");
            item.put("appId", appId);
            item.put("isCache", isCache);
            item.put("isSys", isSys);
            item.put("isTree", isTree);
            item.put("memo", memo);
            return item;
        }
    }

    /**
     * Turns one BO_ACT_DICT_KV_ITEM row into a map keyed by the export's camel-case field names.
     * Text and date values that are null become empty strings. Numeric columns come through getInt
     * and getDouble, which return 0 for SQL NULL.
     */
    private class ItemMapper implements RowMapper<Map<String, Object>>{
        @Override
        public Map<String, Object> mapRow(ResultSet rset, int rowNum) throws SQLException {
            Map<String, Object> item = new HashMap<String, Object>();
            String dictKey = rset.getString("DICTKEY");
            String itemNo = rset.getString("ITEMNO");
            String cnName = rset.getString("CNNAME");
            String enName = rset.getString("ENNAME");
            String big5Name = rset.getString("BIG5NAME");
            int isActive = rset.getInt("ISACTIVE");
            int orderIndex = rset.getInt("ORDERINDEX");
            int isSys = rset.getInt("ISSYS");
            int isLeaf = rset.getInt("ISLEAF");
            String pNo = rset.getString("PNO");
            String extText1 = rset.getString("EXTTEXT1");
            String extText2 = rset.getString("EXTTEXT2");
            String extText3 = rset.getString("EXTTEXT3");
            String extText4 = rset.getString("EXTTEXT4");
            String extText5 = rset.getString("EXTTEXT5");
            String extText6 = rset.getString("EXTTEXT6");
            String extText7 = rset.getString("EXTTEXT7");
            String extText8 = rset.getString("EXTTEXT8");
            String extText9 = rset.getString("EXTTEXT9");
            String extText10 = rset.getString("EXTTEXT10");
            int extInt1 = rset.getInt("EXTINT1");
            int extInt2 = rset.getInt("EXTINT2");
            int extInt3 = rset.getInt("EXTINT3");
            int extInt4 = rset.getInt("EXTINT4");
            int extInt5 = rset.getInt("EXTINT5");
            double extDouble1 = rset.getDouble("EXTDOUBLE1");
            double extDouble2 = rset.getDouble("EXTDOUBLE2");
            double extDouble3 = rset.getDouble("EXTDOUBLE3");
            // The null checks on extDate1 and extDate2 further down apply to the formatted
            // strings, not to the timestamps.
            String extDate1 = UtilDate.dateFormat(rset.getTimestamp("EXTDATE1"));
            String extDate2 = UtilDate.dateFormat(rset.getTimestamp("EXTDATE2"));
            // Replacing nulls keeps a non-null value under every key, so fastjson, which drops
            // null values by default, still writes all of these fields.
            if (pNo == null) {
                pNo = "";
            }
            if (extText1 == null) {
                extText1 = "";
            }
            if (extText2 == null) {
                extText2 = "";
            }
            if (extText3 == null) {
                extText3 = "";
            }
            if (extText4 == null) {
                extText4 = "";
            }
            if (extText5 == null) {
                extText5 = "";
            }
            if (extText6 == null) {
                extText6 = "";
            }
            if (extText7 == null) {
                extText7 = "";
            }
            if (extText8 == null) {
                extText8 = "";
            }
            if (extText9 == null) {
                extText9 = "";
            }
            if (extText10 == null) {
                extText10 = "";
            }
            if (extDate1 == null) {
                extDate1 = "";
            }
            if (extDate2 == null) {
                extDate2 = "";
            }
            if (dictKey == null) {
                dictKey = "";
            }
            if (itemNo == null) {
                itemNo = "";
            }
            if (cnName == null) {
                cnName = "";
            }
            if (enName == null) {
                enName = "";
            }
            if (big5Name == null) {
                big5Name = "";
            }
            // For example, a row with ITEMNO O1 and a NULL PNO yields itemNo "O1" and pNo "".
            item.put("dictKey", dictKey);
            item.put("itemNo", itemNo);
            item.put("cnName", cnName);
            item.put("enName", enName);
            item.put("big5Name", big5Name);
            item.put("isActive", isActive);
            item.put("orderIndex", orderIndex);
            item.put("isSys", isSys);
            item.put("isLeaf", isLeaf);
            item.put("pNo", pNo);
            item.put("extText1", extText1);
            item.put("extText2", extText2);
            item.put("extText3", extText3);
            item.put("extText4", extText4);
            item.put("extText5", extText5);
            item.put("extText6", extText6);
            item.put("extText7", extText7);
            item.put("extText8", extText8);
            item.put("extText9", extText9);
            item.put("extText10", extText10);
            item.put("extInt1", extInt1);
            item.put("extInt2", extInt2);
            item.put("extInt3", extInt3);
            item.put("extInt4", extInt4);
            item.put("extInt5", extInt5);
            item.put("extDouble1", extDouble1);
            item.put("extDouble2", extDouble2);
            item.put("extDouble3", extDouble3);
            item.put("extDate1", extDate1);
            item.put("extDate2", extDate2);
            return item;
        }
    }
}
