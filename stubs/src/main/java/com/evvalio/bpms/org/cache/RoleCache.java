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

    /** the role categories (groups) */
    public static String[] getCategoryNames() {
        return DBSql.query("SELECT DISTINCT CATEGORYNAME FROM ORGROLE WHERE CATEGORYNAME IS NOT NULL ORDER BY CATEGORYNAME",
                (rs, n) -> rs.getString(1)).toArray(new String[0]);
    }

    /** the roles of a category (group) */
    public static List<RoleModel> getListOfGroup(String categoryName) {
        return DBSql.query("SELECT * FROM ORGROLE WHERE CATEGORYNAME=? ORDER BY ROLENAME", (rs, n) -> new RoleModel(rs), categoryName);
    }
}
