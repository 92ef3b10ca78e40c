// Stand-in for the platform: the base of an @formula class; RuleAPI.executeAtScript creates one per call.
package com.evvalio.bpms.commons.at;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstExpression {
    private final ExpressionContext expressionContext;
    private final String expressionValue;

    public AbstExpression(ExpressionContext atContext, String expressionValue) {
        this.expressionContext = atContext;
        this.expressionValue = expressionValue;
    }

    public abstract String execute(String expression) throws Exception;

    public ExpressionContext getExpressionContext() {
        return expressionContext;
    }

    public String getExpressionValue() {
        return expressionValue;
    }

    /** the index-th (from 1) argument of "@name(a,b,c)", trimmed; "" when it is not given */
    public String getParameter(String expression, int index) {
        int open = expression.indexOf('(');
        int close = expression.lastIndexOf(')');
        if (open < 0 || close < open) {
            return "";
        }
        List<String> args = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : expression.substring(open + 1, close).toCharArray()) {
            if (c == ',' && depth == 0) {
                args.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            cur.append(c);
        }
        args.add(cur.toString());
        return index >= 1 && index <= args.size() ? args.get(index - 1).trim() : "";
    }
}
