/*
 * Persists publish records in APP_ACT_KMS_PUBLISH and keeps PublishCache in step with each
 * successful write. insert, update and both delete overloads change the cache only when exactly
 * one row was affected. Rows read back go through rowMapper to record2Model, which also attaches
 * card and dimension models looked up from their caches.
 */
package com.evvalio.apps.kms.dao;

import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.cache.PublishCache;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.apps.kms.model.DimensionModel;
import com.evvalio.apps.kms.model.PublishModel;
import com.evvalio.bpms.bo.engine.SQLNullValue;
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

public class PublishDao extends DaoObject<PublishModel> {
	
	@Override
	public int insert(PublishModel model) throws AWSDataAccessException {
		// An empty id is replaced on the model itself by a new UUID, so the caller sees the
		// generated key and the cache entry is stored under the same id as the inserted row.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID",model.getId());
		paraMap.put("CARDID",model.getCardId());
		paraMap.put("DIMENSIONID",model.getDimensionId());
		paraMap.put("MEMO",model.getMemo());
		paraMap.put("PUBLISHTIME",model.getPublishTime());
		paraMap.put("PUBLISHUSER",model.getPublishUser());
		paraMap.put("TAG",model.getTag());	
		
		// A null EXAMINEINFO is put as a VARCHAR-typed SQLNullValue instead of a bare null, so the
		// map keeps the column type with the missing value; update follows the same rule.
		if(model.getExamineInfo()==null){
			SQLNullValue examineNull = SQLNullValue.newInstance(java.sql.Types.VARCHAR);
			paraMap.put("EXAMINEINFO",examineNull);
		}else{
			paraMap.put("EXAMINEINFO",model.getExamineInfo());
		}		
		int result = DBSql.update(DBSql.getInsertStatement(
				entityName(), paraMap), paraMap);
		// Any count other than one skips the cache and is returned unchanged, so a failed insert
		// leaves no cache entry.
		if (result == 1) {
			// 同步到缓存
			PublishCache.getCache().put(model.getId(), model);
		}
		return result;
	}

	@Override
	public int update(PublishModel model) throws AWSDataAccessException {
		// Update needs an existing id to find its row, so it throws here rather than generating
		// one as insert does.
		if (UtilString.isEmpty(model.getId())) {
			throw new AWSDataAccessException(
					"Method getId() Does Not Allow Empty");
		}
		// ID stays out of the column map and is passed separately to the inherited update(id, map)
		// as the row key.
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("CARDID",model.getCardId());
		paraMap.put("DIMENSIONID",model.getDimensionId());	
		paraMap.put("MEMO",model.getMemo());
		paraMap.put("PUBLISHTIME",model.getPublishTime());
		paraMap.put("PUBLISHUSER",model.getPublishUser());
		paraMap.put("TAG",model.getTag());
		
		if(model.getExamineInfo()==null){
			SQLNullValue examineNull = SQLNullValue.newInstance(java.sql.Types.VARCHAR);
			paraMap.put("EXAMINEINFO", examineNull);
		}else{
			paraMap.put("EXAMINEINFO", model.getExamineInfo());	
		}
		
		int result = update(model.getId(), paraMap);
		if (result == 1) {
			PublishCache.getCache().put(model.getId(), model);
		}
		return result;
	}

	/**
	 * The cache entry is dropped only when the inherited delete reports exactly one row; the
	 * Connection overload below applies the same rule.
	 */
	public int delete(String id) throws AWSDataAccessException {
		int result = super.delete(id);
		if (result == 1) {
			PublishCache.getCache().remove(id);
		}
		return result;
	}
	
	@Override
	public int delete(Connection conn, String id)
			throws AWSDataAccessException {
		int result = super.delete(conn, id);
		if (result == 1) {
			PublishCache.getCache().remove(id);
		}
		return result;
	}

	@Override
	public String entityName() {
		return "APP_ACT_KMS_PUBLISH";
	}
	
	@Override
	public RowMapper<PublishModel> rowMapper() {
		return new RowMapper<PublishModel>() {
			public PublishModel mapRow(ResultSet rs, int rowNum)
					throws SQLException {
				return record2Model(rs);
			}
		};
	}
	/**
	 * The card and dimension models are not read from this row but taken from CardCache and
	 * DimensionCache by the CARDID and DIMENSIONID values. Any exception, SQLException included,
	 * is printed and rethrown wrapped in AWSException.
	 */
	public PublishModel record2Model(ResultSet rs) {
		PublishModel publishModel = new PublishModel();
		try{			
			// 查出后从缓存重新设置cardmodel和dimensionmodel
			publishModel.setCardId(rs.getString("CARDID"));
			CardModel cardModel = (CardModel) CardCache.getCache().get(
					publishModel.getCardId());			
			publishModel.setCardModel(cardModel);
			
			publishModel.setDimensionId(rs.getString("DIMENSIONID"));
			DimensionModel dimensionModel = (DimensionModel) DimensionCache.getCache().get(publishModel.getDimensionId());
			publishModel.setDimensionModel(dimensionModel);
			publishModel.setId(rs.getString("ID"));
			publishModel.setMemo(rs.getString("MEMO"));
			publishModel.setPublishTime(rs.getTimestamp("PUBLISHTIME"));
			publishModel.setPublishUser(rs.getString("PUBLISHUSER"));
			publishModel.setTag(rs.getString("TAG"));	
			publishModel.setExamineInfo(rs.getString("EXAMINEINFO"));	
	
		}catch(Exception e){
			e.printStackTrace();
			throw new AWSException(e);
		}
		return publishModel;
	}
}
