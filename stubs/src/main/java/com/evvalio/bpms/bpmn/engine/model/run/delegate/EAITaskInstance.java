// Stand-in for the platform: an EAI task seen as the outside application's task.
package com.evvalio.bpms.bpmn.engine.model.run.delegate;

public class EAITaskInstance {
    private final TaskInstance task;

    public EAITaskInstance(TaskInstance task) {
        this.task = task;
    }

    public String getId() {
        return task.getId();
    }

    public String getApplicationName() {
        return task.getExt1();
    }

    public String getTargetUid() {
        return task.getTarget();
    }
}
