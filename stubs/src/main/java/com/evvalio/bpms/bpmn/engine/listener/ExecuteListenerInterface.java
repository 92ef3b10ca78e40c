// Stand-in for the platform: ExecuteListenerInterface.
package com.evvalio.bpms.bpmn.engine.listener;

public interface ExecuteListenerInterface {
}
