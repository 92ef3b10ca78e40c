/*
 * Reads and writes team records in APP_ACT_NETWORK_TEAM, and reads the team-member table
 * APP_ACT_NETWORK_TEAM_MEMBER. Queries build SQL around entityName() and map rows through the two
 * private row mappers. The lookups by network, user and app return only teams whose TEAMSTATUS is
 * '1'. stopTeamById sets the status to '2', which removes a team from those lookups while keeping
 * its row. clearNoteworkTeam deletes the row. Most query methods wrap failures in SQLException,
 * but loadNetworkTeamOfCache logs the error and returns an empty list.
 */
package com.evvalio.apps.network.dao;

import com.evvalio.apps.network.model.NetworkTeamMemberModel;
import com.evvalio.apps.network.model.NetworkTeamModel;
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

public class NetworkTeamDao extends DaoObject<NetworkTeamModel> {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkTeamDao.class);

    public NetworkTeamDao() {
    }
    //获取所有的圈子
    public List<NetworkTeamModel> loadNetworkTeamOfCache() {

        List<NetworkTeamModel> list = new ArrayList<NetworkTeamModel>();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT * FROM ").append(this.entityName());
            list = DBSql.query(sql.toString(), new NetworkTeamDao.NetworkTeamModelRowMapper(), new Object[0]);
        } catch (Exception e) {
            // On failure the method returns the empty list it created, so callers see no teams
            // instead of an exception.
            LOGGER.error("异常信息", e);
        }

        return list;
    }

    /**
     * Returns the active teams ('1') of one network; teams with any other status are left out.
     */
    public List<NetworkTeamModel> findTeamsByNetwork(String networkId) throws SQLException {
        List<NetworkTeamModel> list = new ArrayList();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT * FROM ").append(this.entityName())
                    .append(" T WHERE T.TEAMSTATUS = '1' AND  T.NETWORKID = ? ");
            list = DBSql.query(sql.toString(), new NetworkTeamDao.NetworkTeamModelRowMapper(),
                    new Object[]{networkId});
            return list;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    public List<NetworkTeamModel> findTeamsByUserId(String userId) throws SQLException {
        List<NetworkTeamModel> list = new ArrayList();
        try {
            StringBuffer sql = new StringBuffer();
            // The WHERE test on TM.USERID drops every team with no matching member row, so the
            // LEFT JOIN acts as an inner join. A team appears once for each membership row the
            // user has in it.
            sql.append(" SELECT T.* FROM ").append(this.entityName())
                    .append(" T LEFT JOIN APP_ACT_NETWORK_TEAM_MEMBER TM ON TM.TEAMID = T.ID WHERE T.TEAMSTATUS = '1' AND TM.USERID = ? ");
            list = DBSql.query(sql.toString(), new NetworkTeamDao.NetworkTeamModelRowMapper(),
                    new Object[]{userId});
            return list;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    public List<NetworkTeamModel> findTeamByAppId(String appId) throws SQLException {
        List<NetworkTeamModel> list = new ArrayList();
        try {
            StringBuffer sql = new StringBuffer();
            // The status and app conditions sit in the ON clause, and WHERE AA.ID IS NOT NULL
            // keeps only teams that matched. The result is active teams with an access row for the
            // given app, once per matching access row.
            sql.append(" SELECT TE.* FROM ").append(this.entityName())
                    .append(" TE LEFT JOIN APP_ACT_NETWORK_APP_ACCESS AA ON AA.TEAMID = TE.ID AND TE.TEAMSTATUS = '1' AND AA.APPID = ? WHERE AA.ID IS NOT NULL ");
            list = DBSql.query(sql.toString(), new NetworkTeamDao.NetworkTeamModelRowMapper(),
                    new Object[]{appId});
            return list;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * Loads one team by primary key with no status filter; it runs the same query as
     * getNoteworkTeamById.
     */
    public NetworkTeamModel getTeamBy(String id) throws SQLException {
        NetworkTeamModel model = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT * FROM ").append(this.entityName())
                    .append(" WHERE ID = ? ");
            model = (NetworkTeamModel) DBSql.getObject(sql.toString(), new NetworkTeamDao.NetworkTeamModelRowMapper(),
                    new Object[]{id});
            return model;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * Returns every member row of the team, whatever the member type, mapped by the member row
     * mapper.
     */
    public List<NetworkTeamMemberModel> findTeamMemberBy(String teamId) throws SQLException {
        List<NetworkTeamMemberModel> list = new ArrayList();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT * FROM ").append("APP_ACT_NETWORK_TEAM_MEMBER").append(" TM WHERE TM.TEAMID = ? ");
            list = DBSql.query(sql.toString(), new NetworkTeamDao.NetworkTeamMemberModelRowMapper(), new Object[]{teamId});
            return list;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * True when the user has at least one row in the team with MEMBERTYPE '1'. A count of 2 from
     * duplicate rows still gives true.
     */
    public boolean isTeamManager(String teamId, String userId) throws SQLException {
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT COUNT(*) FROM ").append("APP_ACT_NETWORK_TEAM_MEMBER")
                    .append(" TM WHERE TM.TEAMID = ? AND TM.USERID = ? AND TM.MEMBERTYPE = ? ");
            int counts = DBSql.getInt(sql.toString(), new Object[]{teamId, userId, "1"});
            return counts > 0;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * Always writes ID, NETWORKID and the other core columns, null or not. TEAMMEMO is added only
     * when set. TEAMLOGO is never part of the insert.
     */
    @Override
    public int insert(NetworkTeamModel model) throws AWSDataAccessException {
        Map<String, Object> paramsMap = new HashMap();
        paramsMap.put("ID", model.getId());
        paramsMap.put("NETWORKID", model.getNetworkId());
        paramsMap.put("CREATETIME", model.getCreateTime());
        paramsMap.put("CREATEUSERID", model.getCreateUserId());
        paramsMap.put("CREATEUSERNAME", model.getCreateUserName());
        paramsMap.put("TEAMDESC", model.getTeamDesc());
        if (model.getTeamMemo() != null) {
            paramsMap.put("TEAMMEMO", model.getTeamMemo());
        }

        paramsMap.put("TEAMNAME", model.getTeamName());
        paramsMap.put("TEAMSTATUS", model.getTeamStatus());
        paramsMap.put("TEAMTYPE", model.getTeamType());
        paramsMap.put("LASTACTIVE", model.getLastActive());
        return DBSql.update(DBSql.getInsertStatement(this.entityName(), paramsMap), paramsMap);
    }

    /**
     * Updates the team identified by model.getId(). A null description or memo keeps the stored
     * value, while the other listed columns, including the update audit fields, are overwritten
     * even with null.
     */
    @Override
    public int update(NetworkTeamModel model) throws AWSDataAccessException {
        Map<String, Object> paramsMap = new HashMap();
        paramsMap.put("NETWORKID", model.getNetworkId());
        paramsMap.put("TEAMNAME", model.getTeamName());
        paramsMap.put("TEAMTYPE", model.getTeamType());
        paramsMap.put("TEAMSTATUS", model.getTeamStatus());
        if (model.getTeamDesc() != null) {
            paramsMap.put("TEAMDESC", model.getTeamDesc());
        }

        if (model.getTeamMemo() != null) {
            paramsMap.put("TEAMMEMO", model.getTeamMemo());
        }

        paramsMap.put("UPDATEUSERID", model.getUpdateUserId());
        paramsMap.put("UPDATEUSERNAME", model.getUpdateUserName());
        paramsMap.put("UPDATETIME", model.getUpdateTime());
        paramsMap.put("LASTACTIVE", model.getLastActive());
        return super.update(model.getId(), paramsMap);
    }

    /**
     * Deletes the row outright. The statement uses a named ":id" parameter bound from the map,
     * unlike the "?" placeholders elsewhere in this class. Returns true only if a row was removed.
     */
    public boolean clearNoteworkTeam(String id) throws SQLException {
        Map<String, Object> params = new HashMap();
        StringBuffer sql = new StringBuffer();
        sql.append(" delete from ").append(entityName()).append(" where id=:id");
        params.put("id", id);
        return DBSql.update(sql.toString(), params) > 0;
    }

    /**
     * Marks the team as status '2' and returns its id. Returns null when no row had that id, so
     * callers can test the result for null.
     */
    public String stopTeamById(String teamId) {
        StringBuffer sql = new StringBuffer();
        sql.append("update ").append(this.entityName()).append(" set teamStatus= '2' where id= ?");
        int result = DBSql.update(sql.toString(), new Object[]{teamId});
        return result > 0 ? teamId : null;
    }

    public List<NetworkTeamModel> loadNetworkTeamList(String networkId, String searchValue, String order)
            throws SQLException {
        List<NetworkTeamModel> list = new LinkedList();

        try {
            StringBuffer sql = new StringBuffer();
            // the sort column cannot be bound as a parameter, so only plain column names are accepted
            if (UtilString.isEmpty(order) || !order.matches("[A-Za-z0-9_.]+")) {
                order = "createtime";
            }

            // Only active teams of the given network are returned, sorted descending by the chosen
            // column.
            sql.append("select * from ").append(this.entityName()).append(" where teamstatus = '1' and ")
                    .append(" networkid = ? and ").append("teamName like ?")
                    .append(" order by ").append(order).append(" desc ");
            list = DBSql.query(sql.toString(), new NetworkTeamDao.NetworkTeamModelRowMapper(),
                    new Object[]{networkId, "%" + searchValue + "%"});
            return list;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * Loads one team by id without filtering on status.
     */
    public NetworkTeamModel getNoteworkTeamById(String id) throws SQLException {
        NetworkTeamModel model = null;

        try {
            StringBuffer sql = new StringBuffer();
            sql.append("select * from ").append(this.entityName()).append(" where id = ? ");
            model = (NetworkTeamModel) DBSql.getObject(sql.toString(), new NetworkTeamDao.NetworkTeamModelRowMapper(),
                    new Object[]{id});
            return model;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    public RowMapper<NetworkTeamModel> rowMapper() {
        return new NetworkTeamDao.NetworkTeamModelRowMapper();
    }

    /**
     * Maps a team row by column name. UPDATEUSERNAME is not read, so a model loaded here has no
     * update user name even though update writes one.
     */
    private static class NetworkTeamModelRowMapper implements RowMapper<NetworkTeamModel> {
        public NetworkTeamModelRowMapper() {
        }

        public NetworkTeamModel mapRow(ResultSet rs, int rowNum) throws SQLException {
            NetworkTeamModel model = new NetworkTeamModel();
            model.setId(rs.getString("ID"));
            model.setNetworkId(rs.getString("NETWORKID"));
            model.setTeamName(rs.getString("TEAMNAME"));
            model.setTeamLogo(rs.getString("TEAMLOGO"));
            model.setTeamDesc(rs.getString("TEAMDESC"));
            model.setTeamType(rs.getString("TEAMTYPE"));
            model.setTeamMemo(rs.getString("TEAMMEMO"));
            model.setTeamStatus(rs.getString("TEAMSTATUS"));
            model.setCreateUserId(rs.getString("CREATEUSERID"));
            model.setCreateUserName(rs.getString("CREATEUSERNAME"));
            model.setCreateTime(rs.getTimestamp("CREATETIME"));
            model.setUpdateUserId(rs.getString("UPDATEUSERID"));
            model.setUpdateTime(rs.getTimestamp("UPDATETIME"));
            model.setLastActive(rs.getTimestamp("LASTACTIVE"));
            return model;
        }
    }

    /**
     * Maps rows of the team-member table. It is used only by findTeamMemberBy, not by rowMapper().
     */
    private static class NetworkTeamMemberModelRowMapper implements RowMapper<NetworkTeamMemberModel> {
        public NetworkTeamMemberModelRowMapper() {
        }

        public NetworkTeamMemberModel mapRow(ResultSet rs, int rowNum) throws SQLException {
            NetworkTeamMemberModel model = new NetworkTeamMemberModel();
            model.setId(rs.getString("ID"));
            model.setTeamId(rs.getString("TEAMID"));
            model.setUserId(rs.getString("USERID"));
            model.setMemberType(rs.getString("MEMBERTYPE"));
            model.setCreateUserId(rs.getString("CREATEUSERID"));
            model.setCreateUserName(rs.getString("CREATEUSERNAME"));
            model.setCreateTime(rs.getTimestamp("CREATETIME"));
            model.setLastActive(rs.getTimestamp("LASTACTIVE"));
            return model;
        }
    }

    /**
     * Table used by the inherited DAO methods and by every query built here. The member and
     * app-access tables are named directly in the SQL.
     */
    public String entityName() {
        return "APP_ACT_NETWORK_TEAM";
    }
}
