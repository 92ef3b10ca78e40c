package com.evvalio.apps.cc.rds;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.host.Host;
import com.evvalio.sdk.local.SDK;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import static com.evvalio.host.HostTestSupport.aslp;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.start;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job of the database connector, through the host as the browser or another app calls it. */
class RdsJobsTest {
    /**
     * The ASLP addresses use APP, and CMD is the prefix that job names are appended to, as in CMD
     * + "refresh".
     */
    static final String APP = "com.evvalio.apps.cc.connector.rds";
    static final String CMD = "com.evvalio.apps.cc.connector.rds_";

    /** a table with two rows and a jdbc connector on the host's own database */
    @BeforeAll
    static void dataSource() {
        // The host has to be running before any SQL is sent.
        start();
        // IF NOT EXISTS and the DELETE let reruns, and RdsRulesTest calling this again, start from
        // exactly these two rows. The tests rely on IDs 1 and 2 with ages 18 and 30.
        update("CREATE TABLE IF NOT EXISTS RDS_DEMO (ID INT PRIMARY KEY, NAME VARCHAR(64), AGE INT)");
        update("DELETE FROM RDS_DEMO");
        update("INSERT INTO RDS_DEMO (ID, NAME, AGE) VALUES (1, '张三', 18)");
        update("INSERT INTO RDS_DEMO (ID, NAME, AGE) VALUES (2, '李四', 30)");
        // The URL comes from the host's own setting, so the connector queries the same database
        // that holds RDS_DEMO.
        JSONObject conn = new JSONObject().fluentPut("driver", "org.h2.Driver").fluentPut("url", Host.setting("host.db.url", ""))
                .fluentPut("user", "sa").fluentPut("password", "");
        model("rds1", "jdbc", conn.toJSONString());
    }

    /** a record of the connection center */
    static void model(String id, String type, String properties) {
        // Deleting first lets a test redefine a model under the same id on every run.
        update("DELETE FROM SYS_CC_MODEL WHERE ID=?", id);
        update("INSERT INTO SYS_CC_MODEL (ID, CCTYPE, NAME, APPID, PROPERTIES) VALUES (?, ?, ?, ?, ?)", id, type, id, APP, properties);
    }

    /** the refresh command's answer for the SQL */
    static JSONObject refresh(String optype, String sql) {
        // OrderedField keeps the keys in the order of the SQL, for example [ID, NAME, AGE].
        return JSON.parseObject(cmd(CMD + "refresh", "connector", "rds1", "optype", optype, "sql", sql), Feature.OrderedField);
    }

    /**
     * a data service of the connector for the SQL, made from the refresh command's schemas as the designer saves it:
     * every field linked, the input fields required or not; the node can then be changed
     */
    static void dataService(String dsId, String optype, String sql, String required, Consumer<JSONObject> change) {
        JSONObject r = refresh(optype, sql);
        assertEquals("ok", r.getString("result"), r.toJSONString());
        JSONObject data = r.getJSONObject("data");
        JSONObject in = JSON.parseObject(RdsDsUtil.filterInSchema("", data.getString("inSchema")), Feature.OrderedField);
        // These maps are ordered, so the lines keep the order of the schema.
        JSONObject inLines = new JSONObject(true);
        in.getJSONObject("parameters").getJSONObject("properties").forEach((k, v) -> {
            ((JSONObject) v).put("required", required);
            // Each line maps a field path to the same path.
            inLines.put("parameters." + k, "parameters." + k);
        });
        JSONObject out = data.getJSONObject("outSchema");
        JSONObject result = out.getJSONObject("result").getJSONObject("properties");
        JSONObject outLines = new JSONObject(true);
        // A select's output nests its columns under result.rows.items. Otherwise the keys of
        // result itself are linked.
        if (result.containsKey("rows")) {
            result.getJSONObject("rows").getJSONObject("items").getJSONObject("properties").keySet().forEach(k -> outLines.put("result.rows." + k, "result.rows." + k));
        } else {
            result.keySet().forEach(k -> outLines.put("result." + k, "result." + k));
        }
        // Collection and paging start as true; a change can override them, as ds.single does with
        // collection false.
        JSONObject node = new JSONObject(true).fluentPut("optype", optype).fluentPut("connector", "rds1").fluentPut("sql", sql)
                .fluentPut("collection", true).fluentPut("paging", true)
                .fluentPut("fieldsForm", new JSONObject().fluentPut("tableName", data.getString("tableName")))
                .fluentPut("inSchema", in).fluentPut("inOriginalSchema", in).fluentPut("inLines", inLines)
                .fluentPut("outSchema", out).fluentPut("outOriginalSchema", out).fluentPut("outLines", outLines);
        // The change runs before the node is stored, so its edits are part of the saved model.
        change.accept(node);
        // The data service is stored as an input node, this node and an output node, in that
        // order.
        JSONArray nodes = new JSONArray().fluentAdd(new JSONObject().fluentPut("id", "input")).fluentAdd(node)
                .fluentAdd(new JSONObject().fluentPut("id", "output"));
        model(dsId, "ds", new JSONObject().fluentPut("nodes", nodes).toJSONString());
    }

    /** the select of both rows older than :age */
    static void ageService(String dsId, Consumer<JSONObject> change) {
        dataService(dsId, "SELECT", "SELECT ID, NAME, AGE FROM RDS_DEMO WHERE AGE > :age", "true", change);
    }

