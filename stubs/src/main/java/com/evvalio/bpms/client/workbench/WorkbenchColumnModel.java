// Stand-in for the platform: an extra column of a task list row (name and value).
package com.evvalio.bpms.client.workbench;

public class WorkbenchColumnModel {
    private final String name;
    private final Object value;

    public WorkbenchColumnModel(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
