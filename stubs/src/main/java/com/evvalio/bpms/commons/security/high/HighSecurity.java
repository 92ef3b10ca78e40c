// Stand-in for the platform: graded (high) security is not switched on here.
package com.evvalio.bpms.commons.security.high;

public class HighSecurity {

    public static boolean isON() {
        return false;
    }
}
