/*
 * Persists OptModel records in table APP_ACT_KMS_OPT and keeps OptCache in step. Each record notes
 * an operation on a card: its content, time, user and numeric type. insert and update write the
 * database first, and only on a one-row result do they put the caller's model into the cache. Both
 * delete forms remove the cache entry under the same rule. record2Model builds a model from each
 * result row for rowMapper.
 */
package com.evvalio.apps.kms.dao;

import com.evvalio.apps.kms.cache.OptCache;
import com.evvalio.apps.kms.model.OptModel;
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

public class OptDao  extends DaoObject<OptModel> {

	@Override
	public int insert(OptModel model) throws AWSDataAccessException {
		// A blank id gets a fresh UUID, set on the model so the caller and the cache share the
		// key.
		if(UtilString.isEmpty(model.getId()))model.setId(UUIDGener.getUUID());
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", model.getId());
		paraMap.put("CARDID", model.getCardId());
		paraMap.put("OPTCONTENT", model.getOptContent());
		paraMap.put("OPTTIME", model.getOptTime());
		paraMap.put("OPTUSER", model.getOptUser());
		paraMap.put("OPTTYPE", model.getOptType());
		// The insert is built from the table name and the map, and the map then supplies the
		// values. A result of exactly 1 triggers the cache put below.
		int  result = DBSql.update(DBSql.getInsertStatement(this.entityName(),paraMap) , paraMap);
		if(result==1){
			OptCache.getCache().put(model.getId(), model);
		}
		return result;
	}

	@Override
	public int update(OptModel model) throws AWSDataAccessException {
		// Without an id the update cannot target a row, so it fails before touching the database.
		if(UtilString.isEmpty(model.getId()))throw new AWSDataAccessException("Method getId() Does Not Allow Empty");
		Map<String, Object> paraMap = new HashMap<String, Object>();
		// ID is left out of the map because it is passed as the key of the inherited update.
		paraMap.put("CARDID", model.getCardId());
		paraMap.put("OPTCONTENT", model.getOptContent());
		paraMap.put("OPTTIME", model.getOptTime());
		paraMap.put("OPTUSER", model.getOptUser());
		paraMap.put("OPTTYPE", model.getOptType());
		// The caller's model is cached only if exactly one row changed.
		int  result = update(model.getId(), paraMap);
		if(result==1){
			OptCache.getCache().put(model.getId(), model);
		}
		return  result;
	}
	
	public int delete(String id) throws AWSDataAccessException {
		// The cache entry is removed only after the database reports exactly one deleted row.
		int result = super.delete(id);
		if(result==1){
			OptCache.getCache().remove(id);
		}
	    return result;
	}
	
	public int delete(Connection conn,String id) throws AWSDataAccessException {
		// Same rule on the caller's connection.
		int result = super.delete(conn,id);
		if(result==1){
			OptCache.getCache().remove(id);
		}
         return result;
	}

	@Override
	public String entityName() {
		return "APP_ACT_KMS_OPT";
	}

	@Override
	public RowMapper<OptModel> rowMapper() {	
		return new RowMapper<OptModel>() {
			@Override
			public OptModel mapRow(ResultSet rs, int rowNum) throws SQLException {
				// Each row goes to record2Model, and the row number is ignored.
				return OptDao.this.record2Model(rs);
			}		
		};
	}
	
	public OptModel record2Model(ResultSet rs){
		try {
			OptModel optModel=new OptModel();
			optModel.setCardId(rs.getString("CARDID"));
			optModel.setId(rs.getString("ID"));
			optModel.setOptContent(rs.getString("OPTCONTENT"));
			optModel.setOptTime(rs.getTimestamp("OPTTIME"));
			optModel.setOptUser(rs.getString("OPTUSER"));
			// getInt returns 0 for an SQL NULL, so a row with no operation type reads back as type
			// 0.
			optModel.setOptType(rs.getInt("OPTTYPE"));
			return optModel;
		} catch (Exception e) {
			// Any error is printed and rethrown as the unchecked AWSException, since no throws
			// clause is declared.
			e.printStackTrace();
			throw new AWSException(e);
		}
	}
}
