// Stand-in for the platform: a connection borrowed from a pool and where it was taken.
package com.evvalio.bpms.commons.database.tomcat;

public class PoolTrackModel {
    private final String trace;

    public PoolTrackModel(String trace) {
        this.trace = trace;
    }
}
