/*
 * Checks, through the shared helpers of RdsJobsTest, how the RDS connector checks SQL and builds
 * its schemas on refresh, and how dsengine runs saved services: paging, single results, parameter
 * type checks, output cleaning and updates. Each test refreshes SQL or registers a service by
 * name, calls it, and reads the msg, result or data fields of the JSON answer. The data source is
 * set up once for the class by RdsJobsTest, and the row assertions rest on the rows that setup
 * leaves in the demo table.
 */
package com.evvalio.apps.cc.rds;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.evvalio.apps.cc.rds.RdsJobsTest.CMD;
import static com.evvalio.apps.cc.rds.RdsJobsTest.ageService;
import static com.evvalio.apps.cc.rds.RdsJobsTest.dataService;
import static com.evvalio.apps.cc.rds.RdsJobsTest.dsengine;
import static com.evvalio.apps.cc.rds.RdsJobsTest.refresh;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules, branches and error paths that the connector's jobs rest on. */
class RdsRulesTest {
    @BeforeAll
    static void dataSource() {
        // Reuses RdsJobsTest's setup so that both classes work on one data source; it must run
        // before any refresh or dsengine call.
        RdsJobsTest.dataSource();
    }

    @Test
    void refreshRejectsSQLTheConnectorCannotServe() {
        // Each refused refresh answers with a msg that names the rule the SQL breaks: a trailing
        // semicolon, a * field list, a repeated placeholder or more than one table.
        assertEquals("SQL不允许以;结尾", refresh("SELECT", "SELECT ID FROM RDS_DEMO;").getString("msg"));
        assertEquals("字段列表不支持*", refresh("SELECT", "SELECT * FROM RDS_DEMO").getString("msg"));
        // The same :age placeholder appears twice, and the message names it; it is compared after
        // trim, so whitespace around that message does not matter.
        assertEquals("变量字段不能重复，重复字段：:age", refresh("SELECT", "SELECT ID FROM RDS_DEMO WHERE AGE > :age AND ID < :age").getString("msg").trim());
        assertEquals("SQL只支持单表操作", refresh("SELECT", "SELECT A.ID FROM RDS_DEMO A, ORGUSER B WHERE A.NAME = B.USERID").getString("msg"));
        // An unknown connector name given to get_tables is reported in the reply rather than
        // thrown.
        assertTrue(cmd(CMD + "get_tables", "connector", "nope").contains("连接器[nope]不存在"));
    }

    @Test
    void refreshTypesParametersByTheirConditionAndAggregateColumns() {
        // A named parameter takes the column it is compared with, so :minAge in AGE > :minAge maps
        // to AGE; COUNT(ID) aliased CNT is typed integer, while NAME keeps the column's SQL type.
        JSONObject data = refresh("SELECT", "SELECT NAME, COUNT(ID) AS CNT FROM RDS_DEMO WHERE AGE > :minAge GROUP BY NAME").getJSONObject("data");
        assertEquals("AGE", data.getJSONObject("inSchema").getJSONObject("parameters").getJSONObject("properties").getJSONObject("minAge").getString("columnName"));
        JSONObject row = data.getJSONObject("outSchema").getJSONObject("result").getJSONObject("properties").getJSONObject("rows")
                .getJSONObject("items").getJSONObject("properties");
        assertEquals("integer", row.getJSONObject("CNT").getString("type"));
        assertEquals("CHARACTER VARYING", row.getJSONObject("NAME").getString("sqlType"));
    }

    @Test
    void refreshTakesAConditionWithoutValueAndAQualifiedSetColumn() {
        // A condition with no placeholder (NAME IS NOT NULL) must not break the mapping, and
        // :minAge still maps to AGE.
        JSONObject r = refresh("SELECT", "SELECT ID, NAME FROM RDS_DEMO WHERE NAME IS NOT NULL AND AGE > :minAge");
        assertEquals("ok", r.getString("result"), r.toJSONString());
        assertEquals("AGE", r.getJSONObject("data").getJSONObject("inSchema").getJSONObject("parameters").getJSONObject("properties").getJSONObject("minAge").getString("columnName"));
        // IF NOT EXISTS is needed because the update test creates the same table, and either test
        // may run first.
        update("CREATE TABLE IF NOT EXISTS RDS_NOTE (ID INT PRIMARY KEY, NOTE VARCHAR(64))");
        // A SET column qualified by its table name is accepted on refresh.
        r = refresh("UPDATE", "UPDATE RDS_NOTE SET RDS_NOTE.NOTE = :note WHERE ID = :id");
        assertEquals("ok", r.getString("result"), r.toJSONString());
    }

