/*
 * Data access for report tasks in APP_ACT_COE_PAL_OUTPUT_TASK, mapping rows to OutputTaskModel
 * through the inner Mapper. Inserts get a UUID when the model has none, updates rewrite every
 * column except ID and CREATETIME, and values are bound as parameters. Listing and counting share
 * one WHERE builder, so a page of rows and its total use the same filter.
 */
package com.evvalio.apps.coe.pal.pal.output.dao;

import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 报告生成任务（APP_ACT_COE_PAL_OUTPUT_TASK）的数据访问对象
 */
public class OutputTask extends DaoObject<OutputTaskModel> {

	@Override
	public int insert(OutputTaskModel model) throws AWSDataAccessException {
		// An empty ID is replaced in the model itself, so the caller can read the generated ID
		// after insert.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		return DBSql.update("INSERT INTO " + entityName() + "(ID,WSID,TEAMID,USERID,PROFILEID,TASKNAME,LANG,TASKSTATE,CREATETIME,BEGINTIME,ENDTIME,ISDISPLAY)"
				+ " VALUES(?,?,?,?,?,?,?,?,?,?,?,?)", model.getId(), model.getWsId(), model.getTeamId(), model.getUserId(), model.getProfileId(),
				model.getTaskName(), model.getLang(), model.getTaskState(), model.getCreateTime(), model.getBeginTime(), model.getEndTime(), model.getIsDisplay());
	}

	@Override
	public int update(OutputTaskModel model) throws AWSDataAccessException {
		// CREATETIME is left out, so a task keeps its original creation time across state changes.
		return DBSql.update("UPDATE " + entityName() + " SET WSID=?,TEAMID=?,USERID=?,PROFILEID=?,TASKNAME=?,LANG=?,TASKSTATE=?,BEGINTIME=?,ENDTIME=?,ISDISPLAY=? WHERE ID=?",
				model.getWsId(), model.getTeamId(), model.getUserId(), model.getProfileId(), model.getTaskName(), model.getLang(), model.getTaskState(),
				model.getBeginTime(), model.getEndTime(), model.getIsDisplay(), model.getId());
	}

	public OutputTaskModel queryById(String id) {
		return getTaskReportById(id);
	}

	public OutputTaskModel getTaskReportById(String id) {
		if (UtilString.isEmpty(id)) {
			return null;
		}
		List<OutputTaskModel> list = DBSql.query("SELECT * FROM " + entityName() + " WHERE ID=?", rowMapper(), id);
		// No row gives null; if several rows matched, the first one returned is used.
		return list.isEmpty() ? null : list.get(0);
	}

	public boolean delete(String id, String wsId) {
		// Matching on WSID as well means an ID from another workspace deletes nothing and returns
		// false.
		return DBSql.update("DELETE FROM " + entityName() + " WHERE ID=? AND WSID=?", id, wsId) > 0;
	}

	/**
	 * 不在报告列表中显示（如发布时自动生成的手册）
	 */
	public int updateIsDisplayStatus(String id) {
		return DBSql.update("UPDATE " + entityName() + " SET ISDISPLAY=0 WHERE ID=?", id);
	}

	/**
	 * 资产库（及小组）中显示的任务，data非空时为任务名含data或属于profileIds（'a','b'）中的生成器
	 */
	public List<OutputTaskModel> getTaskToList(int start, int limit, String wsId, String teamId, String data, String profileIds) {
		List<Object> params = new ArrayList<Object>();
		// Newest tasks come first, and pagination is applied over that order.
		String sql = "SELECT * FROM " + entityName() + where(wsId, teamId, data, profileIds, params) + " ORDER BY CREATETIME DESC";
		// A limit of 0 or less returns every matching row without paging.
		if (limit > 0) {
			sql = SQLPagination.getPaginitionSQL(sql, start, limit);
		}
		return DBSql.query(sql, rowMapper(), params.toArray());
	}

	public int getCount(String wsId, String teamId, String data, String profileIds) {
		List<Object> params = new ArrayList<Object>();
		return DBSql.getInt("SELECT COUNT(*) FROM " + entityName() + where(wsId, teamId, data, profileIds, params), params.toArray());
	}

	private String where(String wsId, String teamId, String data, String profileIds, List<Object> params) {
		// Hidden tasks (ISDISPLAY 0) never appear, and the workspace filter is always present.
		StringBuilder sql = new StringBuilder(" WHERE ISDISPLAY=1 AND WSID=?");
		params.add(wsId);
		if (!UtilString.isEmpty(teamId)) {
			sql.append(" AND TEAMID=?");
			params.add(teamId);
		}
		if (!UtilString.isEmpty(data)) {
			// Example: data "plan" with profileIds "'a','b'" gives (TASKNAME LIKE ? OR PROFILEID=?
			// OR PROFILEID=?) bound to %plan%, a and b, so a task matches by name or by generator;
			// without data, profileIds is ignored.
			sql.append(" AND (TASKNAME LIKE ?");
			params.add("%" + data + "%");
			if (!UtilString.isEmpty(profileIds)) {
				for (String profileId : profileIds.split(",")) {
					profileId = profileId.trim();
					// Surrounding single quotes are stripped so 'a' binds as a; a lone quote or an
					// unquoted ID is bound as given.
					if (profileId.length() >= 2 && profileId.startsWith("'") && profileId.endsWith("'")) {
						profileId = profileId.substring(1, profileId.length() - 1);
					}
					sql.append(" OR PROFILEID=?");
					params.add(profileId);
				}
			}
			sql.append(")");
		}
		return sql.toString();
	}

	@Override
	public String entityName() {
		return "APP_ACT_COE_PAL_OUTPUT_TASK";
	}

	@Override
	public RowMapper<OutputTaskModel> rowMapper() {
		return new Mapper();
	}

	/**
	 * Columns are read by name, so the column order of SELECT * does not matter.
	 */
	private class Mapper implements RowMapper<OutputTaskModel> {
		public OutputTaskModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			OutputTaskModel model = new OutputTaskModel();
			model.setId(rs.getString("ID"));
			model.setWsId(rs.getString("WSID"));
			model.setTeamId(rs.getString("TEAMID"));
			model.setUserId(rs.getString("USERID"));
			model.setProfileId(rs.getString("PROFILEID"));
			model.setTaskName(rs.getString("TASKNAME"));
			model.setLang(rs.getString("LANG"));
			model.setTaskState(rs.getInt("TASKSTATE"));
			model.setCreateTime(rs.getTimestamp("CREATETIME"));
			model.setBeginTime(rs.getTimestamp("BEGINTIME"));
			model.setEndTime(rs.getTimestamp("ENDTIME"));
			model.setIsDisplay(rs.getInt("ISDISPLAY"));
			return model;
		}
	}
}
