// Stand-in for the platform: the connection center's models (connectors and data services), rows of SYS_CC_MODEL.
package com.evvalio.bpms.cc.cache;

import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.DBSql;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CCCache {
    private static final CCCache INSTANCE = new CCCache();

    public static CCCache getInstance() {
        return INSTANCE;
    }

    private static List<CCModel> query(String where, Object... args) {
        return DBSql.query("SELECT ID, CCTYPE, NAME, APPID, PROPERTIES, CREATEUSER, LOGENABLE, UPDATETIME FROM SYS_CC_MODEL" + where, (rs, n) -> {
            CCModel m = new CCModel(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5));
            m.setCreateUser(rs.getString(6));
            m.setLog(rs.getInt(7) == 1);
            m.setUpdateTime(rs.getString(8));
            return m;
        }, args);
    }

    /** the model of the id, read from SYS_CC_MODEL, or null */
    public CCModel getModel(String id) {
        List<CCModel> l = query(" WHERE ID=?", id);
        return l.isEmpty() ? null : l.get(0);
    }

    /** app id to the app's models by id */
    public Map<String, Map<String, CCModel>> getList() {
        Map<String, Map<String, CCModel>> byApp = new LinkedHashMap<>();
        for (CCModel m : query(" ORDER BY APPID, NAME")) {
            byApp.computeIfAbsent(m.getAppId(), k -> new LinkedHashMap<>()).put(m.getId(), m);
        }
        return byApp;
    }

    /** keeps the model as one of the app's (a row of the same id is replaced) */
    public void put(String appId, CCModel model) {
        model.setAppId(appId);
        DBSql.update("DELETE FROM SYS_CC_MODEL WHERE ID=?", model.getId());
        DBSql.update("INSERT INTO SYS_CC_MODEL (ID, CCTYPE, NAME, APPID, PROPERTIES, CREATEUSER, LOGENABLE, UPDATETIME) VALUES (?,?,?,?,?,?,?,?)",
                model.getId(), model.getType(), model.getName(), appId, model.getProperties(), model.getCreateUser(), model.isLog() ? 1 : 0,
                model.getUpdateTime());
    }
}
