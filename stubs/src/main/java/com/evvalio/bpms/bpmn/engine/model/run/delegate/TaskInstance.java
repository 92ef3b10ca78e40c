// Stand-in for the platform: a task instance (a row of WFC_TASK; a done one, HistoryTaskInstance, of WFH_TASK).
package com.evvalio.bpms.bpmn.engine.model.run.delegate;

import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.cache.DepartmentCache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class TaskInstance {
    private String id;
    private String title;
    private String target;
    private String processInstId;
    private String processDefId;
    private String processGroupId;
    private String activityDefId;
    private String activityType = "userTask";
    private String owner;
    private String ownerDepartmentId;
    private String delegateUser;
    private int state = 1;
    private String controlState = "active";
    private int priority = 1;
    private boolean read;
    private Timestamp readTime;
    private Timestamp beginTime;
    private String parentTaskInstId;
    private String IOBD;
    private String IOR;
    private String IOS;
    private String IOC;
    private String ext1;
    private String ext3;

    public TaskInstance(String id, String title, String target) {
        this.id = id;
        this.title = title;
        this.target = target;
    }

    public TaskInstance() {
    }

    /** reads a row of WFC_TASK or WFH_TASK */
    protected TaskInstance(ResultSet rs) throws SQLException {
        this(rs.getString("ID"), rs.getString("TITLE"), rs.getString("TARGET"));
        processInstId = rs.getString("PROCESSINSTID");
        processDefId = rs.getString("PROCESSDEFID");
        processGroupId = rs.getString("PROCESSGROUPID");
        activityDefId = rs.getString("ACTIVITYDEFID");
        activityType = rs.getString("ACTIVITYTYPE");
        owner = rs.getString("OWNER");
        ownerDepartmentId = rs.getString("OWNERDEPTID");
        delegateUser = rs.getString("DELEGATEUSER");
        state = rs.getInt("TASKSTATE");
        controlState = rs.getString("CONTROLSTATE");
        priority = rs.getInt("PRIORITY");
        read = rs.getInt("READSTATE") == 1;
        readTime = rs.getTimestamp("READTIME");
        beginTime = rs.getTimestamp("BEGINTIME");
        parentTaskInstId = rs.getString("PARENTTASKINSTID");
        IOBD = rs.getString("IOBD");
        IOR = rs.getString("IOR");
        IOS = rs.getString("IOS");
        IOC = rs.getString("IOC");
        ext1 = rs.getString("EXT1");
        ext3 = rs.getString("EXT3");
    }

    public static TaskInstance of(ResultSet rs, int rowNum) throws SQLException {
        return new TaskInstance(rs);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** the uid of the user who is to do the task */
    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getProcessInstId() {
        return processInstId;
    }

    public void setProcessInstId(String processInstId) {
        this.processInstId = processInstId;
    }

    public String getProcessDefId() {
        return processDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    /** one row a version here, so the version id is the definition id */
    public String getProcessDefVerId() {
        return processDefId;
    }

    public String getProcessGroupId() {
        return processGroupId;
    }

    public void setProcessGroupId(String processGroupId) {
        this.processGroupId = processGroupId;
    }

    public String getActivityDefId() {
        return activityDefId;
    }

    public void setActivityDefId(String activityDefId) {
        this.activityDefId = activityDefId;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getOwnerDepartmentId() {
        return ownerDepartmentId;
    }

    public void setOwnerDepartmentId(String ownerDepartmentId) {
        this.ownerDepartmentId = ownerDepartmentId;
    }

    /** the delegates (space-separated) who may also do it, "" when none */
    public String getDelegateUser() {
        return delegateUser == null ? "" : delegateUser;
    }

    public void setDelegateUser(String delegateUser) {
        this.delegateUser = delegateUser;
    }

    /** 1 todo, 2 notice (circulated), 11 ad hoc */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getControlState() {
        return controlState;
    }

    public void setControlState(String controlState) {
        this.controlState = controlState;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isRead() {
        return read;
    }

    public Timestamp getReadTime() {
        return readTime;
    }

    public Timestamp getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Timestamp beginTime) {
        this.beginTime = beginTime;
    }

    public String getParentTaskInstId() {
        return parentTaskInstId;
    }

    public void setParentTaskInstId(String parentTaskInstId) {
        this.parentTaskInstId = parentTaskInstId;
    }

    public String getIOBD() {
        return IOBD;
    }

    public String getIOR() {
        return IOR;
    }

    public String getIOS() {
        return IOS;
    }

    public String getIOC() {
        return IOC;
    }

    /** of an EAI task: the name of the application that made it */
    public String getExt1() {
        return ext1;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public String getExt3() {
        return ext3;
    }

    public String getTargetDepartmentId() {
        UserModel u = UserCache.getModel(target);
        return u == null ? null : u.getDepartmentId();
    }

    public String getTargetCompanyId() {
        DepartmentModel d = DepartmentCache.getModel(getTargetDepartmentId());
        return d == null ? null : d.getCompanyId();
    }

    public String getTargetRoleId() {
        UserModel u = UserCache.getModel(target);
        return u == null ? null : u.getRoleId();
    }

    /** a task that an outside application put in (ACTIVITYTYPE EAI) */
    public boolean isEAITask() {
        return "EAI".equals(activityType);
    }

    public boolean isHistoryTask() {
        return false;
    }

    public EAITaskInstance toEAITask() {
        return new EAITaskInstance(this);
    }
}
