// Stand-in for the platform: what starting a process made.
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;

import java.util.ArrayList;
import java.util.List;

public class ProcessExecuteQuery {
    private final List<ProcessExecutionTrack> tracks;

    public ProcessExecuteQuery(List<ProcessExecutionTrack> tracks) {
        this.tracks = tracks;
    }

    public List<ProcessExecutionTrack> fetch() {
        return tracks;
    }

    public List<TaskInstance> fetchActiveTasks() {
        List<TaskInstance> l = new ArrayList<>();
        for (ProcessExecutionTrack t : tracks) {
            for (Object o : t.getObjectList()) {
                if (o instanceof TaskInstance && !((TaskInstance) o).isHistoryTask()) {
                    l.add((TaskInstance) o);
                }
            }
        }
        return l;
    }
}
