// Stand-in for the platform: graded administration: the system master and super master are the users named in SYS_GRADE_MASTER.
package com.evvalio.bpms.commons.security.mgtgrade.util;

import com.evvalio.bpms.util.DBSql;

public class GradeSecurityUtil {
    public static boolean isSystemMaster(String uid) {
        return DBSql.getInt("SELECT COUNT(*) FROM SYS_GRADE_MASTER WHERE USERID=? AND GRADETYPE IN ('system','super')", uid) > 0;
    }

    public static boolean isSuperMaster(String uid) {
        return DBSql.getInt("SELECT COUNT(*) FROM SYS_GRADE_MASTER WHERE USERID=? AND GRADETYPE='super'", uid) > 0;
    }

    public static boolean isSecurityMaster(String uid) {
        return DBSql.getInt("SELECT COUNT(*) FROM SYS_GRADE_MASTER WHERE USERID=? AND GRADETYPE='security'", uid) > 0;
    }

    public static boolean isAuditorMaster(String uid) {
        return DBSql.getInt("SELECT COUNT(*) FROM SYS_GRADE_MASTER WHERE USERID=? AND GRADETYPE='auditor'", uid) > 0;
    }

    /** the user may see the department: grading (management levels) is not switched on here, so yes */
    public static boolean checkSeeForDepartment(String uid, String departmentId) {
        return true;
    }
}
