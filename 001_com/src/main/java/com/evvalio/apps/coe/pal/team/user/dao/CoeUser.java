/*
 * Data access for the user table, where each row links an account to an ISADMIN flag. Writes go
 * straight through DBSql with the table name from entityName, and reads map rows with the inner
 * Mapper. The access and admin checks all find a user through getInstanceByUserId, which uses the
 * first row returned for an account.
 */
package com.evvalio.apps.coe.pal.team.user.dao;

import com.evvalio.apps.coe.pal.team.user.model.CoeUserModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PAL用户（APP_ACT_COE_USER）的数据访问对象；ISADMIN=1为PAL管理员
 */
public class CoeUser extends DaoObject<PlatformMetaModelBean> {

	public int create(PlatformMetaModelBean obj) throws SQLException {
		CoeUserModel model = (CoeUserModel) obj;
		// An id is generated only when the model has none, so an id supplied by the caller is
		// kept.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		return DBSql.update("INSERT INTO " + entityName() + "(ID,USERID,ISADMIN) VALUES(?,?,?)", model.getId(), model.getUserId(), model.getIsAdmin());
	}

	@Override
	public int insert(PlatformMetaModelBean obj) {
		// Unlike create, insert reports a SQL failure as 0 rows after printing the stack trace,
		// instead of throwing.
		try {
			return create(obj);
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public int update(PlatformMetaModelBean obj) {
		CoeUserModel model = (CoeUserModel) obj;
		// Rows are matched by ID, so a model whose id was never set updates no row.
		return DBSql.update("UPDATE " + entityName() + " SET USERID=?,ISADMIN=? WHERE ID=?", model.getUserId(), model.getIsAdmin(), model.getId());
	}

	/**
	 * 按用户账户删除
	 */
	public int delete(List<String> userIds) throws SQLException {
		int r = 0;
		// One DELETE runs per account and the result sums affected rows, so an account with two
		// rows counts 2 and an empty list returns 0.
		for (String userId : userIds) {
			r += DBSql.update("DELETE FROM " + entityName() + " WHERE USERID=?", userId);
		}
		return r;
	}

	public int deleteAll() {
		return DBSql.update("DELETE FROM " + entityName());
	}

	/**
	 * 添加用户，isAdmin为"1"时是管理员
	 */
	public void createUser(List<String> userIds, String isAdmin) throws SQLException {
		// Only the exact string "1" creates admins; null, "true" or "0" all create plain users.
		batchInsert(userIds, "1".equals(isAdmin));
	}

	public void batchInsert(List<String> userIds, boolean isAdmin) {
		for (String userId : userIds) {
			// Each account is inserted as a new row with a fresh UUID; this method does not look
			// for a row the account already has.
			DBSql.update("INSERT INTO " + entityName() + "(ID,USERID,ISADMIN) VALUES(?,?,?)", UUIDGener.getUUID(), userId, isAdmin ? 1 : 0);
		}
	}

	/**
	 * 全部用户，按序号（0起）为key
	 */
	public Map getInstance(String orderBy) {
		Map<Integer, CoeUserModel> map = new HashMap<Integer, CoeUserModel>();
		List<CoeUserModel> list = getCoeUsers();
		// Users keep the ID order from getCoeUsers and are keyed by position, e.g. three rows give
		// keys 0, 1 and 2.
		for (int i = 0; i < list.size(); i++) {
			map.put(i, list.get(i));
		}
		return map;
	}

	public PlatformMetaModelBean getInstanceByUserId(String userId) {
		List<CoeUserModel> list = DBSql.query("SELECT * FROM " + entityName() + " WHERE USERID=?", new Mapper(), userId);
		// Returns null, not an empty model, when the account has no row; when there are several
		// rows, the first one returned is used.
		return list.isEmpty() ? null : list.get(0);
	}

	public List<CoeUserModel> getCoeUsers() {
		return DBSql.query("SELECT * FROM " + entityName() + " ORDER BY ID", new Mapper());
	}

	public List<CoeUserModel> getCoeUsers(List<String> userIds) throws SQLException {
		List<CoeUserModel> list = new ArrayList<CoeUserModel>();
		// Accounts without a row are skipped, so the result can be shorter than userIds while
		// keeping their order.
		for (String userId : userIds) {
			CoeUserModel model = (CoeUserModel) getInstanceByUserId(userId);
			if (model != null) {
				list.add(model);
			}
		}
		return list;
	}

	/**
	 * 是否为PAL用户
	 */
	public boolean validateIsAccessCOE(String userId) {
		return getInstanceByUserId(userId) != null;
	}

	/**
	 * 是否为PAL管理员
	 */
	public boolean isCoEManager(String userId) {
		CoeUserModel model = (CoeUserModel) getInstanceByUserId(userId);
		// A user is an admin only when a row exists and ISADMIN is exactly 1; a missing row gives
		// false.
		return model != null && model.getIsAdmin() == 1;
	}

	/**
	 * 是否有PAL管理（控制台）权限
	 */
	public boolean isAc(UserContext uc, int type) {
		// Console access is decided through isCoEManager, so it follows the user's admin flag in
		// this table.
		return isCoEManager(uc.getUID());
	}

	@Override
	public String entityName() {
		return CoeUserModel.DATABASE_ENTITY;
	}

	@Override
	public RowMapper<PlatformMetaModelBean> rowMapper() {
		// The typed Mapper is adapted to the RowMapper of the wider bean type that the base class
		// expects by delegating each row to it.
		return (rs, n) -> new Mapper().mapRow(rs, n);
	}

	private class Mapper implements RowMapper<CoeUserModel> {
		public CoeUserModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			CoeUserModel model = new CoeUserModel();
			model.setId(rs.getString(CoeUserModel.FIELD_ID));
			model.setUserId(rs.getString(CoeUserModel.FIELD_USER_ID));
			model.setIsAdmin(rs.getInt(CoeUserModel.FIELD_IS_ADMIN));
			// userAccount is filled from the same column as userId, so both hold the same value
			// after mapping.
			model.setUserAccount(rs.getString(CoeUserModel.FIELD_USER_ID));
			return model;
		}
	}
}
