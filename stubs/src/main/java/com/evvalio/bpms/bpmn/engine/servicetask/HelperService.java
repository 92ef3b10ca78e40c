// Stand-in for the platform: base of a process service task; holds its description.
package com.evvalio.bpms.bpmn.engine.servicetask;

public abstract class HelperService {
    private String description;

    public void setDescription(String description) {
        this.description = description;
    }
}
