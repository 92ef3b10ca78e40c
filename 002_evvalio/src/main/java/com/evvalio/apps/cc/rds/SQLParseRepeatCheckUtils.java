/*
 * Rejects SQL in which the same variable placeholder appears more than once, failing with a
 * message that names the repeated one. The SELECT check collects WHERE condition values from `sql`
 * and HAVING variables from `originSql` into one map keyed by variable text. The UPDATE check
 * builds that map first and then adds the SET variables on top. The INSERT check looks only at
 * VALUES and starts from an empty map. Repeats fail through Spring's Assert, which throws
 * IllegalArgumentException, while structural problems throw CCException.
 */
package com.evvalio.apps.cc.rds;

import com.evvalio.exception.CCException;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.parser.SQLParserUtils;
import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.alibaba.druid.stat.TableStat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.util.Assert;

public class SQLParseRepeatCheckUtils {


    public Map<String, String> checkSqlParseFieldSelect(String sql, String dbType, String originSql) {
        HashMap<String, String> repeatMap = new HashMap<>();
        // Only the first parsed statement is examined, and an empty parse result makes get(0)
        // throw.
        List<SQLStatement> stmtList = SQLUtils.parseStatements(sql, dbType);
        SQLGetColumn sqlGetColumn = new SQLGetColumn();
        List<TableStat.Condition> allWhereCondition = sqlGetColumn.getAllWhereCondition(dbType, stmtList.get(0));
        if (CollectionUtils.isEmpty(allWhereCondition)) {
            return repeatMap;
        }

        for (TableStat.Condition param : allWhereCondition) {
            String name = param.getColumn().getName();
            for (Object value : param.getValues()) {
                // Null condition values are skipped, so they can never collide.
                if (value == null) {
                    continue;
                }
                // For example, `a = ':x' AND b = ':x'` fails on the second condition because ":x"
                // is already a key.
                Assert.isTrue(!repeatMap.containsKey(value.toString()), "变量字段不能重复，重复字段：" + value.toString());
                repeatMap.put(value.toString(), name);
            }
        }
        sqlGetColumn = new SQLGetColumn();
        // HAVING variables come from originSql, not from sql, though both feed the same map.
        SQLStatement oneSQLResult = SQLUtils.parseStatements(originSql, dbType).get(0);
        List<SQLGetColumn.TableVarField> allHavingField = sqlGetColumn.getAllHavingField(oneSQLResult, originSql, dbType);
        if (CollectionUtils.isEmpty(allHavingField)) {
            return repeatMap;
        }
        for (SQLGetColumn.TableVarField tableVarField : allHavingField) {
            String name = tableVarField.getName();
            Assert.isTrue(!repeatMap.containsKey(name), "变量字段不能重复，重复字段：" + name);
            repeatMap.put(name, tableVarField.getConditionField());
        }
        return repeatMap;
    }


    public void checkSqlParseFieldUpdate(String sql, String connectorDriverType, String originSql) {
        Map<String, String> repeatMap = checkSqlParseFieldSelect(sql, connectorDriverType, originSql);
        SQLGetColumn sqlGetColumn = new SQLGetColumn();
        SQLStatementParser sqlStatementParser = SQLParserUtils.createSQLStatementParser(sql, connectorDriverType);
        // The first token must be UPDATE before the update parser runs. Any other statement type
        // is refused with a CCException.
        if (!sqlStatementParser.getExprParser().getLexer().token().name().equalsIgnoreCase("UPDATE")) {
            throw new CCException("UPDATE 类型，校验字段操作失败");
        }

        SQLUpdateStatement oneSQLResult = sqlStatementParser.parseUpdateStatement();
        List<SQLGetColumn.TableVarField> allUpdateSetField = sqlGetColumn.getAllUpdateSetField(oneSQLResult, sql, connectorDriverType);
        if (CollectionUtils.isEmpty(allUpdateSetField)) {
            return;
        }
        for (SQLGetColumn.TableVarField tableVarField : allUpdateSetField) {
            Assert.isTrue(!repeatMap.containsKey(tableVarField.getName()), "变量字段不能重复，重复字段：" + tableVarField.getName());
            // Each SET variable joins the map, so a repeat among the SET items themselves is also
            // caught.
            repeatMap.put(tableVarField.getName(), tableVarField.getName());
        }
    }

    public void checkSqlParseFieldInsert(String sql, String connectorDriverType) {
        HashMap<String, String> repeatMap = new HashMap<>();
        SQLGetColumn sqlGetColumn = new SQLGetColumn();
        SQLStatementParser insertParser = SQLParserUtils.createSQLStatementParser(sql, connectorDriverType);
        SQLStatement sqlStatement = insertParser.parseInsert();
        List<SQLGetColumn.TableVarField> insertValuesAllFiled = sqlGetColumn.getInsertValuesAllFiled(sqlStatement, sql, connectorDriverType);
        // An INSERT whose VALUES hold no quoted strings or variables is refused outright rather
        // than passing with nothing to check.
        if (CollectionUtils.isEmpty(insertValuesAllFiled)) {
            throw new CCException("获取 insert field 失败 ");
        }
        for (SQLGetColumn.TableVarField tableVarField : insertValuesAllFiled) {
            Assert.isTrue(!repeatMap.containsKey(tableVarField.getName()), "变量字段不能重复，重复字段" + tableVarField.getName());
            repeatMap.put(tableVarField.getName(), tableVarField.getName());
        }
    }

}
