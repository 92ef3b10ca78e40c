// Stand-in for the platform: the licence quota. No licence is installed here, so every quota answers no.
package com.evvalio.bpms.server;

public class Quota {
    public static boolean isI18n() {
        return false;
    }

    public static boolean isDeveloperService() {
        return false;
    }

    /** the number of PAL users the licence allows: none */
    public static int getMaxCoEPALUser() {
        return 0;
    }

    /** the number of BPA users the licence allows: none */
    public static int getMaxCoEBPAUser() {
        return 0;
    }

    /** the licence includes the connection centre: no */
    public static boolean isCCService() {
        return false;
    }

    /** the licence's environment (development, production, test): none is licensed */
    public static boolean isDEV() {
        return false;
    }

    public static boolean isPRD() {
        return false;
    }

    public static boolean isQAS() {
        return false;
    }

    /** the licence includes the CoE (PAL): no, so the PAL sign-in is refused */
    public static boolean isCoE() {
        return false;
    }
}
