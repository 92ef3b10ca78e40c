/*
 * Stores file-attribute configuration rows per workspace and modelling method, and keeps
 * PALRepositoryAttributeCache in step with successful writes. Single-row insert and update put the
 * model into the cache by ID when at least one row changed. The field-level updates reload the
 * affected rows through refreshCache, so the cache holds the database's version.
 * deleteByMethodIdAndAttrId reads the cache to learn which IDs to evict. batchInsert writes a
 * whole list in one transaction and leaves the cache to the caller. Reads go straight to the
 * table, ordered by ORDERINDEX.
 */
package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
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

/**
 * 文件属性配置Dao(表APP_ACT_COE_PAL_ATTR),写入后同步PALRepositoryAttributeCache
 */
public class PALRepositoryAttributeDao extends DaoObject<PALRepositoryAttributeModel> {

	@Override
	public int insert(PALRepositoryAttributeModel model) throws AWSDataAccessException {
		// An empty ID is replaced before the map is built, so the stored row and the cache entry
		// share the same generated key.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		// Keys are the table's column names, and the same map supplies the values to DBSql.update.
		Map<String, Object> paraMap = new HashMap<>();
		paraMap.put("ID", model.getId());
		paraMap.put("WSID", model.getWsId());
		paraMap.put("ATTRID", model.getAttrId());
		paraMap.put("ATTRNAME", model.getAttrName());
		paraMap.put("ATTRVALUE", model.getAttrValue());
		paraMap.put("CATEGORY", model.getCategory());
		paraMap.put("METHODID", model.getMethodId());
		paraMap.put("TYPE", model.getType());
		paraMap.put("ISDELETE", model.getIsDelete());
		paraMap.put("ORDERINDEX", model.getOrderIndex());
		int result = DBSql.update(DBSql.getInsertStatement(entityName(), paraMap), paraMap);
		// The cache only learns of rows that were actually written; a zero count leaves it
		// unchanged.
		if (result > 0) {
			PALRepositoryAttributeCache.getCache().put(model.getId(), model);
		}
		return result;
	}

	@Override
	public int update(PALRepositoryAttributeModel model) throws AWSDataAccessException {
		// Named parameters (:NAME) are filled from paraMap by key, so every placeholder here needs
		// an entry below, including ID.
		String sql = "UPDATE " + entityName() + " SET WSID=:WSID, ATTRID=:ATTRID, ATTRNAME=:ATTRNAME, ATTRVALUE=:ATTRVALUE, CATEGORY=:CATEGORY, METHODID=:METHODID, TYPE=:TYPE, ISDELETE=:ISDELETE, ORDERINDEX=:ORDERINDEX WHERE ID=:ID";
		Map<String, Object> paraMap = new HashMap<>();
		paraMap.put("ID", model.getId());
		paraMap.put("WSID", model.getWsId());
		paraMap.put("ATTRID", model.getAttrId());
		paraMap.put("ATTRNAME", model.getAttrName());
		paraMap.put("ATTRVALUE", model.getAttrValue());
		paraMap.put("CATEGORY", model.getCategory());
		paraMap.put("METHODID", model.getMethodId());
		paraMap.put("TYPE", model.getType());
		paraMap.put("ISDELETE", model.getIsDelete());
		paraMap.put("ORDERINDEX", model.getOrderIndex());
		int r = DBSql.update(sql, paraMap);
		// When no row has this ID, r is 0 and the cache is not touched, so an update never creates
		// a cache entry for an unknown row.
		if (r > 0) {
			PALRepositoryAttributeCache.getCache().put(model.getId(), model);
		}
		return r;
	}

	@Override
	public String entityName() {
		return "APP_ACT_COE_PAL_ATTR";
	}

	@Override
	public RowMapper<PALRepositoryAttributeModel> rowMapper() {
		return new PALRepositoryAttributeMapper();
	}

	private class PALRepositoryAttributeMapper implements RowMapper<PALRepositoryAttributeModel> {

