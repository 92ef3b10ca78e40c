/*
 * Stores version rows in APP_ACT_KMS_VERSION and mirrors each write into VersionCache, keyed by
 * id. insert and update build a column map from the model, and the cache changes only when exactly
 * one row was affected. Reads go through rowMapper to record2Model.
 */
package com.evvalio.apps.kms.dao;

import com.evvalio.apps.kms.cache.VersionCache;
import com.evvalio.apps.kms.model.VersionModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class VersionDao extends DaoObject<VersionModel> {

	@Override
	public int insert(VersionModel model) throws AWSDataAccessException {
		// An empty id is replaced on the model with a new UUID, so the cache key matches the
		// stored row.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		Map<String, Object> paraMap = new HashMap<String, Object>();

		paraMap.put("ID", model.getId());
		paraMap.put("CREATETIME", model.getCreateTime());
		paraMap.put("CREATEUSER", model.getCreateUser());
		paraMap.put("VERSIONNO", model.getVersionNo());
		paraMap.put("MEMO", model.getMemo());
		int result = DBSql.update(DBSql.getInsertStatement(entityName(),
				paraMap), paraMap);
		// Only a count of exactly one puts the model into the cache, so a failed insert leaves no
		// cache entry.
		if (result == 1) {
			// 同步到缓存
			VersionCache.getCache().put(model.getId(), model);
		}
		return result;
	}
	
	@Override
	public int update(VersionModel model) throws AWSDataAccessException {
		if (UtilString.isEmpty(model.getId())) {
			throw new AWSDataAccessException(
					"Method getId() Does Not Allow Empty");
		}
		// CREATETIME and CREATEUSER are included in this map, so whatever the model holds for them
		// is written along with VERSIONNO and MEMO.
		Map<String, Object> paraMap = new HashMap<String, Object>();

		paraMap.put("CREATETIME", model.getCreateTime());	
		paraMap.put("CREATEUSER",model.getCreateUser());	
		paraMap.put("VERSIONNO",model.getVersionNo());	
		paraMap.put("MEMO", model.getMemo());
		
		int result = update(model.getId(), paraMap);
		if (result == 1) {
			// 同步到缓存
			VersionCache.getCache().put(model.getId(), model);
		}
		return result;
	}
	
	/**
	 * Cache removal follows the same one-row rule as the writes; the Connection overload below
	 * does the same on the caller's connection.
	 */
	public int delete(String id) throws AWSDataAccessException {
		int result = super.delete(id);
		if (result == 1) {
			VersionCache.getCache().remove(id);
		}
		return result;
	}

	@Override
	public int delete(Connection conn, String id)
			throws AWSDataAccessException {
		int result = super.delete(conn, id);
		if (result == 1) {
			VersionCache.getCache().remove(id);
		}
		return result;
	}
	

	@Override
	public String entityName() {
		return "APP_ACT_KMS_VERSION";
	}
	
	@Override
	public RowMapper<VersionModel> rowMapper() {
		return new RowMapper<VersionModel>() {
			public VersionModel mapRow(ResultSet rs, int rowNum)
					throws SQLException {
				return record2Model(rs);
			}
		};
	}
	/**
	 * Any read failure is printed and rethrown as AWSException, because this method declares no
	 * checked exceptions.
	 */
	public VersionModel record2Model(ResultSet rs) {
		VersionModel versionModel = new VersionModel();
		try{
			versionModel.setCreateTime(rs.getTimestamp("CREATETIME"));
			versionModel.setId(rs.getString("ID"));	
			versionModel.setCreateUser(rs.getString("CREATEUSER"));	
			versionModel.setVersionNo(rs.getString("VERSIONNO"));
			versionModel.setMemo(rs.getString("MEMO"));			
		}catch(Exception e){
			e.printStackTrace();
			throw new AWSException(e);
		}
		return versionModel;
	}
}
