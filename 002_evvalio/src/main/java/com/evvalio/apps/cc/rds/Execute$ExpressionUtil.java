/*
 * Fills `$[name]` placeholders in a template with values from a caller's map, using one shared
 * Commons Text substitutor that is built on the first call and kept for later ones. A `$` written
 * before `$[` escapes the placeholder so it stays as text.
 */
package com.evvalio.apps.cc.rds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookupFactory;
import org.springframework.util.CollectionUtils;

public class Execute$ExpressionUtil {
    private static ArrayList<StringSubstitutor> expressionList = new ArrayList<>();

    /**
     * The shared substitutor gets its resolver replaced on each call, so calls are run one at a
     * time to keep each caller's values apart.
     */
    public static String executeExpression(Map<String, Object> valueMaps, String expression) {
        synchronized (expressionList) {
            // The list is empty only before the first call, so exactly one substitutor is created
            // and cached.
            if (CollectionUtils.isEmpty(expressionList)) {
                expressionList.add(initExpression());
            }
            StringSubstitutor stringSubstitutor = expressionList.get(0);
            initExpression();
            // The resolver is swapped to a lookup over this caller's map on every call, which is
            // why the whole method holds the list's lock.
            stringSubstitutor.setVariableResolver(StringLookupFactory.INSTANCE.mapStringLookup(valueMaps));
            return stringSubstitutor.replace(expression);
        }
    }

    // 变量格式为 $[name]，$ 作为转义符
    private static StringSubstitutor initExpression() {
        StringSubstitutor sub = new StringSubstitutor();
        sub.setVariablePrefix("$[");
        sub.setVariableSuffix("]");
        return sub.setEscapeChar('$');
    }


    /**
     * Prints "The utf-8 jumped over the utf-9." once both placeholders resolve from the map.
     */
    public static void main(String[] args) {
        String templateString = "The $[animal] jumped over the $[target].";
        Map valuesMap = new HashMap<String, String>();
        valuesMap.put("animal", "utf-8");
        valuesMap.put("target", "utf-9");
        new Execute$ExpressionUtil();
        String s = executeExpression(valuesMap, templateString);
        System.out.println(s);
    }
}
