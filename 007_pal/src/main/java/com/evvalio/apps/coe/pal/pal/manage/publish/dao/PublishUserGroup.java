/*
 * Stores portal user groups and keeps PublishUserGroupCache in step. Insert, update and delete
 * each touch the cache only after the database reports at least one changed row. Reads go through
 * the inner Mapper and return either all groups in a list of workspaces or the distinct category
 * names in use.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.dao;

import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishUserGroupCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishUserGroupModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布门户用户小组的数据访问对象，写库后同步PublishUserGroupCache
 */
public final class PublishUserGroup extends DaoObject<PublishUserGroupModel> {

	@Override
	public int insert(PublishUserGroupModel model) throws AWSDataAccessException {
		// The generated id is set on the model before both the insert and the cache put, so both
		// use it.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		String sql = "INSERT INTO " + entityName() + "(ID,WSID,GROUPCODE,CATEGORY,GROUPNAME,GROUPDESC,CREATEUSER,CREATEDATE)"
				+ "VALUES(:ID,:WSID,:GROUPCODE,:CATEGORY,:GROUPNAME,:GROUPDESC,:CREATEUSER,:CREATEDATE)";
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", model.getId());
		paraMap.put("WSID", model.getWsId());
		paraMap.put("GROUPCODE", model.getGroupCode());
		paraMap.put("CATEGORY", model.getCategory());
		paraMap.put("GROUPNAME", model.getGroupName());
		paraMap.put("GROUPDESC", model.getGroupDesc());
		paraMap.put("CREATEUSER", model.getCreateUser());
		paraMap.put("CREATEDATE", model.getCreateDate());
		int r = DBSql.update(sql, paraMap);
		if (r > 0) {
			PublishUserGroupCache.putModel(model);
		}
		return r;
	}

	@Override
	public int update(PublishUserGroupModel model) throws AWSDataAccessException {
		// Only these five columns are written, so CREATEUSER and CREATEDATE keep their stored
		// values, while the cache receives the whole passed model including its creation fields.
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("WSID", model.getWsId());
		fields.put("GROUPCODE", model.getGroupCode());
		fields.put("CATEGORY", model.getCategory());
		fields.put("GROUPNAME", model.getGroupName());
		fields.put("GROUPDESC", model.getGroupDesc());
		// Delegates to the inherited overload that is keyed by the model's id.
		int r = update(model.getId(), fields);
		if (r > 0) {
			PublishUserGroupCache.putModel(model);
		}
		return r;
	}

	@Override
	public int delete(Object id) throws AWSDataAccessException {
		int r = super.delete(id);
		if (r > 0) {
			// The id is cast to String for the cache removal, so callers pass the String id used
			// at insert.
			PublishUserGroupCache.removeById((String) id);
		}
		return r;
	}

	/**
	 * 工作空间集合下的所有用户小组
	 */
	public List<PublishUserGroupModel> getPublishUserGroupList(List<String> wsIds) {
		// Null or empty input returns a new empty list without a query, since an IN list needs at
		// least one value.
		if (wsIds == null || wsIds.isEmpty()) {
			return new ArrayList<PublishUserGroupModel>();
		}
		StringBuilder sql = new StringBuilder("SELECT * FROM " + entityName() + " WHERE WSID IN (");
		// Builds one placeholder per id; for example, three ids give IN (?,?,?), matching the bind
		// array from toArray.
		for (int i = 0; i < wsIds.size(); i++) {
			sql.append(i == 0 ? "?" : ",?");
		}
		sql.append(")");
		return DBSql.query(sql.toString(), rowMapper(), wsIds.toArray());
	}

	/**
	 * 已用的分类名称
	 */
	public List<String> getCategoryList() {
		// NULL categories are excluded, and DISTINCT with ORDER BY yields each used name once in
		// sorted order.
		return DBSql.query("SELECT DISTINCT CATEGORY FROM " + entityName() + " WHERE CATEGORY IS NOT NULL ORDER BY CATEGORY",
				(rs, n) -> rs.getString("CATEGORY"));
	}

	@Override
	public String entityName() {
		return "APP_ACT_COE_PAL_USERGRP";
	}

	@Override
	public RowMapper<PublishUserGroupModel> rowMapper() {
		return new Mapper();
	}

	private class Mapper implements RowMapper<PublishUserGroupModel> {
		public PublishUserGroupModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			PublishUserGroupModel model = new PublishUserGroupModel();
			model.setId(rset.getString("ID"));
			model.setWsId(rset.getString("WSID"));
			model.setGroupCode(rset.getString("GROUPCODE"));
			model.setCategory(rset.getString("CATEGORY"));
			model.setGroupName(rset.getString("GROUPNAME"));
			model.setGroupDesc(rset.getString("GROUPDESC"));
			model.setCreateUser(rset.getString("CREATEUSER"));
			model.setCreateDate(rset.getTimestamp("CREATEDATE"));
			return model;
		}
	}
}
