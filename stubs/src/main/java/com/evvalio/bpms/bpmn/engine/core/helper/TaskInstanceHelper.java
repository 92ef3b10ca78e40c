// Stand-in for the platform: saves the opinion chosen on a task's audit menu (a row of WFC_COMMENT).
package com.evvalio.bpms.bpmn.engine.core.helper;

import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.util.DBSql;

import java.sql.Timestamp;

public class TaskInstanceHelper {
    private static final TaskInstanceHelper INSTANCE = new TaskInstanceHelper();

    public static TaskInstanceHelper getInstance() {
        return INSTANCE;
    }

    /** inserts the opinion when isCreate, else updates it; false when nothing was written */
    public boolean saveAuditMenuData(TaskCommentTempModel m, boolean isCreate) {
        if (!isCreate && DBSql.update("UPDATE WFC_COMMENT SET ACTIONNAME=?, MSG=?, FILES=? WHERE ID=?", m.getActionName(), m.getMsg(),
                m.getFiles(), m.getId()) > 0) {
            return true;
        }
        String uid = DBSql.getString("SELECT TARGET FROM WFC_TASK WHERE ID=?", m.getTaskInstId());
        return DBSql.update("INSERT INTO WFC_COMMENT (ID, PROCESSINSTID, TASKINSTID, ACTIONNAME, MSG, FILES, CREATEUSER, CREATETIME) "
                + "VALUES (?,?,?,?,?,?,?,?)", m.getId(), m.getProcessInstId(), m.getTaskInstId(), m.getActionName(), m.getMsg(),
                m.getFiles(), uid, new Timestamp(System.currentTimeMillis())) > 0;
    }
}
