/*
 * Persists team resource permissions in APP_ACT_COE_TEAM_PERM and keeps TeamPermCache in step with
 * each write. insert and update put the model into the cache only when DBSql.update reports at
 * least one affected row. The three delete methods share deleteWhere. It first selects the
 * matching rows to learn their ids, then deletes them, then evicts those ids from the cache.
 */
package com.evvalio.apps.coe.pal.teamwork.dao;

import com.evvalio.apps.coe.pal.teamwork.cache.TeamPermCache;
import com.evvalio.apps.coe.pal.teamwork.model.TeamPermModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * 小组资源权限（APP_ACT_COE_TEAM_PERM）的数据访问对象，写库后同步TeamPermCache
 */
public final class TeamPerm extends DaoObject<TeamPermModel> {

	@Override
	public int insert(TeamPermModel model) throws AWSDataAccessException {
		// A null or empty id gets a fresh UUID before the insert, so the cache entry and the row
		// carry the same id.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		int r = DBSql.update("INSERT INTO " + entityName() + "(ID,TEAMID,WSID,RESOURCEID,PERMTYPE) VALUES(?,?,?,?,?)",
				model.getId(), model.getTeamId(), model.getWsId(), model.getResourceId(), model.getPermType());
		// The cache is touched only on success; a count of 0 means no row was written, so the
		// cache gets no entry the table lacks.
		if (r > 0) {
			TeamPermCache.putModel(model);
		}
		return r;
	}

	@Override
	public int update(TeamPermModel model) throws AWSDataAccessException {
		int r = DBSql.update("UPDATE " + entityName() + " SET TEAMID=?,WSID=?,RESOURCEID=?,PERMTYPE=? WHERE ID=?",
				model.getTeamId(), model.getWsId(), model.getResourceId(), model.getPermType(), model.getId());
		// An update whose ID matches no row returns 0 and leaves the cache as it was.
		if (r > 0) {
			TeamPermCache.putModel(model);
		}
		return r;
	}

	public int deleteByResourceId(String resourceId) throws AWSDataAccessException {
		return deleteWhere("RESOURCEID=?", resourceId);
	}

	public int deleteByTeamId(String teamId) throws AWSDataAccessException {
		return deleteWhere("TEAMID=?", teamId);
	}

	/**
	 * "1=1" makes the shared where clause match every row, so every row is deleted and each of
	 * their ids is evicted.
	 */
	public int deleteAllTeamPerm() throws AWSDataAccessException {
		return deleteWhere("1=1");
	}

	private int deleteWhere(String where, Object... args) {
		// The select must run before the delete, because afterwards the ids can no longer be read
		// and their cache entries would stay. Both statements use the same where text and args, so
		// they target the same rows.
		List<TeamPermModel> list = DBSql.query("SELECT * FROM " + entityName() + " WHERE " + where, rowMapper(), args);
		int r = DBSql.update("DELETE FROM " + entityName() + " WHERE " + where, args);
		// Eviction is by id only, one call per deleted row; cached entries for rows not in this
		// list are kept.
		for (TeamPermModel model : list) {
			TeamPermCache.removeById(model.getId());
		}
		return r;
	}

	@Override
	public String entityName() {
		return "APP_ACT_COE_TEAM_PERM";
	}

	@Override
	public RowMapper<TeamPermModel> rowMapper() {
		return new Mapper();
	}

	private class Mapper implements RowMapper<TeamPermModel> {
		public TeamPermModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			TeamPermModel model = new TeamPermModel();
			model.setId(rset.getString("ID"));
			model.setTeamId(rset.getString("TEAMID"));
			model.setWsId(rset.getString("WSID"));
			model.setResourceId(rset.getString("RESOURCEID"));
			model.setPermType(rset.getString("PERMTYPE"));
			return model;
		}
	}
}
