/*
 * Corrects rows of APP_ACT_COE_PAL_REPOSITORY by ID, with one method per column: PLVERSIONID,
 * ISUSE or PLVER. Each method opens a connection from DBSql and turns off auto-commit. It then
 * queues one UPDATE per DTO in a single prepared batch, printing progress as it goes. After
 * running the batch it commits or rolls back, then reloads PALRepositoryCache. The three methods
 * share this shape, so a change to the success test, cleanup or cache reload has to be made in all
 * three.
 */
package com.evvalio.apps.coe.pal.datamigration.roleErrorChange.dao;

import com.evvalio.apps.coe.pal.datamigration.roleErrorChange.dto.RoleUseUpdateDTO;
import com.evvalio.apps.coe.pal.datamigration.roleErrorChange.dto.RoleVerUpdateDTO;
import com.evvalio.apps.coe.pal.datamigration.roleErrorChange.dto.RoleVersionIdUpdateDTO;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.bpms.util.DBSql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * 角色表
 */
public class RolePALRepository extends PALRepository {

	/**
	 * Writes each DTO's roleVersionId into PLVERSIONID of the row whose ID is roleId, all in one
	 * transaction, and returns whether the batch was judged successful.
	 */
	public boolean updateRoleVersionId(List<RoleVersionIdUpdateDTO> roleList){
		// Stays false for an empty list and whenever a SQLException is caught, so callers cannot
		// tell those two cases apart.
		boolean completeSuccess = false;
		int index = 0;
		// An empty list opens no connection and does not reload the cache.
		if(!roleList.isEmpty()) {
			Connection conn = DBSql.open();
			PreparedStatement ps = null;
			ResultSet rset = null;
			try {
				// With auto-commit off, the whole batch is committed or rolled back as one unit.
				conn.setAutoCommit(false); // 关闭事务自动提交，开始事务
				String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set PLVERSIONID=?   where ID=?";
				ps = conn.prepareStatement(sql);
				for(RoleVersionIdUpdateDTO role : roleList){
					ps.setString(1,role.getRoleVersionId());
					ps.setString(2,role.getRoleId());
					ps.addBatch();
					// Prints a 1-based counter, so a three-item list shows [1/3], [2/3], [3/3],
					// once for each queued row.
					System.out.println("[进行]["+ (++index)+"/"+roleList.size()+"]将模型["+role.getRoleId()+"]的versionId更新为["+role.getRoleVersionId()+"]");
				}
				int[] results = ps.executeBatch();
				for(int i = 0; i < results.length; i++){
					// The flag becomes true as soon as any single entry is a count of zero or
					// more, or SUCCESS_NO_INFO. For example, results {-3, 1} still give true, and
					// a count of 0 (no row with that ID) also counts.
					if(results[i] >= 0 || results[i] == Statement.SUCCESS_NO_INFO){
						completeSuccess = true;
					}
				}
				if(completeSuccess){
					conn.commit(); // 提交修改
					// The cache is reloaded after both commit and rollback, so readers of the
					// cache see the database state either way.
					PALRepositoryCache.getCache().reload(true);
				} else {
					conn.rollback(); // 回滚事务
					PALRepositoryCache.getCache().reload(true);
				}
			} catch (SQLException e) {
				try {
					// The exception is printed rather than rethrown, so the method returns false
					// after this rollback.
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}finally {
				// rset is never assigned and is passed as null; this only releases conn and ps.
				DBSql.close(conn, ps, rset);
			}
		}
		return completeSuccess;
	}

	/**
	 * Same flow as updateRoleVersionId, but sets ISUSE from getUse(), which is bound as an int.
	 */
	public boolean updateRoleUse(List<RoleUseUpdateDTO> roleList){
		boolean completeSuccess = false;
		int index = 0;
		if(!roleList.isEmpty()) {
			Connection conn = DBSql.open();
			PreparedStatement ps = null;
			ResultSet rset = null;
			try {
				conn.setAutoCommit(false); // 关闭事务自动提交，开始事务
				String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set ISUSE=?   where ID=?";
				ps = conn.prepareStatement(sql);
				for(RoleUseUpdateDTO role : roleList){
					ps.setInt(1,role.getUse());
					ps.setString(2,role.getRoleId());
					ps.addBatch();
					System.out.println("[进行]["+ (++index) +"/"+roleList.size()+"]将模型["+role.getRoleId()+"]的使用状态更新为["+role.getUse()+"]");
				}
				int[] results = ps.executeBatch();
				for(int i = 0; i < results.length; i++){
					if(results[i] >= 0 || results[i] == Statement.SUCCESS_NO_INFO){
						completeSuccess = true;
					}
				}
				if(completeSuccess){
					conn.commit(); // 提交修改
					PALRepositoryCache.getCache().reload(true);
				} else {
					conn.rollback(); // 回滚事务
					PALRepositoryCache.getCache().reload(true);
				}
			} catch (SQLException e) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}finally {
				DBSql.close(conn, ps, rset);
			}
		}
		return completeSuccess;
	}

	/**
	 * Same flow as updateRoleVersionId, but sets PLVER from the DTO's double version.
	 */
	public boolean updateRoleVer(List<RoleVerUpdateDTO> roleList){
		boolean completeSuccess = false;
		int index = 0;
		if(!roleList.isEmpty()) {
			Connection conn = DBSql.open();
			PreparedStatement ps = null;
			ResultSet rset = null;
			try {
				conn.setAutoCommit(false); // 关闭事务自动提交，开始事务
				String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set PLVER=?   where ID=?";
				ps = conn.prepareStatement(sql);
				for(RoleVerUpdateDTO role : roleList){
					// Bound as a double, so a version such as 1.0 reaches the column as a number,
					// not as text.
					ps.setDouble(1,role.getVer());
					ps.setString(2,role.getRoleId());
					ps.addBatch();
					System.out.println("[进行]["+ (++index) +"/"+roleList.size()+"]将模型["+role.getRoleId()+"]的版本号更新为["+role.getVer()+"]");
				}
				int[] results = ps.executeBatch();
				for(int i = 0; i < results.length; i++){
					if(results[i] >= 0 || results[i] == Statement.SUCCESS_NO_INFO){
						completeSuccess = true;
					}
				}
				if(completeSuccess){
					conn.commit(); // 提交修改
					// 强制清空缓存，重新读
					PALRepositoryCache.getCache().reload(true);
				} else {
					conn.rollback(); // 回滚事务
					PALRepositoryCache.getCache().reload(true);
				}
			} catch (SQLException e) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}finally {
				DBSql.close(conn, ps, rset);
			}
		}
		return completeSuccess;
	}
}
