// Stand-in for the platform: the user cache, read straight from ORGUSER.
package com.evvalio.bpms.org.cache;

import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.DBSql;

import java.util.Iterator;
import java.util.List;

public class UserCache {
    private static List<UserModel> list(String where, Object... args) {
        return DBSql.query("SELECT * FROM ORGUSER " + where, (rs, n) -> new UserModel(rs), args);
    }

    public static UserModel getModel(String uid) {
        List<UserModel> l = list("WHERE USERID=?", uid);
        return l.isEmpty() ? null : l.get(0);
    }

    public static UserModel getModelOfUniqueId(String id) {
        List<UserModel> l = list("WHERE ID=?", id);
        return l.isEmpty() ? null : l.get(0);
    }

    public static Iterator<UserModel> getUserListOfDepartment(String departmentId) {
        return list("WHERE DEPARTMENTID=? ORDER BY ORDERINDEX", departmentId).iterator();
    }

    public static List<UserModel> getActiveList() {
        return list("WHERE CLOSED=0 ORDER BY ORDERINDEX");
    }

    private static final UserCache CACHE = new UserCache();

    /** the cache as the platform hands it out: get by id, iterate all */
    public static UserCache getCache() {
        return CACHE;
    }

    public UserModel get(String id) {
        return getModel(id);
    }

    public java.util.Iterator<UserModel> iterator() {
        return com.evvalio.bpms.util.DBSql.query("SELECT * FROM ORGUSER ORDER BY ORDERINDEX", (rs, n) -> new UserModel(rs)).iterator();
    }
}
