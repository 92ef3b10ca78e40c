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
}
