/*
 * Reads and writes the system-name rows of one table, each holding an ID, a name and a default
 * flag stored as 1 or 0. Every query goes through SystemNameMapper, which turns a row back into a
 * model with the flag as a boolean. When a model is marked default, create and update first clear
 * ISDEFAULT on every row and then write that model's row, so it is left as the only default.
 */
package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.apps.coe.pal.pal.repository.model.CoeProcessLevelSystemNameModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * 流程所属系统名称Dao(表APP_ACT_COE_PAL_SYSTEMNAME)
 */
public class CoeProcessLevelSystemName {

	private static final String ENTITY_NAME = "APP_ACT_COE_PAL_SYSTEMNAME";

	/**
	 * Returns all rows sorted alphabetically by SYSTEMNAME.
	 */
	public List<CoeProcessLevelSystemNameModel> getCoeProcessLevelSystemName() {
		return DBSql.query("SELECT * FROM " + ENTITY_NAME + " ORDER BY SYSTEMNAME", new SystemNameMapper());
	}

	public CoeProcessLevelSystemNameModel getInstance(String uuid) {
		List<CoeProcessLevelSystemNameModel> list = DBSql.query("SELECT * FROM " + ENTITY_NAME + " WHERE ID=?", new SystemNameMapper(), uuid);
		// Returns null when no row has this ID; if several rows matched, only the first is used.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 新增;设为默认时其他系统名称取消默认
	 */
	public int create(CoeProcessLevelSystemNameModel model) throws SQLException {
		// A caller-supplied ID is kept. Only an empty one is replaced, and the new UUID is written
		// back into the model so the caller sees it.
		if (UtilString.isEmpty(model.getUUId())) {
			model.setUUId(UUIDGener.getUUID());
		}
		if (model.isDefault()) {
			// Clearing the flag on all rows before the insert leaves the new row as the only
			// default. A non-default model leaves existing defaults untouched.
			DBSql.update("UPDATE " + ENTITY_NAME + " SET ISDEFAULT=0");
		}
		return DBSql.update("INSERT INTO " + ENTITY_NAME + "(ID,SYSTEMNAME,ISDEFAULT) VALUES(?,?,?)", model.getUUId(), model.getName(), model.isDefault() ? 1 : 0);
	}

	public int update(CoeProcessLevelSystemNameModel model) {
		// Same reset as in create. The row being edited is cleared too, and the next statement
		// sets its flag again.
		if (model.isDefault()) {
			DBSql.update("UPDATE " + ENTITY_NAME + " SET ISDEFAULT=0");
		}
		// Matches by ID, so it returns 0 when no row has the model's ID.
		return DBSql.update("UPDATE " + ENTITY_NAME + " SET SYSTEMNAME=?, ISDEFAULT=? WHERE ID=?", model.getName(), model.isDefault() ? 1 : 0, model.getUUId());
	}

	/**
	 * 删除,成功返回"1",否则"-1"
	 */
	public String removeSysatemName(String uuid) {
		// Any count above zero gives "1". Zero deleted rows, for example an unknown ID, give "-1".
		return DBSql.update("DELETE FROM " + ENTITY_NAME + " WHERE ID=?", uuid) > 0 ? "1" : "-1";
	}

	private static class SystemNameMapper implements RowMapper<CoeProcessLevelSystemNameModel> {
		@Override
		public CoeProcessLevelSystemNameModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			CoeProcessLevelSystemNameModel model = new CoeProcessLevelSystemNameModel();
			model.setUUId(rs.getString("ID"));
			model.setName(rs.getString("SYSTEMNAME"));
			// Any ISDEFAULT value other than 1 becomes false, including SQL NULL, which getInt
			// reads as 0.
			model.setDefault(rs.getInt("ISDEFAULT") == 1);
			return model;
		}
	}
}
