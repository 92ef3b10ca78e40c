// Stand-in for the platform: what the form engine knows of a task's delegates (DELEGATEUSER of the task row).
package com.evvalio.bpms.form.engine;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FormEngineHelper {
    private static final FormEngineHelper INSTANCE = new FormEngineHelper();

    public static FormEngineHelper getInstance() {
        return INSTANCE;
    }

    public List<String> getDelegateTaskUser(UserContext uc, TaskInstance task) {
        String d = task.getDelegateUser();
        return d == null || d.trim().isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(d.trim().split(" ")));
    }

    /** the form runtime's parameters for a page (none here) */
    public String getFormRuntimeParam() {
        return "{}";
    }
}
