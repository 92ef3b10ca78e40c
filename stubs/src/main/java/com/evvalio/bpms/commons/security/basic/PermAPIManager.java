// Stand-in for the platform: the permission of a navigation model (menu entry) for a user: open unless
// SYS_AC grants it (type nav) to named users only.
package com.evvalio.bpms.commons.security.basic;

import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.UserContext;

public class PermAPIManager {
    private static final PermAPIManager INSTANCE = new PermAPIManager();

    public static PermAPIManager getInstance() {
        return INSTANCE;
    }

    public boolean havingModelPermission(String uid, String modelId) {
        return SecurityUtil.hasNotRestrictAC(UserContext.fromUID(uid), "nav", modelId, 0);
    }
}
