// Stand-in for the platform: a listener that runs before an action and stops it by returning false.
package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;

public abstract class InterruptListener {
    public abstract boolean execute(ProcessExecutionContext ctx) throws Exception;

    public String getDescription() {
        return "";
    }
}
