// Stand-in for the platform: the base of a human performer; a performer has no hook, potential owners or setting page
// unless it gives them.
package com.evvalio.bpms.bpmn.engine.performer;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

public abstract class HumanPerformerAbst implements HumanPerformerInterface {
    public String getHumanPerformerByHook(UserContext me, ProcessInstance processInstance, TaskInstance taskInstance, UserTaskModel userTaskModel, Map<String, Object> params) {
        return null;
    }

    public String getPotentialOwner(UserContext me, ProcessInstance processInstance, TaskInstance taskInstance, UserTaskModel userTaskModel, Map<String, Object> params) {
        return null;
    }

    public String getPage(UserContext me, boolean readonly, ProcessInstance processInstance, TaskInstance taskInstance, UserTaskModel userTaskModel, Map<String, Object> params) {
        return null;
    }
}
