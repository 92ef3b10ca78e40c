// Stand-in for the platform: marks a process/task event listener (ExecuteListener) as one that the engine runs.
package com.evvalio.bpms.bpmn.engine.listener;

public interface ExecuteListenerInterface {
}
