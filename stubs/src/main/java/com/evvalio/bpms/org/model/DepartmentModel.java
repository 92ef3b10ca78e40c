// Stand-in for the platform: a department (a row of ORGDEPARTMENT).
package com.evvalio.bpms.org.model;

import com.evvalio.bpms.org.cache.DepartmentCache;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DepartmentModel extends OrgRow {
    public DepartmentModel(ResultSet rs) throws SQLException {
        super(rs);
    }

    public String getId() {
        return str("ID");
    }

    public String getName() {
        return str("DEPARTMENTNAME");
    }

    public String getNo() {
        return str("DEPARTMENTNO");
    }

    public String getCompanyId() {
        return str("COMPANYID");
    }

    /** empty for a first-layer department */
    public String getParentDepartmentId() {
        return str("PARENTDEPARTMENTID");
    }

    public int getLayer() {
        return num("LAYER");
    }

    public int getOrderIndex() {
        return num("ORDERINDEX");
    }

    public boolean isClosed() {
        return flag("CLOSED");
    }

    /** parent/.../this department/ (ends with the separator; callers prefix the company name themselves) */
    public String getPathNameOfCache() {
        DepartmentModel parent = getParentDepartmentId().isEmpty() ? null : DepartmentCache.getModel(getParentDepartmentId());
        return (parent != null ? parent.getPathNameOfCache() : "") + getName() + "/";
    }

    public String getNameI18N() {
        return getName();
    }

    /** the kind of org unit, as the org tree names it */
    public String getType() {
        return "department";
    }

    /** the department has sub-departments */
    public boolean isExistSubModelOfCache() {
        return com.evvalio.bpms.util.DBSql.getInt("SELECT COUNT(*) FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID=?", getId()) > 0;
    }
}
