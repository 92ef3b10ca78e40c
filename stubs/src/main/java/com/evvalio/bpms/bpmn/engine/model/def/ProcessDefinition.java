// Stand-in for the platform: a process definition (a row of WFC_PROCESSDEF, one row a version of a BPM
// process) and its activities (rows of WFC_ACTIVITYDEF).
package com.evvalio.bpms.bpmn.engine.model.def;

import com.evvalio.bpms.util.DBSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ProcessDefinition {
    private String id;
    private String appId;
    private String name;
    private String processGroupId;
    private String processGroupName;
    private String versionId;
    private int versionNo;
    private int versionStatus;
    private int historyMaxVersion;
    private boolean closed;
    private boolean mobileStart;
    private String processAdministrator;
    private String description;
    private String createUser;
    private Timestamp createTime;
    private String updateUser;
    private Timestamp updateTime;

    private ProcessDefinition() {
    }

    /** a new definition (designing) that the BPMN modeler saves */
    public ProcessDefinition(String id, String appId, String name, String versionId, int versionNo, String user) {
        this.id = id;
        this.appId = appId;
        this.name = name;
        this.versionId = versionId;
        this.versionNo = versionNo;
        this.mobileStart = true;
        this.createUser = user;
        this.updateUser = user;
        this.createTime = new Timestamp(System.currentTimeMillis());
        this.updateTime = this.createTime;
    }

    public static ProcessDefinition of(ResultSet rs, int rowNum) throws SQLException {
        ProcessDefinition d = new ProcessDefinition();
        d.id = rs.getString("ID");
        d.appId = rs.getString("APPID");
        d.name = rs.getString("PROCESSNAME");
        d.processGroupId = rs.getString("PROCESSGROUPID");
        d.processGroupName = rs.getString("PROCESSGROUPNAME");
        d.versionId = rs.getString("VERSIONID");
        d.versionNo = rs.getInt("VERSIONNO");
        d.versionStatus = rs.getInt("VERSIONSTATUS");
        d.historyMaxVersion = rs.getInt("HISTORYMAXVERSION");
        d.closed = rs.getInt("ISCLOSED") == 1;
        d.mobileStart = rs.getInt("ISMOBILESTART") == 1;
        d.processAdministrator = rs.getString("PROCESSADMIN");
        d.description = rs.getString("DESCRIPTION");
        d.createUser = rs.getString("CREATEUSER");
        d.createTime = rs.getTimestamp("CREATETIME");
        d.updateUser = rs.getString("UPDATEUSER");
        d.updateTime = rs.getTimestamp("UPDATETIME");
        return d;
    }

    public String getId() {
        return id;
    }

    /** the process that the versions share; a definition without one is its own */
    public String getVersionId() {
        return versionId == null ? id : versionId;
    }

    public String getAppId() {
        return appId;
    }

    public String getName() {
        return name;
    }

    public String getNameI18N() {
        return name;
    }

    public String getProcessGroupId() {
        return processGroupId;
    }

    public String getProcessGroupName() {
        return processGroupName;
    }

    public String getProcessGroupNameI18N() {
        return processGroupName;
    }

    /** the category of the definition is its process group */
    public String getCategoryName() {
        return processGroupName == null ? "" : processGroupName;
    }

    public int getVersionNo() {
        return versionNo;
    }

    /** 0 designing, 1 in use (designed, released), -1 stopped */
    public int getVersionStatus() {
        return versionStatus;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isMobileStart() {
        return mobileStart;
    }

    public String getProcessAdministrator() {
        return processAdministrator == null ? "" : processAdministrator;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public String getDefaultInstanceTitle() {
        return name;
    }

    /** 0: a BPMN process (1 would be a BO-only form) */
    public int getEngineType() {
        return 0;
    }

    public String getIconFontCode() {
        return "";
    }

    public String getIconFontColor() {
        return "";
    }

    /** 0: a main process (2 would be a sub-process) */
    public int getProcessLevelType() {
        return 0;
    }

    public java.sql.Timestamp getReleaseTime() {
        return new java.sql.Timestamp(0);
    }

    public String getTaskOpenType() {
        return "";
    }

    public String getTplSource() {
        return "";
    }

    public String getTrackDiagramType() {
        return "";
    }

    public boolean isCancelProcess() {
        return true;
    }

    public boolean isCancelTask() {
        return true;
    }

    public boolean isDraftRemove() {
        return true;
    }

    public boolean isIgnoreMapRoleSelect() {
        return true;
    }

    public boolean isQuickStart() {
        return false;
    }

    public boolean isSecurityLayer() {
        return false;
    }

    /** the activities, in their order */
    public List<ActivityModel> getTaskList() {
        return new ArrayList<>(DBSql.query("SELECT * FROM WFC_ACTIVITYDEF WHERE PROCESSDEFID=? ORDER BY ACTIVITYNO",
                ActivityModel::of, id));
    }

    /** the activities by id */
    public java.util.Map<String, ActivityModel> getTasks() {
        java.util.Map<String, ActivityModel> m = new java.util.LinkedHashMap<>();
        for (ActivityModel a : getTaskList()) {
            m.put(a.getId(), a);
        }
        return m;
    }

    /** the activity of that id, or null */
    public ActivityModel findProcessNode(String activityDefId) {
        return com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil.getActivityModel(id, activityDefId);
    }

    /** the highest history version of the definition */
    public int getHistoryMaxVersion() {
        return historyMaxVersion;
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

    /** the definition was saved again by the user */
    public void touch(String user) {
        this.updateUser = user;
        this.updateTime = new Timestamp(System.currentTimeMillis());
        DBSql.update("UPDATE WFC_PROCESSDEF SET UPDATEUSER=?, UPDATETIME=? WHERE ID=?", user, updateTime, id);
    }
}
