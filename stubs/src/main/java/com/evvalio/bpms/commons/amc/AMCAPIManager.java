// Stand-in for the platform: the app management centre's roles: a user manages or develops an app when a row of SYS_APP_MANAGER says so.
package com.evvalio.bpms.commons.amc;

import com.evvalio.bpms.util.DBSql;

public class AMCAPIManager {
    public static boolean isManagementApp(String appId, String uid) {
        return has(appId, uid, "manager");
    }

    public static boolean isDevelopApp(String appId, String uid) {
        return has(appId, uid, "developer");
    }

    private static boolean has(String appId, String uid, String role) {
        return DBSql.getInt("SELECT COUNT(*) FROM SYS_APP_MANAGER WHERE APPID=? AND USERID=? AND ROLETYPE=?", appId, uid, role) > 0;
    }
}
