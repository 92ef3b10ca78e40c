// Stand-in for the platform: the licence quota. No licence is installed here, so every licence grant answers no;
// the environment answers (getEnvType, isPRD ...) are production.
package com.evvalio.bpms.server;

public class Quota {
    /** the company named by the licence; with none installed, the org's first company */
    public static String getCompanyName() {
        String name = com.evvalio.bpms.util.DBSql.getString("SELECT COMPANYNAME FROM ORGCOMPANY ORDER BY ID");
        return name == null ? "" : name;
    }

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

    /** the licence includes the CoE (PAL): no, so the PAL sign-in is refused */
    public static boolean isCoE() {
        return false;
    }
}
