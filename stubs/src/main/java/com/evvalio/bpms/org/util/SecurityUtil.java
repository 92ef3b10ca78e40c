// Stand-in for the platform: org security checks.
package com.evvalio.bpms.org.util;

import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

public class SecurityUtil {

    /** the user may manage the company (ORGAPI.hasCompanySec) */
    public static boolean hasCompanySec(UserContext me, String companyId) {
        return SDK.getORGAPI().hasCompanySec(companyId, me.getUID());
    }

    /** the user is a manager of the department (ORGUSER.ISMANAGER in it) */
    public static boolean isDeptMaster(UserContext me, String departmentId) {
        return com.evvalio.bpms.util.DBSql.getInt("SELECT COUNT(*) FROM ORGUSER WHERE USERID=? AND DEPARTMENTID=? AND ISMANAGER=1", me.getUID(), departmentId) > 0;
    }

    /** the user manages the company (ORGAPI.hasCompanySec) */
    public static boolean isCompanyManager(UserContext me, String companyId) {
        return SDK.getORGAPI().hasCompanySec(companyId, me.getUID());
    }
}
