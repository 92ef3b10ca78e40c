/*
 * Reads and writes schema rows in APP_ACT_KMS_META_SCHEMA through the DaoObject base. insert and
 * update turn the model into a column map, and rowMapper hands each row to record2Model to build a
 * model. No cache is touched here, so callers get only the database write.
 */
package com.evvalio.apps.kms.dao;

import com.evvalio.apps.kms.model.SchemaModel;
import com.evvalio.bpms.bo.engine.SQLNullValue;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class SchemaDao extends DaoObject<SchemaModel> {

	@Override
	public int insert(SchemaModel model) throws AWSDataAccessException {
		// An empty id gets a fresh UUID set on the model, so the caller can read the generated key
		// after the call.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		Map<String, Object> paraMap = new HashMap<String, Object>();

		paraMap.put("ID", model.getId());
		paraMap.put("CREATETIME", model.getCreateTime());
		paraMap.put("CREATEUSER", model.getCreateUser());
		paraMap.put("ISNULLABLE", model.getIsNullable());
		paraMap.put("ISSEARCH", model.getIsSearch());
		paraMap.put("SCHEMADESC", model.getSchemaDesc());
		paraMap.put("SCHEMASHOWTYPE", model.getSchemaShowtype());
		paraMap.put("SCHEMATITLE", model.getSchemaTitle());
		// A null LASTUPDATE is put as a DATE-typed SQLNullValue instead of a bare null, so the map
		// keeps the column type with the missing value.
		if (model.getLastUpdate() == null) {
			// 设置NULL不为空
			SQLNullValue sqlNullValue = SQLNullValue.newInstance(Types.DATE);
			paraMap.put("LASTUPDATE", sqlNullValue);
		} else {
			paraMap.put("LASTUPDATE", model.getLastUpdate());
		}

		return DBSql.update(DBSql.getInsertStatement(entityName(),
				paraMap), paraMap);
	}
	
	@Override
	public int update(SchemaModel model) throws AWSDataAccessException {
		if (UtilString.isEmpty(model.getId())) {
			throw new AWSDataAccessException(
					"Method getId() Does Not Allow Empty");
		}
		// CREATETIME, CREATEUSER and ID are not put in this map, so the update passes only the
		// editable fields, with the id given separately as the row key.
		Map<String, Object> paraMap = new HashMap<String, Object>();

		paraMap.put("ISNULLABLE", model.getIsNullable());
		paraMap.put("ISSEARCH", model.getIsSearch());
		paraMap.put("SCHEMADESC", model.getSchemaDesc());
		paraMap.put("SCHEMASHOWTYPE", model.getSchemaShowtype());
		paraMap.put("SCHEMATITLE", model.getSchemaTitle());
		if (model.getLastUpdate() == null) {
			// 设置NULL不为空
			SQLNullValue sqlNullValue = SQLNullValue.newInstance(Types.DATE);
			paraMap.put("LASTUPDATE", sqlNullValue);
		} else {
			paraMap.put("LASTUPDATE", model.getLastUpdate());
		}
		return update(model.getId(), paraMap);
	}

	@Override
	public String entityName() {
		return "APP_ACT_KMS_META_SCHEMA";
	}
	
	@Override
	public RowMapper<SchemaModel> rowMapper() {
		return new RowMapper<SchemaModel>() {
			public SchemaModel mapRow(ResultSet rs, int rowNum)
					throws SQLException {
				return record2Model(rs);
			}
		};
	}
	public SchemaModel record2Model(ResultSet rs) {
		SchemaModel schemaModel = new SchemaModel();
		try{
			schemaModel.setCreateTime(rs.getTimestamp("CREATETIME"));
			schemaModel.setCreateUser(rs.getString("CREATEUSER"));
			schemaModel.setId(rs.getString("ID"));
			// getInt returns 0 for a SQL NULL, so a row whose ISNULLABLE is null reads back as 0
			// rather than as missing; ISSEARCH and SCHEMASHOWTYPE behave the same way.
			schemaModel.setIsNullable(rs.getInt("ISNULLABLE"));
			schemaModel.setIsSearch(rs.getInt("ISSEARCH"));
			// getTimestamp returns null for a SQL NULL, so a LASTUPDATE stored through the null
			// branch in insert comes back as null.
			schemaModel.setLastUpdate(rs.getTimestamp("LASTUPDATE"));
			schemaModel.setSchemaDesc(rs.getString("SCHEMADESC"));
			schemaModel.setSchemaShowtype(rs.getInt("SCHEMASHOWTYPE"));
			schemaModel.setSchemaTitle(rs.getString("SCHEMATITLE"));
		}catch(Exception e){
			e.printStackTrace();
			throw new AWSException(e);
		}
		return schemaModel;
	}
}
