// Stand-in for the platform: a user's post in another department (a row of ORGUSERMAP).
package com.evvalio.bpms.org.model;

import java.sql.ResultSet;
import java.sql.SQLException;

public class UserMapModel extends OrgRow {
    public UserMapModel(ResultSet rs) throws SQLException {
        super(rs);
    }

    public String getId() {
        return str("ID");
    }

    public String getUID() {
        return str("USERID");
    }

    public String getDepartmentId() {
        return str("DEPARTMENTID");
    }

    public String getRoleId() {
        return str("ROLEID");
    }

    public String getPositionNo() {
        return str("POSITIONNO");
    }

    public String getPositionName() {
        return str("POSITIONNAME");
    }

    public boolean isManager() {
        return flag("ISMANAGER");
    }

    public boolean isShow() {
        return flag("ISSHOW");
    }
}
