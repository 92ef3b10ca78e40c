// Stand-in for the platform: the permission of a user on a navigation entry (system, directory, function or form).
// An entry with no grant of type "navigation" in SYS_AC is open to all; else to the users granted and to administrators.
package com.evvalio.bpms.commons.security.basic;

import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

public class PermAPIManager {
    private static final PermAPIManager INSTANCE = new PermAPIManager();

    public static PermAPIManager getInstance() {
        return INSTANCE;
    }

    public boolean havingModelPermission(String uid, String modelId) {
        return SDK.getPermAPI().isSystemAdministrator(uid)
                || SecurityUtil.hasNotRestrictAC(UserContext.fromUID(uid), "navigation", modelId, 0);
    }
}
