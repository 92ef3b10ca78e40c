// Stand-in for the platform: the process engine's tasks are not rebuilt. A task instance is a row of
// WFC_TASK.
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.util.DBSql;

import java.util.List;

public class TaskAPI {

    public TaskInstance getInstanceById(String taskInstId) {
        List<TaskInstance> l = DBSql.query("SELECT * FROM WFC_TASK WHERE ID=?", (rs, n) -> new TaskInstance(
                rs.getString("ID"), rs.getString("TITLE"), rs.getString("TARGET")), taskInstId);
        return l.isEmpty() ? null : l.get(0);
    }

    /** completes the task: its row leaves WFC_TASK */
    public boolean completeTask(String taskInstId, String uid) {
        return DBSql.update("DELETE FROM WFC_TASK WHERE ID=?", taskInstId) > 0;
    }

    /** the action menu the user chose on the task: the host's tasks have no action menus */
    public boolean isChoiceActionMenu(TaskInstance task, String actionName) {
        return false;
    }
}
