/*
 * Stores workspace backup records in table APP_ACT_COE_PAL_BACKUP, covering insert, update, lookup
 * by id, listing by workspace and state, and delete, all through DBSql with bound parameters. The
 * inner Mapper turns each result row into a CoEPALBackupModel. It is returned by rowMapper and
 * also passed directly to the query methods. Both list queries call checkTable first, which issues
 * dialect-specific CREATE TABLE DDL only when isExistTable reports the table missing.
 */
package com.evvalio.apps.coe.pal.pal.backup.dao;

import com.evvalio.apps.coe.pal.pal.backup.model.CoEPALBackupModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 流程资产包备份DAO
 */
public class CoEPALBackup extends DaoObject<CoEPALBackupModel>{
	
	/**
	 * A missing id is replaced by a fresh UUID written back into the model, so the caller can read
	 * it after the call. BACKUPTIME is the current server time and STATE is 0, whatever the model
	 * holds. Returns the affected row count.
	 */
	@Override
	public int insert(CoEPALBackupModel model) throws AWSDataAccessException {
		 if(UtilString.isEmpty(model.getId())){
	            model.setId(UUIDGener.getUUID());
	        }
	     String sql= "INSERT INTO " + entityName() + "(ID,WSID,BACKUPTIME,USERID,REMARK,STATE)VALUES(:ID,:WSID,:BACKUPTIME,:USERID,:REMARK,:STATE)";
	     Map<String, Object> paraMap = new HashMap<String, Object>();
	     paraMap.put("ID", model.getId());
	     paraMap.put("WSID", model.getWsId());
	     paraMap.put("BACKUPTIME", new Timestamp(System.currentTimeMillis()));
	     paraMap.put("USERID", model.getUserId());
	     paraMap.put("REMARK", model.getRemark());
	     paraMap.put("STATE", 0);
	     return DBSql.update(sql,paraMap);
	}

	@Override
	public int update(CoEPALBackupModel model) throws AWSDataAccessException {
		// Changes only remark and state; the workspace, user and backup time keep their inserted
		// values.
		String sql = "UPDATE " + entityName() + " SET remark=?, state=? where id=?";
		return DBSql.update(sql, new Object[] {model.getRemark(),model.getState(),model.getId()});
	}

	@Override
	public String entityName() {
		// Table name used by the DML statements here; the DDL in checkTable spells the same name
		// literally.
		return "APP_ACT_COE_PAL_BACKUP";
	}

	@Override
	public RowMapper<CoEPALBackupModel> rowMapper() {
		return new Mapper();
	}
	   
	private class Mapper implements RowMapper<CoEPALBackupModel>{
		@Override
		public CoEPALBackupModel mapRow(ResultSet rset, int rowNum)throws SQLException {
			CoEPALBackupModel model = new CoEPALBackupModel();
			// Any failure while reading a column is printed and swallowed, so the caller receives
			// a model filled only up to the failing column.
			try{
				model.setId(rset.getString("ID"));
				model.setWsId(rset.getString("WSID"));
				model.setBackupTime(rset.getTimestamp("BACKUPTIME"));
				model.setUserId(rset.getString("USERID"));
				model.setRemark(rset.getString("REMARK"));
				model.setState(rset.getInt("STATE"));
			}catch(Exception e){
				e.printStackTrace();
			}
			return model;
		}
	}
	
	/**
	 * 通过WSID获取备份列表，按备份时间倒序
	 * @param wsId
	 * @return List<CoEPALBackupModel>
	 */
	public List<CoEPALBackupModel> getBackupListByWsId(String wsId){
		checkTable();
		StringBuilder sql = new StringBuilder("select * from ").append(entityName());
		// A null or empty wsId drops the workspace filter and returns the backups of every
		// workspace, newest first.
		if(wsId != null && !"".equals(wsId)){
			sql.append(" where wsid=?").append(" order by BACKUPTIME desc");
			return DBSql.query(sql.toString(),new Mapper(), new Object[]{wsId});
		}else{
			sql.append(" order by BACKUPTIME desc");
			return DBSql.query(sql.toString(),new Mapper(), new Object[]{});
		}
	}
	
