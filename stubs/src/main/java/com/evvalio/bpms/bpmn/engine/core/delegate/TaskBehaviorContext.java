// Stand-in for the platform: the context of a listener that runs on a task's form.
package com.evvalio.bpms.bpmn.engine.core.delegate;

public interface TaskBehaviorContext extends ProcessExecutionContext {
}
