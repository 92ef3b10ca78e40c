// Stand-in for the platform: the cache of users' posts in other departments, read straight from ORGUSERMAP.
package com.evvalio.bpms.org.cache;

import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.util.DBSql;

import java.util.List;

public class UserMapCache {
    public static UserMapModel getModel(String id) {
        List<UserMapModel> l = DBSql.query("SELECT * FROM ORGUSERMAP WHERE ID=?", (rs, n) -> new UserMapModel(rs), id);
        return l.isEmpty() ? null : l.get(0);
    }

    public static List<UserMapModel> getMapListOfUser(String uid) {
        return DBSql.query("SELECT * FROM ORGUSERMAP WHERE USERID=?", (rs, n) -> new UserMapModel(rs), uid);
    }

    public static List<UserMapModel> getMapListOfDepartment(String departmentId) {
        return DBSql.query("SELECT * FROM ORGUSERMAP WHERE DEPARTMENTID=?", (rs, n) -> new UserMapModel(rs), departmentId);
    }
}
