// Stand-in for the platform: lookups of a definition's activities.
package com.evvalio.bpms.bpmn.engine.cache.util;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;

import java.util.List;

public class ProcessDefUtil {

    public static ActivityModel getActivityModel(String processDefId, String activityDefId) {
        List<ActivityModel> l = DBSql.query("SELECT * FROM WFC_ACTIVITYDEF WHERE PROCESSDEFID=? AND ID=?", ActivityModel::of,
                processDefId, activityDefId);
        return l.isEmpty() ? null : l.get(0);
    }

    public static List<ActivityModel> getActivityModels(String processDefId) {
        return DBSql.query("SELECT * FROM WFC_ACTIVITYDEF WHERE PROCESSDEFID=? ORDER BY ACTIVITYNO", ActivityModel::of, processDefId);
    }

    public static UserTaskModel getUserTaskModel(String processDefId, String activityDefId) {
        ActivityModel m = getActivityModel(processDefId, activityDefId);
        return m instanceof UserTaskModel ? (UserTaskModel) m : null;
    }

    public static boolean isProcessDefAdminitrator(ProcessDefinition def, String uid) {
        return def != null && (" " + def.getProcessAdministrator() + " ").contains(" " + uid + " ");
    }

    /** the users of the list that the user task allows ("" when it names none: all are allowed) */
    public static String participantRestrict(ProcessInstance pi, UserContext uc, UserTaskModel task, String uids) {
        if (task == null || task.getParticipants().isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (String uid : uids.split("[ ,]")) {
            if (!uid.isEmpty() && !(" " + task.getParticipants() + " ").contains(" " + uid + " ")) {
                out.append(uid).append(' ');
            }
        }
        return out.toString().trim();
    }

    static ProcessDefinition def(String processDefId) {
        return ProcessDefCache.getInstance().getModel(processDefId);
    }
}
