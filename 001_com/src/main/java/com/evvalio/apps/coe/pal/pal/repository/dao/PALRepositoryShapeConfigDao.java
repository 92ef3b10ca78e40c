/*
 * Stores per-shape configuration rows (workspace, method, shape id, an attribute string and an
 * order index) in the APP_ACT_COE_PAL_SHAPE_CONFIG table. Batch writes open a connection, switch
 * off auto-commit, and then commit or roll back as a unit. updateShapeConfigByShapeId replaces all
 * rows of one shape by calling deleteShapeConfigByShapeId on the same connection and then
 * batch-inserting; it changes PALRepositoryShapeConfigCache only after the commit. Reads use a
 * static row mapper that turns a NULL attribute into an empty string.
 */
package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeConfigCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeConfigModel;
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

public class PALRepositoryShapeConfigDao extends DaoObject<PALRepositoryShapeConfigModel> {

	@Override
	public int insert(PALRepositoryShapeConfigModel model) throws AWSDataAccessException {
		return 0;
	}

	@Override
	public int update(PALRepositoryShapeConfigModel model) throws AWSDataAccessException {
		return 0;
	}

	/**
	 * Returns every row of the workspace across all methods and shapes, with no ordering.
	 */
	public List<PALRepositoryShapeConfigModel> queryShapeConfigByWsId(String wsId){
		String sql = new StringBuilder().append("SELECT * FROM ").append(entityName()).append(" WHERE ").append("WSID").append("=:").append("WSID").toString();
		Map<String, Object> params = new HashMap<>();
		params.put("WSID", wsId);
		return DBSql.query(sql, params, rowMapper());
	}
	

	/**
	 * Blank ids get a generated UUID before binding. All rows commit together or are rolled back
	 * on SQLException, which is then rethrown. The cache is not updated here.
	 */
	public int[] batchInsert(final List<PALRepositoryShapeConfigModel> configs) throws SQLException {
		Connection conn = DBSql.open();
		conn.setAutoCommit(false);
		try {
			String sql = "INSERT INTO " + entityName()
					+ "(ID, WSID, METHODID, SHAPEID, ATTRIBUTE, ORDERINDEX) VALUES (?, ?, ?, ?, ?, ?)";
			for (PALRepositoryShapeConfigModel model : configs) {
				if (UtilString.isEmpty(model.getId())) {
					model.setId(UUIDGener.getUUID());
				}
			}
			int[] resultNum = DBSql.batch(conn, sql, new BatchPreparedStatementSetter() {

				@Override
				public void setValues(PreparedStatement pst, int index) throws SQLException {
					PALRepositoryShapeConfigModel model = configs.get(index);
					pst.setString(1, model.getId());
					pst.setString(2, model.getWsId());
					pst.setString(3, model.getMethodId());
					pst.setString(4, model.getShapeId());
					pst.setString(5, model.getAttribute());
					pst.setInt(6, model.getOrderIndex());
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
	 * The inserted rows take their workspace, method and shape from each model, not from the
	 * arguments, so the models must carry the same keys as the shape being replaced. For example,
	 * a shape with 3 stored rows and configs of 2 models ends with 2 rows: 3 deleted, 2 inserted,
	 * and the matching cache entries swapped.
	 */
	public int[] updateShapeConfigByShapeId(String wsId, String methodId, String shapeId,
			final List<PALRepositoryShapeConfigModel> configs) throws SQLException {
		Connection conn = DBSql.open();
		conn.setAutoCommit(false);
		try {
			try {
				// The old rows are deleted by the shape's key in the table, also those that the
				// cache lacks, so the insert adds no duplicates.
				// Passes the open connection so the delete joins this transaction.
				deleteShapeConfigByShapeId(conn, wsId, methodId, shapeId);
				String sql = "INSERT INTO " + entityName()
						+ "(ID, WSID, METHODID, SHAPEID, ATTRIBUTE, ORDERINDEX) VALUES (?, ?, ?, ?, ?, ?)";
				for (PALRepositoryShapeConfigModel model : configs) {
					if (UtilString.isEmpty(model.getId())) {
						model.setId(UUIDGener.getUUID());
					}
				}
				int[] resultNum = DBSql.batch(conn, sql, new BatchPreparedStatementSetter() {

					@Override
					public void setValues(PreparedStatement pst, int index) throws SQLException {
						PALRepositoryShapeConfigModel model = configs.get(index);
						pst.setString(1, model.getId());
						pst.setString(2, model.getWsId());
						pst.setString(3, model.getMethodId());
						pst.setString(4, model.getShapeId());
						pst.setString(5, model.getAttribute());
						pst.setInt(6, model.getOrderIndex());
					}

					@Override
					public int getBatchSize() {
						return configs.size();
					}
				});
				// The cache is changed only after the commit, so a rolled-back replace leaves the
				// cached models as they were.
				conn.commit();
				// Old entries are found through the cache's own lookup by shape and evicted by id,
				// so rows that are no longer among the new configs stop being served from the
				// cache.
				List<PALRepositoryShapeConfigModel> list = PALRepositoryShapeConfigCache
						.getShapeConfigListByShapeId(wsId, methodId, shapeId);
				if (list != null) {
					for (PALRepositoryShapeConfigModel model : list) {
						PALRepositoryShapeConfigCache.getCache().remove(model.getId());
					}
				}
				for (PALRepositoryShapeConfigModel model : configs) {
					PALRepositoryShapeConfigCache.getCache().remove(model.getId());
					PALRepositoryShapeConfigCache.getCache().put(model.getId(), model);
				}
				return resultNum;
			} catch (SQLException e) {
				conn.rollback();
				throw e;
			}
		} finally {
			DBSql.close(conn);
		}
	}

	/**
	 * Runs on the connection it is given and neither opens, commits nor closes it, so the caller
	 * decides when the delete takes effect. The cache is not touched here.
	 */
	public int deleteShapeConfigByShapeId(Connection conn, String wsId, String methodId, String shapeId) {
		String sql = new StringBuilder().append("DELETE FROM ").append(entityName()).append(" WHERE ")
				.append("WSID").append("=:").append("WSID")
				.append(" AND ").append("METHODID").append("=:")
				.append("METHODID").append(" AND ")
				.append("SHAPEID").append("=:")
				.append("SHAPEID").toString();
		Map<String, Object> params = new HashMap<>();
		params.put("WSID", wsId);
		params.put("METHODID", methodId);
		params.put("SHAPEID", shapeId);
		return DBSql.update(conn, sql, params);
	}

	@Override
	public String entityName() {
		return "APP_ACT_COE_PAL_SHAPE_CONFIG";
	}

	@Override
	public RowMapper<PALRepositoryShapeConfigModel> rowMapper() {
		return new PALRepositoryShapeConfigModelMapper();
	}

	private static class PALRepositoryShapeConfigModelMapper implements RowMapper<PALRepositoryShapeConfigModel> {

		@Override
		public PALRepositoryShapeConfigModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			PALRepositoryShapeConfigModel model = new PALRepositoryShapeConfigModel();
			model.setId(rs.getString("ID"));
			model.setWsId(rs.getString("WSID"));
			model.setMethodId(rs.getString("METHODID"));
			model.setShapeId(rs.getString("SHAPEID"));
			// A NULL ATTRIBUTE column becomes "" so the model never holds null there; a NULL
			// ORDERINDEX reads as 0.
			model.setAttribute(rs.getString("ATTRIBUTE")==null? "": rs.getString("ATTRIBUTE"));
			model.setOrderIndex(rs.getInt("ORDERINDEX"));
			return model;
		}
	}
}
