/*
 * Keeps notification messages in APP_ACT_NOTIFICATION_MSG in step with two caches:
 * ActiveNotificationMessageCache, which inserts fill, and HistoryNotificationMessageCache, which
 * reading moves messages into. The register's NotificationCfgModel decides persistence. Rows are
 * written or marked read in the table only when a cfg exists and its store flag is set; otherwise
 * a message lives only in the caches. Deletes remove the row and then drop the id from both
 * caches. The loadMessage queries read the table directly, not the caches.
 */
package com.evvalio.apps.notification.dao;

import com.evvalio.apps.notification.cache.ActiveNotificationMessageCache;
import com.evvalio.apps.notification.cache.HistoryNotificationMessageCache;
import com.evvalio.apps.notification.cache.NotificationCfgCache;
import com.evvalio.apps.notification.model.NotificationCfgModel;
import com.evvalio.apps.notification.model.NotificationMessageModel;
import com.evvalio.bpms.commons.database.BatchPreparedStatementSetter;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSIllegalArgumentException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationMessageDao extends DaoObject<NotificationMessageModel> {

	public NotificationMessageDao() {
	}

	@Override
	public int delete(Object id) throws AWSDataAccessException {
		// The cache entries are removed after the row delete whatever count it returns, so a
		// message that was only cached is dropped as well.
		int r = super.delete(id);
		ActiveNotificationMessageCache.removeById((String) id);
		HistoryNotificationMessageCache.removeById((String) id);
		return r;
	}

	public int batchDelete(String... ids) throws AWSException {
		// An empty id list is rejected up front because it would produce an empty IN () clause.
		if (ids == null || ids.length == 0) {
			throw new AWSIllegalArgumentException("id不能为空");
		}

		// One placeholder is added per id, with the ids bound in the same order. For example,
		// three ids give "IN (?,?,?)" on the primary-key column.
		StringBuilder sql = new StringBuilder("DELETE FROM " + entityName() + " WHERE " + pkFieldName() + " IN (");
		List<Object> paramList = new ArrayList<>();
		for (int i = 0; i < ids.length; i++) {
			String id = ids[i];
			sql.append("?");
			if (i != ids.length - 1) {
				sql.append(",");
			}
			paramList.add(id);
		}
		sql.append(")");
		int r = DBSql.update(sql.toString(), paramList.toArray());
		for (String id : ids) {
			ActiveNotificationMessageCache.removeById(id);
			HistoryNotificationMessageCache.removeById(id);
		}
		return r;
	}

	/**
	 * When readed is empty every row comes back unfiltered and with no ORDER BY. Otherwise only
	 * rows whose READED matches the value are returned, newest CREATETIME first.
	 */
	public List<NotificationMessageModel> loadMessage(String readed) throws AWSDataAccessException {
		List<String> params = new ArrayList<>();
		String sql = "SELECT * FROM " + entityName();
		if (!UtilString.isEmpty(readed)) {
			sql += " WHERE READED = ? ORDER BY CREATETIME DESC ";
			params.add(readed);
		}
		return DBSql.query(sql, rowMapper(), params.toArray());
	}

	/**
	 * Builds the same query and its single readed parameter, then rewrites the query for paging
	 * with start 0 and size maxCounts.
	 */
	public List<NotificationMessageModel> loadMessage(String readed, int maxCounts) throws AWSDataAccessException {
		List<String> params = new ArrayList<>();
		String sql = "SELECT * FROM " + entityName();
		if (!UtilString.isEmpty(readed)) {
			sql += " WHERE READED = ? ORDER BY CREATETIME DESC ";
			params.add(readed);
		}
		return DBSql.query(SQLPagination.getPaginitionSQL(sql, 0, maxCounts), rowMapper(), params.toArray());
	}

	@Override
	public int insert(NotificationMessageModel model) throws AWSDataAccessException {
		// A plain insert defaults toMobile to true.
		return this.insert(model, true);
	}

	public int insert(NotificationMessageModel model, boolean toMobile) throws AWSDataAccessException {
		// createTime and toMobile are set on the caller's own model, so the object that goes into
		// the active cache carries them.
		model.setCreateTime(new Timestamp(System.currentTimeMillis()));
		model.setToMobile(toMobile);
		// The store flag of the register's cfg decides whether the message is persisted; a missing
		// cfg counts as not storing.
		NotificationCfgModel cfg = NotificationCfgCache.getModel(model.getRegisterId());
		if (cfg != null && cfg.isStore()) {
			Map<String, Object> paramsMap = new HashMap<>();
			paramsMap.put("ID", model.getId());
			paramsMap.put("REGISTERID", model.getRegisterId());
			paramsMap.put("APPID", model.getAppId());
			paramsMap.put("OWNERID", model.getOwnerId());
			paramsMap.put("TARGETID", model.getTargetId());
			paramsMap.put("NOTIFYCONTENT", model.getNotifyContent());
			paramsMap.put("NOTIFYLEVEL", model.getNotifyLevel());
			paramsMap.put("CREATETIME", model.getCreateTime());
			paramsMap.put("READED", model.isReaded() ? 1 : 0);
			paramsMap.put("TOMOBILE", model.isToMobile() ? 1 : 0);
			// SOURCEID is only added when it is present, so a null source leaves that column out
			// of the generated INSERT.
			if (model.getSourceId() != null) {
				paramsMap.put("SOURCEID", model.getSourceId());
			}
			int r = DBSql.update(DBSql.getInsertStatement(this.entityName(), paramsMap), paramsMap);
			// The message is cached only if the row was actually written, since r is the update
			// count.
			if (r > 0) {
				ActiveNotificationMessageCache.putModel(model, toMobile);
			}
			return r;
		} else {
			// Returning 1 here makes a cache-only insert look the same to callers as one stored
			// row.
			ActiveNotificationMessageCache.putModel(model, toMobile);
			//不作持久化仅放缓存
			return 1;
		}
	}

	@Override
	public int update(NotificationMessageModel model) throws AWSDataAccessException {
		// Every column except ID is rewritten, including READTIME, which insert never sets.
		// SOURCEID is skipped when null, leaving the stored value unchanged.
		Map<String, Object> paramsMap = new HashMap<>();
		paramsMap.put("REGISTERID", model.getRegisterId());
		paramsMap.put("APPID", model.getAppId());
		paramsMap.put("OWNERID", model.getOwnerId());
		paramsMap.put("TARGETID", model.getTargetId());
		paramsMap.put("NOTIFYCONTENT", model.getNotifyContent());
		paramsMap.put("NOTIFYLEVEL", model.getNotifyLevel());
		paramsMap.put("CREATETIME", model.getCreateTime());
		paramsMap.put("READTIME", model.getReadTime());
		paramsMap.put("READED", model.isReaded() ? 1 : 0);
		paramsMap.put("TOMOBILE", model.isToMobile() ? 1 : 0);
		if (model.getSourceId() != null) {
			paramsMap.put("SOURCEID", model.getSourceId());
		}
		return super.update(model.getId(), paramsMap);
	}

	public List<String> insertBatch(final NotificationMessageModel message, final boolean toMobile) throws AWSDataAccessException {
		List<String> list = new ArrayList<>();
		// TARGETID holds several targets separated by spaces, and each one becomes its own
		// message. For example, "u1 u2|x u1" yields messages for u1 and u2 only: the third token
		// repeats u1, and u2 keeps only the part before '|'.
		List<String> targetIds = new UtilString(message.getTargetId()).split(" ");
		final List<NotificationMessageModel> models = new ArrayList<>();
		//准备contents
		NotificationCfgModel cfg = NotificationCfgCache.getModel(message.getRegisterId());
		List<String> tmpUsers = new ArrayList<>();
		for (String targetId : targetIds) {
			// Empty tokens are skipped, and tmpUsers stops a target that was already added from
			// producing a second message.
			if (!UtilString.isEmpty(targetId) && !tmpUsers.contains(targetId)) {
				if (targetId.contains("|")) {
					//只取'|'之前的部分
					targetId = targetId.split("\\|")[0];
				}
				tmpUsers.add(targetId);
				NotificationMessageModel model = new NotificationMessageModel();
				model.setAppId(message.getAppId());
				model.setNotifyContent(message.getNotifyContent());
				model.setNotifyLevel(message.getNotifyLevel());
				model.setOwnerId(message.getOwnerId());
				// Each copy gets a fresh UUID, its own creation time and unread state. The other
				// fields come from the template message, whose own id is not used.
				model.setCreateTime(new Timestamp(System.currentTimeMillis()));
				model.setReaded(false);
				model.setSourceId(message.getSourceId());
				model.setRegisterId(message.getRegisterId());
				model.setTargetId(targetId);
				model.setId(UUIDGener.getUUID());
				model.setToMobile(toMobile);
				models.add(model);
			}
		}
		//执行插入
		if (cfg != null && cfg.isStore()) {
			String sql = "INSERT INTO " + this.entityName()
					+ "(ID,REGISTERID,APPID,OWNERID,TARGETID,NOTIFYCONTENT,NOTIFYLEVEL,CREATETIME,READED,TOMOBILE,SOURCEID)"
					+ "VALUES(?,?,?,?,?,?,?,?,0,?,?)";
			DBSql.batch(sql.toString(), new BatchPreparedStatementSetter() {
				public void setValues(PreparedStatement pst, int paramInt) throws SQLException {
					NotificationMessageModel model = models.get(paramInt);
					pst.setString(1, model.getId());
					pst.setString(2, model.getRegisterId());
					pst.setString(3, model.getAppId());
					pst.setString(4, model.getOwnerId());
					pst.setString(5, model.getTargetId());
					pst.setString(6, model.getNotifyContent());
					pst.setString(7, model.getNotifyLevel());
					pst.setTimestamp(8, model.getCreateTime());
					pst.setInt(9, model.isToMobile() ? 1 : 0);
					// A null source id is bound here as NULL, whereas the single insert leaves the
					// column out.
					pst.setString(10, model.getSourceId());
				}

				public int getBatchSize() {
					return models.size();
				}
			});
		}
		//放缓存
		for (NotificationMessageModel model : models) {
			ActiveNotificationMessageCache.putModel(model, toMobile);
			list.add(model.getId());
		}
		return list;
	}

	/**
	 * Each id found in the active cache is flagged read with a read time, put into the history
	 * cache and removed from the active cache. Ids not in the active cache are skipped, and a null
	 * list does nothing. The ids whose register stores messages are then updated in the table in a
	 * single batch.
	 */
	public void readMessages(final List<String> ids) throws AWSDataAccessException {
		final List<String> storeIds = new ArrayList<>();
		if (ids != null) {
			for (String id : ids) {
				NotificationMessageModel model = ActiveNotificationMessageCache.getModel(id);
				if (model != null) {
					NotificationCfgModel cfg = NotificationCfgCache.getModel(model.getRegisterId());
					model.setReaded(true);
					model.setReadTime(new Timestamp(System.currentTimeMillis()));
					HistoryNotificationMessageCache.putModel(model);
					ActiveNotificationMessageCache.removeById(id);
					if (cfg != null && cfg.isStore()) {
						storeIds.add(id);
					}
				}
			}
			if (!storeIds.isEmpty()) {
				StringBuilder sql = new StringBuilder();
				sql.append("UPDATE ").append(entityName()).append(" SET READTIME=?, READED=1 WHERE ID=?");
				DBSql.batch(sql.toString(), new BatchPreparedStatementSetter() {
					@Override
					public void setValues(PreparedStatement pst, int paramInt) throws SQLException {
						String id = storeIds.get(paramInt);
						// The READTIME written to the table is taken while the batch parameters
						// are bound, so it can differ slightly from the time set on the cached
						// model.
						pst.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
						pst.setString(2, id);
					}

					@Override
					public int getBatchSize() {
						return storeIds.size();
					}
				});
			}
		}
	}
	
	/**
	 * Works like readMessages, except that messages whose register cfg is marked important stay
	 * unread in the active cache and are left unchanged in the table.
	 */
	public void readAllMessages(final List<String> ids) throws AWSDataAccessException {
		final List<String> storeIds = new ArrayList<>();
		if (ids != null) {
			for (String id : ids) {
				NotificationMessageModel model = ActiveNotificationMessageCache.getModel(id);
				if (model != null) {
					NotificationCfgModel cfg = NotificationCfgCache.getModel(model.getRegisterId());
					// A missing cfg counts as not important, so that message is marked read.
					if (cfg == null || !cfg.isImportant()) {
						model.setReaded(true);
						model.setReadTime(new Timestamp(System.currentTimeMillis()));
						HistoryNotificationMessageCache.putModel(model);
						ActiveNotificationMessageCache.removeById(id);
						if (cfg != null && cfg.isStore()) {
							storeIds.add(id);
						}
					}
				}
			}
			if (!storeIds.isEmpty()) {
				StringBuilder sql = new StringBuilder();
				sql.append("UPDATE ").append(entityName()).append(" SET READTIME=?, READED=1 WHERE ID=?");
				DBSql.batch(sql.toString(), new BatchPreparedStatementSetter() {
					@Override
					public void setValues(PreparedStatement pst, int paramInt) throws SQLException {
						String id = storeIds.get(paramInt);
						pst.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
						pst.setString(2, id);
					}

					@Override
					public int getBatchSize() {
						return storeIds.size();
					}
				});
			}
		}
	}

	@Override
	public String entityName() {
		return "APP_ACT_NOTIFICATION_MSG";
	}

	@Override
	public RowMapper<NotificationMessageModel> rowMapper() {
		return new Mapper();
	}

	private class Mapper implements RowMapper<NotificationMessageModel> {

		@Override
		public NotificationMessageModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			NotificationMessageModel model = new NotificationMessageModel();
			// On a column read error the stack trace is printed and the partly filled model is
			// still returned.
			try {
				model.setId(rset.getString("ID"));
				model.setRegisterId(rset.getString("REGISTERID"));
				model.setAppId(rset.getString("APPID"));
				model.setOwnerId(rset.getString("OWNERID"));
				model.setTargetId(rset.getString("TARGETID"));
				model.setNotifyContent(rset.getString("NOTIFYCONTENT"));
				model.setNotifyLevel(rset.getString("NOTIFYLEVEL"));
				model.setCreateTime(rset.getTimestamp("CREATETIME"));
				model.setReadTime(rset.getTimestamp("READTIME"));
				// READED and TOMOBILE are stored as integers, where 1 means true and any other
				// value maps to false.
				model.setReaded(rset.getInt("READED") == 1 ? true : false);
				model.setToMobile(rset.getInt("TOMOBILE") == 1 ? true : false);
				model.setSourceId(rset.getString("SOURCEID"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return model;
		}
	}
}
