package com.evvalio.apps.cc.rds;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.evvalio.host.Host;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.evvalio.host.HostTestSupport.aslp;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.start;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job of the database connector, through the host as the browser or another app calls it. */
class RdsJobsTest {
    static final String APP = "com.evvalio.apps.cc.connector.rds";
    static final String CMD = "com.evvalio.apps.cc.connector.rds_";

    /** a table with two rows and a jdbc connector on the host's own database */
    @BeforeAll
    static void dataSource() {
        start();
        update("CREATE TABLE IF NOT EXISTS RDS_DEMO (ID INT PRIMARY KEY, NAME VARCHAR(64), AGE INT)");
        update("DELETE FROM RDS_DEMO");
        update("INSERT INTO RDS_DEMO (ID, NAME, AGE) VALUES (1, '张三', 18)");
        update("INSERT INTO RDS_DEMO (ID, NAME, AGE) VALUES (2, '李四', 30)");
        JSONObject conn = new JSONObject().fluentPut("driver", "org.h2.Driver").fluentPut("url", Host.setting("host.db.url", ""))
                .fluentPut("user", "sa").fluentPut("password", "");
        model("rds1", "jdbc", conn.toJSONString());
    }

    /** a record of the connection center */
    static void model(String id, String type, String properties) {
        update("DELETE FROM SYS_CC_MODEL WHERE ID=?", id);
        update("INSERT INTO SYS_CC_MODEL (ID, CCTYPE, NAME, APPID, PROPERTIES) VALUES (?, ?, ?, ?, ?)", id, type, id, APP, properties);
    }

    /** a data service of the connector for the SQL, made from the refresh command's schemas as the designer saves it */
    static void dataService(String dsId, String sql, String required) {
        JSONObject r = JSON.parseObject(cmd(CMD + "refresh", "connector", "rds1", "optype", "SELECT", "sql", sql), Feature.OrderedField);
        assertEquals("ok", r.getString("result"), r.toJSONString());
        JSONObject data = r.getJSONObject("data");
        String inSchema = RdsDsUtil.filterInSchema("", data.getString("inSchema"));
        JSONObject in = JSON.parseObject(inSchema, Feature.OrderedField);
        JSONObject inLines = new JSONObject(true);
        in.getJSONObject("parameters").getJSONObject("properties").forEach((k, v) -> {
            ((JSONObject) v).put("required", required);
            inLines.put("parameters." + k, "parameters." + k);
        });
        JSONObject out = data.getJSONObject("outSchema");
        JSONObject outLines = new JSONObject(true);
        out.getJSONObject("result").getJSONObject("properties").getJSONObject("rows").getJSONObject("items")
                .getJSONObject("properties").keySet().forEach(k -> outLines.put("result.rows." + k, "result.rows." + k));
        JSONObject node = new JSONObject(true).fluentPut("optype", "SELECT").fluentPut("connector", "rds1").fluentPut("sql", sql)
                .fluentPut("collection", true).fluentPut("paging", true)
                .fluentPut("fieldsForm", new JSONObject().fluentPut("tableName", data.getString("tableName")))
                .fluentPut("inSchema", in).fluentPut("inOriginalSchema", in).fluentPut("inLines", inLines)
                .fluentPut("outSchema", out).fluentPut("outOriginalSchema", out).fluentPut("outLines", outLines);
        JSONArray nodes = new JSONArray().fluentAdd(new JSONObject().fluentPut("id", "input")).fluentAdd(node)
                .fluentAdd(new JSONObject().fluentPut("id", "output"));
        model(dsId, "ds", new JSONObject().fluentPut("nodes", nodes).toJSONString());
    }

    static JSONObject dsengine(String dsId, String payload) {
        return JSON.parseObject(aslp("aslp://" + APP + "/dsengine", "message", "{\"dsId\":\"" + dsId + "\",\"payload\":" + payload + "}"));
    }

    @Test
    void tablesAndFieldsOfTheDataSource() {
        String tables = cmd(CMD + "get_tables", "connector", "rds1");
        assertTrue(tables.contains("\"tableName\":\"RDS_DEMO\""), tables);
        String fields = cmd(CMD + "get_fields", "connector", "rds1", "tableName", "RDS_DEMO");
        System.out.println(fields);
        assertTrue(fields.contains("\"COLUMN_NAME\":\"AGE\""), fields);
    }

    @Test
    void dsengineAnswersTheRowsOfTheSQL() {
        dataService("ds1", "SELECT ID, NAME, AGE FROM RDS_DEMO WHERE AGE > :age", "true");
        JSONObject all = dsengine("ds1", "{\"parameters\":{\"age\":0}}");
        System.out.println(all);
        JSONObject one = dsengine("ds1", "{\"parameters\":{\"age\":20}}");
        System.out.println(one);
        JSONObject none = dsengine("ds1", "{\"parameters\":{}}");
        System.out.println(none);
        System.out.println(sql("SELECT LOGSTR FROM SYS_CC_LOG ORDER BY ID DESC LIMIT 1"));
    }
}
