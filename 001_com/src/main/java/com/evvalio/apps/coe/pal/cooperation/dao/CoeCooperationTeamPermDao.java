/*
 * Manages the team permission table, which links a team to PAL version ids with one row per
 * pairing. insert writes a single row from a column-to-value map, and batchInsert writes a list in
 * one JDBC batch inside a single transaction. Both writers give models without an id a new UUID
 * and store it on the caller's object. Reads return a team's version ids or full models through
 * the inner Mapper. Deletes remove rows by team, by version, or all at once.
 */
package com.evvalio.apps.coe.pal.cooperation.dao;

import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationTeamPermModel;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoeCooperationTeamPermDao extends DaoObject<CoeCooperationTeamPermModel>{

	@Override
	public int insert(CoeCooperationTeamPermModel model) throws AWSDataAccessException {
		// A null model writes nothing and returns 0 before any connection is opened.
		if (model == null) {
			return 0;
		}
		
		Connection conn = DBSql.open();

		int r = 0;
		// An empty id gets a new UUID, which is stored back on the caller's model.
		if(UtilString.isEmpty(model.getId())){
			model.setId(UUIDGener.getUUID());
		}
		
		Map<String, Object> paraMap = new HashMap<String, Object>();
		
		paraMap.put(CoeCooperationTeamPermModel.ID, model.getId());
		paraMap.put(CoeCooperationTeamPermModel.TEAMID, model.getTeamId());
		paraMap.put(CoeCooperationTeamPermModel.PALVERSIONID, model.getPalVersionId());

		// The INSERT is built from the map's three column keys, and the same map is passed as the
		// values.
		String sql = DBSql.getInsertStatement(entityName(), paraMap);
		
		try {
			// The connection is closed in finally even if the update throws; the row count is
			// returned.
			r = DBSql.update(conn, sql, paraMap);
		} finally {
			DBSql.close(conn);
		}
		return r;
	}

	@Override
	public int update(CoeCooperationTeamPermModel coeCooperationTeamPermModel) throws AWSDataAccessException
	{
		return 0;
	}
	
	public String entityName() {
		return CoeCooperationTeamPermModel.TNAME;
	}

	public RowMapper<CoeCooperationTeamPermModel> rowMapper() {
		return new Mapper();
	}

	/**
	 * Returns the version ids linked to the team; a query failure is printed and becomes an empty
	 * list, just as for a team with no rows.
	 */
	public List<String> getCooperationTeamPermVerIds(String teamId){
		String sql = "SELECT " + CoeCooperationTeamPermModel.PALVERSIONID + " from " + entityName() + " WHERE "
				+ CoeCooperationTeamPermModel.TEAMID + "=?";
		
		try {
			return DBSql.query(sql, new RowMapper<String>() {
				
				@Override
				public String mapRow(ResultSet rs, int rowNum) throws SQLException {
					return rs.getString(1);
				}
			},teamId);
		} catch (AWSDataAccessException e) {
			e.printStackTrace(System.err);
		}
		return new ArrayList<String>();
		
	}
	
	public boolean batchInsert(List<CoeCooperationTeamPermModel> list) throws AWSDataAccessException {
		// A null or empty list returns false without opening a connection, the same value a failed
		// batch returns.
		if (list == null || list.size() == 0) {
			return false;
		}

		Connection conn = DBSql.open();
		PreparedStatement prest = null;

		try {
			// Auto-commit is off so the whole list is committed or rolled back as one unit.
			conn.setAutoCommit(false);
			StringBuilder sql = new StringBuilder("INSERT INTO ").append(CoeCooperationTeamPermModel.TNAME).append("(");
			sql.append(CoeCooperationTeamPermModel.ID).append(",").append(CoeCooperationTeamPermModel.TEAMID).append(",")
					.append(CoeCooperationTeamPermModel.PALVERSIONID)
					.append(")");
			// The placeholders are filled as id, team, version for each model.
			sql.append(" VALUES (?,?,?)");

			prest = conn.prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

			for (CoeCooperationTeamPermModel model : list) {

				if(UtilString.isEmpty(model.getId())){
					model.setId(UUIDGener.getUUID());
				}
				
				prest.setString(1, model.getId());
				prest.setString(2, model.getTeamId());
				prest.setString(3, model.getPalVersionId());
				prest.addBatch();
			}

			// All queued rows are sent together, and commit runs only after the whole batch
			// succeeds.
			prest.executeBatch();
			conn.commit();
			return true;

		} catch (SQLException e) {

			// On any SQLException the batch is rolled back, the trace is printed and false is
			// returned, even if the rollback itself fails.
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}

			e.printStackTrace();

			return false;

		}finally {
			// Closes the statement and the connection whether the batch succeeded or not.
			DBSql.close(conn, prest, null);
		}
	}
	
	/**
	 * Deletes every version link of the team.
	 */
	public void removeByTeam(String teamId) throws AWSDataAccessException {
		String sql = "DELETE FROM " + entityName() + " WHERE " + CoeCooperationTeamPermModel.TEAMID + "=?";
		DBSql.update(sql, new Object[] { teamId });
	}
	
	/**
	 * Deletes this version's link from every team.
	 */
	public void removeByPalVersionId(String palVerId) throws AWSDataAccessException {
		String sql = "DELETE FROM " + entityName() + " WHERE " + CoeCooperationTeamPermModel.PALVERSIONID + "=?";
		DBSql.update(sql, new Object[] { palVerId });
	}
	
	public void removeAll() throws AWSDataAccessException {
		String sql = "DELETE FROM " + entityName();
		DBSql.update(sql);
	}
	
	/**
	 * Copies the three columns by name; a failing read prints its trace and returns the partly
	 * filled model.
	 */
	private class Mapper implements RowMapper<CoeCooperationTeamPermModel> {
		public CoeCooperationTeamPermModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			CoeCooperationTeamPermModel model = new CoeCooperationTeamPermModel();
			
			try {
				model.setId(rset.getString(CoeCooperationTeamPermModel.ID));
				model.setTeamId(rset.getString(CoeCooperationTeamPermModel.TEAMID));
				model.setPalVersionId(rset.getString(CoeCooperationTeamPermModel.PALVERSIONID));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return model;
		}
	}

	

	/**
	 * Loads every row with no filter, mapped through Mapper.
	 */
	public List<CoeCooperationTeamPermModel> getAllInstance() {
		return DBSql.query("SELECT * FROM " + entityName(), rowMapper());
	}
}
