/*
 * Walks a Druid HAVING expression tree and records each comparison whose right-hand text contains
 * a colon, together with the compared column, into the caller's list. Chains such as a AND b AND c
 * nest on the left. Each level therefore handles its right comparison first and then recurses
 * left, so the list ends up in right-to-left order. When the compared side is a one-argument
 * aggregate, its argument replaces the full call text.
 */
package com.evvalio.apps.cc.rds.sql;

import com.evvalio.apps.cc.rds.SQLGetColumn;
import com.evvalio.exception.CCException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class HavingGetColumn {

    /**
     * A null expression adds nothing. Anything other than a binary operator at the top, or at a
     * right-hand leaf, throws a RuntimeException.
     */
    public void parseSQLExpr(SQLExpr havingSqlExpr, List<SQLGetColumn.TableVarField> tableVarFields) {
        if (havingSqlExpr == null) return;
        if (havingSqlExpr instanceof SQLBinaryOpExpr) {
            SQLBinaryOpExpr sqlBinaryOpExpr = (SQLBinaryOpExpr) havingSqlExpr;
            if (sqlBinaryOpExpr.getLeft() instanceof SQLBinaryOpExpr) {
                SQLExpr right = sqlBinaryOpExpr.getRight();
                parseSQLExprRight(right, tableVarFields);
                parseSQLExpr(sqlBinaryOpExpr.getLeft(), tableVarFields);
            } else {
                String leftField = sqlBinaryOpExpr.getLeft().toString();
                String rightField = sqlBinaryOpExpr.getRight().toString();
                // Comparisons against plain literals, such as COUNT(*) > 5, are skipped; only
                // operands whose text contains a colon are recorded.
                if (!rightField.contains(":")) return;
                leftField = leftMethodName(sqlBinaryOpExpr.getLeft(), leftField);
                tableVarFields.add(new SQLGetColumn.TableVarField(rightField, leftField, null));
            }
        } else {
            throw new RuntimeException("未知类型解析异常");
        }
    }

    /**
     * For SUM(price) > :min this returns price. An aggregate with zero or several arguments throws
     * a CCException, which the catch below swallows, so the full text passed in is returned
     * instead, just as for any non-aggregate.
     */
    public String leftMethodName(SQLExpr left, String leftField) {
        try {
            if (left instanceof SQLAggregateExpr) {
                if (CollectionUtils.isEmpty(((SQLAggregateExpr) left).getArguments())
                        || ((SQLAggregateExpr) left).getArguments().size() > 1) {
                    SDK.getLogAPI().consoleErr("获取having 出现失败，当前having 内容出现多级函数或为空 arguments is" + left.toString());
                    throw new CCException("having 出现多级函数 ");
                } else {
                    return ((SQLAggregateExpr) left).getArguments().get(0).toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return leftField;
    }


    private void parseSQLExprRight(SQLExpr right, List<SQLGetColumn.TableVarField> tableVarFields) {
        if (right instanceof SQLBinaryOpExpr) {
            String leftField = ((SQLBinaryOpExpr) right).getLeft().toString();
            String rightField = ((SQLBinaryOpExpr) right).getRight().toString();

            leftField = leftMethodName(((SQLBinaryOpExpr) right).getLeft(), leftField);

            if (!rightField.contains(":")) return;
            tableVarFields.add(new SQLGetColumn.TableVarField(rightField, leftField, null));
        } else {
            throw new RuntimeException("！！！未知类型解析异常！！！");
        }
    }
}
