// Stand-in for the platform: the role cache, read straight from ORGROLE.
package com.evvalio.bpms.org.cache;

import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.util.DBSql;

import java.util.List;

public class RoleCache {
    public static RoleModel getModel(String id) {
        List<RoleModel> l = DBSql.query("SELECT * FROM ORGROLE WHERE ID=?", (rs, n) -> new RoleModel(rs), id);
        return l.isEmpty() ? null : l.get(0);
    }
}
