/*
 * Serializable bean for one process-list export job. It holds the workspace and the user, the
 * output file name, a status code with a progress value and error text, and the creation and
 * update timestamps. The no-argument constructor with setters and the all-fields constructor are
 * two ways to fill the same fields.
 */
package com.evvalio.apps.coe.pal.processlist.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 流程清单导出记录（APP_ACT_COE_PAL_PRL_EXPORT的一行）
 */
public class ProcessListExportModel implements Serializable {

    private String id;

    private String wsId;

    /** 导出状态0-导出中 1-导出完成 2-发生错误 */
    private int status;

    /**
     * Stored as an int with no range check here.
     */
    private int progress;

    /**
     * The status comment pairs error text with status 2, but this class does not enforce that
     * pairing.
     */
    private String errInfo;

    private String userId;

    private String fileName;

    private Timestamp createTime;

    /**
     * Not updated automatically by the setters; callers set it themselves.
     */
    private Timestamp updateTime;

    public ProcessListExportModel() {
    }

    /**
     * Arguments follow the field order. Status and progress are the two int parameters between
     * wsId and errInfo, so swapping them still compiles.
     */
    public ProcessListExportModel(String id, String wsId, int status, int progress, String errInfo, String userId, String fileName, Timestamp createTime, Timestamp updateTime) {
        this.id = id;
        this.wsId = wsId;
        this.status = status;
        this.progress = progress;
        this.errInfo = errInfo;
        this.userId = userId;
        this.fileName = fileName;
        this.createTime = createTime;
        this.updateTime = updateTime;
    }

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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getErrInfo() {
        return errInfo;
    }

    public void setErrInfo(String errInfo) {
        this.errInfo = errInfo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public Timestamp getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Timestamp updateTime) {
        this.updateTime = updateTime;
    }
}
