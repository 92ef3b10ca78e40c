/*
 * A mutable bean for one model conversion operation: an ID, workspace ID, source and target
 * methods, operator and time. Every field starts null. Detail rows point back to a record through
 * its ID.
 */
package com.evvalio.apps.coe.pal.modelconvert.model;

import java.sql.Timestamp;

/**
 * 模型转换操作记录
 */
public class HistoryRecord {

    private String id;
    private String wsId;
    /**
     * Both methods are plain strings, and no setter checks them against a known set.
     */
    private String sourceMethod;
    private String targetMethod;
    private String operator;
    /**
     * The Timestamp is stored by reference, so a caller changing it later also changes this
     * record.
     */
    private Timestamp operationTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWsId() {
        return wsId;
    }

    public void setWsId(String wsId) {
        this.wsId = wsId;
    }

    public String getSourceMethod() {
        return sourceMethod;
    }

    public void setSourceMethod(String sourceMethod) {
        this.sourceMethod = sourceMethod;
    }

    public String getTargetMethod() {
        return targetMethod;
    }

    public void setTargetMethod(String targetMethod) {
        this.targetMethod = targetMethod;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public Timestamp getOperationTime() {
        return operationTime;
    }

    public void setOperationTime(Timestamp operationTime) {
        this.operationTime = operationTime;
    }
}
