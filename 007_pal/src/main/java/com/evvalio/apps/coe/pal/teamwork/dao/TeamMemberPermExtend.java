/*
 * Maps rows of the APP_ACT_COE_TEAMMBR_PERM_EXT table (ID, BINDID, RESOURCEID) to
 * TeamMemberPermExtendModel and back through the DaoObject base. insert and update each run one
 * DBSql.update and return its affected-row count. rowMapper() supplies the Mapper that turns each
 * result row into a model. Unlike TeamPerm, no cache is kept in step here.
 */
package com.evvalio.apps.coe.pal.teamwork.dao;

import com.evvalio.apps.coe.pal.teamwork.model.TeamMemberPermExtendModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 小组成员权限的资源（APP_ACT_COE_TEAMMBR_PERM_EXT）的数据访问对象
 */
public final class TeamMemberPermExtend extends DaoObject<TeamMemberPermExtendModel> {

	@Override
	public int insert(TeamMemberPermExtendModel model) throws AWSDataAccessException {
		// An id that is null or empty (per UtilString.isEmpty) is replaced by a fresh UUID and set
		// on the model before the insert, so the caller can read back the id that was stored.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		return DBSql.update("INSERT INTO " + entityName() + "(ID,BINDID,RESOURCEID) VALUES(?,?,?)", model.getId(), model.getBindId(), model.getResourceId());
	}

	@Override
	public int update(TeamMemberPermExtendModel model) throws AWSDataAccessException {
		// Only BINDID and RESOURCEID are rewritten; when no row has this ID nothing changes and
		// the returned count is 0.
		return DBSql.update("UPDATE " + entityName() + " SET BINDID=?,RESOURCEID=? WHERE ID=?", model.getBindId(), model.getResourceId(), model.getId());
	}

	@Override
	public String entityName() {
		return "APP_ACT_COE_TEAMMBR_PERM_EXT";
	}

	@Override
	public RowMapper<TeamMemberPermExtendModel> rowMapper() {
		return new Mapper();
	}

	private class Mapper implements RowMapper<TeamMemberPermExtendModel> {
		public TeamMemberPermExtendModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			TeamMemberPermExtendModel model = new TeamMemberPermExtendModel();
			model.setId(rset.getString("ID"));
			model.setBindId(rset.getString("BINDID"));
			model.setResourceId(rset.getString("RESOURCEID"));
			return model;
		}
	}
}
