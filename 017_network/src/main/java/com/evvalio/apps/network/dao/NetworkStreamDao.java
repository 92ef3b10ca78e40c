/*
 * Reads and writes rows of the APP_ACT_NETWORK_STREAM table as NetworkStreamModel objects. The two
 * query methods build SQL around entityName() and turn each row into a model through the private
 * row mapper, which rowMapper() also hands to the inherited DAO code. insert and update gather
 * column values into a name-to-value map and pass it to DBSql or to the inherited update. Neither
 * write sends a column that is left out of the map, so a null optional field leaves that column to
 * the database on insert and unchanged on update.
 */
package com.evvalio.apps.network.dao;

import com.evvalio.apps.network.model.NetworkStreamModel;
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

public class NetworkStreamDao extends DaoObject<NetworkStreamModel> {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkStreamDao.class);

    /**
     * Filters by network and team only when each argument is non-empty, so with both empty the
     * query returns every stream row; with only teamId given the SQL is "where 1=1 and teamId =
     * ?".
     */
    public List<NetworkStreamModel> loadNetworkStream(String networkId, String teamId) throws SQLException {
        List<NetworkStreamModel> list = new ArrayList<NetworkStreamModel>();
        try {
            StringBuffer sql = new StringBuffer();
            List<Object> params = new LinkedList<Object>();
            // The constant "1=1" lets each optional condition start with " and " whether or not an
            // earlier one was added.
            sql.append("SELECT * FROM ").append(entityName()).append(" where 1=1 ");
            if (!UtilString.isEmpty(networkId)) {
                sql.append(" and networkId = ? ");
                params.add(networkId);
            }

            if (!UtilString.isEmpty(teamId)) {
                sql.append(" and teamId = ? ");
                params.add(teamId);
            }

            // Parameters are added in the same order as their placeholders, which keeps each value
            // bound to the right condition.
            list = DBSql.query(sql.toString(), this.rowMapper(), params.toArray());
        } catch (Exception e) {
            // Any failure, including one thrown by the mapper, reaches the caller as a checked
            // SQLException that wraps the cause.
            throw new SQLException(e);
        }

        return list;
    }

    /**
     * Returns the rows whose CACHEED column holds "1".
     */
    public List<NetworkStreamModel> loadNetworkStreamOfCache() {
        List<NetworkStreamModel> list = new ArrayList();

        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT * FROM ").append(entityName()).append(" where CACHEED = ? ");
            list = DBSql.query(sql.toString(), this.rowMapper(), "1");
        } catch (Exception e) {
            // Unlike loadNetworkStream, this method logs the failure and returns the empty list it
            // started with, so callers cannot tell an error from a table with no cached rows.
            LOGGER.error("异常信息", e);
        }

        return list;
    }

    public String entityName() {
        return "APP_ACT_NETWORK_STREAM";
    }

    /**
     * Builds the column map from the model and returns DBSql's update count for the generated
     * INSERT.
     */
    public int insert(NetworkStreamModel model) throws AWSDataAccessException {
        Map<String, Object> paramsMap = new HashMap();
        paramsMap.put("ID", model.getId());
        paramsMap.put("STREAMTYPE", model.getStreamType());
        paramsMap.put("STREAMCONTENT", model.getStreamContent());
        // From here through ADDRESS, a null field is left out of the map, so the INSERT names only
        // the columns that have values.
        if (model.getIpAddress() != null) {
            paramsMap.put("IPADDRESS", model.getIpAddress());
        }

        if (model.getDeviceType() != null) {
            paramsMap.put("DEVICETYPE", model.getDeviceType());
        }

        if (model.getNetworkId() != null) {
            paramsMap.put("NETWORKID", model.getNetworkId());
        }

        if (model.getTeamId() != null) {
            paramsMap.put("TEAMID", model.getTeamId());
        }

        if (model.getStreamId() != null) {
            paramsMap.put("STREAMID", model.getStreamId());
        }

        if (model.getSourceAppId() != null) {
            paramsMap.put("SOURCEAPPID", model.getSourceAppId());
        }

        if (model.getSourceType() != null) {
            paramsMap.put("SOURCETYPE", model.getSourceType());
        }

        if (model.getSourceId() != null) {
            paramsMap.put("SOURCEID", model.getSourceId());
        }

        if (model.getChannelType() != null) {
            paramsMap.put("CHANNELTYPE", model.getChannelType());
        }

        if (model.getParentSourceId() != null) {
            paramsMap.put("PARENTSOURCEID", model.getParentSourceId());
        }

        if (model.getSourceDeptId() != null) {
            paramsMap.put("SOURCEDEPTID", model.getSourceDeptId());
        }

        if (model.getSrcObjectContent() != null) {
            paramsMap.put("SRCOBJECTCONTENT", model.getSrcObjectContent());
        }

        if (model.getAddress() != null) {
            paramsMap.put("ADDRESS", model.getAddress());
        }

        // These columns are always put in the map, even when null, so they appear in every INSERT.
        paramsMap.put("CACHEED", model.getCacheed());
        paramsMap.put("ATTACHED", model.getAttached());
        paramsMap.put("CREATEUSERID", model.getCreateUserId());
        paramsMap.put("CREATEUSERNAME", model.getCreateUserName());
        paramsMap.put("ORGID", model.getOrgId());
        paramsMap.put("CREATETIME", model.getCreateTime());
        paramsMap.put("ISANONYMITY", model.getIsAnonymity());
        // The statement is generated from the map's keys, and the same map then supplies the
        // values for it.
        return DBSql.update(DBSql.getInsertStatement(this.entityName(), paramsMap), paramsMap);
    }

    public RowMapper<NetworkStreamModel> rowMapper() {
        return new NetworkStreamDao.NetworkStreamModelRowMapper();
    }

    /**
     * Writes the editable columns of the row whose id is model.getId(). ID, CREATEUSERID,
     * CREATEUSERNAME, ORGID and CREATETIME are never sent, so those columns keep the values stored
     * at insert.
     */
    public int update(NetworkStreamModel model) throws AWSDataAccessException {
        Map<String, Object> paramsMap = new HashMap();
        paramsMap.put("STREAMTYPE", model.getStreamType());
        paramsMap.put("STREAMCONTENT", model.getStreamContent());
        if (model.getIpAddress() != null) {
            paramsMap.put("IPADDRESS", model.getIpAddress());
        }

        // DEVICETYPE is the one optional field written even when null, so a null device type
        // clears the stored value instead of keeping it.
        paramsMap.put("DEVICETYPE", model.getDeviceType());
        if (model.getNetworkId() != null) {
            paramsMap.put("NETWORKID", model.getNetworkId());
        }

        if (model.getTeamId() != null) {
            paramsMap.put("TEAMID", model.getTeamId());
        }

        if (model.getStreamId() != null) {
            paramsMap.put("STREAMID", model.getStreamId());
        }

        if (model.getSourceAppId() != null) {
            paramsMap.put("SOURCEAPPID", model.getSourceAppId());
        }

        if (model.getSourceType() != null) {
            paramsMap.put("SOURCETYPE", model.getSourceType());
        }

        if (model.getSourceId() != null) {
            paramsMap.put("SOURCEID", model.getSourceId());
        }

        if (model.getChannelType() != null) {
            paramsMap.put("CHANNELTYPE", model.getChannelType());
        }

        if (model.getParentSourceId() != null) {
            paramsMap.put("PARENTSOURCEID", model.getParentSourceId());
        }

        if (model.getSourceDeptId() != null) {
            paramsMap.put("SOURCEDEPTID", model.getSourceDeptId());
        }

        if (model.getSrcObjectContent() != null) {
            paramsMap.put("SRCOBJECTCONTENT", model.getSrcObjectContent());
        }

        if (model.getAddress() != null) {
            paramsMap.put("ADDRESS", model.getAddress());
        }

        paramsMap.put("CACHEED", model.getCacheed());
        // A null attached flag is written as "0" rather than left as null.
        if (model.getAttached() == null) {
            paramsMap.put("ATTACHED", "0");
        } else {
            paramsMap.put("ATTACHED", model.getAttached());
        }

        paramsMap.put("ISANONYMITY", model.getIsAnonymity());
        // The inherited update receives the row id separately from the column map.
        return super.update(model.getId(), paramsMap);
    }

    /**
     * Maps one result row to a model by column name, so it expects a SELECT * from this table.
     * ATTACHED is not read.
     */
    private static class NetworkStreamModelRowMapper implements RowMapper<NetworkStreamModel> {
        public NetworkStreamModelRowMapper() {
        }

        public NetworkStreamModel mapRow(ResultSet rs, int rowNum) throws SQLException {
            NetworkStreamModel model = new NetworkStreamModel();
            model.setId(rs.getString("ID"));
            model.setStreamType(rs.getString("STREAMTYPE"));
            model.setStreamContent(rs.getString("STREAMCONTENT"));
            model.setIpAddress(rs.getString("IPADDRESS"));
            model.setDeviceType(rs.getString("DEVICETYPE"));
            model.setNetworkId(rs.getString("NETWORKID"));
            model.setTeamId(rs.getString("TEAMID"));
            model.setStreamId(rs.getString("STREAMID"));
            model.setSourceAppId(rs.getString("SOURCEAPPID"));
            model.setSourceType(rs.getString("SOURCETYPE"));
            model.setSourceId(rs.getString("SOURCEID"));
            model.setCacheed(rs.getString("CACHEED"));
            model.setCreateUserId(rs.getString("CREATEUSERID"));
            model.setCreateUserName(rs.getString("CREATEUSERNAME"));
            model.setOrgId(rs.getString("ORGID"));
            // A null CHANNELTYPE becomes a single space; any other value is copied unchanged.
            model.setChannelType(rs.getString("CHANNELTYPE") == null
                    ? " "
                    : (rs.getString("CHANNELTYPE") == null ? "" : rs.getString("CHANNELTYPE")));
            model.setParentSourceId(rs.getString("PARENTSOURCEID"));
            model.setSourceDeptId(rs.getString("SOURCEDEPTID"));
            // CREATETIME is read as a Timestamp, so the time of day is kept along with the date.
            model.setCreateTime(rs.getTimestamp("CREATETIME"));
            model.setSrcObjectContent(rs.getString("SRCOBJECTCONTENT"));
            model.setAddress(rs.getString("ADDRESS"));
            model.setIsAnonymity(rs.getString("ISANONYMITY"));
            return model;
        }
    }
}
