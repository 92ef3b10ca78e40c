// Stand-in for the platform: org security checks, and an access-control check that passes when no grant of
// the resource type restricts the resource (no SYS_AC row), or when the user has one.
package com.evvalio.bpms.org.util;

import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

public class SecurityUtil {

    public static boolean hasNotRestrictAC(UserContext me, String resourceType, String resourceId, int accessMode) {
        if (DBSql.getInt("SELECT COUNT(*) FROM SYS_AC WHERE RESOURCETYPE=? AND RESOURCEID=?", resourceType, resourceId) == 0) {
            return true;
        }
        return SDK.getPermAPI().havingACPermission(me.getUID(), resourceType, resourceId, accessMode);
    }

    /** the user may manage the company (ORGAPI.hasCompanySec) */
    public static boolean hasCompanySec(UserContext me, String companyId) {
        return SDK.getORGAPI().hasCompanySec(companyId, me.getUID());
    }

    /** the user is a manager of the department (ORGUSER.ISMANAGER in it) */
    public static boolean isDeptMaster(UserContext me, String departmentId) {
        return DBSql.getInt("SELECT COUNT(*) FROM ORGUSER WHERE USERID=? AND DEPARTMENTID=? AND ISMANAGER=1", me.getUID(), departmentId) > 0;
    }

    /** the user manages the company (ORGAPI.hasCompanySec) */
    public static boolean isCompanyManager(UserContext me, String companyId) {
        return SDK.getORGAPI().hasCompanySec(companyId, me.getUID());
    }
}
