/*
 * Reads and writes upload records in one table and keeps the upload cache in step. Single inserts,
 * batch inserts, deletes and security-level updates also put, drop or patch cache entries, while
 * queries always go to the database. UpfileMapper turns rows into models, and values() turns
 * models into insert parameters in the COLUMNS order.
 */
package com.evvalio.apps.coe.pal.pal.repository.upfile.dao;

import com.evvalio.apps.coe.pal.pal.repository.upfile.cache.PALUpfileCache;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * 附件Dao(表APP_ACT_COE_PAL_UPFILE),写入和删除同时更新PALUpfileCache
 */
public class UpFileDao {

	public static final String ENTITY_NAME = "APP_ACT_COE_PAL_UPFILE";

	/**
	 * Ten columns in the order values() returns them. Both insert statements use exactly ten
	 * placeholders, so adding a column means changing all three places.
	 */
	private static final String COLUMNS = "ID,PALREPOSITORYID,SHAPEID,ATTRID,FILETYPE,FILENAME,CREATETIME,CREATEUSER,DOWNLOAD,SECURITYLEVEL";

	/**
	 * 按附加条件查询,sqlWhere以" and ..."开头,可带自己的ORDER BY,否则按上传时间倒序
	 */
	public List<UpfileModel> search(String sqlWhere) {
		String where = sqlWhere == null ? "" : sqlWhere;
		// sqlWhere is pasted into the SQL text as is. For example, " and FILETYPE='f'" gives
		// ...WHERE 1=1  and FILETYPE='f' ORDER BY CREATETIME DESC. A fragment containing "order
		// by" in any case suppresses the default ordering.
		String sql = "SELECT * FROM " + ENTITY_NAME + " WHERE 1=1 " + where + (where.toUpperCase().contains("ORDER BY") ? "" : " ORDER BY CREATETIME DESC");
		return DBSql.query(sql, new UpfileMapper());
	}

	/**
	 * 按流程、形状、类型查询,为空的条件不参与查询
	 */
	public List<UpfileModel> search(String plId, String shapeId, String type) {
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(ENTITY_NAME).append(" WHERE PALREPOSITORYID=?");
		List<Object> args = new ArrayList<>();
		// plId is always bound, even when null. PALREPOSITORYID=NULL is never true in SQL, so a
		// null plId returns no rows.
		args.add(plId);
		if (UtilString.isNotEmpty(shapeId)) {
			sql.append(" AND SHAPEID=?");
			args.add(shapeId);
		}
		if (UtilString.isNotEmpty(type)) {
			sql.append(" AND FILETYPE=?");
			// Maps type "file" to "f" and "shape" to "s"; any other non-empty value, such as "f"
			// itself, is compared as given.
			args.add("file".equals(type) ? "f" : "shape".equals(type) ? "s" : type);
		}
		sql.append(" ORDER BY CREATETIME DESC");
		return DBSql.query(sql.toString(), new UpfileMapper(), args.toArray());
	}

	public List<UpfileModel> searchByRepositoryId(String plId) {
		return search(plId, null, null);
	}

	public List<UpfileModel> searchByRepositoryId(String plId, String type) {
		return search(plId, null, type);
	}

	public List<UpfileModel> queryAll() {
		return DBSql.query("SELECT * FROM " + ENTITY_NAME, new UpfileMapper());
	}

	/**
	 * 新增一个附件,没有uuid时生成
	 */
	public int create(UpfileModel model) {
		if (UtilString.isEmpty(model.getUuid())) {
			model.setUuid(UUIDGener.getUUID());
		}
		// Fills uuid and createTime on the caller's own model, so the caller sees the generated id
		// after the call.
		if (model.getCreateTime() == null) {
			model.setCreateTime(new Timestamp(System.currentTimeMillis()));
		}
		int r = DBSql.update("INSERT INTO " + ENTITY_NAME + "(" + COLUMNS + ") VALUES(?,?,?,?,?,?,?,?,?,?)", values(model));
		// The cache gets the model only when a row was inserted.
		if (r > 0) {
			PALUpfileCache.putModel(model);
		}
		return r;
	}

