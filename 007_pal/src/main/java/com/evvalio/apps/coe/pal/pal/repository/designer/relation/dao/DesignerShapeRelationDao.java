/*
 * Reads and writes rows of one table, where each row links a source shape to a target shape: the
 * source is a file, a shape and an attribute id, and the target is a file and a shape, with
 * display text kept for both. Write methods run SQL through DBSql or a raw JDBC connection and
 * then mirror the change into DesignerShapeRelationCache, in most cases only after rows were
 * affected or the transaction committed. Read methods query the database directly and turn rows
 * into models through the inner Mapper. Batch methods that open their own connection turn off
 * auto-commit, commit once, then touch the cache; on SQLException they roll back, and some also
 * reload the whole cache. Methods that take a Connection neither commit nor touch the cache, so
 * the caller must commit and then call refreshCache or removeCacheByIds.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao;

import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.bpms.commons.database.BatchPreparedStatementSetter;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * entityName and rowMapper supply the table name and the row conversion that every SQL statement
 * and query below builds on.
 */
public class DesignerShapeRelationDao extends DaoObject<DesignerShapeRelationModel> {
	/**
	 * Every statement in this class concatenates this name, so changing it retargets all of them
	 * at once.
	 */
	public String entityName() {
		return "APP_ACT_COE_PAL_SHAPE_RLAT";
	}

	public RowMapper<DesignerShapeRelationModel> rowMapper() {
		return new Mapper();
	}
	
