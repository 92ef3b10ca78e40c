/*
 * Stores team roles in APP_ACT_COE_PAL_COOP_ROLE, each with a role type, permission strings for
 * application, action and data, and an ISUSER flag. Roles are added one at a time through insert,
 * which builds its SQL from a column map, or in one transaction through batchInsert; update
 * rewrites a role's editable fields by ID. Lookups find roles by ID, team, type or name, or by the
 * user holding them through a join with the member table. Deleting roles leaves membership rows in
 * place; CoeCooperationMemberDao removes those separately.
 */
package com.evvalio.apps.coe.pal.cooperation.dao;

import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationRoleModel;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 协作模式-团队角色管理的数据模型: 角色和团队是一对多的关系，角色和用户是多对多的关系
 *
 */
public class CoeCooperationRoleDao extends DaoObject<CoeCooperationRoleModel>{

	@Override
	public int insert(CoeCooperationRoleModel model) throws AWSDataAccessException {
		// A null model writes nothing and reports 0 rows. A missing ID is generated and written
		// back to the model, but unlike batchInsert, no timestamps are defaulted here.
		if(model == null) {
			return 0;
		}
		Connection conn = DBSql.open();
		int r = 0;
        if(UtilString.isEmpty(model.getId())){
        	model.setId(UUIDGener.getUUID());
        }
		// The map keys are the column names: DBSql.getInsertStatement builds the INSERT from them,
		// and the same map is then passed as the values.
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID",model.getId());
		paraMap.put("TEAMID",model.getTeamId());
		paraMap.put("ROLENAME",model.getRoleName());
		paraMap.put("ROLEDESC",model.getRoleDesc());
		paraMap.put("ROLETYPE",model.getRoleType());
		paraMap.put("APPPERM",model.getAppPerm());
		paraMap.put("ACTIONPERM",model.getActionPerm());
		paraMap.put("DATAPERM",model.getDataPerm());
		paraMap.put("CREATEUSER",model.getCreateUser());
		paraMap.put("CREATETIME",model.getCreateTime());
		paraMap.put("UPDATEUSER",model.getUpdateUser());
		paraMap.put("UPDATETIME",model.getUpdateTime());
		paraMap.put("ISUSER",model.getIsUser());
		String sql = DBSql.getInsertStatement(entityName(), paraMap); 
		try {
			r = DBSql.update(conn,sql,paraMap); 
		} finally {
			// The connection is closed whether or not the update succeeds.
			DBSql.close(conn);
		}
		return r;
	}

	@Override
	public int update(CoeCooperationRoleModel model) throws AWSDataAccessException {
		// TEAMID, ISUSER and the create fields are not in the SET list, so update cannot move a
		// role to another team or change its user flag. The parameter array must follow the
		// placeholder order, where UPDATETIME comes before UPDATEUSER.
		String updateSql = new StringBuilder().append("UPDATE ")
				.append(this.entityName()).append(" SET ").append("ROLENAME")
				.append("=?, ").append("ROLEDESC").append("=?, ").append("ROLETYPE")
				.append("=?, ").append("APPPERM").append("=?, ")
				.append("ACTIONPERM").append("=?, ").append("DATAPERM")
				.append("=?, ").append("UPDATETIME").append("=?, ").append("UPDATEUSER")
				.append("=? WHERE ").append("ID").append("=? ").toString();
		return DBSql.update(updateSql, new Object[]{model.getRoleName(), model.getRoleDesc(),
				model.getRoleType(), model.getAppPerm(), model.getActionPerm(), model.getDataPerm(), model.getUpdateTime(), model.getUpdateUser(), model.getId()});
	}

	@Override
	public String entityName() {
		return "APP_ACT_COE_PAL_COOP_ROLE";
	}

