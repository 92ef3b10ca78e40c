// Stand-in for the platform: access-control checks on the grants in SYS_AC.
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.util.UUIDGener;
import java.util.List;

import com.evvalio.bpms.util.DBSql;

public class PermAPI {
    /** whether the user is granted accessMode on the resource of that access-control type */
    public boolean havingACPermission(String uid, String resourceType, String resourceId, int accessMode) {
        return DBSql.getInt("SELECT COUNT(*) FROM SYS_AC WHERE ASSIGNMENTID=? AND RESOURCETYPE=? AND RESOURCEID=? AND ACCESSMODE=?",
                uid, resourceType, resourceId, accessMode) > 0;
    }

    /** the grants of accessMode on the resource */
    public List<AccessControlModel> getACListByResource(String resourceType, String resourceId, int accessMode) {
        return DBSql.query("SELECT ASSIGNMENTID, ASSIGNMENTTYPE FROM SYS_AC WHERE RESOURCETYPE=? AND RESOURCEID=? AND ACCESSMODE=?", (rs, n) -> {
            AccessControlModel ac = new AccessControlModel(resourceType, resourceId, rs.getString(1), accessMode);
            ac._assignmentType = rs.getString(2);
            return ac;
        }, resourceType, resourceId, accessMode);
    }

    /** grants accessMode on the resource to the assignment (a user, department, role or company) */
    public void appendACResource(String resourceId, String resourceType, int accessMode, String assignmentId, String assignmentType) {
        DBSql.update("INSERT INTO SYS_AC (ID, RESOURCETYPE, RESOURCEID, ASSIGNMENTTYPE, ASSIGNMENTID, ACCESSMODE) VALUES (?, ?, ?, ?, ?, ?)",
                UUIDGener.getUUID(), resourceType, resourceId, assignmentType, assignmentId, accessMode);
    }

    public boolean isSystemAdministrator(String uid) {
        return DBSql.getInt("SELECT COUNT(*) FROM ORGUSER WHERE USERID=? AND ISADMIN=1", uid) > 0;
    }
}
