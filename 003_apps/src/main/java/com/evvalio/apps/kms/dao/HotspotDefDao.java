/*
 * Maps rows of table APP_ACT_KMS_HOTSPOT_DEF to HotspotDefModel objects and back, on top of the
 * generic DaoObject base. insert and update each copy the model's fields into a map keyed by
 * column name, and the SQL helpers consume that map. Reads go through rowMapper, which passes each
 * result row to record2Model. No cache is kept, so writes touch only the database.
 */
package com.evvalio.apps.kms.dao;

import com.evvalio.apps.kms.model.HotspotDefModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class HotspotDefDao  extends DaoObject<HotspotDefModel> {

	@Override
	public int insert(HotspotDefModel model) throws AWSDataAccessException {
		// A blank id is replaced by a fresh UUID before the map is built. The model itself is
		// changed, so the caller can read the new key afterwards.
		if(UtilString.isEmpty(model.getId()))model.setId(UUIDGener.getUUID());
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", model.getId());
		paraMap.put("CREATETIME", model.getCreateTime());
		paraMap.put("CREATEUSER", model.getCreateUser());
		paraMap.put("HOTSPOTNAME", model.getHotspotName());
		paraMap.put("HOTSPOTMETAID", model.getHotspotMetaId());
		paraMap.put("MEMO", model.getMemo());
		// The insert statement is built from the table name and the map, and the same map then
		// supplies the bound values. The returned count is the number of rows written.
		return DBSql.update(DBSql.getInsertStatement(this.entityName(),paraMap) , paraMap);
	}

	@Override
	public int update(HotspotDefModel model) throws AWSDataAccessException {
		// Update needs the key, so an empty id fails here instead of reaching the inherited keyed
		// update.
		if(UtilString.isEmpty(model.getId()))throw new AWSDataAccessException("Method getId() Does Not Allow Empty");
		Map<String, Object> paraMap = new HashMap<String, Object>();
		// ID is left out of the map because it goes to update(id, map) separately as the row key.
		paraMap.put("CREATETIME", model.getCreateTime());
		paraMap.put("CREATEUSER", model.getCreateUser());
		paraMap.put("HOTSPOTNAME", model.getHotspotName());
		paraMap.put("HOTSPOTMETAID", model.getHotspotMetaId());
		paraMap.put("MEMO", model.getMemo());
		return update(model.getId(), paraMap);
	}
	
	public int delete(String id) throws AWSDataAccessException {
	    return super.delete(id);
	}
	
	public int delete(Connection conn,String id) throws AWSDataAccessException {
         return super.delete(conn,id);
	}

	@Override
	public String entityName() {
		return "APP_ACT_KMS_HOTSPOT_DEF";
	}

	@Override
	public RowMapper<HotspotDefModel> rowMapper() {	
		return new RowMapper<HotspotDefModel>() {
			@Override
			public HotspotDefModel mapRow(ResultSet rs, int rowNum) throws SQLException {
				// The row number is ignored, and each row is converted only through record2Model,
				// so the column rules live in one place.
				return HotspotDefDao.this.record2Model(rs);
			}		
		};
	}
	
	public HotspotDefModel record2Model(ResultSet rs){
		HotspotDefModel hotspotDefModel=new HotspotDefModel();
		try {
			hotspotDefModel.setCreateTime(rs.getTimestamp("CREATETIME"));
			hotspotDefModel.setId(rs.getString("ID"));
			hotspotDefModel.setCreateUser(rs.getString("CREATEUSER"));
			hotspotDefModel.setHotspotName(rs.getString("HOTSPOTNAME"));
			hotspotDefModel.setHotspotMetaId(rs.getString("HOTSPOTMETAID"));
			hotspotDefModel.setMemo(rs.getString("MEMO"));
			return hotspotDefModel;
		} catch (Exception e) {
			e.printStackTrace();
			throw new AWSException(e);
		}
	}
}
