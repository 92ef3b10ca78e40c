// Stand-in for the platform: a role (a row of ORGROLE).
package com.evvalio.bpms.org.model;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RoleModel extends OrgRow {
    public RoleModel(ResultSet rs) throws SQLException {
        super(rs);
    }

    public String getId() {
        return str("ID");
    }

    public String getName() {
        return str("ROLENAME");
    }

    public String getCategoryName() {
        return str("CATEGORYNAME");
    }

    /** category/name */
    public String toName() {
        return (getCategoryName() == null ? "" : getCategoryName() + "/") + getName();
    }

    public String getNameI18N() {
        return getName();
    }

    public String getCategoryNameI18N() {
        return getCategoryName();
    }

    /** 0 a role, 1 a position */
    public int getRoleType() {
        return num("ROLETYPE");
    }
}