    @Test
    void dsenginePagesACollectionAndKeepsOneRowOfASingleResult() {
        // Registers ds.page with the helper's defaults; the empty lambda changes nothing.
        ageService("ds.page", n -> {
        });
        // With age 0 the collection holds two rows, so page size 1 gives pageCount 2, and index 2
        // returns the row with ID 2; page indexes therefore start at 1.
        JSONObject page = dsengine("ds.page", "{\"parameters\":{\"age\":0},\"page\":{\"index\":2,\"size\":1}}").getJSONObject("data").getJSONObject("result");
        assertEquals("[{\"ID\":2,\"NAME\":\"李四\",\"AGE\":30}]", page.getJSONArray("rows").toJSONString());
        assertEquals(2, page.getIntValue("pageIndex"));
        assertEquals(2, page.getIntValue("pageCount"));
        // With collection false the result is single, and rows keeps only the first row, ID 1.
        ageService("ds.single", n -> n.put("collection", false));
        JSONObject single = dsengine("ds.single", "{\"parameters\":{\"age\":0}}").getJSONObject("data").getJSONObject("result");
        assertEquals("[{\"ID\":1,\"NAME\":\"张三\",\"AGE\":18}]", single.getJSONArray("rows").toJSONString());
    }

    @Test
    void dsengineRefusesParametersOfAnotherTypeOrOutsideTheTree() {
        ageService("ds.types", n -> {
        });
        // The string "20" is refused because the source field is typed Integer; it is not
        // converted.
        assertEquals("当前字段 age 类型为java.lang.String 源字段维护要求类型为 java.lang.Integer",
                dsengine("ds.types", "{\"parameters\":{\"age\":\"20\"}}").getString("msg"));
        // The name x is absent from the inSchema tree and is refused, even though age is valid.
        assertEquals("当前字段未能在树中匹配到：x", dsengine("ds.types", "{\"parameters\":{\"age\":20,\"x\":1}}").getString("msg"));
    }

    @Test
    void dsengineCleansOutputWithAValueFunctionAndAnExpression() {
        ageService("ds.clean", n -> {
            JSONObject row = n.getJSONObject("outSchema").getJSONObject("result").getJSONObject("properties").getJSONObject("rows")
                    .getJSONObject("items").getJSONObject("properties");
            // NAME is cleaned by the Java value-function class named in defaultVal, and AGE by an
            // expression in which $[NAME] and $[AGE] stand for row columns.
            row.getJSONObject("NAME").fluentPut("dataClear", "JAVA").put("defaultVal", "com.evvalio.apps.cc.rds.demo.ValueFunctionDemo");
            row.getJSONObject("AGE").fluentPut("dataClear", "at").put("defaultVal", "$[NAME]-$[AGE]");
        });
        JSONObject rows = dsengine("ds.clean", "{\"parameters\":{\"age\":20}}").getJSONObject("data").getJSONObject("result");
        // With age 20 only the row with ID 2 matches; the expression already sees the cleaned
        // NAME, CC, so AGE becomes the string "CC-30" in place of the integer 30.
        assertEquals("[{\"ID\":2,\"NAME\":\"CC\",\"AGE\":\"CC-30\"}]", rows.getJSONArray("rows").toJSONString());
    }

    @Test
    void dsengineUpdatesRowsOfAnUpdateService() {
        update("CREATE TABLE IF NOT EXISTS RDS_NOTE (ID INT PRIMARY KEY, NOTE VARCHAR(64))");
        // Resets RDS_NOTE to one known row so that rowCount and the read-back do not depend on
        // earlier tests.
        update("DELETE FROM RDS_NOTE");
        update("INSERT INTO RDS_NOTE (ID, NOTE) VALUES (1, 'a')");
        dataService("ds.update", "UPDATE", "UPDATE RDS_NOTE SET NOTE = :note WHERE ID = :id", "true", n -> {
        });
        JSONObject r = dsengine("ds.update", "{\"parameters\":{\"note\":\"b\",\"id\":1}}");
        // One row is updated, and the stored note becomes b.
        assertEquals(1, r.getJSONObject("data").getJSONObject("result").getIntValue("rowCount"), r.toJSONString());
        assertEquals("b", sql("SELECT NOTE FROM RDS_NOTE WHERE ID=1"));
        // Leaving out :id answers error, and the note stays b, so nothing is written when a
        // parameter is missing.
        assertEquals("error", dsengine("ds.update", "{\"parameters\":{\"note\":\"c\"}}").getString("result"));
        assertEquals("b", sql("SELECT NOTE FROM RDS_NOTE WHERE ID=1"));
    }
}
