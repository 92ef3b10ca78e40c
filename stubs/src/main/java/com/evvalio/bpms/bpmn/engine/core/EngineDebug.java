// Stand-in for the platform: the engine's debug log; writes to the host's console.
package com.evvalio.bpms.bpmn.engine.core;

public class EngineDebug {
    public static void info(String msg) {
        System.out.println("[ENGINE] " + msg);
    }
}
