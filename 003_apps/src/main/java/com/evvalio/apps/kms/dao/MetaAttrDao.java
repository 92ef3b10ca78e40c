/*
 * Persists MetaAttrModel records in table APP_ACT_KMS_META_ATTR and keeps MetaAttrCache in step
 * with the database. Each write reaches the database first. The cache is changed only when the
 * call reports exactly one affected row: inserts add the model, updates change the cached title,
 * and deletes remove the entry. Reads map rows through record2Model.
 */
package com.evvalio.apps.kms.dao;

import com.evvalio.apps.kms.cache.MetaAttrCache;
import com.evvalio.apps.kms.model.MetaAttrModel;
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

public class MetaAttrDao  extends DaoObject<MetaAttrModel> {

	@Override
	public int insert(MetaAttrModel model) throws AWSDataAccessException {
		// A blank id is filled with a new UUID on the caller's model, so the cache key below
		// matches the stored row.
		if(UtilString.isEmpty(model.getId()))model.setId(UUIDGener.getUUID());
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", model.getId());
		paraMap.put("ATTRTITLE", model.getAttrTitle());
		paraMap.put("CREATETIME", model.getCreateTime());
		paraMap.put("CREATEUSER", model.getCreateUser());
		paraMap.put("SCHEMAID", model.getSchemaId());
		int  result = DBSql.update(DBSql.getInsertStatement(this.entityName(),paraMap) , paraMap);	
		// The cache is filled only after a one-row insert, so a zero-row result leaves it
		// untouched. It stores the same model object the caller holds.
		if(result==1){
			MetaAttrCache.getCache().put(model.getId(), model);
		}
		return result;
	}

	@Override
	public int update(MetaAttrModel model) throws AWSDataAccessException {
		// An empty id is rejected before the update, because it is the row key.
		if(UtilString.isEmpty(model.getId()))throw new AWSDataAccessException("Method getId() Does Not Allow Empty");
		Map<String, Object> paraMap = new HashMap<String, Object>();
		// Only the title is written. Creation time, user and schema id keep their stored values,
		// whatever the passed model holds.
		paraMap.put("ATTRTITLE", model.getAttrTitle());
		int  result = update(model.getId(), paraMap);
		if(result==1){
			// The cached object is fetched and only its title is changed, instead of being
			// replaced with the caller's model, so its other fields stay as loaded.
			MetaAttrModel metaAttrModel=(MetaAttrModel) MetaAttrCache.getCache().get(model.getId());
			metaAttrModel.setAttrTitle(model.getAttrTitle());
			MetaAttrCache.getCache().put(model.getId(), metaAttrModel);
		}
		return  result;
	}
	
	public int delete(String id) throws AWSDataAccessException {
		// The row is deleted first, and the cache entry is dropped only if exactly one row went. A
		// result of 0 leaves the cache as it is.
		int result = super.delete(id);
		if(result==1){
			MetaAttrCache.getCache().remove(id);
		}
	    return result;
	}
	
	public int delete(Connection conn,String id) throws AWSDataAccessException {
		// Same one-row rule as the single-argument delete, but the statement runs on the
		// connection the caller passes in.
		int result = super.delete(conn,id);
		if(result==1){
			MetaAttrCache.getCache().remove(id);
		}
         return result;
	}
	
	@Override
	public String entityName() {
		return "APP_ACT_KMS_META_ATTR";
	}

	@Override
	public RowMapper<MetaAttrModel> rowMapper() {	
		return new RowMapper<MetaAttrModel>() {
			@Override
			public MetaAttrModel mapRow(ResultSet rs, int rowNum) throws SQLException {
				// Rows are converted only by record2Model, and the row number is ignored.
				return MetaAttrDao.this.record2Model(rs);
			}		
		};
	}
	
	public MetaAttrModel record2Model(ResultSet rs){
		MetaAttrModel metaAttrModel=new MetaAttrModel();
		try {
			metaAttrModel.setAttrTitle(rs.getString("ATTRTITLE"));
			metaAttrModel.setCreateTime(rs.getTimestamp("CREATETIME"));
			metaAttrModel.setCreateUser(rs.getString("CREATEUSER"));
			metaAttrModel.setId(rs.getString("ID"));
			metaAttrModel.setSchemaId(rs.getString("SCHEMAID"));
			return metaAttrModel;
		} catch (Exception e) {
			// Any failure is printed and rethrown as AWSException, which must be unchecked because
			// no throws clause is declared.
			e.printStackTrace();
			throw new AWSException(e);
		}
	}
}
