// Stand-in for the platform: the base of a listener of the engine's global process events; the engine
// stand-in calls it for each task event (see HostRegistry.fireProcessEvent).
package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;

public abstract class ProcessPubicListener {

    public abstract void call(String eventName, TaskInstance taskInst, ProcessExecutionContext ctx);
}
