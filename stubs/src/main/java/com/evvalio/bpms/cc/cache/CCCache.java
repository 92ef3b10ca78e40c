// Stand-in for the platform: the connection center's models (connectors and data services), rows of SYS_CC_MODEL.
package com.evvalio.bpms.cc.cache;

import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.DBSql;

import java.util.List;

public class CCCache {
    private static final CCCache INSTANCE = new CCCache();

    public static CCCache getInstance() {
        return INSTANCE;
    }

    /** the model of the id, read from SYS_CC_MODEL, or null */
    public CCModel getModel(String id) {
        List<CCModel> l = DBSql.query("SELECT ID, CCTYPE, NAME, APPID, PROPERTIES FROM SYS_CC_MODEL WHERE ID=?",
                (rs, n) -> new CCModel(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)), id);
        return l.isEmpty() ? null : l.get(0);
    }
}
