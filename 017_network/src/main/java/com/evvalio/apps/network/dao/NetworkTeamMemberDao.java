/*
 * Reads and writes rows of the APP_ACT_NETWORK_TEAM_MEMBER table, turning each row into a
 * NetworkTeamMemberModel through the private row mapper. The whole-table load for a cache logs
 * failures and swallows them, while the team filter and the id lookup rethrow them wrapped in
 * SQLException. Insert builds a column map and a generated insert statement. Update passes a
 * smaller column map and the id to the inherited update, so the creation columns are written only
 * on insert.
 */
package com.evvalio.apps.network.dao;

import com.evvalio.apps.network.model.NetworkTeamMemberModel;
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

public class NetworkTeamMemberDao extends DaoObject<NetworkTeamMemberModel> {

	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkTeamMemberDao.class);
	
	/**
	 * Loads every row of the table. On any failure the error is logged and the empty list created
	 * up front is returned, so callers cannot tell a failed load from an empty table.
	 */
	public List<NetworkTeamMemberModel> loadNetworkTeamMemberOfCache(){
		List<NetworkTeamMemberModel> list = new ArrayList<NetworkTeamMemberModel>();
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT * FROM ").append(entityName());
			list = DBSql.query(sql.toString(), new NetworkTeamMemberModelRowMapper());
		} catch (Exception e) {
			LOGGER.error("异常信息",e);
		}
		return list;
	}
	
	/**
	 * Deletes the member row whose id matches, using a named :id parameter; returns true when at
	 * least one row was removed and false when none matched.
	 */
	public boolean clearTeamMember(String id) throws SQLException {
		 Map<String, Object> params = new HashMap<String, Object>();
		 StringBuffer sql = new StringBuffer();
		 sql.append(" delete from ").append(entityName()).append(" where id=:id");

		 params.put("id", id);

		 return DBSql.update(sql.toString(),params)>0;
	}
	
	/**
	 * Lists members of one team whose userId contains searchValue, newest first. An empty
	 * searchValue gives the pattern %%, which returns every member of the team with a non-null
	 * userId.
	 */
	public List<NetworkTeamMemberModel> loadTeamMemberList(String teamId,String searchValue) throws SQLException{
		List<NetworkTeamMemberModel> list = new LinkedList<NetworkTeamMemberModel>();
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ").append(entityName())
					.append(" where teamId = ? and userId like ? order by createtime desc ");

			list =DBSql.query(sql.toString(), new NetworkTeamMemberModelRowMapper(), teamId, "%" + searchValue + "%");

		} catch (Exception e) {
			throw new SQLException(e);
		}
		return list;
	}
	
	public NetworkTeamMemberModel getTeamMemberById(String id) throws SQLException{
		NetworkTeamMemberModel model = null;
		try{
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ").append(entityName())
					.append(" where id = ? ");

			model = DBSql.getObject(sql.toString(), new NetworkTeamMemberModelRowMapper(), new Object[]{
					id
			});

		} catch (Exception e) {
			throw new SQLException(e);
		}
		return model;
	}
	
	/**
	 * Fills the model column by column; a SQL NULL in any column leaves the matching field null,
	 * and both time columns are read as timestamps.
	 */
	private static class NetworkTeamMemberModelRowMapper implements RowMapper<NetworkTeamMemberModel> {
		public NetworkTeamMemberModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			NetworkTeamMemberModel model = new NetworkTeamMemberModel();
			model.setId(rs.getString("ID"));
			model.setTeamId(rs.getString("TEAMID"));
			model.setUserId(rs.getString("USERID"));
			model.setMemberType(rs.getString("MEMBERTYPE"));
			model.setJoinType(rs.getString("JOINTYPE"));
			model.setJoinStatus(rs.getString("JOINSTATUS"));
			model.setMemberStatus(rs.getString("MEMBERSTATUS"));
			model.setCreateUserId(rs.getString("CREATEUSERID"));
			model.setCreateUserName(rs.getString("CREATEUSERNAME"));
			model.setCreateTime(rs.getTimestamp("CREATETIME"));
			model.setLastActive(rs.getTimestamp("LASTACTIVE"));
			return model;
		}
	}

	@Override
	public String entityName() {
		return "APP_ACT_NETWORK_TEAM_MEMBER";
	}

	@Override
	public int insert(NetworkTeamMemberModel model) throws AWSDataAccessException {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("ID", model.getId());
		paramsMap.put("TEAMID", model.getTeamId());
		paramsMap.put("MEMBERTYPE", model.getMemberType());
		paramsMap.put("JOINTYPE", model.getJoinType());
		paramsMap.put("JOINSTATUS", model.getJoinStatus());
		paramsMap.put("MEMBERSTATUS", model.getMemberStatus());
		paramsMap.put("USERID", model.getUserId());
		paramsMap.put("CREATETIME", model.getCreateTime());
		paramsMap.put("CREATEUSERID", model.getCreateUserId());
		paramsMap.put("CREATEUSERNAME", model.getCreateUserName());
		// LASTACTIVE is put in the map only when set, so a null value leaves that column out of
		// the generated insert statement instead of writing an explicit null.
		if(model.getLastActive()!=null){
			paramsMap.put("LASTACTIVE", model.getLastActive());
		}
		return DBSql.update(DBSql.getInsertStatement(entityName(), paramsMap), paramsMap);
	}

	@Override
	public RowMapper<NetworkTeamMemberModel> rowMapper() {
		return null;
	}
	
	/**
	 * ID, CREATETIME and both CREATEUSER columns are left out of the map, so only membership and
	 * status columns change. Unlike insert, LASTACTIVE is always included, even when it is null.
	 */
	@Override
	public int update(NetworkTeamMemberModel model) throws AWSDataAccessException {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("MEMBERTYPE", model.getMemberType());
		paramsMap.put("JOINTYPE", model.getJoinType());
		paramsMap.put("JOINSTATUS", model.getJoinStatus());
		paramsMap.put("MEMBERSTATUS", model.getMemberStatus());
		paramsMap.put("USERID", model.getUserId());
		paramsMap.put("TEAMID", model.getTeamId());
		paramsMap.put("LASTACTIVE", model.getLastActive());
		return super.update(model.getId(), paramsMap);
	}
}
