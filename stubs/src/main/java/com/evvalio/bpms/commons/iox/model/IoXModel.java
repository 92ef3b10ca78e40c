// Stand-in for the platform: an importance/urgency level of a task (IOBD, IOR, IOS, IOC).
package com.evvalio.bpms.commons.iox.model;

public class IoXModel {
    private final String id;

    public IoXModel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
