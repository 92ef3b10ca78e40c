// Stand-in for the platform: the connection pool of a jdbc connector (a Druid pool on the connector's
// driver, url, user and password), one a connector and its settings.
package com.evvalio.bpms.cc.connector.db;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.database.PoolInterface;
import com.evvalio.bpms.commons.database.tomcat.PoolTrackModel;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DBHandler {
    private static final DBHandler INSTANCE = new DBHandler();
    private final Map<String, PoolInterface> pools = new ConcurrentHashMap<>();

    public static DBHandler getInstance() {
        return INSTANCE;
    }

    public Object from(CCModel connector) {
        return pools.computeIfAbsent(connector.getId() + "\n" + connector.getProperties(), k -> new Pool(JSON.parseObject(connector.getProperties())));
    }

    private static class Pool implements PoolInterface {
        private final DruidDataSource ds = new DruidDataSource();

        Pool(JSONObject p) {
            ds.setDriverClassName(p.getString("driver"));
            ds.setUrl(p.getString("url"));
            ds.setUsername(p.getString("user"));
            ds.setPassword(p.getString("password"));
            ds.setMaxWait(10000);
            ds.setBreakAfterAcquireFailure(true);
            ds.setConnectionErrorRetryAttempts(0);
            ds.setTestWhileIdle(false);
        }

        @Override
        public Connection getConnection() {
            try {
                return ds.getConnection();
            } catch (SQLException e) {
                throw new AWSDataAccessException(e.getMessage(), e);
            }
        }

        @Override
        public List<PoolTrackModel> getTrack() {
            List<PoolTrackModel> l = new ArrayList<>();
            for (String trace : ds.getActiveConnectionStackTrace()) {
                l.add(new PoolTrackModel(trace));
            }
            return l;
        }
    }
}
