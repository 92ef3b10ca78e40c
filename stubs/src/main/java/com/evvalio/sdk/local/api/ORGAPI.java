// Stand-in for the platform: the org API, on the same ORG tables that the org caches read.
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ORGAPI {
    private static final Pattern ADDRESS = Pattern.compile("<([^<>]+)>");

    public UserModel getUser(String uid) {
        return UserCache.getModel(uid);
    }

    public UserModel getUserByUniqueId(String id) {
        return UserCache.getModelOfUniqueId(id);
    }

    /** the account of an address "name<uid>", or the text itself */
    public String getUserId(String address) {
        Matcher m = ADDRESS.matcher(address == null ? "" : address);
        return m.find() ? m.group(1) : address;
    }

    /** the accounts of addresses "name<uid> name2<uid2>", separated by spaces */
    public String getUserIds(String addresses) {
        if (addresses == null) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (String a : addresses.trim().split("[\\s,]+")) {
            if (!a.isEmpty()) {
                ids.add(getUserId(a));
            }
        }
        return String.join(" ", ids);
    }

    /** the addresses "name<uid>" of the accounts listed (uids or addresses, separated by spaces or commas) */
    public String getUserAliasNames(String uids) {
        List<String> names = new ArrayList<>();
        for (String uid : (uids == null ? "" : getUserIds(uids)).split(" ")) {
            UserModel u = uid.isEmpty() ? null : UserCache.getModel(uid);
            if (u != null) {
                names.add(u.getUserName() + "<" + u.getUID() + ">");
            }
        }
        return String.join(" ", names);
    }

    /** the users of the accounts listed (separated by spaces or commas) */
    public List<UserModel> getUsersByUIDs(String uids) {
        List<UserModel> users = new ArrayList<>();
        for (String uid : (uids == null ? "" : uids).trim().split("[\\s,]+")) {
            UserModel u = uid.isEmpty() ? null : UserCache.getModel(uid);
            if (u != null) {
                users.add(u);
            }
        }
        return users;
    }

    /** open users whose account, name or name spelling contains the key */
    public List<UserModel> liveSearchUser(String uid, String key, int limit) {
        String like = "%" + (key == null ? "" : key) + "%";
        List<UserModel> users = DBSql.query("SELECT * FROM ORGUSER WHERE CLOSED=0 AND (USERID LIKE ? OR USERNAME LIKE ? OR PRESPELL LIKE ?) ORDER BY ORDERINDEX, USERID",
                (rs, n) -> new UserModel(rs), like, like, like);
        return limit > 0 && users.size() > limit ? users.subList(0, limit) : users;
    }

    public String getUserNames(String uids) {
        return getUserNames(uids, " ");
    }

    /** the names of the users whose accounts are listed (separated by spaces or commas) */
    public String getUserNames(String uids, String separator) {
        List<String> names = new ArrayList<>();
        for (String uid : (uids == null ? "" : uids).trim().split("[\\s,]+")) {
            UserModel u = uid.isEmpty() ? null : UserCache.getModel(uid);
            if (u != null) {
                names.add(u.getUserName());
            }
        }
        return String.join(separator, names);
    }

    public List<UserMapModel> getUserMaps(String uid) {
        return UserMapCache.getMapListOfUser(uid);
    }

    public List<CompanyModel> getCompanys() {
        return CompanyCache.getList();
    }

    public CompanyModel getCompanyById(String id) {
        return CompanyCache.getModel(id);
    }

    public CompanyModel getCompanyByUser(String uid) {
        DepartmentModel d = getDepartmentByUser(uid);
        return d == null ? null : CompanyCache.getModel(d.getCompanyId());
    }

    public DepartmentModel getDepartmentById(String id) {
        return DepartmentCache.getModel(id);
    }

    public DepartmentModel getDepartmentByUser(String uid) {
        UserModel u = UserCache.getModel(uid);
        return u == null ? null : DepartmentCache.getModel(u.getDepartmentId());
    }

    public List<DepartmentModel> getSubDepartments(String departmentId) {
        return DepartmentCache.getSubDepartments(departmentId);
    }

    public List<UserModel> getUsersByDepartment(String departmentId) {
        return DBSql.query("SELECT * FROM ORGUSER WHERE DEPARTMENTID=? AND CLOSED=0 ORDER BY ORDERINDEX", (rs, n) -> new UserModel(rs), departmentId);
    }

    /** the users who hold a post (ORGUSERMAP) in the department */
    public List<UserModel> getMapUsersByDepartment(String departmentId) {
        return DBSql.query("SELECT u.* FROM ORGUSER u, ORGUSERMAP m WHERE m.USERID=u.USERID AND m.DEPARTMENTID=? AND u.CLOSED=0 ORDER BY u.ORDERINDEX",
                (rs, n) -> new UserModel(rs), departmentId);
    }

    /** active users of the department, with those of its sub-departments when asked */
    public int getUserCountsByDepartment(String departmentId, boolean includeSub) {
        int count = getUsersByDepartment(departmentId).size();
        if (includeSub) {
            for (DepartmentModel d : DepartmentCache.getSubDepartments(departmentId)) {
                count += getUserCountsByDepartment(d.getId(), true);
            }
        }
        return count;
    }

    /** the companies where the user holds a post besides his own department */
    public List<String> getConcurrentlyCompanyId(String uid) {
        List<String> ids = new ArrayList<>();
        for (UserMapModel m : UserMapCache.getMapListOfUser(uid)) {
            DepartmentModel d = DepartmentCache.getModel(m.getDepartmentId());
            if (d != null && !ids.contains(d.getCompanyId())) {
                ids.add(d.getCompanyId());
            }
        }
        return ids;
    }

    /** whether the user may see the company: a system administrator, or granted the company's access type */
    public boolean hasCompanySec(String companyId, String uid) {
        return SDK.getPermAPI().isSystemAdministrator(uid) || SDK.getPermAPI().havingACPermission(uid, "platform.company", companyId, 0);
    }

    /** the uids of the list that are not users, space-separated ("" when all are) */
    public String validateUsers(String uids) {
        StringBuilder s = new StringBuilder();
        for (String uid : uids.trim().split("[ ,]+")) {
            if (!uid.isEmpty() && getUser(uid) == null) {
                s.append(s.length() == 0 ? "" : " ").append(uid);
            }
        }
        return s.toString();
    }

    /** the departments of the company at the layer (1 the first level) */
    public List<DepartmentModel> getDepartmentsByCompanyId(int layer, String companyId) {
        return DepartmentCache.getDepartmentListOfLayer(layer, companyId);
    }

    public boolean isExistSubDepartment(String departmentId) {
        return !DepartmentCache.getSubDepartments(departmentId).isEmpty();
    }

    /** the department's users, closed ones too */
    public List<UserModel> getAllUsersByDepartment(String departmentId) {
        return DBSql.query("SELECT * FROM ORGUSER WHERE DEPARTMENTID=? ORDER BY ORDERINDEX", (rs, n) -> new UserModel(rs), departmentId);
    }

    public List<com.evvalio.bpms.org.model.RoleModel> getRoles() {
        return DBSql.query("SELECT * FROM ORGROLE ORDER BY CATEGORYNAME, ROLENAME", (rs, n) -> new com.evvalio.bpms.org.model.RoleModel(rs));
    }

    public com.evvalio.bpms.org.model.RoleModel getRoleById(String id) {
        return com.evvalio.bpms.org.cache.RoleCache.getModel(id);
    }

    /** the roles of a role category (group) */
    public List<com.evvalio.bpms.org.model.RoleModel> getRolesByCategory(String categoryName) {
        return DBSql.query("SELECT * FROM ORGROLE WHERE CATEGORYNAME=? ORDER BY ROLENAME", (rs, n) -> new com.evvalio.bpms.org.model.RoleModel(rs), categoryName);
    }

    /** the user's role (ORGUSER.ROLEID), or null */
    public com.evvalio.bpms.org.model.RoleModel getRoleByUser(String uid) {
        return com.evvalio.bpms.org.cache.RoleCache.getModel(DBSql.getString("SELECT ROLEID FROM ORGUSER WHERE USERID=?", uid));
    }

    /** the users of the role, by their main role or a concurrent post (ORGUSERMAP) */
    public List<UserModel> getUsersByRoleWithMap(String roleId) {
        return DBSql.query("SELECT * FROM ORGUSER WHERE ROLEID=? OR USERID IN (SELECT USERID FROM ORGUSERMAP WHERE ROLEID=?) ORDER BY ORDERINDEX",
                (rs, n) -> new UserModel(rs), roleId, roleId);
    }

    /** the users whose main role is the role */
    public List<UserModel> getUsersByRole(String roleId) {
        return DBSql.query("SELECT * FROM ORGUSER WHERE ROLEID=? ORDER BY ORDERINDEX", (rs, n) -> new UserModel(rs), roleId);
    }
}
