/*
 * Enumerates the three supported model conversions, each holding the method string of the source
 * model, that of the target model and a display label; "process.epc" is the source of two
 * constants and "process.bpmn2" the target of two.
 */
package com.evvalio.apps.coe.pal.modelconvert.constant;

public enum ConvertType {

    /**
     * epc转流程图
     */
    EPC_FLOWCHART("process.epc", "process.flowchart", "EPC转FlowChart"),
    /**
     * epc转BPMN
     */
    EPC_BPMN("process.epc", "process.bpmn2", "EPC转BPMN"),

    /**
     * FlowChart转BPMN
     */
    FLOWCHART_BPMN("process.flowchart", "process.bpmn2", "FlowChart转BPMN");

    /**
     * 源格式
     */
    private final String sourceMethod;
    /**
     * 目标格式
     */
    private final String targetMethod;
    /**
     * 转换方式描述
     */
    private final String desc;

    /**
     * The three values are stored without any checks, and the getters below only return them.
     */
    ConvertType(String sourceMethod, String targetMethod, String desc) {
        this.sourceMethod = sourceMethod;
        this.targetMethod = targetMethod;
        this.desc = desc;
    }

    public String getSourceMethod() {
        return sourceMethod;
    }

    public String getTargetMethod() {
        return targetMethod;
    }

    public String getDesc() {
        return desc;
    }

}
