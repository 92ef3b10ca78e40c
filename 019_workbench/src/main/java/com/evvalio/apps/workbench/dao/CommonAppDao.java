/*
 * Maps CommonAppModel to the APP_ACT_WORKBENCH_C_APP table, whose columns are ID, USERID and
 * COMMONAPP. insert and update build the same column map, binding a null commonApp as a typed
 * VARCHAR null. Rows read back go through record2Model via rowMapper, which CommonAppCache relies
 * on when it queries all rows.
 */
package com.evvalio.apps.workbench.dao;

import com.evvalio.apps.workbench.model.CommonAppModel;
import com.evvalio.bpms.bo.engine.SQLNullValue;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class CommonAppDao extends DaoObject<CommonAppModel> {

	@Override
	public int insert(CommonAppModel model) throws AWSDataAccessException {
		// An empty id gets a fresh UUID before the insert. The model keeps that id, so the caller
		// can read the new id afterwards.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", model.getId());
		paraMap.put("USERID", model.getUserId());
		if (model.getCommonApp() == null) {
			// The null is wrapped together with its SQL type VARCHAR so that the statement can
			// bind it for the COMMONAPP column.
			SQLNullValue nullValue = SQLNullValue.newInstance(java.sql.Types.VARCHAR);
			paraMap.put("COMMONAPP", nullValue);
		} else {
			paraMap.put("COMMONAPP", model.getCommonApp());
		}
		return DBSql.update(DBSql.getInsertStatement(entityName(), paraMap), paraMap);
	}
	
	@Override
	public int update(CommonAppModel model) throws AWSDataAccessException {
		// Update locates the row by id, so an empty id is rejected before any SQL runs.
		if (UtilString.isEmpty(model.getId())) {
			throw new AWSDataAccessException("模型ID不能为空");
		}
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", model.getId());
		paraMap.put("USERID", model.getUserId());
		if (model.getCommonApp() == null) {
			SQLNullValue nullValue = SQLNullValue.newInstance(java.sql.Types.VARCHAR);
			paraMap.put("COMMONAPP", nullValue);
		} else {
			paraMap.put("COMMONAPP", model.getCommonApp());
		}
		// The map still contains ID, so the id column is written with its own value along with
		// USERID and COMMONAPP.
		return update(model.getId(), paraMap);
	}
	
	@Override
	public String entityName() {
		return "APP_ACT_WORKBENCH_C_APP";
	}

	@Override
	public RowMapper<CommonAppModel> rowMapper() {
		return (rs, rowNum) -> record2Model(rs);
	}
	
	 /**
	  * Copies the three columns by name. Any read error is printed and rethrown as an unchecked
	  * AWSException, so it propagates out of the query that is mapping rows.
	  */
	 public  CommonAppModel record2Model(ResultSet rs) {
			try {
				CommonAppModel model = new CommonAppModel();
				model.setId(rs.getString("ID"));
				model.setUserId(rs.getString("USERID"));
				model.setCommonApp(rs.getString("COMMONAPP"));
				return model;
			} catch (Exception e) {
				e.printStackTrace();
				throw new AWSException(e);
			}
		}
}
