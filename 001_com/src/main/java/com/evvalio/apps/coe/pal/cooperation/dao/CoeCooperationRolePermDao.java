/*
 * Reads and writes the role permission table, where each row ties a team and a role to one PAL
 * version id and an action permission string. Rows are written either one at a time by insert,
 * which builds an INSERT from a column-to-value map, or by batchInsert, which sends a whole list
 * as one JDBC batch inside a single transaction. Both writers give any model without an id a fresh
 * UUID and store it back on the caller's object. Reads return full models through the inner Mapper
 * or bare version id lists. Deletes work by team, by role within a team, by version, or on the
 * whole table.
 */
package com.evvalio.apps.coe.pal.cooperation.dao;

import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationRolePermModel;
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

public class CoeCooperationRolePermDao extends DaoObject<CoeCooperationRolePermModel>{

	@Override
	public int insert(CoeCooperationRolePermModel model) throws AWSDataAccessException {
		// A null model writes nothing and returns 0 before any connection is opened.
		if (model == null) {
			return 0;
		}
		
		Connection conn = DBSql.open();

		int r = 0;
		// An empty id is replaced by a new UUID set on the caller's model, so the caller knows the
		// id after the call.
		if(UtilString.isEmpty(model.getId())){
			model.setId(UUIDGener.getUUID());
		}
		
		// The map keys are column names; getInsertStatement builds the INSERT from them, and the
		// same map is passed as the statement's values.
		Map<String, Object> paraMap = new HashMap<String, Object>();
		
		paraMap.put(CoeCooperationRolePermModel.ID, model.getId());
		paraMap.put(CoeCooperationRolePermModel.TEAMID, model.getTeamId());
		paraMap.put(CoeCooperationRolePermModel.ROLEID, model.getRoleId());
		paraMap.put(CoeCooperationRolePermModel.PALVERSIONID, model.getPalVersionId());
		paraMap.put(CoeCooperationRolePermModel.ACTIONPERM, model.getActionPerm());

		String sql = DBSql.getInsertStatement(entityName(), paraMap);
		
		// The connection is closed in finally even if the update throws; the result is the row
		// count from DBSql.update, normally 1.
		try {
			r = DBSql.update(conn, sql, paraMap);
		} finally {
			DBSql.close(conn);
		}
		return r;
	}

	@Override
	public int update(CoeCooperationRolePermModel coeCooperationRolePermModel) throws AWSDataAccessException
	{
		return 0;
	}
	
	public String entityName() {
		return CoeCooperationRolePermModel.TNAME;
	}

	public RowMapper<CoeCooperationRolePermModel> rowMapper() {
		return new Mapper();
	}
	
	/**
	 * Copies the five columns by name; if a read throws, the trace is printed and the model is
	 * returned with only the fields set before the failure.
	 */
	private class Mapper implements RowMapper<CoeCooperationRolePermModel> {
		public CoeCooperationRolePermModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			CoeCooperationRolePermModel model = new CoeCooperationRolePermModel();
			
			try {
				model.setId(rset.getString(CoeCooperationRolePermModel.ID));
				model.setTeamId(rset.getString(CoeCooperationRolePermModel.TEAMID));
				model.setRoleId(rset.getString(CoeCooperationRolePermModel.ROLEID));
				model.setPalVersionId(rset.getString(CoeCooperationRolePermModel.PALVERSIONID));
				model.setActionPerm(rset.getString(CoeCooperationRolePermModel.ACTIONPERM));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return model;
		}
	}

	
	/**
	 * Returns only the version ids of one role in one team; a query failure is printed and becomes
	 * an empty list, the same result as a role with no rows.
	 */
	public List<String> getRolePermListByRole(String teamId, String roleId) {
		String sql = "SELECT " + CoeCooperationRolePermModel.PALVERSIONID + " FROM " + entityName() + " WHERE "
				+ CoeCooperationRolePermModel.TEAMID + " =? AND " + CoeCooperationRolePermModel.ROLEID + " =?";

		try {
			return DBSql.query(sql, new RowMapper<String>() {

				@Override
				public String mapRow(ResultSet rs, int rowNum) throws SQLException {
					// Column 1 is the single selected PALVERSIONID column.
					return rs.getString(1);
				}
			},teamId,roleId);
		} catch (AWSDataAccessException e) {
			e.printStackTrace(System.err);
		}
		return new ArrayList<String>();
	}
	
