// Stand-in for the platform: the team cache, read straight from ORGTEAM.
package com.evvalio.bpms.org.cache;

import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.util.DBSql;

import java.util.List;

public class TeamCache {
    public static TeamModel getModel(String id) {
        List<TeamModel> l = DBSql.query("SELECT * FROM ORGTEAM WHERE ID=?", (rs, n) -> new TeamModel(rs), id);
        return l.isEmpty() ? null : l.get(0);
    }
}
