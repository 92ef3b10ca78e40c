/*
 * Reads and writes rows of APP_ACT_NETWORK_APP_ACCESS through the platform's DBSql helper, where
 * each row links a team id to an app id under its own row id. Every query maps rows with the
 * private NetworkAppAccessModelRowMapper, which fills only ID, TEAMID and APPID. The cache loader
 * logs failures and returns an empty list, while the other finders rethrow any failure as
 * SQLException with the cause attached. insert writes all three columns; update sends only TEAMID
 * and APPID and passes the row id to the base class.
 */
package com.evvalio.apps.network.dao;

import com.evvalio.apps.network.model.NetworkAppAccessModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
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

public class NetworkAppAccessDao extends DaoObject<NetworkAppAccessModel> {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(NetworkAppAccessDao.class);

    /**
     * Loads every row with no filter. On any exception the error is logged and the empty list
     * created above is returned, so a caller cannot tell a failure from an empty table.
     */
    public List<NetworkAppAccessModel> loadNetworkAppAccessOfCache() {
        List<NetworkAppAccessModel> list = new ArrayList<>();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT * FROM ").append("APP_ACT_NETWORK_APP_ACCESS");
            list = DBSql.query(sql.toString(), new NetworkAppAccessModelRowMapper());
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
        }
        return list;
    }

    /**
     * Any failure, including one thrown inside the row mapper, is rethrown as SQLException that
     * keeps the original cause.
     */
    public List<NetworkAppAccessModel> findAppAccessByTeam(String teamId) throws SQLException {
        List<NetworkAppAccessModel> list = new ArrayList<>();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT * FROM ").append("APP_ACT_NETWORK_APP_ACCESS").append(" T WHERE T.TEAMID = ? ");
            list = DBSql.query(sql.toString(), new NetworkAppAccessModelRowMapper(), teamId);
        } catch (Exception e) {
            throw new SQLException(e);
        }
        return list;
    }

    /**
     * Narrows the search to one team and one app. The result stays a list because nothing here
     * stops more than one row from matching both ids.
     */
    public List<NetworkAppAccessModel> findAppAccessByTeam(String teamId, String appId) throws SQLException {
        List<NetworkAppAccessModel> list = new ArrayList<>();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT * FROM ").append("APP_ACT_NETWORK_APP_ACCESS").append(" T WHERE T.TEAMID = ? AND T.APPID = ? ");
            list = DBSql.query(sql.toString(), new NetworkAppAccessModelRowMapper(), teamId, appId);
        } catch (Exception e) {
            throw new SQLException(e);
        }
        return list;
    }

    /**
     * Returns every row for one app, whichever team it belongs to.
     */
    public List<NetworkAppAccessModel> findAppAccessByAppId(String appId) throws SQLException {
        List<NetworkAppAccessModel> list = new ArrayList<>();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT * FROM ").append("APP_ACT_NETWORK_APP_ACCESS").append(" T WHERE T.APPID = ? ");
            list = DBSql.query(sql.toString(), new NetworkAppAccessModelRowMapper(), appId);
        } catch (Exception e) {
            throw new SQLException(e);
        }
        return list;
    }


    /**
     * Unlike the finders, this query uses no table alias; the result is whatever DBSql.getObject
     * returns for the id.
     */
    public NetworkAppAccessModel getAppAccessById(String id) throws SQLException {
        NetworkAppAccessModel model = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT * FROM ").append("APP_ACT_NETWORK_APP_ACCESS").append(" WHERE ID = ? ");
            model = DBSql.getObject(sql.toString(), new NetworkAppAccessModelRowMapper(), id);
        } catch (Exception e) {
            throw new SQLException(e);
        }
        return model;
    }

    /**
     * Deletes by id through a named :id parameter rather than a "?" placeholder, and returns true
     * only when at least one row was removed. Unlike the finders, it does not catch or wrap
     * exceptions.
     */
    public boolean clearNetworkAppAccess(String id) throws SQLException {
        Map<String, Object> params = new HashMap<>();
        StringBuffer sql = new StringBuffer();
        sql.append(" delete from ").append("APP_ACT_NETWORK_APP_ACCESS").append(" where id=:id");
        params.put("id", id);
        return DBSql.update(sql.toString(), params) > 0;
    }

    /**
     * Filters on teamstatus '1', the network id and a teamName substring. searchValue is wrapped
     * in "%" on both sides, so an empty string matches every name, while null becomes the literal
     * text "%null%".
     */
    public List<NetworkAppAccessModel> loadNetworkAppAccessList(String networkId, String searchValue, String order) throws SQLException {
        List<NetworkAppAccessModel> list = new LinkedList<>();
        try {
            StringBuffer sql = new StringBuffer();
            // the sort column is written into the SQL, so only a plain column name is accepted
            if (UtilString.isEmpty(order) || !order.matches("[A-Za-z0-9_]+")) {
                // An empty or non-plain order falls back to createtime; for example, "name desc"
                // fails the pattern because of the space.
                order = "createtime";
            }
            sql.append("select * from ").append("APP_ACT_NETWORK_APP_ACCESS").append(" where teamstatus = '1' and  networkid = ? and teamName like ? order by ").append(order).append(" desc ");
            list = DBSql.query(sql.toString(), new NetworkAppAccessModelRowMapper(), networkId, "%" + searchValue + "%");
        } catch (Exception e) {
            throw new SQLException(e);
        }
        return list;
    }

    @Override
    public String entityName() {
        return "APP_ACT_NETWORK_APP_ACCESS";
    }

    @Override
    public RowMapper<NetworkAppAccessModel> rowMapper() {
        // Returns null; each query in this class passes its own NetworkAppAccessModelRowMapper
        // instead.
        return null;
    }

    /**
     * Copies only ID, TEAMID and APPID. The TEAMSTATUS and TEAMNAME columns used in
     * loadNetworkAppAccessList's filter are not copied into the model.
     */
    private static class NetworkAppAccessModelRowMapper implements RowMapper<NetworkAppAccessModel> {
        @Override
        public NetworkAppAccessModel mapRow(ResultSet rs, int rowNum) throws SQLException {
            NetworkAppAccessModel model = new NetworkAppAccessModel();
            model.setId(rs.getString("ID"));
            model.setTeamId(rs.getString("TEAMID"));
            model.setAppId(rs.getString("APPID"));

            return model;
        }
    }

    /**
     * The insert statement is generated from the map keys, so each key must be a column name. The
     * id must already be set on the model, because none is generated here.
     */
    @Override
    public int insert(NetworkAppAccessModel model) throws AWSDataAccessException {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("ID", model.getId());
        paramsMap.put("TEAMID", model.getTeamId());
        paramsMap.put("APPID", model.getAppId());
        return DBSql.update(DBSql.getInsertStatement("APP_ACT_NETWORK_APP_ACCESS", paramsMap), paramsMap);
    }

    /**
     * ID is left out of the map, so only TEAMID and APPID change on the row that the base class
     * finds by the model's id.
     */
    @Override
    public int update(NetworkAppAccessModel model) throws AWSDataAccessException {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("TEAMID", model.getTeamId());
        paramsMap.put("APPID", model.getAppId());
        return super.update(model.getId(), paramsMap);
    }
}
