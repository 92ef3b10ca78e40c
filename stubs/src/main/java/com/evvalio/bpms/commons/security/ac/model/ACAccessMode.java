// Stand-in for the platform: one access mode of an access-control type (its name and number).
package com.evvalio.bpms.commons.security.ac.model;

public class ACAccessMode {
    private final String name;
    private final int type;

    public ACAccessMode(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
