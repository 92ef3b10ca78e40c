// Stand-in for the platform: the type of a listener that runs before an action and stops it by returning false.
package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;

public interface InterruptListenerInterface {
    boolean execute(ProcessExecutionContext ctx) throws Exception;
}
