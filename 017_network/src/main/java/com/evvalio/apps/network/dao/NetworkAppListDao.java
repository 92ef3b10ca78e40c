/*
 * Reads and writes rows of APP_ACT_NETWORK_APP_LIST through DBSql and the private
 * NetworkAppListModelRowMapper, where each row ties an app id to a network id with an app type and
 * a last-active timestamp. loadNetworkAppListOfCache logs errors and returns an empty list, while
 * the other readers rethrow any failure as SQLException. Two single-row lookups by id,
 * getAppListById and getNoteworkAppListById, both go through DBSql.getObject. insert writes all
 * five columns, and update rewrites the four non-id columns of the row named by the model's id.
 */
package com.evvalio.apps.network.dao;

import com.evvalio.apps.network.model.NetworkAppListModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkAppListDao extends DaoObject<NetworkAppListModel> {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkAppListDao.class);

    /**
     * Performs a full unfiltered load; if it fails, the error is logged and the still-empty list
     * is returned.
     */
    public List<NetworkAppListModel> loadNetworkAppListOfCache() {
        List<NetworkAppListModel> list = new ArrayList<>();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT * FROM ").append("APP_ACT_NETWORK_APP_LIST");
            list = DBSql.query(sql.toString(), new NetworkAppListModelRowMapper());
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
        }
        return list;
    }

    /**
     * Returns all rows of one network, in whatever order the database yields, since no ORDER BY is
     * given.
     */
    public List<NetworkAppListModel> findAppListByNetwork(String networkId) throws SQLException {
        List<NetworkAppListModel> list = new ArrayList<>();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT * FROM ").append("APP_ACT_NETWORK_APP_LIST").append(" T WHERE T.NETWORKID = ? ");
            list = DBSql.query(sql.toString(), new NetworkAppListModelRowMapper(), networkId);
        } catch (Exception e) {
            throw new SQLException(e);
        }
        return list;
    }

    /**
     * Selects T.* through the alias, which for this single table gives the same columns as "*".
     */
    public List<NetworkAppListModel> findAppListByAppId(String appId) throws SQLException {
        List<NetworkAppListModel> list = new ArrayList<>();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT T.* FROM ").append("APP_ACT_NETWORK_APP_LIST").append(" T WHERE T.APPID = ?  ");
            list = DBSql.query(sql.toString(), new NetworkAppListModelRowMapper(), appId);
        } catch (Exception e) {
            throw new SQLException(e);
        }
        return list;
    }

    /**
     * Looks up one row by alias-qualified ID; getNoteworkAppListById below runs the same lookup
     * without an alias.
     */
    public NetworkAppListModel getAppListById(String id) throws SQLException {
        NetworkAppListModel model = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT * FROM ").append("APP_ACT_NETWORK_APP_LIST").append(" T WHERE T.ID = ? ");
            model = DBSql.getObject(sql.toString(), new NetworkAppListModelRowMapper(), id);
        } catch (Exception e) {
            throw new SQLException(e);
        }
        return model;
    }

    /**
     * This overload shares the name getAppListById but returns a list filtered by network and app.
     * The Object array's order must match the two "?" placeholders, with the network first and
     * then the app.
     */
    public List<NetworkAppListModel> getAppListById(String networkId,String appId) throws SQLException {
        List<NetworkAppListModel> list = new ArrayList<>();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT T.* FROM ").append("APP_ACT_NETWORK_APP_LIST").append(" T WHERE T.NETWORKID = ? AND T.APPID = ?  ");
            list = DBSql.query(sql.toString(), new NetworkAppListModelRowMapper(), new Object[]{networkId,appId});
        } catch (Exception e) {
            throw new SQLException(e);
        }
        return list;
    }

    /**
     * Deletes through a named :id parameter and returns true only if a row was removed; exceptions
     * from DBSql are not wrapped here.
     */
    public boolean deleteNetworkAppListById(String id) throws SQLException {
        Map<String, Object> params = new HashMap<>();
        StringBuffer sql = new StringBuffer();
        sql.append(" delete from ").append("APP_ACT_NETWORK_APP_LIST").append(" where id=:id");
        params.put("id", id);
        return DBSql.update(sql.toString(), params) > 0;
    }

    /**
     * Loads all rows ordered by ID descending into a LinkedList; any failure is rethrown as
     * SQLException.
     */
    public List<NetworkAppListModel> loadNetworkAppList() throws SQLException {
        List<NetworkAppListModel> list = new LinkedList<>();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("select * from ").append("APP_ACT_NETWORK_APP_LIST").append(" order by id desc ");
            list = DBSql.query(sql.toString(), new NetworkAppListModelRowMapper());
        } catch (Exception e) {
            throw new SQLException(e);
        }
        return list;
    }

    public NetworkAppListModel getNoteworkAppListById(String id) throws SQLException {
        NetworkAppListModel model = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("select * from ").append("APP_ACT_NETWORK_APP_LIST").append(" where id = ? ");
            model = DBSql.getObject(sql.toString(), new NetworkAppListModelRowMapper(), id);
        } catch (Exception e) {
            throw new SQLException(e);
        }
        return model;
    }

    /**
     * Copies five columns. LASTACTIVE is read with getTimestamp, so an SQL NULL in that column
     * becomes a null value in the model under JDBC rules.
     */
    private static class NetworkAppListModelRowMapper implements RowMapper<NetworkAppListModel> {
        @Override
        public NetworkAppListModel mapRow(ResultSet rs, int rowNum) throws SQLException {
            NetworkAppListModel model = new NetworkAppListModel();

            model.setId(rs.getString("ID"));
            model.setNetworkId(rs.getString("NETWORKID"));
            model.setAppId(rs.getString("APPID"));
            model.setAppType(rs.getString("APPTYPE"));
            model.setLastActive(rs.getTimestamp("LASTACTIVE"));

            return model;
        }
    }

    /**
     * All five columns, including ID, go into the map. The insert is generated from the map keys,
     * so each key must match a column name.
     */
    @Override
    public int insert(NetworkAppListModel model) throws AWSDataAccessException {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("ID", model.getId());
        paramsMap.put("NETWORKID", model.getNetworkId());
        paramsMap.put("APPID", model.getAppId());
        paramsMap.put("APPTYPE", model.getAppType());
        paramsMap.put("LASTACTIVE", model.getLastActive());
        return DBSql.update(DBSql.getInsertStatement("APP_ACT_NETWORK_APP_LIST", paramsMap), paramsMap);
    }

    @Override
    public String entityName() {
        return "APP_ACT_NETWORK_APP_LIST";
    }

    /**
     * Returns null; each query here supplies NetworkAppListModelRowMapper directly.
     */
    @Override
    public RowMapper<NetworkAppListModel> rowMapper() {
        return null;
    }

    /**
     * ID is kept out of the map, so only NETWORKID, APPID, APPTYPE and LASTACTIVE change on the
     * row that the base class finds by the model's id.
     */
    @Override
    public int update(NetworkAppListModel model) throws AWSDataAccessException {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("NETWORKID", model.getNetworkId());
        paramsMap.put("APPID", model.getAppId());
        paramsMap.put("APPTYPE", model.getAppType());
        paramsMap.put("LASTACTIVE", model.getLastActive());
        return super.update(model.getId(), paramsMap);
    }
}
