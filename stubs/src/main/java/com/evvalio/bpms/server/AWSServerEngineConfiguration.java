// Stand-in for the platform: the process engine's BPMN support settings. The designer shows every BPMN
// conformance level.
package com.evvalio.bpms.server;

public class AWSServerEngineConfiguration {
    public static boolean getEngineBPMNSupport() {
        return true;
    }

    public static boolean getEngineBPMNLevel0() {
        return true;
    }

    public static boolean getEngineBPMNLevel1() {
        return true;
    }

    public static boolean getEngineBPMNLevel2() {
        return true;
    }
}
