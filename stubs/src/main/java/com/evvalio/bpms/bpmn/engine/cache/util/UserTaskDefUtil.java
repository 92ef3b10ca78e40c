// Stand-in for the platform: lookups of a definition's user tasks.
package com.evvalio.bpms.bpmn.engine.cache.util;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.CommentModel;

import java.util.ArrayList;
import java.util.List;

public class UserTaskDefUtil {

    public static UserTaskModel getModel(String processDefId, String activityDefId) {
        return ProcessDefUtil.getUserTaskModel(processDefId, activityDefId);
    }

    public static List<CommentModel> getOpinionList(String processDefId, String activityDefId) {
        UserTaskModel m = getModel(processDefId, activityDefId);
        return m == null ? new ArrayList<>() : m.getOpinionList();
    }
}
