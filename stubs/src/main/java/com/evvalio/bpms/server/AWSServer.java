// Stand-in for the platform: the running server; once the host has started it serves.
package com.evvalio.bpms.server;

public class AWSServer {
    private static final AWSServer INSTANCE = new AWSServer();

    public static AWSServer getInstance() {
        return INSTANCE;
    }

    public boolean isServiceReady() {
        return true;
    }

    /** the platform version the host stands in for */
    public String getAWSVersion() {
        return "6.4";
    }
}
