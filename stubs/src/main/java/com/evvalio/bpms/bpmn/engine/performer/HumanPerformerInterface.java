// Stand-in for the platform: a human performer: names the participants (uids, space-separated) of a user task
// whose definition (WFC_ACTIVITYDEF.PARTICIPANTS) names the performer's class as "@class:<class name>".
package com.evvalio.bpms.bpmn.engine.performer;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

public interface HumanPerformerInterface {
    String getHumanPerformer(UserContext me, ProcessInstance processInstance, TaskInstance taskInstance, UserTaskModel userTaskModel, Map<String, Object> params);

    String getHumanPerformerByHook(UserContext me, ProcessInstance processInstance, TaskInstance taskInstance, UserTaskModel userTaskModel, Map<String, Object> params);

    String getPotentialOwner(UserContext me, ProcessInstance processInstance, TaskInstance taskInstance, UserTaskModel userTaskModel, Map<String, Object> params);

    String getPage(UserContext me, boolean readonly, ProcessInstance processInstance, TaskInstance taskInstance, UserTaskModel userTaskModel, Map<String, Object> params);

    String getSetting(UserContext me, Map<String, Object> params);
}
