// Stand-in for the platform: a listener that answers a value (a form button's action).
package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;

public interface ValueListenerInterface {
    String execute(ProcessExecutionContext ctx) throws Exception;
}