		@Override
		public PALRepositoryAttributeModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			PALRepositoryAttributeModel model = new PALRepositoryAttributeModel();
			model.setId(rs.getString("ID"));
			model.setWsId(rs.getString("WSID"));
			model.setAttrId(rs.getString("ATTRID"));
			model.setAttrName(rs.getString("ATTRNAME"));
			model.setAttrValue(rs.getString("ATTRVALUE"));
			model.setCategory(rs.getString("CATEGORY"));
			model.setMethodId(rs.getString("METHODID"));
			model.setType(rs.getString("TYPE"));
			// A NULL ISDELETE is normalised to "0", so models read back always carry a non-null
			// flag.
			model.setIsDelete(rs.getString("ISDELETE") == null ? "0" : rs.getString("ISDELETE"));
			// getInt reads a NULL ORDERINDEX as 0.
			model.setOrderIndex(rs.getInt("ORDERINDEX"));
			return model;
		}
	}

	/**
	 * Reads from the table, not from the cache.
	 */
	public List<PALRepositoryAttributeModel> getFileAttributeByWsId(String wsId) {
		return DBSql.query("SELECT * FROM " + entityName() + " WHERE WSID=? ORDER BY ORDERINDEX", rowMapper(), wsId);
	}

	/**
	 * 资产库中一个建模方法的文件属性配置
	 */
	public List<PALRepositoryAttributeModel> getFileAttrConfigList(String wsId, String methodId) {
		return DBSql.query("SELECT * FROM " + entityName() + " WHERE WSID=? AND METHODID=? ORDER BY ORDERINDEX", rowMapper(), wsId, methodId);
	}

	/**
	 * 标记(isDelete "1")或恢复(isDelete "0")一个方法的文件属性
	 */
	public int updateDeleteStatus(String wsId, String attrId, String methodId, String isDelete) {
		// Every row matching the workspace, attribute and method triple is changed. refreshCache
		// then reloads exactly those rows.
		int r = DBSql.update("UPDATE " + entityName() + " SET ISDELETE=? WHERE WSID=? AND ATTRID=? AND METHODID=?", isDelete, wsId, attrId, methodId);
		if (r > 0) {
			refreshCache(wsId, methodId, attrId);
		}
		return r;
	}

	public int updateAttrNameAndOrderIndex(String wsId, String attrId, String methodId, String attrName, int orderIndex) {
		// Same triple match as updateDeleteStatus. The cache is reloaded only when something
		// changed.
		int r = DBSql.update("UPDATE " + entityName() + " SET ATTRNAME=?, ORDERINDEX=? WHERE WSID=? AND ATTRID=? AND METHODID=?", attrName, orderIndex, wsId, attrId, methodId);
		if (r > 0) {
			refreshCache(wsId, methodId, attrId);
		}
		return r;
	}

	/**
	 * 删除所有空间中该方法的此属性配置
	 */
	public int deleteByMethodIdAndAttrId(String methodId, String attrId) throws AWSDataAccessException {
		// The IDs to evict are taken from the cache before the delete, because afterwards the rows
		// can no longer be looked up in the table.
		List<PALRepositoryAttributeModel> list = PALRepositoryAttributeCache.getAttributeByMethodIdAndAttrId(methodId, attrId);
		int r = DBSql.update("DELETE FROM " + entityName() + " WHERE METHODID=? AND ATTRID=?", methodId, attrId);
		// A null list from the cache skips eviction, but the returned count still reports the
		// database delete.
		if (r > 0 && list != null) {
			for (PALRepositoryAttributeModel model : list) {
				PALRepositoryAttributeCache.getCache().remove(model.getId());
			}
		}
		return r;
	}

	/**
	 * 在一个事务中写入全部配置,出错时回滚并抛出;缓存由调用方刷新
	 */
	public int[] batchInsert(final List<PALRepositoryAttributeModel> configs) throws SQLException {
		Connection conn = DBSql.open();
		// One connection with auto-commit off makes the batch all-or-nothing: it ends in either
		// commit or rollback, never a partial set.
		conn.setAutoCommit(false);
		try {
			String sql = "INSERT INTO " + entityName() + "(ID, WSID, ATTRID, ATTRNAME, ATTRVALUE, CATEGORY, METHODID, TYPE, ISDELETE, ORDERINDEX) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			// IDs are filled before the batch runs. setValues, called per index, then sees final
			// IDs, and the caller's models hold them for its own cache refresh.
			for (PALRepositoryAttributeModel model : configs) {
				if (UtilString.isEmpty(model.getId())) {
					model.setId(UUIDGener.getUUID());
				}
			}
			int[] resultNum = DBSql.batch(conn, sql, new BatchPreparedStatementSetter() {

				@Override
				public void setValues(PreparedStatement pst, int index) throws SQLException {
					PALRepositoryAttributeModel model = configs.get(index);
					pst.setString(1, model.getId());
					pst.setString(2, model.getWsId());
					pst.setString(3, model.getAttrId());
					pst.setString(4, model.getAttrName());
					pst.setString(5, model.getAttrValue());
					pst.setString(6, model.getCategory());
					pst.setString(7, model.getMethodId());
					pst.setString(8, model.getType());
					pst.setString(9, model.getIsDelete());
					pst.setInt(10, model.getOrderIndex());
				}

				@Override
				public int getBatchSize() {
					// Tells the batch how many indexes to pass to setValues, from 0 to size-1.
					return configs.size();
				}
			});
			conn.commit();
			return resultNum;
		} catch (SQLException e) {
			// Rolls back and rethrows, so the caller gets the original SQLException and no rows
			// from this batch remain. The finally block closes the connection on both paths.
			conn.rollback();
			throw e;
		} finally {
			DBSql.close(conn);
		}
	}

	/**
	 * Puts a fresh read of every matching row into the cache. It only adds or overwrites entries
	 * and never removes them.
	 */
	private void refreshCache(String wsId, String methodId, String attrId) {
		List<PALRepositoryAttributeModel> list = DBSql.query("SELECT * FROM " + entityName() + " WHERE WSID=? AND METHODID=? AND ATTRID=?", rowMapper(), wsId, methodId, attrId);
		for (PALRepositoryAttributeModel model : list) {
			PALRepositoryAttributeCache.getCache().put(model.getId(), model);
		}
	}
}
