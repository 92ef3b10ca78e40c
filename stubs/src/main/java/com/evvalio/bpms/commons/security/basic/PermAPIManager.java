// Stand-in for the platform: the permission of a user to a navigation model; the org's administrators (ORGUSER.ISADMIN) have it.
package com.evvalio.bpms.commons.security.basic;

import com.evvalio.bpms.util.DBSql;

public class PermAPIManager {
    private static final PermAPIManager INSTANCE = new PermAPIManager();

    public static PermAPIManager getInstance() {
        return INSTANCE;
    }

    public boolean havingModelPermission(String uid, String modelId) {
        return DBSql.getInt("SELECT COUNT(*) FROM ORGUSER WHERE USERID=? AND ISADMIN=1", uid) > 0;
    }
}
