// Stand-in for the platform: the access-control API; checks the grants in SYS_AC through PermAPI.
package com.evvalio.bpms.commons.security.ac;

import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

public class AccessControlAPI {
    private static final AccessControlAPI INSTANCE = new AccessControlAPI();

    public static AccessControlAPI getInstance() {
        return INSTANCE;
    }

    /** whether the user is granted accessMode on the resource; with adminPass a system administrator always is */
    public boolean havingPermission(UserContext me, String resourceType, String resourceId, int accessMode, boolean adminPass) {
        return (adminPass && SDK.getPermAPI().isSystemAdministrator(me.getUID()))
                || SDK.getPermAPI().havingACPermission(me.getUID(), resourceType, resourceId, accessMode);
    }
}
