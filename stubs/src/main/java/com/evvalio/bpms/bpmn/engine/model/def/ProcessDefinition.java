// Stand-in for the platform: a process definition (one version of a BPM process) of the process engine.
package com.evvalio.bpms.bpmn.engine.model.def;

import java.sql.Timestamp;

public class ProcessDefinition {
    private final String id;
    private final String appId;
    private String name;
    private String versionId;
    private int versionNo;
    private int versionStatus;
    private int historyMaxVersion;
    private String createUser;
    private Timestamp createTime;
    private String updateUser;
    private Timestamp updateTime;

    public ProcessDefinition(String id, String appId, String name, String versionId, int versionNo, String user) {
        this.id = id;
        this.appId = appId;
        this.name = name;
        this.versionId = versionId;
        this.versionNo = versionNo;
        this.createUser = user;
        this.updateUser = user;
        this.createTime = new Timestamp(System.currentTimeMillis());
        this.updateTime = this.createTime;
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public String getName() {
        return name;
    }

    /** the process group and category of the definition: none is kept here */
    public String getProcessGroupName() {
        return "";
    }

    public String getCategoryName() {
        return "";
    }

    public String getVersionId() {
        return versionId;
    }

    public int getVersionNo() {
        return versionNo;
    }

    /** 0 designing, 1 in use, -1 stopped */
    public int getVersionStatus() {
        return versionStatus;
    }

    public void setVersionStatus(int versionStatus) {
        this.versionStatus = versionStatus;
    }

    public int getHistoryMaxVersion() {
        return historyMaxVersion;
    }

    public void setHistoryMaxVersion(int historyMaxVersion) {
        this.historyMaxVersion = historyMaxVersion;
    }

    public String getCreateUser() {
        return createUser;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public String getUpdateUser() {
        return updateUser;
    }

    public Timestamp getUpdateTime() {
        return updateTime;
    }

    public void touch(String user) {
        this.updateUser = user;
        this.updateTime = new Timestamp(System.currentTimeMillis());
    }
}