	/**
	 * 在一个事务中写入全部附件,失败时回滚并返回false
	 */
	public boolean batchInsert(List<UpfileModel> list) {
		// Null or empty input counts as success without opening a connection.
		if (list == null || list.isEmpty()) {
			return true;
		}
		Connection conn = DBSql.open();
		PreparedStatement ps = null;
		try {
			// Autocommit is off so that all rows commit or roll back together.
			conn.setAutoCommit(false);
			ps = conn.prepareStatement("INSERT INTO " + ENTITY_NAME + "(" + COLUMNS + ") VALUES(?,?,?,?,?,?,?,?,?,?)");
			for (UpfileModel model : list) {
				// Only the uuid is defaulted here; unlike create, a null createTime is written as
				// null.
				if (UtilString.isEmpty(model.getUuid())) {
					model.setUuid(UUIDGener.getUUID());
				}
				Object[] values = values(model);
				for (int i = 0; i < values.length; i++) {
					ps.setObject(i + 1, values[i]);
				}
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
			// The cache is touched only after commit, so a rolled-back batch leaves it unchanged,
			// although the generated uuids stay set on the models.
			for (UpfileModel model : list) {
				PALUpfileCache.putModel(model);
			}
			return true;
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return false;
		} finally {
			DBSql.close(conn, ps, null);
		}
	}

	/**
	 * 按附加条件删除(sqlWhere以" and ..."开头),同时移出缓存
	 */
	public int deleteByShape(String sqlWhere) {
		// Matching rows are read before the delete because their ids are needed to clear the cache
		// afterwards. Despite the name, any condition works here, not only shape conditions.
		List<UpfileModel> list = search(sqlWhere);
		int r = DBSql.update("DELETE FROM " + ENTITY_NAME + " WHERE 1=1 " + sqlWhere);
		for (UpfileModel model : list) {
			// Cache entries are dropped whatever the delete count was.
			PALUpfileCache.removeById(model.getUuid());
		}
		return r;
	}

	public int delete(String uuid) {
		int r = DBSql.update("DELETE FROM " + ENTITY_NAME + " WHERE ID=?", uuid);
		// Removed from the cache even if no row matched.
		PALUpfileCache.removeById(uuid);
		return r;
	}

	public int updateSecurityLevel(String uuid, int securityLevel) {
		int r = DBSql.update("UPDATE " + ENTITY_NAME + " SET SECURITYLEVEL=? WHERE ID=?", securityLevel, uuid);
		// Patches a cached model in place when one exists, even if no row changed; an uncached id
		// is not loaded.
		UpfileModel model = PALUpfileCache.getCache().get(uuid);
		if (model != null) {
			model.setSecurityLevel(securityLevel);
		}
		return r;
	}

	private Object[] values(UpfileModel model) {
		// A null shape id is stored as "" and a null security level as -1, so these two columns
		// never receive null from here.
		return new Object[] { model.getUuid(), model.getPl_uuid(), model.getShape_uuid() == null ? "" : model.getShape_uuid(),
				model.getAttrId(), model.getType(), model.getFileName(), model.getCreateTime(), model.getCreateUser(),
				model.getDownload(), model.getSecurityLevel() == null ? -1 : model.getSecurityLevel() };
	}

	/**
	 * Builds a new model from one result row, column by column; every query in this class uses it.
	 */
	private static class UpfileMapper implements RowMapper<UpfileModel> {
		@Override
		public UpfileModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			UpfileModel model = new UpfileModel();
			model.setUuid(rs.getString("ID"));
			model.setPl_uuid(rs.getString("PALREPOSITORYID"));
			model.setShape_uuid(rs.getString("SHAPEID"));
			model.setAttrId(rs.getString("ATTRID"));
			model.setType(rs.getString("FILETYPE"));
			model.setFileName(rs.getString("FILENAME"));
			model.setCreateTime(rs.getTimestamp("CREATETIME"));
			model.setCreateUser(rs.getString("CREATEUSER"));
			model.setDownload(rs.getInt("DOWNLOAD"));
			// getInt returns 0 for SQL NULL, so a NULL level reads back as 0, not -1 or null;
			// DOWNLOAD behaves the same way.
			model.setSecurityLevel(rs.getInt("SECURITYLEVEL"));
			return model;
		}
	}
}
