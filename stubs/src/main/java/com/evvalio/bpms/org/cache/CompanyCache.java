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
}
