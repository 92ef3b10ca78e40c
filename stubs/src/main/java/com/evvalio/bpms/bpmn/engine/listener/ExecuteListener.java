// Stand-in for the platform: a process/form listener that runs at an event.
package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;

public abstract class ExecuteListener {
    public abstract void execute(ProcessExecutionContext ctx) throws Exception;

    public String getDescription() {
        return "";
    }

    public String getVersion() {
        return "";
    }

    public String getProvider() {
        return "";
    }
}
