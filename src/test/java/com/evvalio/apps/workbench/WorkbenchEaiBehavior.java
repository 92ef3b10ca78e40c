package com.evvalio.apps.workbench;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.EAITaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An outside application's EAI behaviour, as the tests register it: each task opens at its own URL. */
public class WorkbenchEaiBehavior {

    /**
     * One entry per task id, so a repeated id keeps only its last URL.
     */
    public ResponseObject getBehaviors(UserContext me, List<EAITaskInstance> tasks) {
        Map<String, Map<String, String>> behaviors = new HashMap<>();
        for (EAITaskInstance t : tasks) {
            Map<String, String> b = new HashMap<>();
            b.put("url", "http://oa.example/task/" + t.getId() + "?uid=" + t.getTargetUid());
            behaviors.put(t.getId(), b);
        }
        return ResponseObject.newOkResponse().put("behaviors", behaviors);
    }
}
