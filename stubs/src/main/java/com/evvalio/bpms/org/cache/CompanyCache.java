// Stand-in for the platform: the company cache, read straight from ORGCOMPANY.
package com.evvalio.bpms.org.cache;

import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.util.DBSql;

import java.util.List;

public class CompanyCache {
    public static CompanyModel getModel(String id) {
        List<CompanyModel> l = DBSql.query("SELECT * FROM ORGCOMPANY WHERE ID=?", (rs, n) -> new CompanyModel(rs), id);
        return l.isEmpty() ? null : l.get(0);
    }

    public static List<CompanyModel> getList() {
        return DBSql.query("SELECT * FROM ORGCOMPANY ORDER BY ORDERINDEX", (rs, n) -> new CompanyModel(rs));
    }

    private static final CompanyCache CACHE = new CompanyCache();

    /** the cache as the platform hands it out: get by id, iterate all */
    public static CompanyCache getCache() {
        return CACHE;
    }

    public CompanyModel get(String id) {
        return getModel(id);
    }

    public java.util.Iterator<CompanyModel> iterator() {
        return getList().iterator();
    }
}
