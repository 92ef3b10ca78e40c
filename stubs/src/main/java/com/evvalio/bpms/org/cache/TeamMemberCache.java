// Stand-in for the platform: the members of a team (rows of ORGTEAMMEMBER).
package com.evvalio.bpms.org.cache;

import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.util.DBSql;

import java.util.Iterator;

public class TeamMemberCache {
    public static Iterator<TeamMemberModel> getListOfMember(String teamId) {
        return DBSql.query("SELECT USERID FROM ORGTEAMMEMBER WHERE TEAMID=? ORDER BY USERID", (rs, n) -> new TeamMemberModel(rs.getString(1)), teamId).iterator();
    }
}
