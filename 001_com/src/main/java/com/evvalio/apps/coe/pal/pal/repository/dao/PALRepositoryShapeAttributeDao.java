/*
 * Stores shape attribute rows (workspace, modeling method, shape, attribute id, name, value,
 * category, type and order) in the APP_ACT_COE_PAL_SHAPE_ATTR table through DBSql named-parameter
 * statements. The table and PALRepositoryShapeAttributeCache are kept in step: single-row writes
 * put the model into the cache by id, and deletes evict it, but only when the statement reports at
 * least one affected row. Reads query the table directly and build models through the private row
 * mapper. batchInsert opens its own connection and runs all rows in one transaction that it
 * commits or rolls back.
 */
package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.bpms.commons.database.BatchPreparedStatementSetter;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PALRepositoryShapeAttributeDao extends DaoObject<PALRepositoryShapeAttributeModel> {

	@Override
	public int insert(PALRepositoryShapeAttributeModel model) throws AWSDataAccessException {
		Map<String, Object> paraMap = new HashMap<>();
		// A blank id is replaced before the map is built, so the row, the cache key and the
		// caller's model all carry the same generated id.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		paraMap.put("ID", model.getId());
		paraMap.put("WSID", model.getWsId());
		paraMap.put("ATTRID", model.getAttrId());
		paraMap.put("ATTRNAME", model.getAttrName());
		paraMap.put("ATTRVALUE", model.getAttrValue());
		paraMap.put("CATEGORY", model.getCategory());
		paraMap.put("METHODID", model.getMethodId());
		paraMap.put("TYPE", model.getType());
		paraMap.put("SHAPENAME", model.getShapeName());
		paraMap.put("ORDERINDEX", model.getOrderIndex());
		// The same map is handed to the statement builder and used as bind values, so its keys
		// must be the table's column names.
		int result = DBSql.update(DBSql.getInsertStatement(entityName(), paraMap), paraMap);
		// Caching only on a positive count keeps a failed or no-op insert from leaving a model in
		// the cache that has no row behind it.
		if (result > 0) {
			PALRepositoryShapeAttributeCache.getCache().put(model.getId(), model);
		}
		return result;
	}

	@Override
	public int update(PALRepositoryShapeAttributeModel model) throws AWSDataAccessException {
		String sql = new StringBuilder().append("UPDATE ").append(entityName()).append(" SET ")
				.append("WSID").append("=:WSID, ")
				.append("ATTRID").append("=:ATTRID, ")
				.append("ATTRNAME").append("=:ATTRNAME, ")
				.append("ATTRVALUE").append("=:ATTRVALUE, ")
				.append("CATEGORY").append("=:CATEGORY, ")
				.append("METHODID").append("=:METHODID, ")
				.append("TYPE").append("=:TYPE,")
				.append("SHAPENAME").append("=:SHAPENAME WHERE ")
				.append("ID").append("=:ID ").toString();
		Map<String, Object> paraMap = new HashMap<>();
		paraMap.put("ID", model.getId());
		paraMap.put("WSID", model.getWsId());
		paraMap.put("ATTRID", model.getAttrId());
		paraMap.put("ATTRNAME", model.getAttrName());
		paraMap.put("ATTRVALUE", model.getAttrValue());
		paraMap.put("CATEGORY", model.getCategory());
		paraMap.put("METHODID", model.getMethodId());
		paraMap.put("TYPE", model.getType());
		paraMap.put("SHAPENAME", model.getShapeName());
		int r = DBSql.update(sql, paraMap);
		// The cache entry is replaced with the caller's model rather than re-read from the table.
		if (r > 0) {
			PALRepositoryShapeAttributeCache.getCache().put(model.getId(), model);
		}
		return r;
	}

	@Override
	public String entityName() {
		return "APP_ACT_COE_PAL_SHAPE_ATTR";
	}

	@Override
	public RowMapper<PALRepositoryShapeAttributeModel> rowMapper() {
		return new PALRepositoryShapeAttributeMapper();
	}

	/**
	 * Maps one result row to a model; getInt turns a NULL ORDERINDEX into 0.
	 */
	private class PALRepositoryShapeAttributeMapper implements RowMapper<PALRepositoryShapeAttributeModel> {

		@Override
		public PALRepositoryShapeAttributeModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			PALRepositoryShapeAttributeModel model = new PALRepositoryShapeAttributeModel();
			model.setId(rs.getString("ID"));
			model.setWsId(rs.getString("WSID"));
			model.setAttrId(rs.getString("ATTRID"));
			model.setAttrName(rs.getString("ATTRNAME"));
			model.setAttrValue(rs.getString("ATTRVALUE"));
			model.setCategory(rs.getString("CATEGORY"));
			model.setMethodId(rs.getString("METHODID"));
			model.setType(rs.getString("TYPE"));
			model.setShapeName(rs.getString("SHAPENAME"));
			model.setOrderIndex(rs.getInt("ORDERINDEX"));
			return model;
		}
	}

	/**
	 * The id argument plays no part in the WHERE clause; rows are matched by workspace, method,
	 * shape and attribute id, and id only names the cache entry evicted when at least one row was
	 * deleted.
	 */
	public int deleteShapeAttribute(String id, String wsId, String methodId, String shapeName, String attrId)
			throws AWSDataAccessException {
		String sql = "DELETE FROM " + entityName() + " WHERE " + "WSID" + "=:WSID AND "
				+ "METHODID" + "=:METHODID AND "
				+ "SHAPENAME" + "=:SHAPENAME AND "
				+ "ATTRID" + "=:ATTRID ";
		Map<String, Object> paraMap = new HashMap<>();
		paraMap.put("WSID", wsId);
		paraMap.put("METHODID", methodId);
		paraMap.put("SHAPENAME", shapeName);
		paraMap.put("ATTRID", attrId);
		int r = DBSql.update(sql, paraMap);
		if (r > 0) {
			PALRepositoryShapeAttributeCache.getCache().remove(id);
		}
		return r;
	}

	public int deleteShapeAttribute(String id) throws AWSDataAccessException {
		String sql = "DELETE FROM " + entityName() + " WHERE " + "ID" + "=:ID ";
		Map<String, Object> paraMap = new HashMap<>();
		paraMap.put("ID", id);
		int r = DBSql.update(sql, paraMap);
		if (r > 0) {
			PALRepositoryShapeAttributeCache.getCache().remove(id);
		}
		return r;
	}

	/**
	 * The delete has no workspace or shape filter, so it can remove rows for this method and
	 * attribute across all workspaces and shapes. The evicted entries come from the cache's own
	 * lookup by method and attribute, not from the deleted rows.
	 */
	public int deleteByMethodIdAndAttrId(String methodId, String attrId) throws AWSDataAccessException {
		String sql = "DELETE FROM " + entityName() + " WHERE " + "METHODID" + " = :"
				+ "METHODID" + " AND " + "ATTRID" + " = :"
				+ "ATTRID" + " ";
		Map<String, Object> paraMap = new HashMap<>();
		paraMap.put("METHODID", methodId);
		paraMap.put("ATTRID", attrId);
		int r = DBSql.update(sql, paraMap);
		if (r > 0) {
			List<PALRepositoryShapeAttributeModel> attributeModelList = PALRepositoryShapeAttributeCache
					.getAttributeModelListByAttrId(methodId, attrId);
			// Guards against the cache lookup returning null or an empty list, in which case
			// nothing is evicted.
			if (attributeModelList != null && attributeModelList.size() > 0) {
				for (PALRepositoryShapeAttributeModel attributeModel : attributeModelList) {
					PALRepositoryShapeAttributeCache.getCache().remove(attributeModel.getId());
				}
			}
		}
		return r;
	}

	/**
	 * Returns the rows of the method from every workspace, in ascending ORDERINDEX.
	 */
	public List<PALRepositoryShapeAttributeModel> getShapeAttributeByMethodId(String methodId) {
		String sql = new StringBuilder().append("SELECT * FROM ").append(entityName()).append(" WHERE ")
				.append("METHODID").append("=:")
				.append("METHODID").append(" ORDER BY ")
				.append("ORDERINDEX").toString();
		Map<String, Object> params = new HashMap<>();
		params.put("METHODID", methodId);
		return DBSql.query(sql, params, rowMapper());
	}

	public List<PALRepositoryShapeAttributeModel> getShapeAttribute(String wsid, String methodId) {
		String sql = new StringBuilder().append("SELECT * FROM ").append(entityName()).append(" WHERE ")
				.append("WSID").append("=:").append("WSID")
				.append(" AND ").append("METHODID").append("=:")
				.append("METHODID").append(" GROUP BY ")
				.append("ATTRID").append(" ORDER BY ")
				.append("ORDERINDEX").toString();
		Map<String, Object> params = new HashMap<>();
		params.put("WSID", wsid);
		params.put("METHODID", methodId);
		return DBSql.query(sql, params, rowMapper());
	}

	/**
	 * 资产库中一个建模方法的图形属性配置，shapeName为空时取全部图形的
	 */
	public List<PALRepositoryShapeAttributeModel> getShapeAttrConfigList(String wsId, String methodId, String shapeName) {
		String sql = "SELECT * FROM " + entityName() + " WHERE WSID=:WSID AND METHODID=:METHODID";
		Map<String, Object> params = new HashMap<>();
		params.put("WSID", wsId);
		params.put("METHODID", methodId);
		if (shapeName != null && !shapeName.isEmpty()) {
			sql += " AND SHAPENAME=:SHAPENAME";
			params.put("SHAPENAME", shapeName);
		}
		// ORDER BY is appended last so that it follows the optional SHAPENAME filter; for a null
		// or empty shapeName the query keeps only the workspace and method filters.
		return DBSql.query(sql + " ORDER BY ORDERINDEX", params, rowMapper());
	}

	/**
	 * No ORDER BY, so the row order is whatever the database returns.
	 */
	public List<PALRepositoryShapeAttributeModel> getShapeAttributeByWsId(String wsId) {
		String sql = new StringBuilder().append("SELECT * FROM ").append(entityName()).append(" WHERE ")
				.append("WSID").append("=:").append("WSID")
				.toString();
		Map<String, Object> params = new HashMap<>();
		params.put("WSID", wsId);
		return DBSql.query(sql, params, rowMapper());
	}

	/**
	 * Auto-commit is switched off so that either every row is stored or, on SQLException, the
	 * rollback removes them all before the exception is rethrown. The connection is closed in
	 * finally on both paths. This path does not touch the cache.
	 */
	public int[] batchInsert(final List<PALRepositoryShapeAttributeModel> configs) throws SQLException {
		Connection conn = DBSql.open();
		conn.setAutoCommit(false);
		try {
			String sql = "INSERT INTO " + entityName()
					+ "(ID, WSID, ATTRID, ATTRNAME, ATTRVALUE,  CATEGORY, METHODID, TYPE, SHAPENAME, ORDERINDEX) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			// Ids are filled in before the batch runs, so setValues binds them and the caller can
			// read the generated ids from its own list afterwards.
			for (PALRepositoryShapeAttributeModel model : configs) {
				if (UtilString.isEmpty(model.getId())) {
					model.setId(UUIDGener.getUUID());
				}
			}
			int[] resultNum = DBSql.batch(conn, sql, new BatchPreparedStatementSetter() {

				@Override
				public void setValues(PreparedStatement pst, int index) throws SQLException {
					// Binds the model at the given list position in the column order of the
					// INSERT; ORDERINDEX is set as an int.
					PALRepositoryShapeAttributeModel model = configs.get(index);
					pst.setString(1, model.getId());
					pst.setString(2, model.getWsId());
					pst.setString(3, model.getAttrId());
					pst.setString(4, model.getAttrName());
					pst.setString(5, model.getAttrValue());
					pst.setString(6, model.getCategory());
					pst.setString(7, model.getMethodId());
					pst.setString(8, model.getType());
					pst.setString(9, model.getShapeName());
					pst.setInt(10, model.getOrderIndex());
				}

				@Override
				public int getBatchSize() {
					return configs.size();
				}
			});
			conn.commit();
			return resultNum;
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			DBSql.close(conn);
		}
	}

	/**
	 * One update can change several rows, for example the same attribute on three shapes of a
	 * method. Because only two columns change, the matching rows are queried back and each full
	 * model replaces its cache entry. In that example, three models would be put into the cache.
	 */
	public int updateAttrNameAndOrderIndex(String wsid, String attrId, String methodId, String attrName,
			int orderIndex) {
		String sql = new StringBuilder().append("UPDATE ").append(entityName()).append(" SET ")
				.append("ATTRNAME").append("=:")
				.append("ATTRNAME").append(",")
				.append("ORDERINDEX").append("=:")
				.append("ORDERINDEX").append(" WHERE ")
				.append("WSID").append("=:")
				.append("WSID").append(" AND ")
				.append("ATTRID").append("=:")
				.append("ATTRID").append(" AND ")
				.append("METHODID").append("=:")
				.append("METHODID").toString();
		Map<String, Object> params = new HashMap<>();
		params.put("ATTRNAME", attrName);
		params.put("ORDERINDEX", orderIndex);
		params.put("WSID", wsid);
		params.put("ATTRID", attrId);
		params.put("METHODID", methodId);
		int r = DBSql.update(sql, params);
		if (r > 0) {
			String sqlSelect = new StringBuilder().append("SELECT * FROM ").append(entityName()).append(" WHERE ")
					.append("WSID").append("=:")
					.append("WSID").append(" AND ")
					.append("METHODID").append("=:")
					.append("METHODID").append(" AND ")
					.append("ATTRID").append("=:")
					.append("ATTRID").toString();
			Map<String, Object> paramsSelect = new HashMap<>();
			paramsSelect.put("WSID", wsid);
			paramsSelect.put("METHODID", methodId);
			paramsSelect.put("ATTRID", attrId);
			List<PALRepositoryShapeAttributeModel> list = DBSql.query(sqlSelect, paramsSelect, rowMapper());
			list.forEach(model -> {
				PALRepositoryShapeAttributeCache.getCache().put(model.getId(), model);
			});
		}
		return r;
	}
	
	/**
	 * Renames an attribute id on every row of the workspace that has the old id. OLDATTRID is a
	 * separate named parameter because ATTRID is already bound to the new value in the SET clause.
	 */
	public int batchUpdateAttrByWsId(String wsId, String oldAttrId, String newAttrId) throws AWSDataAccessException {
        String sql = new StringBuilder().append("UPDATE ").append(entityName()).append(" SET ").append("ATTRID").append("=:")
        		.append("ATTRID").append("  WHERE ").append("WSID")
        		.append("=:").append("WSID").append(" AND ").append("ATTRID")
        		.append("=:OLDATTRID").toString();
        Map<String, Object> paraMap = new HashMap<>();
        paraMap.put("ATTRID", newAttrId);
        paraMap.put("WSID", wsId);
        paraMap.put("OLDATTRID", oldAttrId);
        return DBSql.update(sql, paraMap);
    }
}
