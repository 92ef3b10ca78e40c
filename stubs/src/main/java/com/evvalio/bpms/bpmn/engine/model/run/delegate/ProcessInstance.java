// Stand-in for the platform: a process instance (a row of WFC_PROCESS).
package com.evvalio.bpms.bpmn.engine.model.run.delegate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ProcessInstance {
    private final String id;
    private final String processDefId;
    private final String title;
    private final String createUser;
    private final Timestamp createTime;
    private String processGroupId;
    private String parentProcessInstId;
    private String startTaskInstId;
    private int processState;
    private int remindTimes;
    private Timestamp endTime;

    public ProcessInstance(String id, String processDefId, String title, String createUser, Timestamp createTime) {
        this.id = id;
        this.processDefId = processDefId;
        this.title = title;
        this.createUser = createUser;
        this.createTime = createTime;
    }

    /** reads a row of WFC_PROCESS */
    public static ProcessInstance of(ResultSet rs, int rowNum) throws SQLException {
        ProcessInstance pi = new ProcessInstance(rs.getString("ID"), rs.getString("PROCESSDEFID"), rs.getString("TITLE"),
                rs.getString("CREATEUSER"), rs.getTimestamp("CREATETIME"));
        pi.processGroupId = rs.getString("PROCESSGROUPID");
        pi.parentProcessInstId = rs.getString("PARENTPROCESSINSTID");
        pi.startTaskInstId = rs.getString("STARTTASKINSTID");
        pi.processState = rs.getInt("PROCESSSTATE");
        pi.remindTimes = rs.getInt("REMINDTIMES");
        pi.endTime = rs.getTimestamp("ENDTIME");
        return pi;
    }

    public String getId() {
        return id;
    }

    public String getProcessDefId() {
        return processDefId;
    }

    public String getTitle() {
        return title;
    }

    public String getCreateUser() {
        return createUser;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public Timestamp getStartTime() {
        return createTime;
    }

    public String getProcessGroupId() {
        return processGroupId;
    }

    public String getParentProcessInstId() {
        return parentProcessInstId;
    }

    public String getStartTaskInstId() {
        return startTaskInstId;
    }

    /** the first user task of the definition */
    public String getStartActivityId() {
        return com.evvalio.bpms.util.DBSql.getString("SELECT ID FROM WFC_ACTIVITYDEF WHERE PROCESSDEFID=? ORDER BY ACTIVITYNO LIMIT 1", processDefId);
    }

    public int getRemindTimes() {
        return remindTimes;
    }

    /** PROCESSSTATE 1: ended */
    public boolean isEnd() {
        return processState == 1;
    }

    public boolean isSubProcess() {
        return parentProcessInstId != null && !parentProcessInstId.isEmpty();
    }

    public boolean isAsync() {
        return false;
    }

    public Timestamp getExecuteExpireTime() {
        return null;
    }

    public String getIOBD() {
        return null;
    }

    public String getIOR() {
        return null;
    }

    public String getIOS() {
        return null;
    }

    public String getIOC() {
        return null;
    }

    /** the app of the process definition */
    public String getAppId() {
        return com.evvalio.bpms.util.DBSql.getString("SELECT APPID FROM WFC_PROCESSDEF WHERE ID=?", processDefId);
    }

    /** the control state: the host's instances are never suspended, so active */
    public String getControlState() {
        return "active";
    }

    /** the end time, null while the instance runs */
    public Timestamp getEndTime() {
        return endTime;
    }

    /** the department of the user who created the instance */
    public String getCreateUserDeptId() {
        com.evvalio.bpms.org.model.UserModel u = com.evvalio.bpms.org.cache.UserCache.getModel(createUser);
        return u == null ? "" : u.getDepartmentId();
    }

    /** the instance's open tasks */
    public java.util.List<TaskInstance> fetchActiveTasks() {
        return new com.evvalio.sdk.local.api.TaskQueryAPI().processInstId(id).list();
    }
}
