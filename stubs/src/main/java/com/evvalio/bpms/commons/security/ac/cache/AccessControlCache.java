// Stand-in for the platform: the access-control grants (rows of SYS_AC).
package com.evvalio.bpms.commons.security.ac.cache;

import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.util.DBSql;

import java.util.Iterator;

public class AccessControlCache {
    /** the grants on one resource */
    public static Iterator<AccessControlModel> getACList(String resourceType, String resourceId) {
        return DBSql.query("SELECT RESOURCETYPE, RESOURCEID, ASSIGNMENTTYPE, ASSIGNMENTID, ACCESSMODE FROM SYS_AC WHERE RESOURCETYPE=? AND RESOURCEID=?",
                (rs, n) -> new AccessControlModel(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getInt(5)),
                resourceType, resourceId).iterator();
    }

    /** the grants of an access-control type, each with its id */
    public static Iterator<AccessControlModel> getACList(String resourceType) {
        return DBSql.query("SELECT ID, RESOURCETYPE, RESOURCEID, ASSIGNMENTTYPE, ASSIGNMENTID, ACCESSMODE FROM SYS_AC WHERE RESOURCETYPE=? ORDER BY ID", (rs, n) -> {
            AccessControlModel m = new AccessControlModel(rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getInt(6));
            m._id = rs.getString(1);
            return m;
        }, resourceType).iterator();
    }

    /** the grants of one access mode on one resource */
    public static Iterator<AccessControlModel> getACList(String resourceType, String resourceId, int accessMode) {
        return DBSql.query("SELECT RESOURCETYPE, RESOURCEID, ASSIGNMENTTYPE, ASSIGNMENTID, ACCESSMODE FROM SYS_AC WHERE RESOURCETYPE=? AND RESOURCEID=? AND ACCESSMODE=?",
                (rs, n) -> new AccessControlModel(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getInt(5)),
                resourceType, resourceId, accessMode).iterator();
    }
}
