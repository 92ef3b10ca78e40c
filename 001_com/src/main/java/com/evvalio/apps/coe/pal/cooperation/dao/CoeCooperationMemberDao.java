/*
 * Reads and writes team membership rows in APP_ACT_COE_PAL_COOP_MEMBER, each linking a user to a
 * role within a team. Lookups filter by team, user or role, and two of them join the role table on
 * both team and role ID to pick members by role type; one of those also joins ORGUSER to keep only
 * open accounts. New rows are written by batchInsert in one transaction on a connection it opens
 * and closes itself, while the other writes are single DBSql statements. Each query maps rows
 * through the private Mapper, and the roles themselves live in CoeCooperationRoleDao.
 */
package com.evvalio.apps.coe.pal.cooperation.dao;

import com.evvalio.apps.coe.pal.cooperation.constant.CoeCooperationConst;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationMemberModel;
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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * 协作模式-团队人员管理的数据模型:团队维度下，人员和角色维度都是一对一关系
 *
 */
public class CoeCooperationMemberDao extends DaoObject<CoeCooperationMemberModel>{

	@Override
	public int insert(CoeCooperationMemberModel model) throws AWSDataAccessException {
		return 0;
	}

	@Override
	public int update(CoeCooperationMemberModel model) throws AWSDataAccessException {
		return 0;
	}

	@Override
	public String entityName() {
		return "APP_ACT_COE_PAL_COOP_MEMBER";
	}

	@Override
	public RowMapper<CoeCooperationMemberModel> rowMapper() {
		return new Mapper();
	}

