/*
 * Writes publish history rows and mirrors each successful insert into PublishHistoryCache, while
 * the inner Mapper reads rows back. Records are insert-only: update leaves the table alone and
 * reports -1.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.dao;

import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishHistoryCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishHistoryModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 发布历史（APP_ACT_COE_PAL_PUBLISH）的数据访问对象，写库后同步PublishHistoryCache
 */
public final class PublishHistory extends DaoObject<PublishHistoryModel> {

	@Override
	public int insert(PublishHistoryModel model) throws AWSDataAccessException {
		// An empty id is replaced with a new UUID on the model itself, so the cached model and the
		// stored row share that id.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		String sql = "INSERT INTO " + entityName() + "(ID,PROCESSINSTID,WSID,USERID,AUDITORID,PUBLISHDATE,PUBLISHDESC,TEAMID,PUBLISHNEW,PUBLISHCHANGE,PUBLISHSTOP)"
				+ "VALUES(:ID,:PROCESSINSTID,:WSID,:USERID,:AUDITORID,:PUBLISHDATE,:PUBLISHDESC,:TEAMID,:PUBLISHNEW,:PUBLISHCHANGE,:PUBLISHSTOP)";
		// Values are bound by name, so each key here must match a :NAME placeholder in the INSERT
		// text.
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", model.getId());
		paraMap.put("PROCESSINSTID", model.getProcessInstId());
		paraMap.put("WSID", model.getWsId());
		paraMap.put("USERID", model.getUserId());
		paraMap.put("AUDITORID", model.getAuditorId());
		paraMap.put("PUBLISHDATE", model.getPublishDate());
		paraMap.put("PUBLISHDESC", model.getPublishDesc());
		paraMap.put("TEAMID", model.getTeamId());
		paraMap.put("PUBLISHNEW", model.getPublishNew());
		paraMap.put("PUBLISHCHANGE", model.getPublishChange());
		paraMap.put("PUBLISHSTOP", model.getPublishStop());
		int r = DBSql.update(sql, paraMap);
		// The cache only receives the model when the insert changed a row, so a write that changes
		// nothing leaves the cache untouched.
		if (r > 0) {
			PublishHistoryCache.putModel(model);
		}
		return r;
	}

	@Override
	public int update(PublishHistoryModel model) throws AWSDataAccessException {
		// 发布历史不修改
		return -1;
	}

	@Override
	public String entityName() {
		return "APP_ACT_COE_PAL_PUBLISH";
	}

	@Override
	public RowMapper<PublishHistoryModel> rowMapper() {
		return new Mapper();
	}

	private class Mapper implements RowMapper<PublishHistoryModel> {
		public PublishHistoryModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			PublishHistoryModel model = new PublishHistoryModel();
			model.setId(rset.getString("ID"));
			model.setProcessInstId(rset.getString("PROCESSINSTID"));
			model.setWsId(rset.getString("WSID"));
			model.setUserId(rset.getString("USERID"));
			model.setAuditorId(rset.getString("AUDITORID"));
			// getTimestamp yields null for a NULL PUBLISHDATE.
			model.setPublishDate(rset.getTimestamp("PUBLISHDATE"));
			model.setPublishDesc(rset.getString("PUBLISHDESC"));
			model.setTeamId(rset.getString("TEAMID"));
			// getInt yields 0 for a SQL NULL, so an unset count column reads back as 0.
			model.setPublishNew(rset.getInt("PUBLISHNEW"));
			model.setPublishChange(rset.getInt("PUBLISHCHANGE"));
			model.setPublishStop(rset.getInt("PUBLISHSTOP"));
			return model;
		}
	}
}
