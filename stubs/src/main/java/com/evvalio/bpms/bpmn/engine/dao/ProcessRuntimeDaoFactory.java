// Stand-in for the platform: the engine's DAOs of process instances, tasks and temporary task opinions.
package com.evvalio.bpms.bpmn.engine.dao;

import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ProcessQueryAPI;

import java.sql.Connection;
import java.util.List;

public class ProcessRuntimeDaoFactory {

    public static ProcessInstanceDao createProcessInstance() {
        return new ProcessInstanceDao();
    }

    public static TaskInstanceDao createTaskInstance() {
        return new TaskInstanceDao();
    }

    public static TaskCommentTempDao createTaskCommentTemp() {
        return new TaskCommentTempDao();
    }

    public static class ProcessInstanceDao {
        public ProcessInstance getInstance(String processInstId) {
            return new ProcessQueryAPI().detailById(processInstId);
        }
    }

    public static class TaskInstanceDao {
        /** the active task, else the done one */
        public TaskInstance getInstance(String taskInstId) {
            return SDK.getTaskAPI().getTaskInstance(taskInstId);
        }

        public TaskInstance getInstanceOfActive(String taskInstId) {
            return SDK.getTaskAPI().getActiveInstance(taskInstId);
        }

        public int removeTaskByProcessInstance(Connection conn, String processInstId) {
            return DBSql.update(conn, "DELETE FROM WFC_TASK WHERE PROCESSINSTID=?", processInstId);
        }
    }

    public static class TaskCommentTempDao {
        /** the opinion saved for the task and not yet done, or null */
        public TaskCommentTempModel getInstanceByTask(String taskInstId) {
            List<TaskCommentTempModel> l = DBSql.query("SELECT * FROM WFC_COMMENT WHERE TASKINSTID=? AND ISHISTORY=0",
                    TaskCommentTempModel::of, taskInstId);
            return l.isEmpty() ? null : l.get(0);
        }
    }
}
