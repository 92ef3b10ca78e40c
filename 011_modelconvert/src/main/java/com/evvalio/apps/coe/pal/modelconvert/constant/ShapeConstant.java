/*
 * Holds fixed layout values used during conversion: a decision node size of 90 by 46, a 180-unit
 * gap between shapes when EPC becomes BPMN, and two map keys for linker end directions.
 */
package com.evvalio.apps.coe.pal.modelconvert.constant;

public class ShapeConstant {

    /**
     * 决策节点宽度
     */
    public static final double DECISION_NODE_WIDTH = 90d;

    /**
     * 决策节点高度
     */
    public static final double DECISION_NODE_HEIGHT = 46d;

    /**
     * epc转BPMN时，Shape间距
     */
    public static final int EPC_TO_BPMN_SHAPE_SPACE = 180;

    /**
     * Linker
     */
    /**
     * Linker 开始位置key
     */
    public static final String LINKER_FROM_DIRECTION_KEY = "fromDirection";
    /**
     * Linker 结束位置key
     */
    public static final String LINKER_TO_DIRECTION_KEY = "toDirection";
}
