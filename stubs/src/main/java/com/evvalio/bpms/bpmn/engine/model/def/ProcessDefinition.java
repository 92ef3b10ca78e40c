// Stand-in for the platform: a process definition (a row of WFC_PROCESSDEF, one row a version) and its
// activities (rows of WFC_ACTIVITYDEF).
package com.evvalio.bpms.bpmn.engine.model.def;

import com.evvalio.bpms.util.DBSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ProcessDefinition {
    private String id;
    private String appId;
    private String name;
    private String processGroupId;
    private String processGroupName;
    private int versionNo;
    private int versionStatus;
    private boolean closed;
    private boolean mobileStart;
    private String processAdministrator;
    private String description;

    public static ProcessDefinition of(ResultSet rs, int rowNum) throws SQLException {
        ProcessDefinition d = new ProcessDefinition();
        d.id = rs.getString("ID");
        d.appId = rs.getString("APPID");
        d.name = rs.getString("PROCESSNAME");
        d.processGroupId = rs.getString("PROCESSGROUPID");
        d.processGroupName = rs.getString("PROCESSGROUPNAME");
        d.versionNo = rs.getInt("VERSIONNO");
        d.versionStatus = rs.getInt("VERSIONSTATUS");
        d.closed = rs.getInt("ISCLOSED") == 1;
        d.mobileStart = rs.getInt("ISMOBILESTART") == 1;
        d.processAdministrator = rs.getString("PROCESSADMIN");
        d.description = rs.getString("DESCRIPTION");
        return d;
    }

    public String getId() {
        return id;
    }

    /** one row a version: the version id is the definition id */
    public String getVersionId() {
        return id;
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

    public int getVersionNo() {
        return versionNo;
    }

    /** 1 running (designed, released), 0 designing */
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
}
