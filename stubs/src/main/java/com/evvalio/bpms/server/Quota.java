// Stand-in for the platform: the licence quota. No licence is installed here, so every quota answers no.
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
}
