/*
 * Stores LogModel records in table APP_ACT_KMS_LOG through the DaoObject base: access time and
 * user, card and file ids, IP address, a numeric log type and text. insert and update build a
 * column-to-value map, and both turn a null file id into a typed SQL null. record2Model rebuilds a
 * model from one result row for rowMapper. No cache is kept, and delete is inherited unchanged.
 */
package com.evvalio.apps.kms.dao;

import com.evvalio.apps.kms.model.LogModel;
import com.evvalio.bpms.bo.engine.SQLNullValue;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class LogDao  extends DaoObject<LogModel> {

	@Override
	public int insert(LogModel model) throws AWSDataAccessException {
		// A blank id gets a fresh UUID, written back into the caller's model so the new key is
		// visible after the call.
		if(UtilString.isEmpty(model.getId()))model.setId(UUIDGener.getUUID());
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", model.getId());
		paraMap.put("ACCESSTIME", model.getAccessTime());
		paraMap.put("ACCESSUSER", model.getAccessUser());
		paraMap.put("CARDID", model.getCardId());
		// A missing file id is sent as an SQLNullValue tagged Types.VARCHAR rather than a bare
		// null, which gives the column an explicit SQL type. update repeats the same rule, so both
		// paths bind FILEID alike.
		if (model.getFileId() == null) {
			SQLNullValue fileIdNull = SQLNullValue.newInstance(Types.VARCHAR);
			paraMap.put("FILEID", fileIdNull);
		}
		else {
			paraMap.put("FILEID", model.getFileId());
		}
		paraMap.put("IPADDRESS", model.getIpAddress());
		paraMap.put("LOGTYPE", model.getLogType());
		paraMap.put("LOGINFO", model.getLogInfo());		
		// The statement is built from the table name and the map, and the same map supplies the
		// values. The result is the written row count.
		return DBSql.update(DBSql.getInsertStatement(this.entityName(),paraMap) , paraMap);
	}

	@Override
	public int update(LogModel model) throws AWSDataAccessException {
		// An empty id is rejected before any SQL runs, because the keyed update needs it to find
		// the row.
		if(UtilString.isEmpty(model.getId()))throw new AWSDataAccessException("Method getId() Does Not Allow Empty");
		Map<String, Object> paraMap = new HashMap<String, Object>();
		// ID is not put in the map, since it is passed as the key argument of the inherited update
		// below.
		paraMap.put("ACCESSTIME", model.getAccessTime());
		paraMap.put("ACCESSUSER", model.getAccessUser());
		paraMap.put("CARDID", model.getCardId());
		if (model.getFileId() == null) {
			SQLNullValue fileIdNull = SQLNullValue.newInstance(Types.VARCHAR);
			paraMap.put("FILEID", fileIdNull);
		}
		else {
			paraMap.put("FILEID", model.getFileId());
		}
		paraMap.put("IPADDRESS", model.getIpAddress());
		paraMap.put("LOGTYPE", model.getLogType());
		paraMap.put("LOGINFO", model.getLogInfo());
		return update(model.getId(), paraMap);
	}

	@Override
	public String entityName() {
		return "APP_ACT_KMS_LOG";
	}

	@Override
	public RowMapper<LogModel> rowMapper() {	
		return new RowMapper<LogModel>() {
			@Override
			public LogModel mapRow(ResultSet rs, int rowNum) throws SQLException {
				// Each row is delegated to record2Model, and the row number is not used.
				return LogDao.this.record2Model(rs);
			}		
		};
	}
	
	public LogModel record2Model(ResultSet rs){
		LogModel logModel=new LogModel();
		try {
			logModel.setAccessTime(rs.getTimestamp("ACCESSTIME"));
			logModel.setAccessUser(rs.getString("ACCESSUSER"));
			logModel.setCardId(rs.getString("CARDID"));
			logModel.setFileId(rs.getString("FILEID"));
			logModel.setId(rs.getString("ID"));
			logModel.setIpAddress(rs.getString("IPADDRESS"));
			// getInt returns 0 for an SQL NULL, so a log row with no type reads back as type 0.
			logModel.setLogType(rs.getInt("LOGTYPE"));
			logModel.setLogInfo(rs.getString("LOGINFO"));
			return logModel;
		} catch (Exception e) {
			e.printStackTrace();
			throw new AWSException(e);
		}
	}
}
