// Stand-in for the platform: a process instance (a row of WFC_PROCESS).
package com.evvalio.bpms.bpmn.engine.model.run.delegate;

import java.sql.Timestamp;

public class ProcessInstance {
    private final String id;
    private final String processDefId;
    private final String title;
    private final String createUser;
    private final Timestamp createTime;

    public ProcessInstance(String id, String processDefId, String title, String createUser, Timestamp createTime) {
        this.id = id;
        this.processDefId = processDefId;
        this.title = title;
        this.createUser = createUser;
        this.createTime = createTime;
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

    /** the app of the process definition: the host keeps no process definitions, so none */
    public String getAppId() {
        return null;
    }

    /** the control state: the host's instances are never suspended or terminated, so active */
    public String getControlState() {
        return "active";
    }

    /** the first task: the host does not start instances, so none */
    public String getStartTaskInstId() {
        return null;
    }

    /** the end time: the host's instances do not end */
    public Timestamp getEndTime() {
        return null;
    }

    /** the department of the user who created the instance */
    public String getCreateUserDeptId() {
        com.evvalio.bpms.org.model.UserModel u = com.evvalio.bpms.org.cache.UserCache.getModel(createUser);
        return u == null ? "" : u.getDepartmentId();
    }

    private final java.util.List<TaskInstance> activeTasks = new java.util.ArrayList<>();

    /** the open tasks that starting the instance made */
    public java.util.List<TaskInstance> fetchActiveTasks() {
        return activeTasks;
    }

    /** when the instance was started: the host counts its creation */
    public Timestamp getStartTime() {
        return createTime;
    }
}
