// Stand-in for the platform: marks a process/form listener that the engine runs at an event.
package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;

public interface ExecuteListenerInterface {
    void execute(ProcessExecutionContext ctx) throws Exception;

    String getDescription();
}