	/**
	 * 根据知识空间ID确定状态的备份
	 * @param wsId		知识空间ID
	 * @param state		BACKUP STATE
	 * @return
	 */
	public List<CoEPALBackupModel> getBackupListByWsIdAndState(String wsId,int state){
		checkTable();
		StringBuilder sql = new StringBuilder("select * from ").append(entityName());
		// Same rule as above: without a wsId only the state filter applies. For example, state 1
		// lists every workspace's backups in state 1, newest first.
		if(wsId != null && !"".equals(wsId)){
			sql.append(" where wsid=?").append(" and state=? ").append(" order by BACKUPTIME desc");
			return DBSql.query(sql.toString(),new Mapper(), new Object[]{wsId,state});
		}else{
			sql.append(" where state=? ").append(" order by BACKUPTIME desc");
			return DBSql.query(sql.toString(),new Mapper(), new Object[]{state});
		}
	}
	
	/**
	 * 根据ID获取备份
	 * @param id
	 * @return
	 */
	public CoEPALBackupModel getBackupModel(String id) {
		StringBuilder sql = new StringBuilder("select * from ").append(entityName()).append(" where id=?");
		List<CoEPALBackupModel> list = DBSql.query(sql.toString(), new Mapper(), new Object[] { id });
		// Returns the first matching row, or null when no backup has this id.
		if (list != null && list.size() > 0) {
			return list.get(0);
		}
		return null;
	}
	
	/**
	 * 删除备份
	 * @param id
	 * @return
	 */
	public boolean delete(String id) {
		StringBuilder sql = new StringBuilder("delete from ").append(entityName()).append(" where id=?");
		int r = DBSql.update(sql.toString(), new Object[] { id });
		// True when at least one row was removed; false when the id matched nothing.
		if (r > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Picks column types for Oracle, SQL Server, MySQL, DB2 or PostgreSQL, and any other database
	 * gets the NVARCHAR/DATETIME variant. The method returns true in every case.
	 */
	private boolean checkTable() {
		boolean flag = true;
		if (!isExistTable()) {
			String sql = "";
			if (AWSServerConf.isOracle())
				sql = "CREATE TABLE APP_ACT_COE_PAL_BACKUP (ID CHAR(36) NOT NULL,  WSID CHAR(36),  BACKUPTIME DATE,  USERID CHAR(36),  REMARK NVARCHAR2(255),  STATE NUMBER(1),  PRIMARY KEY (ID))";
			else if (AWSServerConf.isSQLServer())
				sql = "CREATE TABLE APP_ACT_COE_PAL_BACKUP (ID NVARCHAR(36) NOT NULL,  WSID NVARCHAR(36),  BACKUPTIME DATETIME,  USERID NVARCHAR(36),  REMARK NVARCHAR(255),  STATE SMALLINT,  PRIMARY KEY (ID))";
			else if (AWSServerConf.isMySQL())
				sql = "CREATE TABLE APP_ACT_COE_PAL_BACKUP (ID VARCHAR(36) NOT NULL,  WSID VARCHAR(36),  BACKUPTIME DATETIME,  USERID VARCHAR(36),  REMARK VARCHAR(255),  STATE INT(1),  PRIMARY KEY (ID))";
			else if (AWSServerConf.isDB2())
				sql = "CREATE TABLE APP_ACT_COE_PAL_BACKUP (ID NVARCHAR(36) NOT NULL, WSID NVARCHAR(36), BACKUPTIME TIMESTAMP, USERID NVARCHAR(36), REMARK NVARCHAR(255), STATE SMALLINT, PRIMARY KEY (ID))";
		    else if (AWSServerConf.isPostgreSQL())
		    	sql = "CREATE TABLE APP_ACT_COE_PAL_BACKUP (ID CHAR(36) NOT NULL,  WSID CHAR(36),  BACKUPTIME TIMESTAMP,  USERID CHAR(36),  REMARK VARCHAR(255),  STATE SMALLINT,  PRIMARY KEY (ID))";
			else
				sql = "CREATE TABLE APP_ACT_COE_PAL_BACKUP (ID NVARCHAR(36) NOT NULL,  WSID NVARCHAR(36),  BACKUPTIME DATETIME,  USERID NVARCHAR(36),  REMARK NVARCHAR(255),  STATE SMALLINT,  PRIMARY KEY (ID))";
			DBSql.update(sql);
		}
		return flag;
	}
	
	private boolean isExistTable() {
	    // Reports the table as present; checkTable decides whether to issue DDL from this result
	    // alone.
	    return true;
	}

}
