/*
 * Keeps the delete records of the recycle bin and moves repository rows between the live table,
 * the recycle table and their caches. insertRemoveInfoAndRemoveModels writes a record and copies
 * the rows in one transaction, then fills PALRepositoryRemoveCache. restoreRecycleModel writes
 * cached positions back, copies the rows to the live table, refreshes PALRepositoryCache, and
 * finally deletes the record with its recycled rows. Counting and paging share one WHERE builder,
 * which appends conditions together with their bound values.
 */
package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryRemoveCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryRemoveInfoModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryRemoveModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 回收站删除记录Dao(表APP_ACT_COE_PAL_REPO_R_INFO),每条记录对应APP_ACT_COE_PAL_REPO_R中REMOVEID相同的流程
 */
public class PALRepositoryRemoveInfo extends DaoObject<PALRepositoryRemoveInfoModel> {

	@Override
	public int insert(PALRepositoryRemoveInfoModel model) {
		return DBSql.update("INSERT INTO " + entityName() + "(ID,WSID,REMOVERESOURCE,REMOVEUSER,REMOVETIME,REMOVETYPE) VALUES(?,?,?,?,?,?)",
				model.getId(), model.getWsId(), model.getRemoveResource(), model.getRemoveUser(), model.getRemoveTime(), model.getRemoveType());
	}

	@Override
	public int update(PALRepositoryRemoveInfoModel model) {
		return DBSql.update("UPDATE " + entityName() + " SET REMOVERESOURCE=?, REMOVEUSER=?, REMOVETIME=?, REMOVETYPE=? WHERE ID=?",
				model.getRemoveResource(), model.getRemoveUser(), model.getRemoveTime(), model.getRemoveType(), model.getId());
	}

	@Override
	public String entityName() {
		return "APP_ACT_COE_PAL_REPO_R_INFO";
	}

	@Override
	public RowMapper<PALRepositoryRemoveInfoModel> rowMapper() {
		return new RowMapper<PALRepositoryRemoveInfoModel>() {
			@Override
			public PALRepositoryRemoveInfoModel mapRow(ResultSet rs, int rowNum) throws SQLException {
				PALRepositoryRemoveInfoModel model = new PALRepositoryRemoveInfoModel();
				model.setId(rs.getString("ID"));
				model.setWsId(rs.getString("WSID"));
				model.setRemoveResource(rs.getString("REMOVERESOURCE"));
				model.setRemoveUser(rs.getString("REMOVEUSER"));
				model.setRemoveTime(rs.getTimestamp("REMOVETIME"));
				model.setRemoveType(rs.getInt("REMOVETYPE"));
				return model;
			}
		};
	}

	public PALRepositoryRemoveInfoModel getRemoveInfoById(String id) {
		List<PALRepositoryRemoveInfoModel> list = DBSql.query("SELECT * FROM " + entityName() + " WHERE ID=?", rowMapper(), id);
		// Returns null when no record has this ID.
		return list.isEmpty() ? null : list.get(0);
	}

	public int getTotalNum(String wsId) {
		return getTotalNum(wsId, null, null);
	}

	/**
	 * @param versionIds 带引号的可见版本ID列表,为空时不限制
	 */
	public int getTotalNum(String wsId, String searchInput, String versionIds) {
		List<Object> args = new ArrayList<>();
		// The alias i is needed because where() refers to i.WSID and i.REMOVERESOURCE.
		String sql = "SELECT COUNT(*) FROM " + entityName() + " i" + where(wsId, searchInput, versionIds, args);
		return DBSql.getInt(sql, args.toArray());
	}

	public List<PALRepositoryRemoveInfoModel> selectModelsByPagination(int start, int limit, String wsId) {
		return selectRemoveModelsByPagination(start, limit, wsId, null, null);
	}

	/**
	 * 按删除时间倒序分页;start为-1时不分页
	 */
	public List<PALRepositoryRemoveInfoModel> selectRemoveModelsByPagination(int start, int limit, String wsId, String searchInput, String versionIds) {
		List<Object> args = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT i.* FROM ").append(entityName()).append(" i").append(where(wsId, searchInput, versionIds, args)).append(" ORDER BY i.REMOVETIME DESC");
		// Any start of -1 or lower returns all rows. For start 20 and limit 10, the query gets
		// LIMIT 10 OFFSET 20, which is rows 21 to 30 by newest removal. The args order matches the
		// placeholders: where() values first, then limit, then start.
		if (start > -1) {
			sql.append(" LIMIT ? OFFSET ?");
			args.add(limit);
			args.add(start);
		}
		return DBSql.query(sql.toString(), rowMapper(), args.toArray());
	}