    /** dsengine over HTTP, as a data service call */
    static JSONObject dsengine(String dsId, String payload) {
        // The payload is inserted as JSON text and dsId without escaping, so dsId must not hold a
        // quote.
        return JSON.parseObject(aslp("aslp://" + APP + "/dsengine", "message", "{\"dsId\":\"" + dsId + "\",\"payload\":" + payload + "}"));
    }

    @Test
    void tablesAndFieldsOfTheDataSource() {
        String tables = cmd(CMD + "get_tables", "connector", "rds1");
        assertTrue(tables.contains("\"tableName\":\"RDS_DEMO\""), tables);
        String fields = cmd(CMD + "get_fields", "connector", "rds1", "tableName", "RDS_DEMO");
        assertTrue(fields.contains("\"COLUMN_NAME\":\"ID\"") && fields.contains("\"COLUMN_NAME\":\"NAME\"") && fields.contains("\"COLUMN_NAME\":\"AGE\""), fields);
    }

    @Test
    void homePageAndInfoOfTheConnector() {
        String page = cmd(CMD + "home_page", "connector", "rds1");
        assertTrue(page.contains("<td>org.h2.Driver</td>") && page.contains("<td>sa</td>"), page);
        String info = cmd(CMD + "get_info", "connector", "rds1");
        // The info must list the supply as h2 and must not expose the password.
        assertTrue(info.contains("\"supply\":\"h2\"") && !info.contains("password"), info);
    }

    @Test
    void refreshMakesTheSchemasOfTheSQL() {
        JSONObject data = refresh("SELECT", "SELECT ID, NAME, AGE FROM RDS_DEMO WHERE AGE > :age").getJSONObject("data");
        assertEquals("RDS_DEMO", data.getString("tableName"));
        JSONObject age = data.getJSONObject("inSchema").getJSONObject("parameters").getJSONObject("properties").getJSONObject("age");
        assertEquals("java.lang.Integer", age.getString("javaTypeComment"));
        JSONObject row = data.getJSONObject("outSchema").getJSONObject("result").getJSONObject("properties").getJSONObject("rows")
                .getJSONObject("items").getJSONObject("properties");
        assertEquals("[ID, NAME, AGE]", row.keySet().toString());
        assertEquals("java.lang.String", row.getJSONObject("NAME").getString("javaTypeComment"));
    }

    @Test
    void dsengineAnswersTheRowsOfTheDataService() {
        ageService("ds.age", n -> {
        });
        JSONObject all = dsengine("ds.age", "{\"parameters\":{\"age\":0}}");
        assertEquals("[{\"ID\":1,\"NAME\":\"张三\",\"AGE\":18},{\"ID\":2,\"NAME\":\"李四\",\"AGE\":30}]",
                all.getJSONObject("data").getJSONObject("result").getJSONArray("rows").toJSONString(), all.toJSONString());
        JSONObject one = dsengine("ds.age", "{\"parameters\":{\"age\":20}}").getJSONObject("data");
        assertEquals("[{\"ID\":2,\"NAME\":\"李四\",\"AGE\":30}]", one.getJSONObject("result").getJSONArray("rows").toJSONString());
        // Only the row with age 30 is older than 20, so the total is 1.
        assertEquals(1, one.getJSONObject("page").getIntValue("total"));
        JSONObject missing = dsengine("ds.age", "{\"parameters\":{}}");
        assertEquals("error", missing.getString("result"));
        // A required parameter left out gives an error naming that field.
        assertEquals("以上参数设置为必填，请求时不能为空:[age]", missing.getString("msg"));
        // RDSAspect logged the connector's query
        String log = sql("SELECT LOGSTR FROM SYS_CC_LOG WHERE CCID='rds1' AND LOGSTR LIKE '%\"method\":\"query\"%' ORDER BY ID DESC LIMIT 1");
        // The log keeps the SQL with its named parameter and also holds the returned rows.
        assertTrue(log.startsWith("{\"sql\":\"SELECT ID, NAME, AGE FROM RDS_DEMO WHERE AGE > :age\"") && log.contains("\"李四\""), log);
    }

    @Test
    void testConvertTurnsTestValuesIntoTheFieldsTypes() {
        ageService("ds.convert", n -> {
        });
        // A HashMap is used because testConvert changes the values in place; the assertions below
        // read the same map.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("age", "20");
        parameters.put("other", "x");
        Map<String, Object> input = new HashMap<>();
        input.put("dataServiceDefId", "ds.convert");
        input.put("parameters", parameters);
        ResponseObject r = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext(APP), "aslp://" + APP + "/testConvert", input);
        assertTrue(r.isOk(), r.toString());
        // The string "20" has become the Integer of the age field.
        assertEquals(20, parameters.get("age"));
        // A key outside the schema is left as it was.
        assertEquals("x", parameters.get("other"));
        // over HTTP, the parameters' object arrives as the HashMap that the service converts
        String typed = com.evvalio.host.HostTestSupport.aslpTyped(com.evvalio.host.HostTestSupport.sid(), "aslp://" + APP + "/testConvert",
                "{\"dataServiceDefId\":\"ds.convert\",\"parameters\":{\"age\":\"20\"}}");
        assertTrue(typed.contains("\"result\":\"ok\""), typed);
        String wrong = com.evvalio.host.HostTestSupport.aslpTyped(com.evvalio.host.HostTestSupport.sid(), "aslp://" + APP + "/testConvert",
                "{\"dataServiceDefId\":\"ds.convert\",\"parameters\":{\"age\":\"二十\"}}");
        // A value that cannot be read as a number gives a format error for the field.
        assertTrue(wrong.contains("字段：age：数据格式错误"), wrong);
    }
}
