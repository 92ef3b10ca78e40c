package com.evvalio.apps.coe.method.process.subprocess.constant;

/**
 * 端到端总图中元素的类型(元素的elementType)
 */
public enum ElementType {
    /**
     * 总图中的子流程节点
     */
    OUTER_NODE,
    /**
     * 总图中节点之间的连线
     */
    OUTER_LINKER,
    /**
     * 展开后的子流程：范围框(scopeLimitation)
     */
    SCOPE_NODE,
    /**
     * 范围框内子流程自身的图形
     */
    INNER_NODE,
    /**
     * 范围框内子流程自身的连线
     */
    INNER_LINKER,
    /**
     * 连到范围框的总图连线
     */
    CROSS_LINKER
}
