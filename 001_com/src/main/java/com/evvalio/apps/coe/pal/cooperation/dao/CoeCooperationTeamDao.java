/*
 * Persists collaboration team rows, each holding a name, description, logo, numeric status,
 * category, workspace id, and create and update audit fields. insert fills in a missing id, logo
 * and timestamps, then writes every column in one statement. Later edits go through
 * updateCooperationTeam, which rewrites the editable fields and stamps the update time, or through
 * updateCooperationTeamStatus, which changes only the status. Reads return models through the
 * inner Mapper, by id, by workspace or all at once, plus the list of distinct categories.
 */
package com.evvalio.apps.coe.pal.cooperation.dao;

import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationTeamModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoeCooperationTeamDao extends DaoObject<CoeCooperationTeamModel> {
	@Override
	public int insert(CoeCooperationTeamModel model) throws AWSDataAccessException {
		// A null model writes nothing and returns 0 before any connection is opened.
		if (model == null) {
			return 0;
		}

		Connection conn = DBSql.open();

		int r = 0;
		// An empty id is replaced by a new UUID set on the caller's model.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}

		// A team inserted without a logo gets a fixed JSON default holding an icon code and a
		// color.
		if (UtilString.isEmpty(model.getTeamLogo())) {
			model.setTeamLogo("{\"code\":\"&#xe641;\",\"color\":\"#009688\"}");
		}

		// One timestamp is shared, so a team with neither time set gets equal create and update
		// times.
		Timestamp nowTime = new Timestamp(System.currentTimeMillis());

		if (model.getCreateTime() == null) {
			model.setCreateTime(nowTime);
		}
		if (model.getUpdateTime() == null) {
			model.setUpdateTime(nowTime);
		}

		// Every column the Mapper reads is put in the map, eleven in all, so the generated INSERT
		// names each of them.
		Map<String, Object> paraMap = new HashMap<String, Object>();

		paraMap.put(CoeCooperationTeamModel.ID, model.getId());
		paraMap.put(CoeCooperationTeamModel.TEAMNAME, model.getTeamName());
		paraMap.put(CoeCooperationTeamModel.TEAMDESC, model.getTeamDesc());
		paraMap.put(CoeCooperationTeamModel.TEAMLOGO, model.getTeamLogo());
		paraMap.put(CoeCooperationTeamModel.TEAMSTATUS, model.getTeamStatus());
		paraMap.put(CoeCooperationTeamModel.CATEGORY, model.getCategory());

		paraMap.put(CoeCooperationTeamModel.WSID, model.getWsId());

		paraMap.put(CoeCooperationTeamModel.CREATEUSER, model.getCreateUser());
		paraMap.put(CoeCooperationTeamModel.CREATETIME, model.getCreateTime());

		paraMap.put(CoeCooperationTeamModel.UPDATEUSER, model.getUpdateUser());
		paraMap.put(CoeCooperationTeamModel.UPDATETIME, model.getUpdateTime());

		String sql = DBSql.getInsertStatement(entityName(), paraMap);

		// The connection is closed in finally even if the update throws; the row count from
		// DBSql.update is returned.
		try {
			r = DBSql.update(conn, sql, paraMap);
		} finally {
			DBSql.close(conn);
		}
		return r;
	}

	@Override
	public int update(CoeCooperationTeamModel coeCooperationTeamModel) throws AWSDataAccessException {
		return 0;
	}

	public String entityName() {
		return CoeCooperationTeamModel.TNAME;
	}

	public RowMapper<CoeCooperationTeamModel> rowMapper() {
		return new Mapper();
	}

	public CoeCooperationTeamModel getInstance(String teamId) {
		// Looks the team up by the ID column, the same key insert generates.
		String sql = "SELECT * FROM " + entityName() + " WHERE ID = ?";

		return DBSql.getObject(sql, rowMapper(), new Object[] { teamId });
	}

	/**
	 * GROUP BY yields each distinct category once; a query failure is printed and becomes an empty
	 * list.
	 */
	public List<String> getCategoryList() {
		String sql = "SELECT " + CoeCooperationTeamModel.CATEGORY + " FROM " + entityName() + " GROUP BY "
				+ CoeCooperationTeamModel.CATEGORY;
		try {
			return DBSql.query(sql, new RowMapper<String>() {

				@Override
				public String mapRow(ResultSet rs, int rowNum) throws SQLException {
					return rs.getString(1);
				}
			});
		} catch (AWSDataAccessException e) {
			e.printStackTrace(System.err);
		}
		return new ArrayList<String>();
	}

	/**
	 * The SQL has no ORDER BY, so the order of a workspace's teams is left to the database.
	 */
	public List<CoeCooperationTeamModel> getListByWsId(String wsId) {
		String sql = "SELECT * FROM " + entityName() + " WHERE " + CoeCooperationTeamModel.WSID + " = ?";

		return DBSql.query(sql, rowMapper(), new Object[] { wsId });
	}

	public Boolean updateCooperationTeam(String teamId, String teamName, String category, String teamDesc,
			String teamLogo, String wsId, String updateUserId) throws AWSDataAccessException {
		// Team id, category, workspace and updating user must be non-empty, or false is returned
		// before any SQL; name, description and logo are written as given, even when empty.
		if (UtilString.isEmpty(teamId) || UtilString.isEmpty(category) || UtilString.isEmpty(wsId) || UtilString.isEmpty(updateUserId))
			return false;

		String updateSql = "UPDATE " + entityName() + " SET " + CoeCooperationTeamModel.TEAMNAME + "=?, "
				+ CoeCooperationTeamModel.CATEGORY + "=?, " + CoeCooperationTeamModel.TEAMDESC + "=?, "
				+ CoeCooperationTeamModel.TEAMLOGO + "=?, " + CoeCooperationTeamModel.WSID+"=?, " + CoeCooperationTeamModel.UPDATETIME
				+ "=?, " + CoeCooperationTeamModel.UPDATEUSER + "=? WHERE ID=? ";

		// Values follow the placeholder order, with the update time taken from the current clock;
		// the create user and create time columns are not touched.
		int r = DBSql.update(updateSql, new Object[] { teamName, category, teamDesc, teamLogo, wsId,new Timestamp(
				System.currentTimeMillis()), updateUserId, teamId });

		// True only when a row matched the id; an unknown id changes nothing and yields false.
		return r > 0;
	}

	/**
	 * Deletes only the team row itself, matched on ID.
	 */
	public void removeByTeam(String teamId) throws AWSDataAccessException {
		String sql = "DELETE FROM " + entityName() + " WHERE " + CoeCooperationTeamModel.ID + "=?";
		DBSql.update(sql, new Object[] { teamId });
	}

	/**
	 * The status value and the id are written without checks; the result is true when a row
	 * changed.
	 */
	public Boolean updateCooperationTeamStatus(String teamId, int status) throws AWSDataAccessException {
		String updateSql = "UPDATE " + entityName() + " SET " + CoeCooperationTeamModel.TEAMSTATUS + "=? WHERE "
				+ CoeCooperationTeamModel.ID + "=? ";
		int r = DBSql.update(updateSql, new Object[] { status, teamId });
		return r > 0;
	}

	public void removeAll() throws AWSDataAccessException {
		String sql = "DELETE FROM " + entityName();
		DBSql.update(sql);
	}

	/**
	 * TEAMSTATUS is read with getInt, so a SQL NULL status becomes 0; a failing read prints its
	 * trace and returns the model with the fields set so far.
	 */
	private class Mapper implements RowMapper<CoeCooperationTeamModel> {
		public CoeCooperationTeamModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			CoeCooperationTeamModel model = new CoeCooperationTeamModel();

			try {
				model.setId(rset.getString(CoeCooperationTeamModel.ID));
				model.setWsId(rset.getString(CoeCooperationTeamModel.WSID));
				model.setCategory(rset.getString(CoeCooperationTeamModel.CATEGORY));
				model.setTeamName(rset.getString(CoeCooperationTeamModel.TEAMNAME));
				model.setTeamLogo(rset.getString(CoeCooperationTeamModel.TEAMLOGO));
				model.setTeamDesc(rset.getString(CoeCooperationTeamModel.TEAMDESC));
				model.setTeamStatus(rset.getInt(CoeCooperationTeamModel.TEAMSTATUS));
				model.setCreateUser(rset.getString(CoeCooperationTeamModel.CREATEUSER));
				model.setCreateTime(rset.getTimestamp(CoeCooperationTeamModel.CREATETIME));
				model.setUpdateUser(rset.getString(CoeCooperationTeamModel.UPDATEUSER));
				model.setUpdateTime(rset.getTimestamp(CoeCooperationTeamModel.UPDATETIME));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return model;
		}
	}

	/**
	 * Loads every team with no filter, mapped through Mapper.
	 */
	public List<CoeCooperationTeamModel> getAllTeam() {
		return DBSql.query("SELECT * FROM " + entityName(), rowMapper());
	}
}
