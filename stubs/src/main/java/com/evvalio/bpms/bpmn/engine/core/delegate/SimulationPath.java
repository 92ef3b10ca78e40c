// Stand-in for the platform: a next activity that the engine would reach (id and type, userTask for a user task).
package com.evvalio.bpms.bpmn.engine.core.delegate;

public class SimulationPath {
    private final String id;
    private final String type;

    public SimulationPath(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
