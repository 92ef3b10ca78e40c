/*
 * Reads variable placeholders of the form `:name` out of Druid-parsed SQL. They can come from
 * UPDATE SET values, INSERT VALUES and HAVING clauses. A configured field name can also be matched
 * back to the WHERE or HAVING column it is compared with. Each result is a TableVarField holding
 * the variable text plus an optional condition column and operation. WHERE matching relies on the
 * conditions Druid's SchemaStatVisitor collects, and HAVING parsing is handed to HavingGetColumn.
 * SQLParseRepeatCheckUtils uses these lists to find variables used more than once.
 */
package com.evvalio.apps.cc.rds;

import com.evvalio.apps.cc.rds.sql.HavingGetColumn;
import com.evvalio.exception.CCException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.expr.SQLTextLiteralExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.visitor.SchemaStatVisitor;
import com.alibaba.druid.stat.TableStat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class SQLGetColumn {


    public List<TableVarField> getAllUpdateSetField(
            SQLUpdateStatement sqlUpdateStatement, String sql,
            String dbType) {
        ArrayList<TableVarField> varFields = new ArrayList<>();
        // Only SET items whose value text contains ":" count as variables. Items with plain values
        // such as `SET a = 1` are skipped.
        sqlUpdateStatement.getItems().stream().forEach(param -> {
            SQLExpr value = param.getValue();
            String fieldParam = param.getValue().toString();
            if (fieldParam.contains(":")) {
                //存在变量字段
                String name = param.getColumn() instanceof SQLPropertyExpr
                        ? ((SQLPropertyExpr) param.getColumn()).getName()
                        : ((SQLIdentifierExpr) param.getColumn()).getName();
                // A quoted value keeps its target column. For example, `SET status = ':st'` gives
                // name ":st" and condition field "status", while a variable reference records only
                // its name.
                if (value instanceof SQLTextLiteralExpr) {
                    TableVarField tableVarField = new TableVarField(((SQLTextLiteralExpr) value).getText(), name, null);
                    varFields.add(tableVarField);
                } else if (value instanceof SQLVariantRefExpr) {
                    TableVarField tableVarField = new TableVarField(((SQLVariantRefExpr) value).getName(), null, null);
                    varFields.add(tableVarField);
                } else {
                    // A value that contains ":" but is neither a text literal nor a variable
                    // reference aborts the whole scan.
                    throw new CCException("类型转换失败 sql expr  class  =" + value.getClass());
                }
            }
        });
        return varFields;
    }

    public List<TableVarField> getAllHavingField(SQLStatement sqlStatement, String sql, String dbType) {
        ArrayList<TableVarField> tableVarFields = new ArrayList<>();
        try {
            if (sqlStatement instanceof SQLSelectStatement) {
                // Only a plain SELECT query block with a GROUP BY that has a HAVING clause gives
                // results. Union queries and queries without HAVING give an empty list.
                if (((SQLSelectStatement) sqlStatement).getSelect() == null || ((SQLSelectStatement) sqlStatement).getSelect().getQuery() == null) {
                    return Collections.emptyList();
                }
                if (((SQLSelectStatement) sqlStatement).getSelect().getQuery() instanceof SQLSelectQueryBlock) {
                    if (((SQLSelectQueryBlock) ((SQLSelectStatement) sqlStatement).getSelect().getQuery()).getGroupBy() == null) {
                        return Collections.emptyList();
                    }
                    if (((SQLSelectQueryBlock) ((SQLSelectStatement) sqlStatement).getSelect().getQuery()).getGroupBy().getHaving() != null) {
                        HavingGetColumn havingGetColumn = new HavingGetColumn();
                        // HavingGetColumn fills tableVarFields directly, and that same list is
                        // returned.
                        havingGetColumn.parseSQLExpr(((SQLSelectQueryBlock) ((SQLSelectStatement) sqlStatement).getSelect().getQuery()).getGroupBy().getHaving(), tableVarFields);
                        return tableVarFields;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }


    public List<TableVarField> getInsertValuesAllFiled(SQLStatement sqlStatement, String sql, String dbType) {
        // The statement must already be an INSERT, or this cast throws. Only the VALUES clause
        // returned by getValues() is scanned.
        SQLInsertStatement sqlInsertStatement = ((SQLInsertStatement) sqlStatement);
        List<TableVarField> tableVarFields = new ArrayList<>();
        for (int i = 0; i < sqlInsertStatement.getValues().getValues().size(); i++) {
            SQLExpr param = sqlInsertStatement.getValues().getValues().get(i);
            // Quoted strings and variable references are recorded. Numbers and other expressions
            // in VALUES are skipped, so the list can be shorter than the column count.
            if (param instanceof SQLCharExpr) {
                tableVarFields.add(new TableVarField(((SQLCharExpr) param).getText(), null, null));
            }
            if (param instanceof SQLVariantRefExpr) {
                tableVarFields.add(new TableVarField(((SQLVariantRefExpr) param).getName(), null, null));
            }
        }
        return tableVarFields;
    }

    /**
     * Holds one variable found in SQL: its text as written, the column it is tied to (or null) and
     * an operation (or null).
     */
    public static class TableVarField {
        private String name;
        private String conditionField;
        private String operation;

        public TableVarField(String name, String conditionField, String operation) {
            this.name = name;
            this.conditionField = conditionField;
            this.operation = operation;
        }

        public TableVarField() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getConditionField() {
            return conditionField;
        }

        public void setConditionField(String conditionField) {
            this.conditionField = conditionField;
        }

        public String getOperation() {
            return operation;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }

        @Override
        public String toString() {
            return "VarField{" +
                    "name='" + name + '\'' +
                    ", conditionField='" + conditionField + '\'' +
                    ", operation='" + operation + '\'' +
                    '}';
        }
    }

    /**
     * 获取 sql 语句 where 条件中，值为该变量的条件字段
     */
    public String getWhereCondition(SQLStatement sqlStatement, String inVarConditionField, String dbType, String sql) {
        // The field name is first turned into its variable form, so "id" is compared as ":id".
        String varOriginFieldValue = loadVarOriginFieldValue(inVarConditionField);
        List<TableStat.Condition> conditions = getAllWhereCondition(dbType, sqlStatement);
        if (CollectionUtils.isEmpty(conditions)) {
            return null;
        }
        for (TableStat.Condition condition : conditions) {
            String whereConditionField = condition.getColumn().getName();
            List<Object> values = condition.getValues();
            // A condition without values is logged with the SQL and skipped, not treated as a
            // match.
            if (CollectionUtils.isEmpty(values)) {
                SDK.getLogAPI().consoleInfo("当前where condition field [" + whereConditionField + "]，values 为空 quotedSqlSQL为【" + sql + "]");
                continue;
            }

            for (Object value : values) {
                if (value == null) {
                    continue;
                }
                // A value matches by equality or by its string form, so a non-String value whose
                // text is ":id" also counts. The first matching condition's column wins, and null
                // means no condition uses the variable.
                if (value.equals(varOriginFieldValue)) {
                    return whereConditionField;
                }
                if (value.toString().equals(varOriginFieldValue)) {
                    return whereConditionField;
                }
            }
        }
        return null;
    }

    public List<TableStat.Condition> getAllWhereCondition(String dbType, SQLStatement sqlStatement){
        // Uses the Druid visitor for the given database type and returns every column condition it
        // records while walking the statement.
        SchemaStatVisitor schemaStatVisitor = SQLUtils.createSchemaStatVisitor(com.alibaba.druid.DbType.of(dbType));
        sqlStatement.accept(schemaStatVisitor);
        return schemaStatVisitor.getConditions();
    }



    public String getHavingFieldByConditionField(SQLStatement sqlStatement, String inVarConditionField, String dbType, String sql) {
        // Same lookup as the WHERE case but over HAVING variables. It returns the condition column
        // of the first whose name equals the variable form, or null.
        String varOriginFieldValue = loadVarOriginFieldValue(inVarConditionField);
        List<TableVarField> allHavingField = getAllHavingField(sqlStatement, sql, dbType);
        if (CollectionUtils.isEmpty(allHavingField)) {
            return null;
        }
        List<TableVarField> havingField = allHavingField.stream().filter(param -> param.getName().equals(varOriginFieldValue)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(havingField)) {
            return null;
        }
        return havingField.get(0).getConditionField();
    }

    /**
     * 加载 原始字段 配置的变量形式（:字段名）
     */
    private String loadVarOriginFieldValue(String inVarConditionField) {
        // For example, "amount" becomes ":amount". Callers compare this exact text, so the colon
        // prefix must match how variables appear in the SQL.
        return ":" + inVarConditionField;
    }

}
