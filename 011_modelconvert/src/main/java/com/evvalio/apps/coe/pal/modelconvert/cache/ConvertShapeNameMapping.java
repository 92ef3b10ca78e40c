/*
 * Translates source shape names to target shape names through a fixed static table, and returns an
 * empty string for any name not in the table.
 */
package com.evvalio.apps.coe.pal.modelconvert.cache;

import java.util.HashMap;
import java.util.Map;

public class ConvertShapeNameMapping {

    private ConvertShapeNameMapping() {
    }

    private static ConvertShapeNameMapping shapeNameMapping = new ConvertShapeNameMapping();
    private static Map<String, String> map = new HashMap<>();

    static {
        // The gateway names and, or and xor all collapse to decision, and the other entries map to
        // themselves, so getShapeName("xor") gives "decision" and getShapeName("task") gives "".
        map.put("and", "decision");
        map.put("or", "decision");
        map.put("xor", "decision");
        map.put("procedure", "procedure");
        map.put("method_approval_node", "method_approval_node");
        map.put("method_service_node", "method_service_node");
        map.put("method_approval_node3", "method_approval_node3");
        map.put("method_service_node4", "method_service_node4");
    }

    public static ConvertShapeNameMapping getInstance() {
        return shapeNameMapping;
    }

    public String getShapeName(String key) {
        if (map.containsKey(key)) {
            return map.get(key);
        }
        return "";
    }
}
