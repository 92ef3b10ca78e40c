// Stand-in for the platform: access-control checks on the grants in SYS_AC.
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.util.List;

public class PermAPI {
    /** whether the user is granted accessMode on the resource of that access-control type */
    public boolean havingACPermission(String uid, String resourceType, String resourceId, int accessMode) {
        return DBSql.getInt("SELECT COUNT(*) FROM SYS_AC WHERE ASSIGNMENTID=? AND RESOURCETYPE=? AND RESOURCEID=? AND ACCESSMODE=?",
                uid, resourceType, resourceId, accessMode) > 0;
    }

    /** grants accessMode on the resource to the assignment (a user, department, role or company) */
    public void appendACResource(String resourceId, String resourceType, int accessMode, String assignmentId, String assignmentType) {
        DBSql.update("INSERT INTO SYS_AC (ID, RESOURCETYPE, RESOURCEID, ASSIGNMENTTYPE, ASSIGNMENTID, ACCESSMODE) VALUES (?, ?, ?, ?, ?, ?)",
                UUIDGener.getUUID(), resourceType, resourceId, assignmentType, assignmentId, accessMode);
    }

    public boolean isSystemAdministrator(String uid) {
        return DBSql.getInt("SELECT COUNT(*) FROM ORGUSER WHERE USERID=? AND ISADMIN=1", uid) > 0;
    }

    /** as above; with orgCascade also through the user's department, company and role */
    public boolean havingACPermission(String uid, String resourceType, String resourceId, int accessMode, boolean orgCascade) {
        if (havingACPermission(uid, resourceType, resourceId, accessMode)) {
            return true;
        }
        if (!orgCascade) {
            return false;
        }
        return DBSql.getInt("SELECT COUNT(*) FROM SYS_AC A JOIN ORGUSER U ON U.USERID=? LEFT JOIN ORGDEPARTMENT D ON D.ID=U.DEPARTMENTID"
                + " WHERE A.RESOURCETYPE=? AND A.RESOURCEID=? AND A.ACCESSMODE=? AND ((A.ASSIGNMENTTYPE='department' AND A.ASSIGNMENTID=U.DEPARTMENTID)"
                + " OR (A.ASSIGNMENTTYPE='company' AND A.ASSIGNMENTID=D.COMPANYID) OR (A.ASSIGNMENTTYPE='role' AND A.ASSIGNMENTID=U.ROLEID))",
                uid, resourceType, resourceId, accessMode) > 0;
    }

    /** the grants of accessMode on the resource */
    public List<AccessControlModel> getACListByResource(String resourceType, String resourceId, int accessMode) {
        return DBSql.query("SELECT ASSIGNMENTTYPE, ASSIGNMENTID FROM SYS_AC WHERE RESOURCETYPE=? AND RESOURCEID=? AND ACCESSMODE=? ORDER BY ID", (rs, n) -> {
            AccessControlModel m = new AccessControlModel(resourceType, resourceId, rs.getString(2), accessMode);
            m._assignmentType = rs.getString(1);
            return m;
        }, resourceType, resourceId, accessMode);
    }

    /** a process may be started by the users of its STARTUSERS (space-separated), by all when it names none */
    public boolean havingStartProcessPermission(String uid, String processDefId) {
        String users = com.evvalio.bpms.util.DBSql.getString("SELECT STARTUSERS FROM WFC_PROCESSDEF WHERE ID=?", processDefId);
        return users == null || users.trim().isEmpty() || (" " + users + " ").contains(" " + uid + " ");
    }

    /** a navigation menu entry: as PermAPIManager.havingModelPermission */
    public boolean havingNavMenuPermission(String uid, String navId) {
        return com.evvalio.bpms.commons.security.basic.PermAPIManager.getInstance().havingModelPermission(uid, navId);
    }

    /** the grants of every access mode on the resource */
    public List<AccessControlModel> getACListByResource(String resourceType, String resourceId) {
        return DBSql.query("SELECT ASSIGNMENTTYPE, ASSIGNMENTID, ACCESSMODE FROM SYS_AC WHERE RESOURCETYPE=? AND RESOURCEID=? ORDER BY ID",
                (rs, n) -> new AccessControlModel(resourceType, resourceId, rs.getString(1), rs.getString(2), rs.getInt(3)), resourceType, resourceId);
    }

    /** removes every grant on the resource */
    public void removeAC(String resourceType, String resourceId) {
        DBSql.update("DELETE FROM SYS_AC WHERE RESOURCETYPE=? AND RESOURCEID=?", resourceType, resourceId);
    }

    /** the users granted accessMode on the resource, directly or through their department, company or role */
    public List<com.evvalio.bpms.org.model.UserModel> getUserListByAC(String resourceId, String resourceType, int accessMode) {
        List<com.evvalio.bpms.org.model.UserModel> users = new java.util.ArrayList<>();
        for (String uid : DBSql.query("SELECT USERID FROM ORGUSER ORDER BY USERID", (rs, n) -> rs.getString(1))) {
            if (havingACPermission(uid, resourceType, resourceId, accessMode, true)) {
                users.add(com.evvalio.bpms.org.cache.UserCache.getModel(uid));
            }
        }
        return users;
    }

    /** the users granted any access mode on the resource */
    public List<com.evvalio.bpms.org.model.UserModel> getUserListByAC(String resourceId, String resourceType) {
        List<com.evvalio.bpms.org.model.UserModel> users = new java.util.ArrayList<>();
        for (Integer mode : DBSql.query("SELECT DISTINCT ACCESSMODE FROM SYS_AC WHERE RESOURCETYPE=? AND RESOURCEID=?", (rs, n) -> rs.getInt(1), resourceType, resourceId)) {
            for (com.evvalio.bpms.org.model.UserModel u : getUserListByAC(resourceId, resourceType, mode)) {
                if (users.stream().noneMatch(x -> x.getUID().equals(u.getUID()))) {
                    users.add(u);
                }
            }
        }
        return users;
    }
}