	@Override
	public RowMapper<CoeCooperationRoleModel> rowMapper() {
		return new Mapper();
	}

	
	public CoeCooperationRoleModel getInstance(String roleId) {
        String sql = "SELECT * FROM " + this.entityName() + " WHERE ID = ?";
        return DBSql.getObject(sql, rowMapper(), new Object[]{roleId});
	}
	
	/**
	 *批量插入
	 * @param list
	 * @return
	 * @throws AWSDataAccessException
	 */
	public boolean batchInsert(List<CoeCooperationRoleModel> list) throws AWSDataAccessException {
		// Uses the same all-or-nothing pattern as the member batch insert: auto-commit off, IDs
		// and missing timestamps filled into the caller's models, rollback and false on
		// SQLException, and the connection closed in finally.
		if(list == null || list.size() == 0) {
			return false;
		}
		Connection conn = DBSql.open();
		PreparedStatement prest = null ;
		try { 
			conn.setAutoCommit(false);
			StringBuilder sql = new StringBuilder()
					.append("INSERT INTO ").append(entityName()).append("(")
					.append("ID").append(",")
					.append("TEAMID").append(",")
					.append("ROLENAME").append(",")
					.append("ROLEDESC").append(",")
					.append("ROLETYPE").append(",")
					.append("APPPERM").append(",")
					.append("ACTIONPERM").append(",")
					.append("DATAPERM").append(",")
					.append("CREATEUSER").append(",")
					.append("CREATETIME").append(",")
					.append("UPDATEUSER").append(",")
					.append("UPDATETIME").append(",")
					.append("ISUSER").append(")")
					.append(" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");
			prest = conn.prepareStatement(sql.toString(),ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_READ_ONLY);
			for(CoeCooperationRoleModel model : list) {
				if(UtilString.isEmpty(model.getId())) {
					model.setId(UUIDGener.getUUID());
				}
				Timestamp nowTime = new Timestamp(System.currentTimeMillis());
				if(model.getCreateTime() == null) {
					model.setCreateTime(nowTime);
				}
				if(model.getUpdateTime() == null) {
					model.setUpdateTime(nowTime);
				}
				prest.setString(1, model.getId());
				prest.setString(2, model.getTeamId());
				prest.setString(3, model.getRoleName());
				prest.setString(4, model.getRoleDesc());
				// Role type and ISUSER are bound as ints, and the thirteen parameters follow the
				// order of the column list above.
				prest.setInt(5, model.getRoleType());
				prest.setString(6, model.getAppPerm());
				prest.setString(7, model.getActionPerm());
				prest.setString(8, model.getDataPerm());
				prest.setString(9, model.getCreateUser());
				prest.setTimestamp(10, model.getCreateTime());
				prest.setString(11, model.getUpdateUser());
				prest.setTimestamp(12, model.getUpdateTime());
				prest.setInt(13, model.getIsUser());
				prest.addBatch();
			}
			prest.executeBatch();
			conn.commit();
			return true;
		} catch (SQLException e) {
			try {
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
	
	/**
	 * 根据角色类型和团队编号，获取对应的角色信息
	 * @return
	 */
	public List<CoeCooperationRoleModel> getCooperationRoleByType(String teamId, int roleType){
		// Here roleType is bound as an int, whereas
		// CoeCooperationMemberDao.getCooperationAdminUsers passes its role type as a string.
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM ").append(this.entityName()).append(" WHERE ").append("TEAMID")
		.append(" =? AND ").append("ROLETYPE").append(" =?");
		return DBSql.query(sb.toString(), rowMapper(), new Object[] {teamId, roleType});
	}
	
	/**
	 * 根据团队编号，获取对应的角色信息
	 * @param teamId
	 * @return
	 */
	public List<CoeCooperationRoleModel> getCooperationRoleByTeam(String teamId){
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM ").append(this.entityName()).append(" WHERE ").append("TEAMID");
		sb.append(" =?");
		return DBSql.query(sb.toString(), rowMapper(), new Object[] {teamId});
	}
	
	/**
	 * 根据人员编号，获取对应的角色信息
	 * @return
	 */
	public CoeCooperationRoleModel getCooperationRoleByUser(String teamId, String userId){
		// Matching on both team and role ID finds only the role the user holds in this team, and
		// getObject returns it as a single model.
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT r.* FROM ").append(this.entityName()).append(" r, ");
		sb.append("APP_ACT_COE_PAL_COOP_MEMBER").append(" m WHERE r.").append("TEAMID").append(" =? AND r.");
		sb.append("TEAMID").append(" = m.").append("TEAMID").append(" AND r.").append("ID").append("= m.").append("ROLEID");
		sb.append(" AND m.").append("USERID").append("=?");
		return DBSql.getObject(sb.toString(), rowMapper(), new Object[] {teamId,userId});
	}
	
	/**
	 * 根据团队ID，清除该应用下所有角色的数据
	 * @param teamId
	 * @throws AWSDataAccessException
	 */
	public void removeByTeam(String teamId) throws AWSDataAccessException{
		String sql = new StringBuilder().append("DELETE FROM ").append(entityName()).append(" WHERE ").append("TEAMID").append("=?").toString();
		DBSql.update(sql,new Object[] { teamId});
	}

	/**
	 * Deletes only the role row; the members still pointing to it can be deleted with
	 * CoeCooperationMemberDao.remove(teamId, roleId).
	 */
	public void remove(String teamId, String roleId) throws AWSDataAccessException{
		String sql = new StringBuilder().append("DELETE FROM ").append(entityName()).append(" WHERE ").append("TEAMID").append("=? AND ").append("ID").append("=?").toString();
		DBSql.update(sql,new Object[] {teamId, roleId});
	} 
	
	public List<CoeCooperationRoleModel> getAllInstance() {
		// Loads every role of every team, with no filter.
		return DBSql.query("SELECT * FROM " + this.entityName(), rowMapper());
	}

	/**
	 * 获取小组中用户级隐藏角色（ISUSER=1，角色名称为用户ID），不存在返回null
	 */
	public CoeCooperationRoleModel getCooperationHideRoleByRoleName(String teamId, String roleName) {
		// Only rows with ISUSER = 1 match, so an ordinary role with the same name is never
		// returned.
		String sql = "SELECT * FROM " + this.entityName() + " WHERE TEAMID = ? AND ROLENAME = ? AND ISUSER = 1";
		return DBSql.getObject(sql, rowMapper(), new Object[] {teamId, roleName});
	}

	public void removeAll() throws AWSDataAccessException{
		String sql = "DELETE FROM " + this.entityName();
		DBSql.update(sql);
	}

	/**
	 * 内部类
	 */
	private class Mapper implements RowMapper<CoeCooperationRoleModel> {
		/**
		 * As in the member mapper, a read error is printed and a partly filled model is returned.
		 * getInt gives 0 for a NULL ROLETYPE or ISUSER, which reads as the manager type or as a
		 * non-user role.
		 */
		public CoeCooperationRoleModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			CoeCooperationRoleModel model = new CoeCooperationRoleModel();
			try {
				model.setId(rset.getString("ID"));
				model.setTeamId(rset.getString("TEAMID"));
				model.setRoleName(rset.getString("ROLENAME"));
				model.setRoleDesc(rset.getString("ROLEDESC"));
				model.setRoleType(rset.getInt("ROLETYPE"));
				model.setAppPerm(rset.getString("APPPERM"));
				model.setActionPerm(rset.getString("ACTIONPERM"));
				model.setDataPerm(rset.getString("DATAPERM"));
				model.setCreateUser(rset.getString("CREATEUSER"));
				model.setCreateTime(rset.getTimestamp("CREATETIME"));
				model.setUpdateUser(rset.getString("UPDATEUSER"));
				model.setUpdateTime(rset.getTimestamp("UPDATETIME"));
				model.setIsUser(rset.getInt("ISUSER"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return model;
		}
	}

}
