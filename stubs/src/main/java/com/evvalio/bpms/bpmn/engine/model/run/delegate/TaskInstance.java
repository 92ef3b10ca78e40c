// Stand-in for the platform: a task instance (a row of WFC_TASK).
package com.evvalio.bpms.bpmn.engine.model.run.delegate;

public class TaskInstance {
    private final String id;
    private final String title;
    private final String target;

    public TaskInstance(String id, String title, String target) {
        this.id = id;
        this.title = title;
        this.target = target;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** the uid of the user who is to do the task */
    public String getTarget() {
        return target;
    }

    private String processInstId;
    private int state;

    public String getProcessInstId() {
        return processInstId;
    }

    public TaskInstance setProcessInstId(String processInstId) {
        this.processInstId = processInstId;
        return this;
    }

    /** the state of the task: the host's tasks are open (0) */
    public int getState() {
        return state;
    }

    /** the task this one was made from: the host's tasks are made by starting an instance, so none */
    public String getParentTaskInstId() {
        return null;
    }
}