	/**
	 * Returns the user IDs of a team's members whose role has the given type, sorted by user name,
	 * keeping only ORGUSER rows with CLOSED = '0'. The type is bound as a string, so a caller
	 * asking for managers passes "0". A data access failure is printed and becomes an empty list,
	 * so an error looks the same as a team without such members.
	 */
	public List<String> getCooperationAdminUsers(String teamId, String roleType) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT m.").append("USERID").append(" FROM ").append(entityName()).append(" m, ");
		sb.append("APP_ACT_COE_PAL_COOP_ROLE").append(" r, ORGUSER o");
		sb.append(" WHERE m.").append("TEAMID").append(" = ? AND m.").append("TEAMID").append(" = ");
		sb.append("r.").append("TEAMID").append(" AND m.").append("ROLEID").append(" = ").append("r.");
		sb.append("ID").append(" AND ").append("r.").append("ROLETYPE").append(" = ? AND o.");
		sb.append("USERID").append(" = m.").append("USERID").append(" AND o.CLOSED = '0'");
		sb.append(" ORDER BY o.USERNAME");
		try {
			return DBSql.query(sb.toString(), new RowMapper<String>(){
				public String mapRow(ResultSet rs, int rowNum) throws SQLException {
					return rs.getString(1);
				}
				
			}, new Object[]{teamId, roleType});
		} catch (AWSDataAccessException e) {
			e.printStackTrace(System.err);
		}
		return new ArrayList<String>();
	}
	
	/**
	 * Stores the whole list in one transaction: either every model is inserted and true is
	 * returned, or a SQLException rolls the batch back and false is returned. A null or empty list
	 * returns false without opening a connection. The models are changed in place, so the caller's
	 * objects afterwards carry any generated ID and default timestamps.
	 */
	public boolean batchInsert(List<CoeCooperationMemberModel> list) throws AWSDataAccessException {
		if(list == null || list.size() == 0) {
			return false;
		}
		Connection conn = DBSql.open();
		PreparedStatement prest = null ;
		try { 
			// Turning off auto-commit is what makes the batch all-or-nothing; with it on, rows
			// could commit one by one before a later row fails.
			conn.setAutoCommit(false);
			StringBuilder sql = new StringBuilder()
					.append("INSERT INTO ").append(entityName()).append("(")
					.append("ID").append(",")
					.append("TEAMID").append(",")
					.append("USERID").append(",")
					.append("ROLEID").append(",")
					.append("CREATEUSER").append(",")
					.append("CREATETIME").append(",")
					.append("UPDATEUSER").append(",")
					.append("UPDATETIME").append(")")
					.append(" VALUES (?,?,?,?,?,?,?,?)");
			prest = conn.prepareStatement(sql.toString(),ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_READ_ONLY);
			for(CoeCooperationMemberModel model : list) {
				if(UtilString.isEmpty(model.getId())) {
					model.setId(UUIDGener.getUUID());
				}
				// The time is taken per row, so rows in one batch may differ slightly. Create and
				// update times are filled only when null, keeping any value the caller set.
				Timestamp nowTime = new Timestamp(System.currentTimeMillis());
				if(model.getCreateTime() == null) {
					model.setCreateTime(nowTime);
				}
				if(model.getUpdateTime() == null) {
					model.setUpdateTime(nowTime);
				}
				prest.setString(1, model.getId());
				prest.setString(2, model.getTeamId());
				prest.setString(3, model.getUserId());
				prest.setString(4, model.getRoleId());
				prest.setString(5, model.getCreateUser());
				prest.setTimestamp(6, model.getCreateTime());
				prest.setString(7, model.getUpdateUser());
				prest.setTimestamp(8, model.getUpdateTime());
				prest.addBatch();
			}
			prest.executeBatch();
			conn.commit();
			return true;
		} catch (SQLException e) {
			try {
				// A failed rollback is only printed; the method still closes the connection and
				// statement in finally and returns false.
				conn.rollback() ;
			}catch(SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			DBSql.close(conn, prest, null);
		}
		return false;
	}
	
	public List<CoeCooperationMemberModel> getAllUserList() {
		String sql = "SELECT * FROM " + this.entityName();
		return DBSql.query(sql, rowMapper(), new Object[] {});
	}
	
	/**
	 * 获取团队管理员的列表
	 * @param teamId
	 * @return
	 */
	public List<CoeCooperationMemberModel> getManageUserList(String teamId){
		// Uses the same role join as getCooperationAdminUsers, but writes the manager type into
		// the SQL and has no ORGUSER filter. It therefore also returns members whose accounts are
		// closed, and it returns full member rows.
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT member.* FROM ").append(entityName()).append(" member, ");
		sb.append("APP_ACT_COE_PAL_COOP_ROLE").append(" role ");
		sb.append("WHERE member.").append("TEAMID").append(" = ? AND member.").append("TEAMID").append(" = role.");
		sb.append("TEAMID").append(" AND member.").append("ROLEID").append(" = role.").append("ID").append(" AND role.");
		sb.append("ROLETYPE").append(" = ").append(CoeCooperationConst.ROLE_TYPE_MANAGER);
		return DBSql.query(sb.toString(), this.rowMapper(), new Object[]{teamId});
	}
	
	public CoeCooperationMemberModel getModelByTeamUser(String teamId, String userId) {
		StringBuilder sb = new StringBuilder("SELECT * FROM ");
		sb.append(this.entityName()).append(" WHERE ").append("TEAMID").append(" = ? AND ")
		.append("USERID").append(" = ?");
		// getObject yields a single record for the team and user pair; getTeamRolesByUser runs the
		// same filter but returns every matching row.
		return DBSql.getObject(sb.toString(), this.rowMapper(), new Object[] {teamId, userId});
	}
	
	/**
	 * 用户在小组中的所有成员记录（每个角色一条）
	 */
	public List<CoeCooperationMemberModel> getTeamRolesByUser(String teamId, String userId) {
		String sql = "SELECT * FROM " + this.entityName() + " WHERE TEAMID = ? AND USERID = ?";
		return DBSql.query(sql, this.rowMapper(), new Object[] {teamId, userId});
	}

	/**
	 * Selects the same set of rows that remove(teamId, roleId) deletes.
	 */
	public List<CoeCooperationMemberModel> getModelByTeamRole(String teamId, String roleId){
		StringBuilder sb = new StringBuilder("SELECT * FROM ");
		sb.append(this.entityName()).append(" WHERE ").append("TEAMID").append(" = ? AND ")
		.append("ROLEID").append(" = ?");
		return DBSql.query(sb.toString(), this.rowMapper(), new Object[] {teamId, roleId});
	}
	
	/**
	 * Deletes the memberships that point to the role; the role row itself stays in the role table.
	 */
	public void remove(String teamId,String roleId) throws AWSDataAccessException {
		String sql = "DELETE FROM " + this.entityName() + " WHERE " + "TEAMID" + "=? AND "+"ROLEID"+"=?";
		DBSql.update(sql, new Object[]{teamId, roleId});
	}
	
	/**
	 * Matches on the user ID alone, so the user is removed from every team at once.
	 */
	public void remove(String userId) throws AWSDataAccessException {
		String sql = "DELETE FROM " + this.entityName() + " WHERE " + "USERID" + "=?";
		DBSql.update(sql, new Object[]{userId});
	}
	
	public void removeUserByTeam(String teamId, String userId) throws AWSDataAccessException {
		String sql = "DELETE FROM " + this.entityName() + " WHERE " + "TEAMID" + "=? AND "+"USERID"+"=?";
		DBSql.update(sql, new Object[]{teamId, userId});
	}
	
	/**
	 * 根据userid获取所在的teamid列表
	 * @return
	 */
	public List<String> queryTeamListByUser(String userId) {
		// DISTINCT collapses a user's several rows in one team into a single team ID; errors are
		// printed and give an empty list.
		String sql = "SELECT distinct " + "TEAMID" + " FROM "+this.entityName()+" WHERE  "+"USERID"+"=?";
		try {
			return DBSql.query(sql, new RowMapper<String>() {
				@Override
				public String mapRow(ResultSet rs, int rowNum) throws SQLException {
					return rs.getString(1);
				}
			}, new Object[] { userId });
		} catch (AWSDataAccessException e) {
			e.printStackTrace(System.err);
		}
		return new ArrayList<String>();
		
	}
	
	public List<CoeCooperationMemberModel> queryUserListByTeam(String teamId){
		// Names the table directly rather than through entityName(), so both must change together.
		// Ordering by CREATETIME lists members in the order they were added.
		String sql = "SELECT * FROM APP_ACT_COE_PAL_COOP_MEMBER WHERE TEAMID = ? ORDER BY CREATETIME";
		return DBSql.query(sql, rowMapper(), new Object[] {teamId});
	}
	
	
	
	/**
	 * 根据团队ID，清除该应用下所有团队成员的数据
	 * @param teamId
	 * @throws AWSDataAccessException
	 */
	public void removeByTeam(String teamId) throws AWSDataAccessException{
		// Deletes every membership of the team; CoeCooperationRoleDao.removeByTeam deletes the
		// team's roles.
		String sql = new StringBuilder().append("DELETE FROM ").append(entityName()).append(" WHERE ").append("TEAMID").append("=?").toString();
		DBSql.update(sql,new Object[] { teamId});
	}
	

	/**
	 * Moves every row of this user in the team to the given role and stamps the current time. It
	 * returns true when at least one row changed, so false means the user has no membership in the
	 * team.
	 */
	public boolean updateCooperationUserRole(String teamId, String userId, String roleId, String updateUser) throws AWSDataAccessException{
		String updateSql = "UPDATE " + this.entityName() + " SET " + "ROLEID" + "=?,"+"UPDATETIME"+"=?,"+"UPDATEUSER" +"=?" + " WHERE " + "TEAMID" + "=? AND "+"USERID"+"=?";
		int r = DBSql.update(updateSql, new Object[] { roleId, new Timestamp(System.currentTimeMillis()), updateUser, teamId, userId});
		return r > 0;
	}
	

	public void removeAll() throws AWSDataAccessException{
		String sql = "DELETE FROM " + this.entityName();
		DBSql.update(sql);
	}
	
	
	
	
	/**
	 * 内部类
	 */
	private class Mapper implements RowMapper<CoeCooperationMemberModel> {
		/**
		 * Any exception while reading a column is printed, and the model is returned with only the
		 * fields set so far, so a bad row gives a partial model instead of an error.
		 */
		public CoeCooperationMemberModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			CoeCooperationMemberModel model = new CoeCooperationMemberModel();
			try {
				model.setId(rset.getString("ID"));
				model.setTeamId(rset.getString("TEAMID"));
				model.setUserId(rset.getString("USERID"));
				model.setRoleId(rset.getString("ROLEID"));
				model.setCreateUser(rset.getString("CREATEUSER"));
				model.setCreateTime(rset.getTimestamp("CREATETIME"));
				model.setUpdateUser(rset.getString("UPDATEUSER"));
				model.setUpdateTime(rset.getTimestamp("UPDATETIME"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return model;
		}
	}

}
