/*
 * Stores one policy row per register id in APP_ACT_NOTIFICATION_CFG, holding three flags: close,
 * store and important. The flags are written as 1 or 0 and read back with getBoolean. setPolicy is
 * the entry point that keeps NotificationCfgCache in step with the table. If the cache has no
 * model for the id it inserts a new row; otherwise it updates the row, copies the new flags into
 * the cached model and puts that model back.
 */
package com.evvalio.apps.notification.dao;

import com.evvalio.apps.notification.cache.NotificationCfgCache;
import com.evvalio.apps.notification.model.NotificationCfgModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class NotificationCfgDao extends DaoObject<NotificationCfgModel> {

	public NotificationCfgDao() {
	}

	@Override
	public int insert(NotificationCfgModel model) throws AWSDataAccessException {
		// ID is included here, unlike in update, because the row is new; each boolean flag is
		// stored as 1 or 0.
		Map<String, Object> paraMap = new HashMap<>();
		paraMap.put("ID", model.getId());
		paraMap.put("ISCLOSE", model.isClose() ? 1 : 0);
		paraMap.put("ISSTORE", model.isStore() ? 1 : 0);
		paraMap.put("ISIMPORTANT", model.isImportant() ? 1 : 0);
		return DBSql.update(DBSql.getInsertStatement(this.entityName(), paraMap), paraMap);
	}

	public void setPolicy(String id, boolean isClose, boolean isStore, boolean isImportant) throws AWSDataAccessException {
		// Only the cache decides between insert and update, so an id whose row exists in the table
		// but is absent from the cache goes down the insert path.
		NotificationCfgModel model = NotificationCfgCache.getModel(id);
		if (model == null) {
			model = new NotificationCfgModel();
			model.setId(id);
			model.setClose(isClose);
			model.setStore(isStore);
			model.setImportant(isImportant);
			insert(model);
		} else {
			//update方法不放缓存，需要手工同步缓存数据
			Map<String, Object> paraMap = new HashMap<>();
			paraMap.put("ISCLOSE", isClose ? 1 : 0);
			paraMap.put("ISSTORE", isStore ? 1 : 0);
			paraMap.put("ISIMPORTANT", isImportant ? 1 : 0);
			// This calls DaoObject's update keyed by id. The cached model is changed only after
			// this call returns, so an exception here leaves the cache untouched.
			update(id, paraMap);
			model.setClose(isClose);
			model.setStore(isStore);
			model.setImportant(isImportant);
			NotificationCfgCache.putModel(model);
		}
	}

	@Override
	public int update(NotificationCfgModel model) throws AWSDataAccessException {
		Map<String, Object> paramsMap = new HashMap<>();
		paramsMap.put("ISCLOSE", model.isClose() ? 1 : 0);
		paramsMap.put("ISSTORE", model.isStore() ? 1 : 0);
		paramsMap.put("ISIMPORTANT", model.isImportant() ? 1 : 0);
		return super.update(model.getId(), paramsMap);
	}

	@Override
	public String entityName() {
		return "APP_ACT_NOTIFICATION_CFG";
	}

	@Override
	public RowMapper<NotificationCfgModel> rowMapper() {
		return new Mapper();
	}

	private class Mapper implements RowMapper<NotificationCfgModel> {

		@Override
		public NotificationCfgModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			NotificationCfgModel model = new NotificationCfgModel();
			try {
				model.setId(rset.getString("ID"));
				// getBoolean turns the stored 1 or 0 back into true or false.
				model.setClose(rset.getBoolean("ISCLOSE"));
				model.setStore(rset.getBoolean("ISSTORE"));
				model.setImportant(rset.getBoolean("ISIMPORTANT"));
			} catch (Exception e) {
				// On a column read error the stack trace is printed and the partly filled model is
				// still returned.
				e.printStackTrace();
			}
			return model;
		}
	}
}
