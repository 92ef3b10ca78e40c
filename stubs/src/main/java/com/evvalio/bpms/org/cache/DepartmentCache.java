// Stand-in for the platform: the department cache, read straight from ORGDEPARTMENT.
package com.evvalio.bpms.org.cache;

import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.util.DBSql;

import java.util.List;

public class DepartmentCache {
    private static List<DepartmentModel> list(String where, Object... args) {
        return DBSql.query("SELECT * FROM ORGDEPARTMENT " + where, (rs, n) -> new DepartmentModel(rs), args);
    }

    public static DepartmentModel getModel(String id) {
        List<DepartmentModel> l = list("WHERE ID=?", id);
        return l.isEmpty() ? null : l.get(0);
    }

    public static List<DepartmentModel> getSubDepartments(String departmentId) {
        return list("WHERE PARENTDEPARTMENTID=? ORDER BY ORDERINDEX", departmentId);
    }

    public static List<DepartmentModel> getDepartmentListOfLayer(int layer, String companyId) {
        return list("WHERE LAYER=? AND COMPANYID=? ORDER BY ORDERINDEX", layer, companyId);
    }

    public static List<DepartmentModel> getListOfCompany(String companyId) {
        return list("WHERE COMPANYID=? ORDER BY LAYER, ORDERINDEX", companyId);
    }

    /** the names of the department and its parents, top first, joined with / */
    public static String getFullName(String id) {
        StringBuilder name = new StringBuilder();
        DepartmentModel d = getModel(id);
        for (int guard = 0; d != null && guard < 50; guard++) {
            name.insert(0, name.length() == 0 ? d.getName() : d.getName() + "/");
            d = getModel(d.getParentDepartmentId());
        }
        return name.toString();
    }

    private static final DepartmentCache CACHE = new DepartmentCache();

    /** the cache as the platform hands it out: get by id, iterate all */
    public static DepartmentCache getCache() {
        return CACHE;
    }

    public DepartmentModel get(String id) {
        return getModel(id);
    }

    public java.util.Iterator<DepartmentModel> iterator() {
        return list("ORDER BY COMPANYID, LAYER, ORDERINDEX").iterator();
    }

    /** adds every department below departmentId (all levels) to list */
    public static void getAllDepartmentList(String departmentId, List<DepartmentModel> list) {
        for (DepartmentModel d : getSubDepartments(departmentId)) {
            list.add(d);
            getAllDepartmentList(d.getId(), list);
        }
    }
}