	/**
	 * Each nullable text column except ID, FILEID and RELATIONFILEID is turned from null into "",
	 * so callers can call equals on those fields without a null check. Any exception while reading
	 * columns is caught and printed, and a partly filled model is returned instead of failing the
	 * whole query.
	 */
	private class Mapper implements RowMapper<DesignerShapeRelationModel> {
		@Override
		public DesignerShapeRelationModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			DesignerShapeRelationModel model = new DesignerShapeRelationModel();
			try {
				model.setId(rset.getString("ID"));
				model.setFileId(rset.getString("FILEID"));
				// The column is read twice, once for the null test and once for the value.
				model.setShapeId(rset.getString("SHAPEID") == null ? "":rset.getString("SHAPEID"));
				model.setShapeText(rset.getString("SHAPETEXT") == null ? "":rset.getString("SHAPETEXT"));
				model.setAttrId(rset.getString("ATTRID") == null ? "":rset.getString("ATTRID"));
				model.setRelationFileId(rset.getString("RELATIONFILEID"));
				model.setRelationShapeId(rset.getString("RELATIONSHAPEID") == null ? "":rset.getString("RELATIONSHAPEID"));
				model.setRelationShapeText(rset.getString("RELATIONSHAPETEXT") == null ? "":rset.getString("RELATIONSHAPETEXT"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return model;
		}
	}

	/**
	 * Writes one row and returns the count from DBSql.update; the cache is written only when that
	 * count is above zero.
	 */
	@Override
	public int insert(DesignerShapeRelationModel model) throws AWSDataAccessException {
		// The id is generated before the SQL runs, so the row, the cache key and the caller's
		// model all share it afterwards.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		// The named placeholders are filled from paraMap by key, so each key put below must match
		// its placeholder spelling exactly.
		String sql = new StringBuilder()
				.append("INSERT INTO ").append(entityName())
				.append("(ID, FILEID, SHAPEID, SHAPETEXT, ATTRID, RELATIONFILEID, RELATIONSHAPEID, RELATIONSHAPETEXT)")
				.append("VALUES(:ID, :FILEID, :SHAPEID, :SHAPETEXT, :ATTRID, :RELATIONFILEID, :RELATIONSHAPEID, :RELATIONSHAPETEXT)")
				.toString();
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", model.getId());
		paraMap.put("FILEID", model.getFileId());
		// Blank-able fields are stored as "" rather than null, matching what Mapper produces on
		// read; FILEID and RELATIONFILEID are passed through unchanged.
		paraMap.put("SHAPEID", model.getShapeId() == null ? "":model.getShapeId());
		paraMap.put("SHAPETEXT", model.getShapeText() == null ? "":model.getShapeText());
		paraMap.put("ATTRID", model.getAttrId() == null ? "":model.getAttrId());
		paraMap.put("RELATIONFILEID", model.getRelationFileId());
		paraMap.put("RELATIONSHAPEID", model.getRelationShapeId() == null ? "":model.getRelationShapeId());
		paraMap.put("RELATIONSHAPETEXT", model.getRelationShapeText() == null ? "":model.getRelationShapeText());
		int r = DBSql.update(sql, paraMap);
		if (r > 0) {
			DesignerShapeRelationCache.putModel(model);
		}
		return r;
	}
	
	/**
	 * 批量添加
	 * @param list
	 * @return
	 */
	public boolean barchInsert(List<DesignerShapeRelationModel> list) {
		// Inserts the whole list in one transaction on a connection opened here. No ids are
		// generated, unlike insert, so every model must already carry its ID. The cache is filled
		// only after commit; on SQLException the transaction is rolled back, false is returned and
		// the cache is left as it was. The connection and statement are closed in finally on every
		// path.
		Connection conn = DBSql.open();
		PreparedStatement prest = null;
		try {
			// Auto-commit off makes the batch all-or-nothing: either every row commits or the
			// rollback below undoes them all.
			conn.setAutoCommit(false);
			String sql = new StringBuilder()
					.append("INSERT INTO ").append(entityName())
					.append("(ID, FILEID, SHAPEID, SHAPETEXT, ATTRID, RELATIONFILEID, RELATIONSHAPEID, RELATIONSHAPETEXT)")
					.append("VALUES(?, ?, ?, ?, ?, ?, ?, ?)")
					.toString();
			prest = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// Each model fills the same eight placeholders and is queued with addBatch; nothing
			// reaches the database until executeBatch. An empty list queues nothing and still
			// returns true.
			for(int i = 0; i < list.size(); i++) {
				DesignerShapeRelationModel model = list.get(i);
				prest.setString(1, model.getId());
				prest.setString(2, model.getFileId());
				prest.setString(3, model.getShapeId() == null ? "":model.getShapeId());
				prest.setString(4, model.getShapeText() == null ? "":model.getShapeText());
				prest.setString(5, model.getAttrId() == null ? "":model.getAttrId());
				prest.setString(6, model.getRelationFileId());
				prest.setString(7, model.getRelationShapeId() == null ? "":model.getRelationShapeId());
				prest.setString(8, model.getRelationShapeText() == null ? "":model.getRelationShapeText());
				prest.addBatch();
			}
			prest.executeBatch();
			conn.commit();
			for (DesignerShapeRelationModel model : list) {
				DesignerShapeRelationCache.putModel(model);
			}
			return true;
		} catch(SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return false;
		} finally {
			DBSql.close(conn, prest, null);
		}
	}
	
	/**
	 * 批量添加
	 * @param list
	 * @return
	 */
	public boolean batchInsert(Connection conn,PreparedStatement prest,List<DesignerShapeRelationModel> list) {
		// Runs the same batched insert on a caller-owned connection and returns false for a null
		// or empty list or on SQLException. It neither commits nor updates the cache; the caller
		// commits and then passes the same list to refreshCache. The prest parameter is reassigned
		// locally, so the caller's variable does not see the statement prepared here.
		if (list == null || list.size() == 0) {
			return false;
		}
		try {
			String sql = new StringBuilder()
					.append("INSERT INTO ").append(entityName())
					.append("(ID, FILEID, SHAPEID, SHAPETEXT, ATTRID, RELATIONFILEID, RELATIONSHAPEID, RELATIONSHAPETEXT)")
					.append("VALUES(?, ?, ?, ?, ?, ?, ?, ?)")
					.toString();
			prest = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			for(int i = 0; i < list.size(); i++) {
				DesignerShapeRelationModel model = list.get(i);
				prest.setString(1, model.getId());
				prest.setString(2, model.getFileId());
				prest.setString(3, model.getShapeId() == null ? "":model.getShapeId());
				prest.setString(4, model.getShapeText() == null ? "":model.getShapeText());
				prest.setString(5, model.getAttrId() == null ? "":model.getAttrId());
				prest.setString(6, model.getRelationFileId());
				prest.setString(7, model.getRelationShapeId() == null ? "":model.getRelationShapeId());
				prest.setString(8, model.getRelationShapeText() == null ? "":model.getRelationShapeText());
				prest.addBatch();
			}
			prest.executeBatch();
		} catch(SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 刷新缓存
	 * @param list
	 */
	public void refreshCache(List<DesignerShapeRelationModel> list) {
		// Puts every model of the list into the cache as given, with no database call; a null list
		// does nothing.
		if (list == null) {
			return;
		}
		for (DesignerShapeRelationModel model : list) {
			DesignerShapeRelationCache.putModel(model);
		}
	}

	/**
	 * Overwrites every column of the row with this ID and caches the model only when at least one
	 * row changed, so updating an unknown id leaves the cache alone.
	 */
	@Override
	public int update(DesignerShapeRelationModel model) throws AWSDataAccessException {
		String sql = new StringBuilder()
				.append("UPDATE ").append(entityName())
				.append(" SET FILEID = :FILEID, SHAPEID = :SHAPEID, SHAPETEXT = :SHAPETEXT, ATTRID = :ATTRID, ")
				.append("RELATIONFILEID = :RELATIONFILEID, RELATIONSHAPEID = :RELATIONSHAPEID, RELATIONSHAPETEXT = :RELATIONSHAPETEXT WHERE ID = :ID")
				.toString();
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", model.getId());
		paraMap.put("FILEID", model.getFileId());
		paraMap.put("SHAPEID", model.getShapeId() == null ? "":model.getShapeId());
		paraMap.put("SHAPETEXT", model.getShapeText() == null ? "":model.getShapeText());
		paraMap.put("ATTRID", model.getAttrId() == null ? "":model.getAttrId());
		// Unlike insert, a null RELATIONFILEID is stored as "" here; FILEID is still passed
		// through unchanged.
		paraMap.put("RELATIONFILEID", model.getRelationFileId() == null ? "":model.getRelationFileId());
		paraMap.put("RELATIONSHAPEID", model.getRelationShapeId() == null ? "":model.getRelationShapeId());
		paraMap.put("RELATIONSHAPETEXT", model.getRelationShapeText() == null ? "":model.getRelationShapeText());
		int r = DBSql.update(sql, paraMap);
		if (r > 0) {
			DesignerShapeRelationCache.putModel(model);
		}
		return r;
	}
	
	/**
	 * 根据图形id更新名称
	 * @param fileId
	 * @param shapeId
	 * @param shapeText
	 * @return
	 */
	public int updateByShapeId(String fileId, String shapeId, String shapeText) {
		// The three values are bound positionally in the order the placeholders appear: text
		// first, then file id, then shape id.
		String sql = "UPDATE " + entityName() + " SET SHAPETEXT = ? WHERE FILEID = ? AND SHAPEID = ?";
		int r = DBSql.update(sql, new Object[]{shapeText, fileId, shapeId});
		// The whole cache is scanned regardless of the SQL count, and each matching model is
		// changed in place and put back. fileId and shapeId must be non-null because equals is
		// called on them.
		Iterator<DesignerShapeRelationModel> iter = DesignerShapeRelationCache.getCache().iterator();
		while(iter.hasNext()) {
			DesignerShapeRelationModel model = iter.next();
			if (fileId.equals(model.getFileId()) && shapeId.equals(model.getShapeId())) {
				model.setShapeText(shapeText);
				DesignerShapeRelationCache.putModel(model);
			}
		}
		return r;
	}
	
	/**
	 * Mirrors updateByShapeId for the target side: it sets the text of the target shape wherever
	 * that file and shape are referenced. Null cache entries are skipped before equals is called.
	 */
	public int updateByRelationShapeId(String relationFileId, String relationShapeId, String relatinShapeText) {
		String sql = "UPDATE " + entityName() + " SET RELATIONSHAPETEXT = ? WHERE RELATIONFILEID = ? AND RELATIONSHAPEID = ?";
		int r = DBSql.update(sql, new Object[]{relatinShapeText, relationFileId, relationShapeId});
		
		Iterator<DesignerShapeRelationModel> iter = DesignerShapeRelationCache.getCache().iterator();
		while (iter.hasNext()) {
			DesignerShapeRelationModel model = iter.next();
			if (model != null && relationFileId.equals(model.getRelationFileId()) && relationShapeId.equals(model.getRelationShapeId())) {
				model.setRelationShapeText(relatinShapeText);
				DesignerShapeRelationCache.putModel(model);
			}
		}
		
		return r;
	}
	
	/**
	 * 根据id删除
	 * @param id
	 * @return
	 */
	public int deleteById(String id) {
		// The cache entry is removed only when the delete reports a row, so an unknown id makes no
		// cache call.
		String sql = "DELETE FROM " + entityName() + " WHERE ID = ?";
		int r = DBSql.update(sql, new Object[] {id});
		if (r > 0) {
			DesignerShapeRelationCache.removeById(id);
		}
		return r;
	}
	
	/**
	 * 根据id批量删除
	 * @param ids
	 * @return
	 */
	public int deleteByIds(List<String> ids) {
		// Builds one placeholder per id, for example ids [a, b, c] give "?,?,?," and then "?,?,?"
		// after the trailing comma is cut. A null or empty list returns 0 without running SQL.
		StringBuilder removeIds = new StringBuilder();
		if (ids != null && ids.size() > 0) {
			for (String id : ids) {
				removeIds.append("?,"); 
			}
			String removeId = removeIds.toString();
			if (removeId.length() > 0) {
				removeId = removeId.substring(0, removeId.length() - 1);
			}
			String sql = "DELETE FROM " + entityName() + " WHERE ID IN(" + removeId + ")";
			// ids.toArray supplies the values in list order, matching the placeholders one to one.
			int r = DBSql.update(sql, ids.toArray());
			// Once any row was deleted, every id in the list is removed from the cache, including
			// ids that had no row.
			if (r > 0) {
				for (String id : ids) {
					DesignerShapeRelationCache.removeById(id);
				}
			}
			return r;
		}
		return 0;
	}
	
	/**
	 * 根据文件id删除
	 * @param fileId
	 * @return
	 */
	public int deleteByFileId(String fileId) {
		// Deletes all relations whose source is this file; the cache scan then removes every
		// cached model with that FILEID, whatever the SQL count was.
		String sql = "DELETE FROM " + entityName() + " WHERE FILEID = ?";
		int r = DBSql.update(sql, new Object[] {fileId});
		Iterator<DesignerShapeRelationModel> iter = DesignerShapeRelationCache.getCache().iterator();
		while (iter.hasNext()) {
			DesignerShapeRelationModel model = iter.next();
			if (fileId.equals(model.getFileId())) {
				DesignerShapeRelationCache.removeById(model.getId());
			}
		}
		return r;
	}
	
	/**
	 * 根据关联的文件id删除
	 * @param relationFileId
	 * @return
	 */
	public int deleteByRelationFileId(String relationFileId) {
		// Same as deleteByFileId but keyed on the target file, so relations pointing into this
		// file from other files go away.
		String sql = "DELETE FROM " + entityName() + " WHERE RELATIONFILEID = ?";
		int r = DBSql.update(sql, new Object[] {relationFileId});
		Iterator<DesignerShapeRelationModel> iter = DesignerShapeRelationCache.getCache().iterator();
		while (iter.hasNext()) {
			DesignerShapeRelationModel model = iter.next();
			if (relationFileId.equals(model.getRelationFileId())) {
				DesignerShapeRelationCache.removeById(model.getId());
			}
		}
		return r;
	}
	
	/**
	 * 根据关联的图形id删除
	 * @param relationShapeId
	 * @return
	 */
	public int deleteByRelationShapeId(String relationShapeId) {
		// Matches the target shape id alone across all files, unlike deleteByShapeId, which also
		// requires the file id.
		String sql = "DELETE FROM " + entityName() + " WHERE  RELATIONSHAPEID = ?";
		int r = DBSql.update(sql, new Object[] {relationShapeId});
		Iterator<DesignerShapeRelationModel> iter = DesignerShapeRelationCache.getCache().iterator();
		while (iter.hasNext()) {
			DesignerShapeRelationModel model = iter.next();
			if (relationShapeId.equals(model.getRelationShapeId())) {
				DesignerShapeRelationCache.removeById(model.getId());
			}
		}
		return r;
	}
	
	/**
	 * 根据图形id删除
	 * @param fileId
	 * @param shapeId
	 * @return
	 */
	public int deleteByShapeId(String fileId, String shapeId) {
		// Removes relations where this file and shape are the source or the target, so the same
		// two values are bound twice, giving four arguments. The cache loop checks the same two
		// conditions in the same order.
		String sql = "DELETE FROM " + entityName() + " WHERE (FILEID = ? AND SHAPEID = ?) OR (RELATIONFILEID = ? AND RELATIONSHAPEID = ?)";
		int r = DBSql.update(sql, new Object[]{fileId, shapeId, fileId, shapeId});
		
		Iterator<DesignerShapeRelationModel> iter = DesignerShapeRelationCache.getCache().iterator();
		while (iter.hasNext()) {
			DesignerShapeRelationModel model = iter.next();
			if (fileId.equals(model.getFileId()) && shapeId.equals(model.getShapeId())) {
				DesignerShapeRelationCache.removeById(model.getId());
			} else if (fileId.equals(model.getRelationFileId()) && shapeId.equals(model.getRelationShapeId())) {
				DesignerShapeRelationCache.removeById(model.getId());
			}
		}
		
		return r;
	}
	
	/**
	 * 根据属性id删除
	 * @param fileId
	 * @param shapeId
	 * @param attrId
	 */
	public int deleteByAttrId(String fileId, String shapeId, String attrId) {
		// A non-empty shapeId limits the delete to that shape. An empty or null shapeId instead
		// matches rows with no shape, so shapeId "" yields "... ATTRID = :attrId AND (SHAPEID IS
		// NULL OR SHAPEID = '') ".
		String sql = "DELETE FROM " + entityName() + " WHERE FILEID = :fileId AND ATTRID = :attrId";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("fileId", fileId);
		param.put("attrId", attrId);
		if (!UtilString.isEmpty(shapeId)) {
			sql += " AND SHAPEID = :shapeId";
			param.put("shapeId", shapeId);
		} else {
			sql += " AND (SHAPEID IS NULL OR SHAPEID = '') ";
		}
		int r = DBSql.update(sql, param);
		// The candidates from getByAttrId are filtered again with the same shape rule as the SQL.
		// Their ids are collected first and removed only after the loop, so the cache is not
		// changed while its iterator is in use.
		Iterator<DesignerShapeRelationModel> iter = DesignerShapeRelationCache.getByAttrId(fileId, shapeId, attrId);
		List<String> ids = new ArrayList<>();
		while (iter.hasNext()) {
			DesignerShapeRelationModel model = iter.next();
			if (fileId.equals(model.getFileId()) && attrId.equals(model.getAttrId())) {
				if (UtilString.isEmpty(shapeId)) {
					// Both null and "" count as no shape, since models from Mapper carry "" while
					// models put into the cache directly may carry null.
					if (model.getShapeId() == null || "".equals(model.getShapeId())) {
						ids.add(model.getId());
					}
				} else {
					if (shapeId.equals(model.getShapeId())) {
						ids.add(model.getId());
					}
				}
			}
		}
		int len = ids.size();
		for (int i = 0; i < len; i++) {
			DesignerShapeRelationCache.removeById(ids.get(i));
		}
		return r;
	}
	
	/**
	 * 根据属性id批量删除
	 * @param list
	 */
	public int[] batchDelete(List<Map<String, String>> list) {
		// Each map needs the keys fileId, attrId and shapeId. getBatchSize tells DBSql.batch how
		// many entries there are, and setValues binds entry i. All entries commit together, and
		// then the cache is cleared per entry using the same empty-shape rule as deleteByAttrId.
		// On SQLException the work is rolled back and null is returned if the batch itself did not
		// finish.
		Connection conn = DBSql.open();
		int[] resultNum = null;
		try {
			conn.setAutoCommit(false);
			// The SQL compares SHAPEID with equals only, so an entry with a null shapeId binds
			// NULL here, while the cache cleanup below treats it as an empty shape.
			final String sql = "DELETE FROM " + entityName() + " WHERE FILEID = ? AND ATTRID = ? AND SHAPEID = ? ";
			resultNum = DBSql.batch(conn, sql, new BatchPreparedStatementSetter(){
	            public void setValues(PreparedStatement pstmt, int i) throws SQLException {
	            	Map<String, String> map = list.get(i);
	            	pstmt.setString(1, map.get("fileId"));
	            	pstmt.setString(2, map.get("attrId"));
	            	pstmt.setString(3, map.get("shapeId"));
	            }
	            public int getBatchSize() {
	                return list.size();
	            }
	        });
			conn.commit();
			// Cache cleanup runs only after a successful commit, one entry at a time.
			if (list != null && list.size() > 0) {
				for (Map<String, String> map : list) {
					String fileId = map.get("fileId");
					String shapeId = map.get("shapeId");
					String attrId = map.get("attrId");
					Iterator<DesignerShapeRelationModel> iter = DesignerShapeRelationCache.getByAttrId(fileId, shapeId, attrId);
					List<String> ids = new ArrayList<>();
					while (iter.hasNext()) {
						DesignerShapeRelationModel model = iter.next();
						if (fileId.equals(model.getFileId()) && attrId.equals(model.getAttrId())) {
							if (UtilString.isEmpty(shapeId)) {
								if (model.getShapeId() == null || "".equals(model.getShapeId())) {
									ids.add(model.getId());
								}
							} else {
								if (shapeId.equals(model.getShapeId())) {
									ids.add(model.getId());
								}
							}
						}
					}
					int len = ids.size();
					for (int i = 0; i < len; i++) {
						DesignerShapeRelationCache.removeById(ids.get(i));
					}
				}
			}
		} catch(SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			DBSql.close(conn);
		}
		return resultNum;
	}
	
	/**
	 * 列表依据图形id与被关联文件id查询
	 * @param relationFileId
	 * @param shapeId
	 * @param attrId
	 * @return
	 */
	public List<DesignerShapeRelationModel> getModelListByRelationFileId(String relationFileId, String shapeId, String attrId) {
		// ATTRID is filtered only when attrId is non-empty, and the argument order follows the
		// placeholders: shape id, then target file id, then the optional attribute id.
		StringBuilder sql = new StringBuilder("SELECT * FROM " + entityName() + " WHERE SHAPEID=? AND RELATIONFILEID=?");
		
		if (attrId != null && !"".equals(attrId)) {
			sql.append(" AND ATTRID=?");
			return DBSql.query(sql.toString(), this.rowMapper(), new Object[]{ shapeId, relationFileId, attrId});
		}
		return DBSql.query(sql.toString(), this.rowMapper(), new Object[]{ shapeId, relationFileId});
	}
	
	/**
	 * 列表依据文件id与被关联图形id查询
	 * @param fileId
	 * @param relationShapeId
	 * @return
	 */
	public List<DesignerShapeRelationModel> getModelListByRelationShapeId(String fileId, String relationShapeId) {
		// Arguments are bound target shape id first, then file id, following the placeholder
		// order.
		StringBuilder sql = new StringBuilder("SELECT * FROM " + entityName() + " WHERE RELATIONSHAPEID=? AND FILEID=?");
		return DBSql.query(sql.toString(), this.rowMapper(), new Object[]{ relationShapeId, fileId});
	}

	/**
	 * Matches the target shape id in every file, with no file filter.
	 */
	public List<DesignerShapeRelationModel> getModelListByRelationShapeId(String relationShapeId) {
		String sql = "SELECT * FROM " + entityName() + " WHERE RELATIONSHAPEID=?";
		return DBSql.query(sql, this.rowMapper(), new Object[]{ relationShapeId});
	}
	
	/**
	 * Matches the source shape id in every file, with no file filter.
	 */
	public List<DesignerShapeRelationModel> getModelListByShapeId(String shapeId) {
		String sql = "SELECT * FROM " + entityName() + " WHERE SHAPEID=?";
		return DBSql.query(sql, this.rowMapper(), new Object[]{ shapeId});
	}
	
	/**
	 * Takes a comma-separated list; each part is trimmed and one pair of enclosing single quotes
	 * is stripped before it is bound. For example, "'a', b" gives shapeId0 = "a" and shapeId1 =
	 * "b" and produces "SHAPEID in (:shapeId0,:shapeId1)". The -1 limit keeps trailing empty
	 * parts, so "a," also binds "".
	 */
	public List<DesignerShapeRelationModel> getModelListByShapeIds(String shapeIds) {
		StringBuilder sql = new StringBuilder("SELECT * FROM " + entityName() + " WHERE SHAPEID in (");
		Map<String, Object> param = new HashMap<String, Object>();
		String[] shapeIdArr = shapeIds.split(",", -1);
		for (int i = 0; i < shapeIdArr.length; i++) {
			String shapeId = shapeIdArr[i].trim();
			// The length check keeps a lone "'" as it is instead of stripping it to an empty
			// string.
			if (shapeId.length() >= 2 && shapeId.startsWith("'") && shapeId.endsWith("'")) {
				shapeId = shapeId.substring(1, shapeId.length() - 1);
			}
			sql.append(i == 0 ? "" : ",").append(":shapeId").append(i);
			param.put("shapeId" + i, shapeId);
		}
		sql.append(")");
		return DBSql.query(sql.toString(), param, this.rowMapper());
	}
	
	/**
	 * 列表依据被关联文件id与属性id(多个)查询
	 */
	public List<DesignerShapeRelationModel> getModelListByRelationFileIdAndAttrIds(String relationFileId, List<String> attrIds) {
		// Each attribute id in the list becomes its own named placeholder, :attrId0, :attrId1 and
		// so on, inside the IN list; attrIds must be non-null.
		StringBuilder sql = new StringBuilder("SELECT * FROM " + entityName() + " WHERE RELATIONFILEID=:relationFileId AND ATTRID IN (");
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("relationFileId", relationFileId);
		for (int i = 0; i < attrIds.size(); i++) {
			sql.append(i == 0 ? "" : ",").append(":attrId").append(i);
			param.put("attrId" + i, attrIds.get(i));
		}
		sql.append(")");
		return DBSql.query(sql.toString(), param, this.rowMapper());
	}

	/**
	 * Returns every relation whose source is this file.
	 */
	public List<DesignerShapeRelationModel> getModelListByFileId(String fileId) {
		String sql = "SELECT * FROM " + entityName() + " WHERE FILEID=?";
		return DBSql.query(sql, this.rowMapper(), new Object[]{ fileId});
	}

	/**
	 * 列表依据shapeId与relationShapeId查询
	 * @param fileId
	 * @param shapeId
	 * @param relationShapeIds 逗号分隔
	 * @param relationFileIds 逗号分隔
	 * @return
	 */
	public List<DesignerShapeRelationModel> getModelListByShapeIdAndRelationShapeId(String fileId, String shapeId, String relationShapeIds, String relationFileIds) {
		
		// Builds the WHERE clause piece by piece. The optional file filter ends with AND, and a
		// shape clause always follows it, so the AND never dangles. An empty shapeId matches '' or
		// NULL. For example, fileId "f", shapeId "" and relationShapeIds "r1,r2" give "
		// FILEID=:fileId AND (SHAPEID=:shapeId OR SHAPEID IS NULL) AND RELATIONSHAPEID IN
		// (:relationShapeId0,:relationShapeId1)".
		StringBuilder sql = new StringBuilder("SELECT * FROM " + entityName() + " WHERE ");
		Map<String, Object> param = new HashMap<String, Object>();
		if (!UtilString.isEmpty(fileId)) {
			sql.append(" FILEID=:fileId AND");
			param.put("fileId", fileId);
		}
		if (!UtilString.isEmpty(shapeId)) {
			sql.append(" SHAPEID=:shapeId");
			param.put("shapeId", shapeId);
		} else {
			sql.append(" (SHAPEID=:shapeId OR SHAPEID IS NULL)");
			param.put("shapeId", "");
		}
		if(relationShapeIds != null && !"".equals(relationShapeIds)) {
			// Unlike getModelListByShapeIds, the parts are neither trimmed nor unquoted, so "r1,
			// r2" binds " r2" with its leading space.
			String[] relationShapeIdArr = relationShapeIds.split(",", -1);
			sql.append(" AND RELATIONSHAPEID IN (");
			for (int i = 0; i < relationShapeIdArr.length; i++) {
				sql.append(i == 0 ? "" : ",").append(":relationShapeId").append(i);
				param.put("relationShapeId" + i, relationShapeIdArr[i]);
			}
			sql.append(")");
		}
		if (relationFileIds != null && !"".equals(relationFileIds)) {
			String[] relationFileIdArr = relationFileIds.split(",", -1);
			sql.append(" AND RELATIONFILEID IN (");
			for (int i = 0; i < relationFileIdArr.length; i++) {
				sql.append(i == 0 ? "" : ",").append(":relationFileId").append(i);
				param.put("relationFileId" + i, relationFileIdArr[i]);
			}
			sql.append(")");
		}
		
		return DBSql.query(sql.toString(), param, this.rowMapper());
	}
	
	/**
	 * 列表依据shapeId与relationShapeId查询
	 * @param shapeId
	 * @param relationShapeIds 逗号分隔
	 * @return
	 */
	public List<DesignerShapeRelationModel> getModelListByShapeIdAndRelationShapeId(String shapeId, String relationShapeIds) {
		
		// Same clause building as the four-argument overload, without the file and target-file
		// filters.
		StringBuilder sql = new StringBuilder("SELECT * FROM " + entityName() + " WHERE ");
		Map<String, Object> param = new HashMap<String, Object>();
		if (!UtilString.isEmpty(shapeId)) {
			sql.append(" SHAPEID=:shapeId");
			param.put("shapeId", shapeId);
		} else {
			sql.append(" (SHAPEID=:shapeId OR SHAPEID IS NULL)");
			param.put("shapeId", "");
		}
		if(relationShapeIds != null && !"".equals(relationShapeIds)) {
			String[] relationShapeIdArr = relationShapeIds.split(",", -1);
			sql.append(" AND RELATIONSHAPEID IN (");
			for (int i = 0; i < relationShapeIdArr.length; i++) {
				sql.append(i == 0 ? "" : ",").append(":relationShapeId").append(i);
				param.put("relationShapeId" + i, relationShapeIdArr[i]);
			}
			sql.append(")");
		}
		
		return DBSql.query(sql.toString(), param, this.rowMapper());
	}
	
	/**
	 * 查询关联关系
	 * @param fileId
	 * @param shapeId
	 * @param attrId
	 * @param relationFileId
	 * @param relationShapeId
	 * @return
	 */
	public List<DesignerShapeRelationModel> query(String fileId, String shapeId, String attrId, String relationFileId, String relationShapeId) {
		
		// "1=1" lets every optional filter be appended as " AND ...", and args grows in the same
		// order, so the values stay aligned with the placeholders.
		StringBuilder sql = new StringBuilder("SELECT * FROM " + entityName() + " WHERE 1=1");
		
		List<Object> args = new ArrayList<Object>();
		
		if (fileId != null && !"".equals(fileId)) {
			sql.append(" AND FILEID=?");
			args.add(fileId);
		}
		
		// shapeId is the one filter applied whenever it is non-null, so passing "" selects rows
		// whose SHAPEID is empty, while null skips the filter. The other filters skip both null
		// and "".
		if (shapeId != null ) {
			sql.append(" AND SHAPEID=?");
			args.add(shapeId);
		}
		
		if (attrId != null && !"".equals(attrId)) {
			sql.append(" AND ATTRID=?");
			args.add(attrId);
		}
		
		if (relationFileId != null && !"".equals(relationFileId)) {
			sql.append(" AND RELATIONFILEID=?");
			args.add(relationFileId);
		}
		
		if (relationShapeId != null && !"".equals(relationShapeId)) {
			sql.append(" AND RELATIONSHAPEID=?");
			args.add(relationShapeId);
		}
		
		return DBSql.query(sql.toString(), this.rowMapper(), args.toArray());
	}
	
	/**
	 * 批量修改关系名称（依据SHAPEID）
	 */
	public void batchUpdateByShapeId(String uuid, Map<String, String> updateMap) {
		// uuid is the source FILEID, and updateMap maps each SHAPEID to its new SHAPETEXT. All
		// updates commit in one transaction. The matching rows are then read back per shape, given
		// the new text and put into the cache with flag false, and one replicate "update" call
		// carries uuid and the map. On SQLException the work is rolled back and the whole cache is
		// reloaded.
		Connection conn = DBSql.open();
		PreparedStatement prest = null;
		try {
			conn.setAutoCommit(false);
			String sql = "UPDATE " + entityName() + " SET SHAPETEXT = ? WHERE FILEID = ? AND SHAPEID = ?";
			prest = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			for (String shapeId : updateMap.keySet()) {
				prest.setString(1, updateMap.get(shapeId));
				prest.setString(2, uuid);
				prest.setString(3, shapeId);
				prest.addBatch();
			}
			prest.executeBatch();
			conn.commit();
			
			DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
			
			for (String shapeId : updateMap.keySet()) {
				// A non-null shapeId in query gives an exact SHAPEID match, limited to this file.
				List<DesignerShapeRelationModel> list = dao.query(uuid, shapeId, null, null, null);
				if (list != null && list.size() > 0) {
					for (DesignerShapeRelationModel model : list) {
						model.setShapeText(updateMap.get(shapeId));
						DesignerShapeRelationCache.getCache().put(model.getId(), model, false);
					}
				}
			}
			
			// The replicate payload holds the map as a JSON string under "updateMap", next to
			// "uuid".
			JSONObject object = new JSONObject();
			object.put("uuid", uuid);
			object.put("updateMap", JSONObject.toJSONString(updateMap));
			DesignerShapeRelationCache.getCache().replicate("update", object);
		} catch(SQLException e) {
			try {
				// reload runs only if rollback succeeds, because both are inside the same try
				// block.
				conn.rollback();
				DesignerShapeRelationCache.getCache().reload();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return;
		} finally {
			try {
				if (prest != null) {
					prest.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			DBSql.close(conn, prest, null);
		}
	}
	
	/**
	 * 批量更新关系（被关联文件）
	 * @param uuid
	 * @param updateMap
	 */
	public void batchUpdateByRelationShapeId(String uuid, Map<String, String> updateMap) {
		// Same flow as batchUpdateByShapeId for the target side: uuid is RELATIONFILEID, the map
		// keys are RELATIONSHAPEID values, and the values are the new RELATIONSHAPETEXT.
		// Replication uses the event name "updateRelation".
		Connection conn = DBSql.open();
		PreparedStatement prest = null;
		try {
			conn.setAutoCommit(false);
			String sql = "UPDATE " + entityName() + " SET RELATIONSHAPETEXT = ? WHERE RELATIONFILEID = ? AND RELATIONSHAPEID = ?";
			prest = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			for (String shapeId : updateMap.keySet()) {
				prest.setString(1, updateMap.get(shapeId));
				prest.setString(2, uuid);
				prest.setString(3, shapeId);
				prest.addBatch();
			}
			prest.executeBatch();
			conn.commit();
			
			DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
			
			for (String shapeId : updateMap.keySet()) {
				// Only the target file and target shape filters are set, so the rows are found
				// wherever they are referenced from.
				List<DesignerShapeRelationModel> list = dao.query(null, null, null, uuid, shapeId);
				if (list != null && list.size() > 0) {
					for (DesignerShapeRelationModel model : list) {
						model.setRelationShapeText(updateMap.get(shapeId));
						DesignerShapeRelationCache.getCache().put(model.getId(), model, false);
					}
				}
			}
			JSONObject object = new JSONObject();
			object.put("uuid", uuid);
			object.put("updateMap", JSONObject.toJSONString(updateMap));
			DesignerShapeRelationCache.getCache().replicate("updateRelation", object);
		} catch(SQLException e) {
			try {
				conn.rollback();
				DesignerShapeRelationCache.getCache().reload();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return;
		} finally {
			try {
				if (prest != null) {
					prest.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			DBSql.close(conn, prest, null);
		}
	}
	
	
	/**
	 * 依据shapId删除
	 * @param uuid
	 * @param deleteMap
	 */
	public void batchDeleteByShapeId(String uuid, Map<String, String> deleteMap) {
		// Only the keys of deleteMap are used; each key removes the relations where uuid and that
		// shape are the source or the target, as in deleteByShapeId. After commit the matching
		// cache entries are removed with flag false, and one replicate "delete" call carries the
		// whole map. On failure the work is rolled back and the cache reloaded.
		Connection conn = DBSql.open();
		PreparedStatement prest = null;
		try {
			conn.setAutoCommit(false);
			String sql = "DELETE FROM " + entityName() + " WHERE (FILEID = ? AND SHAPEID = ?) OR (RELATIONFILEID = ? AND RELATIONSHAPEID = ?)";
			prest = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			for (String shapeId : deleteMap.keySet()) {
				prest.setString(1, uuid);
				prest.setString(2, shapeId);
				prest.setString(3, uuid);
				prest.setString(4, shapeId);
				prest.addBatch();
			}
			prest.executeBatch();
			conn.commit();
			for (String shapeId : deleteMap.keySet()) {
				Iterator<DesignerShapeRelationModel> iter = DesignerShapeRelationCache.getByShapeId(uuid, shapeId);
				while(iter.hasNext()) {
					DesignerShapeRelationModel model = iter.next();
					DesignerShapeRelationCache.getCache().remove(model.getId(), false);
				}
				
				// The second lookup covers rows where this shape is the target, matching the OR
				// branch of the SQL.
				iter =  DesignerShapeRelationCache.getByRelationShapeId(uuid, shapeId);
				while(iter.hasNext()) {
					DesignerShapeRelationModel model = iter.next();
					DesignerShapeRelationCache.getCache().remove(model.getId(), false);
				}
			}
			JSONObject object = new JSONObject();
			object.put("uuid", uuid);
			object.put("deleteMap", JSONObject.toJSONString(deleteMap));
			DesignerShapeRelationCache.getCache().replicate("delete", object);
		} catch(SQLException e) {
			try {
				conn.rollback();
				DesignerShapeRelationCache.getCache().reload();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return;
		} finally {
			try {
				if (prest != null) {
					prest.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			DBSql.close(conn, prest, null);
		}
	}
	
	
	/**
	 * Deletes one row on a caller-owned connection. It returns -1 for an empty id without running
	 * SQL, -1 on SQLException, and otherwise the executeUpdate count, which is 0 when no row
	 * matched. It makes no commit and no cache change; the caller commits and then calls
	 * removeCacheByIds.
	 */
	public int deleteById(Connection conn,PreparedStatement prest,String id) {
		if(UtilString.isEmpty(id)) {
			return -1;
		}
		String sql = "DELETE FROM " + entityName() + " WHERE ID=?"; 
		try {
			prest = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			prest.setString(1, id);
			return prest.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Removes each id through getCache().remove with one argument; a null list does nothing.
	 */
	public void removeCacheByIds(List<String> list) {
		if (list != null) {
			for (String id : list) {
				DesignerShapeRelationCache.getCache().remove(id);
			}
		}
	}
	
	/**
	 * 批量更新关系的被关联信息,根据id进行更新
	 * @param list
	 * @return
	 */
	public boolean batchUpdateRelationInfoById(List<DesignerShapeRelationModel> list) {
		// Rewrites only the three target columns by ID and binds nulls as given, without the ""
		// conversion that update does. A null or empty list returns true without opening a
		// connection. After commit, each caller model is put into the cache with flag true, so
		// every field of that cached entry comes from the caller's object. On SQLException the
		// work is rolled back, the cache reloaded and false returned.
		if(list == null || list.size() == 0) {
			return true;
		}
		Connection conn = DBSql.open();
		PreparedStatement prest = null; 
		try {
			conn.setAutoCommit(false);
			String sql = "UPDATE " + entityName() + " SET RELATIONFILEID = ? , RELATIONSHAPEID = ? , RELATIONSHAPETEXT = ? WHERE ID = ?";
			prest = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			for(DesignerShapeRelationModel model : list) {
				prest.setString(1, model.getRelationFileId());
				prest.setString(2, model.getRelationShapeId());
				prest.setString(3, model.getRelationShapeText());
				prest.setString(4, model.getId());
				prest.addBatch();
			}
			prest.executeBatch();
			conn.commit();
			for (DesignerShapeRelationModel model : list) {
				DesignerShapeRelationCache.getCache().put(model.getId(), model, true);
			} 
		} catch(SQLException e) {
			try {
				conn.rollback();
				DesignerShapeRelationCache.getCache().reload();
			} catch (SQLException e1) {
				e1.printStackTrace();
				e.printStackTrace();
			}
			return false;
		} finally {
			try {
				if (prest != null) {
					prest.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			DBSql.close(conn, prest, null);
		}
		return true;
	}
	
	/**
	 * 根据WSID查询
	 * @param wsId
	 * @param attrId
	 * @return
	 */
	public List<DesignerShapeRelationModel> queryByWsIdAndAttrId(String wsId, String attrId){
		
		// Selects relations whose source file has a repository row with this WSID, joined through
		// the correlated EXISTS on r.ID = d.FILEID. attrId is an optional extra filter.
		StringBuilder sql = new StringBuilder("SELECT * FROM " + entityName() + " d "
				+ "WHERE EXISTS (SELECT 1 FROM APP_ACT_COE_PAL_REPOSITORY r WHERE r.WSID = ? AND r.ID = d.FILEID) ");
		
		List<Object> args = new ArrayList<Object>();
		args.add(wsId);
		
		if (attrId != null && !"".equals(attrId)) {
			sql.append(" AND d.ATTRID=?");
			args.add(attrId);
		}
		
		return DBSql.query(sql.toString(), this.rowMapper(), args.toArray());
	}
	
	/**
	 * 根据WSID更新ATTRID
	 * @param wsId 空间id
	 * @param oldAttrId 老属性id
	 * @param attrId 新属性id
	 * @return
	 */
	public int batchUpdateAttrByWsIdAndAttrId(String wsId, String oldAttrId, String attrId) {
		// Changes OLDATTRID to ATTRID on every relation whose source file belongs to the
		// workspace. Only the table changes; this method makes no cache call.
		String sql = "UPDATE " + entityName() + " d SET ATTRID = :ATTRID "
				+ "WHERE EXISTS (SELECT 1 FROM APP_ACT_COE_PAL_REPOSITORY r WHERE r.WSID = :WSID AND r.ID = d.FILEID) AND d.ATTRID=:OLDATTRID";
		Map<String, Object> paraMap = new HashMap<String, Object>();
		
		paraMap.put("ATTRID", attrId);
		paraMap.put("WSID", wsId);
		paraMap.put("OLDATTRID", oldAttrId);
		
		return DBSql.update(sql, paraMap);
	}
	
	/**
	 * 删除关系列表
	 * @param list
	 * @throws SQLException 
	 */
	public int[] batchDeleteRelationListById(List<DesignerShapeRelationModel> list) throws SQLException {
		// Deletes rows by the ID of each model in one transaction and, after commit, removes those
		// ids from the cache. SQLException from the batch or the commit is caught, rolled back and
		// printed rather than thrown, and null is returned if the batch itself failed.
		Connection conn = DBSql.open();
		int[] resultNum = null;
		try {
			conn.setAutoCommit(false);
			final String sql = "DELETE FROM " + entityName() + " WHERE ID = ? ";
			resultNum = DBSql.batch(conn, sql, new BatchPreparedStatementSetter(){
	            public void setValues(PreparedStatement pstmt, int i) throws SQLException {
	            	DesignerShapeRelationModel relation = list.get(i);
	            	pstmt.setString(1, relation.getId());
	            }
	            public int getBatchSize() {
	                return list.size();
	            }
	        });
			conn.commit();
			// Cache removal runs only after commit, so a rollback leaves the cache matching the
			// table.
			for(DesignerShapeRelationModel model : list) {
				DesignerShapeRelationCache.removeById(model.getId());
			}
		} catch(SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			DBSql.close(conn);
		}
		return resultNum;
	}
	
}
