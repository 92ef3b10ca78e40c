// Stand-in for the platform: the summary fields of a task's form (no form summary is designed here: empty).
package com.evvalio.bpms.bpmn.engine.core.helper;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormSummaryHelper {

    public static Map<String, Object> getSummary(TaskInstance task) {
        return new LinkedHashMap<>();
    }
}
