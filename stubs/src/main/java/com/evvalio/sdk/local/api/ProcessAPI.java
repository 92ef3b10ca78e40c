// Stand-in for the platform: the process engine is not rebuilt. A process instance is a row of
// WFC_PROCESS; deleting one deletes the records of the BOs that its form binds (see FormEngine) and its open tasks, and
// runs the form's process after-remove listener.
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public class ProcessAPI {

    public ProcessInstance getInstanceById(String processInstId) {
        List<ProcessInstance> l = DBSql.query("SELECT * FROM WFC_PROCESS WHERE ID=?", (rs, n) -> new ProcessInstance(
                rs.getString("ID"), rs.getString("PROCESSDEFID"), rs.getString("TITLE"), rs.getString("CREATEUSER"),
                rs.getTimestamp("CREATETIME")), processInstId);
        return l.isEmpty() ? null : l.get(0);
    }

    /** a new instance of the process that holds a BO form (it is not started: no task is made) */
    public ProcessInstance createBOProcessInstance(String processDefId, String uid, String title) {
        ProcessInstance pi = new ProcessInstance(UUIDGener.getUUID(), processDefId, title, uid,
                new Timestamp(System.currentTimeMillis()));
        DBSql.update("INSERT INTO WFC_PROCESS (ID, PROCESSDEFID, TITLE, CREATEUSER, CREATETIME) VALUES (?,?,?,?,?)",
                pi.getId(), pi.getProcessDefId(), pi.getTitle(), pi.getCreateUser(), pi.getCreateTime());
        return pi;
    }

    /** deletes the instance and its form's records; false when there is no such instance */
    public boolean deleteById(String processInstId, String uid) {
        ProcessInstance pi = getInstanceById(processInstId);
        if (pi == null) {
            return false;
        }
        for (String boName : FormEngine.getFormBONames(pi.getProcessDefId())) {
            DBSql.update("DELETE FROM " + boName + " WHERE BINDID=?", processInstId);
        }
        DBSql.update("DELETE FROM WFC_TASK WHERE PROCESSINSTID=?", processInstId);
        DBSql.update("DELETE FROM WFC_PROCESS WHERE ID=?", processInstId);
        FormEngine.fireProcess("processAfterRemove", pi, uid);
        return true;
    }

    /** a new instance of a defined process (not started) */
    public ProcessInstance createProcessInstance(String processDefId, String uid, String title) {
        com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition def =
                com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache.getInstance().getModel(processDefId);
        if (def == null) {
            throw new com.evvalio.exception.AWSObjectNotFindException("流程定义不存在:" + processDefId);
        }
        ProcessInstance pi = createBOProcessInstance(processDefId, uid, title == null || title.isEmpty() ? def.getName() : title);
        DBSql.update("UPDATE WFC_PROCESS SET PROCESSGROUPID=? WHERE ID=?", def.getProcessGroupId(), pi.getId());
        return new ProcessQueryAPI().detailById(pi.getId());
    }

    public ProcessInstance createProcessInstance(String processDefId, String processBusinessKey, String uid, String deptId, String roleId,
            String title, Map<String, Object> vars) {
        return createProcessInstance(processDefId, uid, title);
    }

    /** starts the instance: the first user task is made for its creator, as a draft until it is sent */
    public ProcessExecuteQuery start(ProcessInstance pi) {
        return start(pi, null);
    }

    /** at the start event startEventId: the host's definitions have one start, their first user task */
    public ProcessExecuteQuery start(ProcessInstance pi, String startEventId) {
        String first = pi.getStartActivityId();
        if (first == null) {
            throw new com.evvalio.exception.AWSObjectNotFindException("流程没有人工节点:" + pi.getProcessDefId());
        }
        List<Object> made = new java.util.ArrayList<>(com.evvalio.sdk.local.SDK.getTaskAPI().createUserTaskInstance(pi, null, first,
                pi.getCreateUser(), pi.getCreateUser(), pi.getTitle(), TaskAPI.STATE_TODO));
        String taskId = ((com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance) made.get(0)).getId();
        DBSql.update("UPDATE WFC_TASK SET ISDRAFT=1 WHERE ID=?", taskId);
        DBSql.update("UPDATE WFC_PROCESS SET STARTTASKINSTID=? WHERE ID=?", taskId, pi.getId());
        made.set(0, com.evvalio.sdk.local.SDK.getTaskAPI().getInstanceById(taskId));
        List<com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack> tracks = new java.util.ArrayList<>();
        tracks.add(new com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack(first, made));
        return new ProcessExecuteQuery(tracks);
    }

    /** what an execution did, as a line for the user */
    public String getExecutionWellDescription(List<com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack> tracks) {
        StringBuilder s = new StringBuilder();
        for (com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack t : tracks) {
            for (Object o : t.getObjectList()) {
                com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance task = (com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance) o;
                s.append(s.length() == 0 ? "" : "；").append(task.isHistoryTask() ? "已办理" : "已发送给" + task.getTarget())
                        .append("(").append(t.getActivityDefId()).append(")");
            }
        }
        return s.toString();
    }

    /** reminds the targets of the instance's active tasks by a platform message, and counts the reminder */
    public void remindMailById(String uid, String processInstId) {
        for (com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance t : new TaskQueryAPI().processInstId(processInstId).list()) {
            com.evvalio.sdk.local.SDK.getNotificationAPI().sendMessage(uid, t.getTarget(), "请尽快办理：" + t.getTitle(), "info");
        }
        DBSql.update("UPDATE WFC_PROCESS SET REMINDTIMES=REMINDTIMES+1 WHERE ID=?", processInstId);
    }

    /** takes the instance back to its start: its active tasks are deleted and the first task is made again for its creator */
    public com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance restartById(String processInstId, String reason) {
        ProcessInstance pi = new ProcessQueryAPI().detailById(processInstId);
        if (pi == null) {
            throw new com.evvalio.exception.AWSObjectNotFindException("流程实例不存在:" + processInstId);
        }
        for (com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance t : new TaskQueryAPI().processInstId(processInstId).list()) {
            com.evvalio.sdk.local.SDK.getTaskAPI().closeTask(t, "delete", pi.getCreateUser());
        }
        DBSql.update("UPDATE WFC_PROCESS SET PROCESSSTATE=0, ENDTIME=NULL WHERE ID=?", processInstId);
        return start(pi).fetchActiveTasks().get(0);
    }

    /** ends the instance: its active tasks are closed (terminate) */
    public boolean terminateById(String processInstId, String uid) {
        for (com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance t : new TaskQueryAPI().processInstId(processInstId).list()) {
            com.evvalio.sdk.local.SDK.getTaskAPI().closeTask(t, "terminate", uid);
        }
        return DBSql.update("UPDATE WFC_PROCESS SET PROCESSSTATE=1, ENDTIME=CURRENT_TIMESTAMP WHERE ID=?", processInstId) > 0;
    }

    /** a variable of the instance: the host's instances hold no variables */
    public Object getVariable(ProcessInstance processInstance, String name) {
        return null;
    }
}
