/*
 * Reads and writes rows of the APP_ACT_NETWORK_TOPIC table and turns rows into NetworkTopicModel
 * objects with ModelRowMapper. The whole-table load for a cache logs failures and returns an empty
 * list. Insert gives the model a fresh UUID id before it builds the column map. Update sends only
 * the editable columns, together with the existing id, to the inherited update.
 */
package com.evvalio.apps.network.dao;

import com.evvalio.apps.network.model.NetworkTopicModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkTopicDao extends DaoObject<NetworkTopicModel> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkTopicDao.class);
	
	/**
	 * Returns every row. If the query fails, the exception is only logged and the empty list
	 * created first is returned.
	 */
	public List<NetworkTopicModel> loadNetworkTopicOfCache(){
		List<NetworkTopicModel> list = new ArrayList<NetworkTopicModel>();
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT * FROM ").append(entityName());
			list = DBSql.query(sql.toString(), this.rowMapper());
		} catch (Exception e) {
			LOGGER.error("异常信息",e);
		}
		return list;
	}

	@Override
	public int insert(NetworkTopicModel model) throws AWSDataAccessException {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		// Any id already on the model is overwritten with a new UUID. The caller's model keeps
		// that id after the call, so the caller can use it to find the inserted row.
		model.setId(UUIDGener.getUUID());
		paramsMap.put("ID", model.getId());
		paramsMap.put("NETWORKID", model.getNetworkId());
		paramsMap.put("TEAMID", model.getTeamId());
		paramsMap.put("TOPICNAME", model.getTopicName());
		paramsMap.put("TOPICCOUNT", model.getTopicCount());
		paramsMap.put("CREATETIME", model.getCreateTime());
		paramsMap.put("CREATEUSERID", model.getCreateUserId());
		paramsMap.put("CREATEUSERNAME", model.getCreateUserName());
		paramsMap.put("LASTACTIVE", model.getLastActive());
		return DBSql.update(DBSql.getInsertStatement(entityName(), paramsMap), paramsMap);
	}

	/**
	 * Writes only NETWORKID, TEAMID, TOPICNAME, TOPICCOUNT and LASTACTIVE for the row keyed by the
	 * model's id; the ID and creation columns are not in the map.
	 */
	@Override
	public int update(NetworkTopicModel model) throws AWSDataAccessException {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("NETWORKID", model.getNetworkId());
		paramsMap.put("TEAMID", model.getTeamId());
		paramsMap.put("TOPICNAME", model.getTopicName());
		paramsMap.put("TOPICCOUNT", model.getTopicCount());
		paramsMap.put("LASTACTIVE", model.getLastActive());
		return super.update(model.getId(), paramsMap);
	}
	
	@Override
	public String entityName() {
		return "APP_ACT_NETWORK_TOPIC";
	}

	@Override
	public RowMapper<NetworkTopicModel> rowMapper() {
		return new ModelRowMapper();
	}

	/**
	 * TOPICCOUNT is read with getInt, so a SQL NULL there becomes 0; the string and timestamp
	 * columns keep NULL as null.
	 */
	private static class ModelRowMapper implements RowMapper<NetworkTopicModel> {
		public NetworkTopicModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			NetworkTopicModel model = new NetworkTopicModel();
			model.setId(rs.getString("ID"));
			model.setNetworkId(rs.getString("NETWORKID"));
			model.setTeamId(rs.getString("TEAMID"));
			model.setTopicName(rs.getString("TOPICNAME"));
			model.setTopicCount(rs.getInt("TOPICCOUNT"));
			model.setCreateUserId(rs.getString("CREATEUSERID"));
			model.setCreateUserName(rs.getString("CREATEUSERNAME"));
			model.setCreateTime(rs.getTimestamp("CREATETIME"));
			model.setLastActive(rs.getTimestamp("LASTACTIVE"));
			return model;
		}
	}

}