	/**
	 * Deletes every row of the team, across all its roles and versions.
	 */
	public void removeByTeam(String teamId) throws AWSDataAccessException {
		String sql = "DELETE FROM " + entityName() + " WHERE " + CoeCooperationRolePermModel.TEAMID + "=?";
		DBSql.update(sql, new Object[] { teamId });
	}
	
	/**
	 * Deletes this version's rows in every team and role.
	 */
	public void removeByPalVersionId(String palVerId) throws AWSDataAccessException {
		String sql = "DELETE FROM " + entityName() + " WHERE " + CoeCooperationRolePermModel.PALVERSIONID + "=?";
		DBSql.update(sql, new Object[] { palVerId });
	}
	
	/**
	 * Deletes only the rows of one role in one team; other roles of the same team keep their rows.
	 */
	public void removeByRole(String teamId, String roleId) throws AWSDataAccessException {
		String sql = "DELETE FROM " + entityName() + " WHERE " + CoeCooperationRolePermModel.TEAMID + "=? AND "
				+ CoeCooperationRolePermModel.ROLEID + "=?";
		DBSql.update(sql, new Object[] { teamId, roleId });
	}
	
	public boolean batchInsert(List<CoeCooperationRolePermModel> list) throws AWSDataAccessException {
		// A null or empty list returns false without opening a connection, the same value a failed
		// batch returns.
		if (list == null || list.size() == 0) {
			return false;
		}

		Connection conn = DBSql.open();
		PreparedStatement prest = null;

		try {
			// Auto-commit is off so the whole batch is committed or rolled back as one unit.
			conn.setAutoCommit(false);
			StringBuilder sql = new StringBuilder("INSERT INTO ").append(CoeCooperationRolePermModel.TNAME).append("(");
			sql.append(CoeCooperationRolePermModel.ID).append(",").append(CoeCooperationRolePermModel.TEAMID).append(",")
					.append(CoeCooperationRolePermModel.ROLEID).append(",").append(CoeCooperationRolePermModel.PALVERSIONID).append(",").append(CoeCooperationRolePermModel.ACTIONPERM)
					.append(")");
			// The five placeholders are filled in column order: id, team, role, version, action
			// permission.
			sql.append(" VALUES (?,?,?,?,?)");

			prest = conn.prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

			for (CoeCooperationRolePermModel model : list) {

				if(UtilString.isEmpty(model.getId())){
					model.setId(UUIDGener.getUUID());
				}
				
				prest.setString(1, model.getId());
				prest.setString(2, model.getTeamId());
				prest.setString(3, model.getRoleId());
				prest.setString(4, model.getPalVersionId());
				prest.setString(5, model.getActionPerm());
				prest.addBatch();
			}

			// Every queued row is sent together, and commit runs only after the whole batch
			// succeeds.
			prest.executeBatch();
			conn.commit();
			return true;

		} catch (SQLException e) {

			// On any SQLException the batch is rolled back, the trace is printed and false is
			// returned; a failed rollback is printed as well and still ends in false.
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();

			return false;

		}finally {
			DBSql.close(conn, prest, null);
		}
	}
	
	public void removeAll() throws AWSDataAccessException {
		String sql = "DELETE FROM " + entityName();
		DBSql.update(sql);
	}
	
	

	/**
	 * Loads every row with no filter, mapped through Mapper.
	 */
	public List<CoeCooperationRolePermModel> getAllInstance() {
		return DBSql.query("SELECT * FROM " + entityName(), rowMapper());
	}

	/**
	 * Returns the permission rows (version and its action permissions) of one role in one team.
	 */
	public List<CoeCooperationRolePermModel> getRolePermByTeamIdAndRoleId(String teamId, String roleId) {
		// Unlike getRolePermListByRole, this returns full models and does not catch a query
		// failure, so the error reaches the caller.
		String sql = "SELECT * FROM " + entityName() + " WHERE " + CoeCooperationRolePermModel.TEAMID + " =? AND "
				+ CoeCooperationRolePermModel.ROLEID + " =?";
		return DBSql.query(sql, rowMapper(), teamId, roleId);
	}
}
