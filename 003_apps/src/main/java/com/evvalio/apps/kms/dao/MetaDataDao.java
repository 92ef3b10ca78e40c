/*
 * Persists MetaDataModel values in table APP_ACT_KMS_META_DATA and mirrors them in MetaDataCache.
 * Each value ties metadata text to a card, an attribute and a schema. Inserts and updates build a
 * column map and run it through DBSql or the inherited keyed update. They put the caller's model
 * into the cache only when exactly one row changed, and deletes remove the cache entry under the
 * same rule. record2Model turns each result row into a model for rowMapper.
 */
package com.evvalio.apps.kms.dao;

import com.evvalio.apps.kms.cache.MetaDataCache;
import com.evvalio.apps.kms.model.MetaDataModel;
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

public class MetaDataDao  extends DaoObject<MetaDataModel> {

	@Override
	public int insert(MetaDataModel model) throws AWSDataAccessException {
		// A blank id is replaced by a new UUID on the model itself, so the caller and the cache
		// see the generated key.
		if(UtilString.isEmpty(model.getId()))model.setId(UUIDGener.getUUID());
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", model.getId());
		paraMap.put("ATTRID", model.getAttrId());
		paraMap.put("CARDID", model.getCardId());
		paraMap.put("CREATETIME", model.getCreateTime());
		paraMap.put("CREATEUSER", model.getCreateUser());
		paraMap.put("METATEXT", model.getMetaText());
		paraMap.put("SCHEMAID", model.getSchemaId());
		// The insert is built from the table name and the map, and the same map supplies the
		// values. The cache is updated only when this returns 1.
		int  result = DBSql.update(DBSql.getInsertStatement(this.entityName(),paraMap) , paraMap);	
		if(result==1){
			MetaDataCache.getCache().put(model.getId(), model);
		}
		return result;
	}

	@Override
	public int update(MetaDataModel model) throws AWSDataAccessException {
		// An empty id stops the update at once, since it selects the row.
		if(UtilString.isEmpty(model.getId()))throw new AWSDataAccessException("Method getId() Does Not Allow Empty");
		Map<String, Object> paraMap = new HashMap<String, Object>();
		// Every column but ID is sent, unlike MetaAttrDao, whose update writes only the title.
		paraMap.put("ATTRID", model.getAttrId());
		paraMap.put("CARDID", model.getCardId());
		paraMap.put("CREATETIME", model.getCreateTime());
		paraMap.put("CREATEUSER", model.getCreateUser());
		paraMap.put("METATEXT", model.getMetaText());
		paraMap.put("SCHEMAID", model.getSchemaId());
		int  result = update(model.getId(), paraMap);
		// On one updated row the caller's model replaces the cached entry outright. The cache then
		// holds the very object the caller still has.
		if(result==1){
			MetaDataCache.getCache().put(model.getId(), model);
		}
		return  result;
	}
	
	public int delete(String id) throws AWSDataAccessException {
		// Delete runs first, and the cache entry is removed only for exactly one deleted row. With
		// 0 rows the cache stays as it was.
		int result = super.delete(id);
		if(result==1){
			MetaDataCache.getCache().remove(id);
		}
	    return result;
	}
	
	public int delete(Connection conn,String id) throws AWSDataAccessException {
		// Same rule as the single-argument delete, but the statement runs on the caller's
		// connection.
		int result = super.delete(conn,id);
		if(result==1){
			MetaDataCache.getCache().remove(id);
		}
         return result;
	}

	@Override
	public String entityName() {
		return "APP_ACT_KMS_META_DATA";
	}

	@Override
	public RowMapper<MetaDataModel> rowMapper() {	
		return new RowMapper<MetaDataModel>() {
			@Override
			public MetaDataModel mapRow(ResultSet rs, int rowNum) throws SQLException {
				// The row number is unused, and each row goes through record2Model.
				return MetaDataDao.this.record2Model(rs);
			}		
		};
	}
	
	public MetaDataModel record2Model(ResultSet rs){
		MetaDataModel metaDataModel=new MetaDataModel();
		try {
			metaDataModel.setAttrId(rs.getString("ATTRID"));
			metaDataModel.setCardId(rs.getString("CARDID"));
			metaDataModel.setCreateTime(rs.getTimestamp("CREATETIME"));
			metaDataModel.setCreateUser(rs.getString("CREATEUSER"));
			metaDataModel.setId(rs.getString("ID"));
			metaDataModel.setMetaText(rs.getString("METATEXT"));
			metaDataModel.setSchemaId(rs.getString("SCHEMAID"));
			return metaDataModel;
		} catch (Exception e) {
			// Errors are printed and rethrown as AWSException. It is unchecked, since the method
			// declares no throws clause.
			e.printStackTrace();
			throw new AWSException(e);
		}
	}
}
