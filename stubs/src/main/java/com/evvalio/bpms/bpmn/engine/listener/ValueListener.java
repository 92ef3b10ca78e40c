// Stand-in for the platform: the base of a listener that answers a value (a form button's action).
package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;

public abstract class ValueListener implements ValueListenerInterface {
    public abstract String execute(ProcessExecutionContext ctx) throws Exception;

    public String getDescription() {
        return "";
    }

    public String getProvider() {
        return "";
    }

    public String getVersion() {
        return "";
    }
}
