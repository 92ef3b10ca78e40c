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

    /** the grants (SYS_AC) of a resource with that access mode */
    public java.util.List<com.evvalio.bpms.commons.security.ac.model.AccessControlModel> getAccessModelListByResource(String resourceType,
            String resourceId, int accessMode) {
        return com.evvalio.bpms.util.DBSql.query("SELECT * FROM SYS_AC WHERE RESOURCETYPE=? AND RESOURCEID=? AND ACCESSMODE=?",
                (rs, n) -> new com.evvalio.bpms.commons.security.ac.model.AccessControlModel(rs.getString("RESOURCETYPE"),
                        rs.getString("RESOURCEID"), rs.getString("ASSIGNMENTID"), rs.getInt("ACCESSMODE")), resourceType, resourceId, accessMode);
    }

    /** removes one grant (SYS_AC.ID) */
    public void removeACResource(String acId) {
        com.evvalio.bpms.util.DBSql.update("DELETE FROM SYS_AC WHERE ID=?", acId);
    }
}