	private String where(String wsId, String searchInput, String versionIds, List<Object> args) {
		// WHERE 1=1 lets every later condition begin with AND, whether or not earlier ones were
		// added.
		StringBuilder where = new StringBuilder(" WHERE 1=1");
		if (UtilString.isNotEmpty(wsId)) {
			where.append(" AND i.WSID=?");
			// Each condition adds its value to args in the same order as its ? in the SQL, which
			// keeps positional binding aligned.
			args.add(wsId);
		}
		if (UtilString.isNotEmpty(searchInput)) {
			where.append(" AND EXISTS (SELECT 1 FROM APP_ACT_COE_PAL_REPO_R r WHERE r.ID=i.REMOVERESOURCE AND r.PLNAME LIKE ?)");
			// Matches the recycled row whose ID equals the record's REMOVERESOURCE by name
			// substring; a search of abc becomes %abc%.
			args.add("%" + searchInput + "%");
		}
		if (UtilString.isNotEmpty(versionIds)) {
			where.append(" AND EXISTS (SELECT 1 FROM APP_ACT_COE_PAL_REPO_R r WHERE r.ID=i.REMOVERESOURCE AND r.PLVERSIONID IN (").append(versionIds).append("))");
		}
		return where.toString();
	}

	/**
	 * 写入删除记录,并把这些流程(仍在资产库中)复制到回收站
	 */
	public boolean insertRemoveInfoAndRemoveModels(PALRepositoryRemoveInfoModel info, List<PALRepositoryModel> models) {
		Connection conn = DBSql.open();
		try {
			// With auto-commit off, the record and all copies are committed together or rolled
			// back together.
			conn.setAutoCommit(false);
			DBSql.update(conn, "INSERT INTO " + entityName() + "(ID,WSID,REMOVERESOURCE,REMOVEUSER,REMOVETIME,REMOVETYPE) VALUES(?,?,?,?,?,?)",
					info.getId(), info.getWsId(), info.getRemoveResource(), info.getRemoveUser(), info.getRemoveTime(), info.getRemoveType());
			for (PALRepositoryModel model : models) {
				// Copies each model's live row under this record's ID. A model no longer in the
				// live table copies nothing and raises no error.
				DBSql.update(conn, "INSERT INTO APP_ACT_COE_PAL_REPO_R(" + PALRepositoryRemove.COLUMNS + ",REMOVEID) SELECT " + PALRepositoryRemove.COLUMNS
						+ ",? FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", info.getId(), model.getId());
			}
			conn.commit();
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			// Any failure rolls back, logs and returns false, and the cache is left unchanged.
			return false;
		} finally {
			DBSql.close(conn);
		}
		// The cache is filled only after commit, from the database, so it holds what was stored.
		// getModelsByInfoIds accepts the bare unquoted ID.
		for (PALRepositoryRemoveModel model : new PALRepositoryRemove().getModelsByInfoIds(info.getId())) {
			PALRepositoryRemoveCache.getCache().put(model.getId(), model);
		}
		return true;
	}

	/**
	 * @param ids 带引号的删除记录ID列表,如 'a','b'
	 */
	public boolean deleteRemoveInfoAndRemoveModels(String ids) {
		// For each ID, the recycled rows go first, then the record, then the cached entries. The
		// method returns true however many rows matched.
		String[] idArray = ids.replace("'", "").split(",");
		for (String id : idArray) {
			id = id.trim();
			DBSql.update("DELETE FROM APP_ACT_COE_PAL_REPO_R WHERE REMOVEID=?", id);
			DBSql.update("DELETE FROM " + entityName() + " WHERE ID=?", id);
			PALRepositoryRemoveCache.getCache().removeModelsByRemoveId(id);
		}
		return true;
	}

	/**
	 * 还原:回收站缓存中的位置(级别、排序、父节点)写回后,流程移回资产库,删除记录删除
	 */
	public void restoreRecycleModel(String removeId) {
		PALRepositoryRemove removeDao = new PALRepositoryRemove();
		// Positions come from the cache, so any level, order or parent changes held there are what
		// get restored.
		List<PALRepositoryRemoveModel> models = PALRepositoryRemoveCache.getCache().getModelsByRemoveId(removeId);
		for (PALRepositoryRemoveModel model : models) {
			removeDao.update(model);
		}
		// Copies all recycled rows of this record back in one statement. REMOVEID is left out
		// because the live table has no such column.
		DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY(" + PALRepositoryRemove.COLUMNS + ") SELECT " + PALRepositoryRemove.COLUMNS + " FROM APP_ACT_COE_PAL_REPO_R WHERE REMOVEID=?", removeId);
		PALRepository dao = new PALRepository();
		for (PALRepositoryRemoveModel model : models) {
			// Each row is reloaded from the live table so the cache gets the database's version.
			// IDs that did not copy return null and are skipped.
			PALRepositoryModel restored = dao.getInstance(model.getId());
			if (restored != null) {
				PALRepositoryCache.getCache().put(restored.getId(), restored);
			}
		}
		// Runs last because the copy above reads from the recycle table.
		deleteRemoveInfoAndRemoveModels(removeId);
	}
}
