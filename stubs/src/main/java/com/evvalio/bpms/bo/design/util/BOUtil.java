// Stand-in for the platform: the SQL dialect (Druid's db type) of a connector's database, from its JDBC URL.
package com.evvalio.bpms.bo.design.util;

import com.alibaba.druid.util.JdbcUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.exception.CCException;

public class BOUtil {
    public static String getDruidDbType(String connectorId) {
        CCModel connector = CCCache.getInstance().getModel(connectorId);
        if (connector == null) {
            throw new CCException("连接器[" + connectorId + "]不存在");
        }
        JSONObject p = JSON.parseObject(connector.getProperties());
        return JdbcUtils.getDbType(p.getString("url"), p.getString("driver"));
    }
}
