// Stand-in for the platform: one step of an execution: the activity and the tasks it made or closed.
package com.evvalio.bpms.bpmn.engine.core.delegate;

import java.util.List;

public class ProcessExecutionTrack {
    private final String activityDefId;
    private final List<Object> objectList;

    public ProcessExecutionTrack(String activityDefId, List<Object> objectList) {
        this.activityDefId = activityDefId;
        this.objectList = objectList;
    }

    public String getActivityDefId() {
        return activityDefId;
    }

    public List<Object> getObjectList() {
        return objectList;
    }
}
