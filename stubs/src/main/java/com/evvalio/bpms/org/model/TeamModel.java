// Stand-in for the platform: a team (a row of ORGTEAM).
package com.evvalio.bpms.org.model;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TeamModel extends OrgRow {
    public TeamModel(ResultSet rs) throws SQLException {
        super(rs);
    }

    public String getName() {
        return str("TEAMNAME");
    }

    public String getId() {
        return str("ID");
    }
}
