/*
 * Read-only view of one export record for the log list. All values come in through the constructor
 * and are exposed only by getters, with the times already as strings and the status given both as
 * its code and as display text.
 */
package com.evvalio.apps.coe.pal.processlist.model.vo;

/**
 * 导出记录的展示数据（导出日志列表的一行）
 */
public class ExportLogVo {

    private String id;

    private String fileName;

    private int status;

    private String statusText;

    private int progress;

    private String errInfo;

    /**
     * Passed in ready-made; this class does not build it.
     */
    private String downloadUrl;

    private String createTime;

    private String updateTime;

    /**
     * Nine positional arguments, several of them adjacent Strings, so the compiler does not catch
     * a wrong order.
     */
    public ExportLogVo(String id, String fileName, int status, String statusText, int progress, String errInfo, String downloadUrl, String createTime, String updateTime) {
        this.id = id;
        this.fileName = fileName;
        this.status = status;
        this.statusText = statusText;
        this.progress = progress;
        this.errInfo = errInfo;
        this.downloadUrl = downloadUrl;
        this.createTime = createTime;
        this.updateTime = updateTime;
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusText() {
        return statusText;
    }

    public int getProgress() {
        return progress;
    }

    public String getErrInfo() {
        return errInfo;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }
}
