/*
 * Mutable row of the conversion history list: callers fill it through setters, then toJSONObject
 * turns it into a fastjson object whose keys match the field names. All nine values are kept as
 * strings, including the operation time and the count, so any formatting of them happens before
 * the setters are called, and the JSON carries them as text.
 */
package com.evvalio.apps.coe.pal.modelconvert.model.vo;

import com.alibaba.fastjson.JSONObject;

/**
 * 转换历史列表的一行
 */
public class HistoryRecordVo {

    private String historyId;
    private String wsId;
    private String serialNumber;
    private String convertType;
    /**
     * Already formatted text; this class does no date parsing or formatting.
     */
    private String operationTime;
    private String operator;
    private String operatorName;
    private String repositoryNames;
    /**
     * Held as a string, not a number, so it is emitted as a JSON string.
     */
    private String convertCount;

    public String getHistoryId() {
        return historyId;
    }

    public void setHistoryId(String historyId) {
        this.historyId = historyId;
    }

    public String getWsId() {
        return wsId;
    }

    public void setWsId(String wsId) {
        this.wsId = wsId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getConvertType() {
        return convertType;
    }

    public void setConvertType(String convertType) {
        this.convertType = convertType;
    }

    public String getOperationTime() {
        return operationTime;
    }

    public void setOperationTime(String operationTime) {
        this.operationTime = operationTime;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getRepositoryNames() {
        return repositoryNames;
    }

    public void setRepositoryNames(String repositoryNames) {
        this.repositoryNames = repositoryNames;
    }

    public String getConvertCount() {
        return convertCount;
    }

    public void setConvertCount(String convertCount) {
        this.convertCount = convertCount;
    }

    /**
     * Creates a fresh object on each call, so later setter calls do not change a JSONObject that
     * was already returned; fields that were never set come out as null values.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        obj.put("historyId", historyId);
        obj.put("wsId", wsId);
        obj.put("serialNumber", serialNumber);
        obj.put("convertType", convertType);
        obj.put("operationTime", operationTime);
        obj.put("operator", operator);
        obj.put("operatorName", operatorName);
        obj.put("repositoryNames", repositoryNames);
        obj.put("convertCount", convertCount);
        return obj;
    }
}
