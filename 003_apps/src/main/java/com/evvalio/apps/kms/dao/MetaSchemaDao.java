/*
 * Persists MetaSchemaModel definitions in table APP_ACT_KMS_META_SCHEMA and keeps MetaSchemaCache
 * aligned. A definition holds a title, description, display type, nullable and search flags, an
 * order index, and creation and last-update times. Both insert and update send all non-key columns
 * and turn a null last-update time into a typed SQL null. They put the caller's model into the
 * cache only after exactly one row changes. Deletes drop the cache entry under the same one-row
 * rule, and record2Model rebuilds models from result rows for rowMapper.
 */
package com.evvalio.apps.kms.dao;

import com.evvalio.apps.kms.cache.MetaSchemaCache;
import com.evvalio.apps.kms.model.MetaSchemaModel;
import com.evvalio.bpms.bo.engine.SQLNullValue;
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
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class MetaSchemaDao  extends DaoObject<MetaSchemaModel> {

	@Override
	public int insert(MetaSchemaModel model) throws AWSDataAccessException {
		// A blank id gets a new UUID, stored back on the model so it becomes both the row key and
		// the cache key.
		if(UtilString.isEmpty(model.getId()))model.setId(UUIDGener.getUUID());
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", model.getId());
		paraMap.put("CREATETIME", model.getCreateTime());
		paraMap.put("CREATEUSER", model.getCreateUser());
		paraMap.put("ISNULLABLE", model.getIsNullable());
		paraMap.put("ISSEARCH", model.getIsSearch());
		paraMap.put("SCHEMADESC", model.getSchemaDesc());
		paraMap.put("SCHEMASHOWTYPE", model.getSchemaShowtype());
		paraMap.put("SCHEMATITLE", model.getSchemaTitle());
		// A null last-update time is sent as an SQLNullValue tagged Types.DATE instead of a bare
		// null. A set value is passed as the model returns it.
		if (model.getLastUpdate() == null) {
			SQLNullValue lastUpdateNull = SQLNullValue.newInstance(Types.DATE);
			paraMap.put("LASTUPDATE", lastUpdateNull);
		}
		else {
			paraMap.put("LASTUPDATE", model.getLastUpdate());
		}
		paraMap.put("ORDERINDEX", model.getOrderIndex());
		// The statement comes from the table name and the map, whose values are then bound. Only a
		// result of exactly 1 puts the model into the cache.
		int  result = DBSql.update(DBSql.getInsertStatement(this.entityName(),paraMap) , paraMap);	
		if(result==1){
			MetaSchemaCache.getCache().put(model.getId(), model);
		}
		return result;
		
	}

	@Override
	public int update(MetaSchemaModel model) throws AWSDataAccessException {
		// An empty id is refused before any SQL, since it is the key for the row to change.
		if(UtilString.isEmpty(model.getId()))throw new AWSDataAccessException("Method getId() Does Not Allow Empty");
		Map<String, Object> paraMap = new HashMap<String, Object>();
		// The same columns as insert are sent, minus ID, which goes as the key argument.
		// LASTUPDATE follows the same null rule as in insert.
		paraMap.put("ISNULLABLE", model.getIsNullable());
		paraMap.put("CREATETIME", model.getCreateTime());
		paraMap.put("CREATEUSER", model.getCreateUser());
		paraMap.put("ISSEARCH", model.getIsSearch());
		paraMap.put("SCHEMADESC", model.getSchemaDesc());
		paraMap.put("SCHEMASHOWTYPE", model.getSchemaShowtype());
		paraMap.put("SCHEMATITLE", model.getSchemaTitle());
		if (model.getLastUpdate() == null) {
			SQLNullValue lastUpdateNull = SQLNullValue.newInstance(Types.DATE);
			paraMap.put("LASTUPDATE", lastUpdateNull);
		}
		else {
			paraMap.put("LASTUPDATE", model.getLastUpdate());
		}
		paraMap.put("ORDERINDEX", model.getOrderIndex());
		// After a one-row update the caller's model object replaces the cached entry. Other
		// results leave the cache alone.
		int  result = update(model.getId(), paraMap);
		if(result==1){
			MetaSchemaCache.getCache().put(model.getId(), model);
		}
		return  result;
		
	}
	
	public int delete(String id) throws AWSDataAccessException {
		// The database delete comes first, and the cache entry is removed only when exactly one
		// row was deleted.
		int result = super.delete(id);
		if(result==1){
			MetaSchemaCache.getCache().remove(id);
		}
	    return result;
	}
	
	public int delete(Connection conn,String id) throws AWSDataAccessException {
		// Identical rule to the single-argument delete, with the statement run on the given
		// connection.
		int result = super.delete(conn,id);
		if(result==1){
			MetaSchemaCache.getCache().remove(id);
		}
         return result;
	}

	@Override
	public String entityName() {
		return "APP_ACT_KMS_META_SCHEMA";
	}

	@Override
	public RowMapper<MetaSchemaModel> rowMapper() {	
		return new RowMapper<MetaSchemaModel>() {
			@Override
			public MetaSchemaModel mapRow(ResultSet rs, int rowNum) throws SQLException {
				// Row conversion is left entirely to record2Model, and the row number is not used.
				return MetaSchemaDao.this.record2Model(rs);
			}		
		};
	}
	
	public MetaSchemaModel record2Model(ResultSet rs){
		MetaSchemaModel schemaModel=new MetaSchemaModel();
		try {
			schemaModel.setCreateTime(rs.getTimestamp("CREATETIME"));
			schemaModel.setCreateUser(rs.getString("CREATEUSER"));
			schemaModel.setId(rs.getString("ID"));
			// getInt yields 0 for an SQL NULL, so unset flags, display type and order index read
			// back as 0.
			schemaModel.setIsNullable(rs.getInt("ISNULLABLE"));
			schemaModel.setIsSearch(rs.getInt("ISSEARCH"));
			// LASTUPDATE is read with getTimestamp, so a row written with the DATE-typed null
			// comes back with a null time.
			schemaModel.setLastUpdate(rs.getTimestamp("LASTUPDATE"));
			schemaModel.setSchemaDesc(rs.getString("SCHEMADESC"));
			schemaModel.setSchemaShowtype(rs.getInt("SCHEMASHOWTYPE"));
			schemaModel.setSchemaTitle(rs.getString("SCHEMATITLE"));
			schemaModel.setOrderIndex(rs.getInt("ORDERINDEX"));
			return schemaModel;
		} catch (Exception e) {
			// Failures are printed and rethrown as AWSException, which is unchecked because no
			// throws clause is declared.
			e.printStackTrace();
			throw new AWSException(e);
		}
	}
}
