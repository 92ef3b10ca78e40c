/*
 * Keeps, for each conversion type, a map from source shape ids to the ids of the shapes created
 * for them. All state sits in static fields shared by every caller of the single instance.
 */
package com.evvalio.apps.coe.pal.modelconvert.cache;

import com.evvalio.apps.coe.pal.modelconvert.constant.ConvertType;

import java.util.HashMap;
import java.util.Map;

public class ConvertShapeIdMapping {

    private ConvertShapeIdMapping() {
    }

    private static ConvertShapeIdMapping convertShapeIdMapping = new ConvertShapeIdMapping();

    private static Map<ConvertType, Map<String, String>> map = new HashMap<>();

    private static Map<String, String> epcToFlowChartShapeIdMapping = new HashMap<>();

    private static Map<String, String> epcToBPMNShapeIdMapping = new HashMap<>();

    static {
        // Only EPC_FLOWCHART and EPC_BPMN get a map, so for any other type map.get returns null
        // and load, clear and getTargetShapeId throw NullPointerException.
        map.put(ConvertType.EPC_FLOWCHART, epcToFlowChartShapeIdMapping);
        map.put(ConvertType.EPC_BPMN, epcToBPMNShapeIdMapping);
    }

    public static ConvertShapeIdMapping getInstance() {
        return convertShapeIdMapping;
    }

    /**
     * 存储当前转换流程中形状id映射
     */
    public void load(ConvertType type, String sourceShapeId, String targetShapeId) {
        map.get(type).put(sourceShapeId, targetShapeId);
    }

    /**
     * 清除当前转换流程中形状id映射
     */
    public void clear(ConvertType type) {
        map.get(type).clear();
    }

    /**
     * Returns null for a source id not loaded since the last clear; after load(EPC_BPMN, "a", "b")
     * it returns "b" for "a".
     */
    public String getTargetShapeId(ConvertType type, String sourceShapeId) {
        return map.get(type).get(sourceShapeId);
    }
}
