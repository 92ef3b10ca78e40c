// Stand-in for the platform: the platform's environment (not a cloud edition here).
package com.evvalio.bpms.server.conf.server;

public class AWSEnv {

    public static boolean isYijingCloud() {
        return false;
    }
}
