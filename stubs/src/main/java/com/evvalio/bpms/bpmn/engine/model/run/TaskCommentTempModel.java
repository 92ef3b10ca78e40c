// Stand-in for the platform: an opinion on a task (a row of WFC_COMMENT; ISHISTORY 0 while the task is open).
package com.evvalio.bpms.bpmn.engine.model.run;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TaskCommentTempModel {
    private String id;
    private String processInstId;
    private String taskInstId;
    private String actionName = "";
    private String msg = "";
    private String files = "";

    public static TaskCommentTempModel of(ResultSet rs, int rowNum) throws SQLException {
        TaskCommentTempModel m = new TaskCommentTempModel();
        m.id = rs.getString("ID");
        m.processInstId = rs.getString("PROCESSINSTID");
        m.taskInstId = rs.getString("TASKINSTID");
        m.actionName = rs.getString("ACTIONNAME");
        m.msg = rs.getString("MSG");
        m.files = rs.getString("FILES");
        return m;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProcessInstId() {
        return processInstId;
    }

    public void setProcessInstId(String processInstId) {
        this.processInstId = processInstId;
    }

    public String getTaskInstId() {
        return taskInstId;
    }

    public void setTaskInstId(String taskInstId) {
        this.taskInstId = taskInstId;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getFiles() {
        return files;
    }

    public void setFiles(String files) {
        this.files = files;
    }
}
