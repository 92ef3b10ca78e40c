// Stand-in for the platform: access-control checks on the grants in SYS_AC.
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.util.DBSql;

public class PermAPI {
    /** whether the user is granted accessMode on the resource of that access-control type */
    public boolean havingACPermission(String uid, String resourceType, String resourceId, int accessMode) {
        return DBSql.getInt("SELECT COUNT(*) FROM SYS_AC WHERE ASSIGNMENTID=? AND RESOURCETYPE=? AND RESOURCEID=? AND ACCESSMODE=?",
                uid, resourceType, resourceId, accessMode) > 0;
    }

    public boolean isSystemAdministrator(String uid) {
        return DBSql.getInt("SELECT COUNT(*) FROM ORGUSER WHERE USERID=? AND ISADMIN=1", uid) > 0;
    }

    /** a process may be started by the users of its STARTUSERS (space-separated), by all when it names none */
    public boolean havingStartProcessPermission(String uid, String processDefId) {
        String users = com.evvalio.bpms.util.DBSql.getString("SELECT STARTUSERS FROM WFC_PROCESSDEF WHERE ID=?", processDefId);
        return users == null || users.trim().isEmpty() || (" " + users + " ").contains(" " + uid + " ");
    }

    /** a navigation menu entry is open unless SYS_AC grants it to named users only */
    public boolean havingNavMenuPermission(String uid, String navId) {
        return com.evvalio.bpms.org.util.SecurityUtil.hasNotRestrictAC(com.evvalio.bpms.server.UserContext.fromUID(uid), "nav", navId, 0);
    }
}
