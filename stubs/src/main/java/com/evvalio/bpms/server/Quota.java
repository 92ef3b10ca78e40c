// Stand-in for the platform: the licence quota. No licence is installed here, so every quota answers no.
package com.evvalio.bpms.server;

public class Quota {
    public static boolean isI18n() {
        return false;
    }

    /** the environment of this installation: production */
    public static String getEnvType() {
        return "PRD";
    }

    public static boolean isPRD() {
        return true;
    }

    public static boolean isDEV() {
        return false;
    }

    public static boolean isQAS() {
        return false;
    }

    public static boolean isTEST() {
        return false;
    }
}
