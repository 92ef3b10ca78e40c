// Stand-in for the platform: a company (a row of ORGCOMPANY).
package com.evvalio.bpms.org.model;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CompanyModel extends OrgRow {
    public CompanyModel(ResultSet rs) throws SQLException {
        super(rs);
    }

    public String getId() {
        return str("ID");
    }

    public String getName() {
        return str("COMPANYNAME");
    }

    public String getNo() {
        return str("COMPANYNO");
    }

    public int getOrderIndex() {
        return num("ORDERINDEX");
    }

    public boolean isClosed() {
        return flag("CLOSED");
    }

    public String getNameI18N() {
        return getName();
    }

    /** the company's IM corp id (none here) */
    public String getExt5() {
        return "";
    }

    /** the kind of org unit, as the org tree names it */
    public String getType() {
        return "company";
    }

    /** a company is valid while it is not closed */
    public boolean isValid() {
        return !isClosed();
    }
}
