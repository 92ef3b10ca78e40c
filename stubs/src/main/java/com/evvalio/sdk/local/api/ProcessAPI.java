// Stand-in for the platform: the process engine is not rebuilt. A process instance is a row of
// WFC_PROCESS; deleting one deletes the records of the BOs that its form binds (see FormEngine) and
// runs the form's process after-remove listener.
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.Timestamp;
import java.util.List;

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
        DBSql.update("DELETE FROM WFC_PROCESS WHERE ID=?", processInstId);
        FormEngine.fireProcess("processAfterRemove", pi, uid);
        return true;
    }

    /** a new instance of the process (not started) */
    public ProcessInstance createProcessInstance(String processDefId, String uid, String title) {
        return createBOProcessInstance(processDefId, uid, title);
    }

    /** starts the instance: its first task goes to the instance's creator */
    public ProcessInstance start(ProcessInstance processInstance) {
        com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance task = new com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance(
                UUIDGener.getUUID(), processInstance.getTitle(), processInstance.getCreateUser()).setProcessInstId(processInstance.getId());
        DBSql.update("INSERT INTO WFC_TASK (ID, TITLE, TARGET) VALUES (?,?,?)", task.getId(), task.getTitle(), task.getTarget());
        processInstance.fetchActiveTasks().add(task);
        return processInstance;
    }

    /** a variable of the instance: the host's instances hold no variables */
    public Object getVariable(ProcessInstance processInstance, String name) {
        return null;
    }
}
