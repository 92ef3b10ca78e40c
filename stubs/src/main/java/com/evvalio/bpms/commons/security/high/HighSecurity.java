// Stand-in for the platform: graded (high) security is not switched on here. The three-power
// administrators (security, system, audit) are the users named in SYS_GRADE_MASTER.
package com.evvalio.bpms.commons.security.high;

import com.evvalio.bpms.util.DBSql;

public class HighSecurity {

    public static boolean isON() {
        return false;
    }

    public static boolean is3PSecAdmin(String uid) {
        return grade(uid, "security");
    }

    public static boolean is3PSysAdmin(String uid) {
        return grade(uid, "system");
    }

    public static boolean is3PAuditor(String uid) {
        return grade(uid, "auditor");
    }

    private static boolean grade(String uid, String type) {
        return DBSql.getInt("SELECT COUNT(*) FROM SYS_GRADE_MASTER WHERE USERID=? AND GRADETYPE=?", uid, type) > 0;
    }

    /** the three-power administrators (comma-separated user ids) and the form security levels */
    public static SecModel getSecModel() {
        return new SecModel();
    }

    public static class SecModel {
        public String getSysAdmin() {
            return users("system");
        }

        public String getSecAdmin() {
            return users("security");
        }

        public String getAuditor() {
            return users("auditor");
        }

        /** [level, label] of each security level; none is defined while graded security is off */
        public java.util.List<java.util.List<String>> getFormSecurityList() {
            return new java.util.ArrayList<>();
        }

        private static String users(String type) {
            return String.join(",", DBSql.query("SELECT USERID FROM SYS_GRADE_MASTER WHERE GRADETYPE=?", (rs, n) -> rs.getString(1), type));
        }
    }

    /** the user's security level is at least the level */
    public static boolean hasSecurityLevel(com.evvalio.bpms.org.model.UserModel user, int level) {
        return user != null && user.getSecurityLevel() >= level;
    }
}
