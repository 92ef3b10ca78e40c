// Stand-in for the platform: an access-control check that passes when no grant of the resource type
// restricts the resource (no SYS_AC row), or when the user has one.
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
}
