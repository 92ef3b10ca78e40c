// Stand-in for the platform: the licence quota. No licence is installed here, so every quota answers no.
package com.evvalio.bpms.server;

public class Quota {
    public static boolean isI18n() {
        return false;
    }
}
