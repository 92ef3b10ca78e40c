/*
 * Reads and writes rows of APP_ACT_COE_PAL_CORRELATE through DBSql, turning each row into a model
 * through the inner rowMapper. Every write method updates CoeProcessLevelCorrelateCache, keyed by
 * PLID, only after the database reports affected rows or a committed batch, so the cache follows
 * the table. Updates re-read the row through getModelByPlId before caching it, while inserts cache
 * the caller's model object. batchInsert chooses between a four-column and an eleven-column
 * insert, depending on whether any model carries a process version id.
 */
package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelCorrelateCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.constant.CoeProcessLevelConstant;
import com.evvalio.apps.coe.pal.pal.repository.model.CoeProcessLevelCorrelateModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Title:流程级资产对应Dao </p>
 */
public class CoeProcessLevelCorrelateDao extends DaoObject<CoeProcessLevelCorrelateModel> {

	/**
	 * Used by the StringBuilder queries and by insert; the plain-string queries write the same
	 * table name literally, so a rename has to touch both.
	 */
	public String entityName() {
		return "APP_ACT_COE_PAL_CORRELATE";
	}
	
	/**
	 * 获得关联关系列表
	 * @return list
	 */
	public List<CoeProcessLevelCorrelateModel> getCorrelateList() {
		// Reads the whole table without consulting the cache.
		String sql = "SELECT * FROM APP_ACT_COE_PAL_CORRELATE";
		return DBSql.query(sql, new rowMapper());
	}
	
	/**
	 * 获得关联关系列表
	 * @param correlateType 0,比较基准   1，底层
	 * @return list
	 */
	public List<CoeProcessLevelCorrelateModel> getCorrelateListByCorrelateType(int correlateType) {
		// Compared with the codes SENIORPROCESS 0 and UNDERLYINGPROCESS 1; rows whose
		// CORRELATETYPE is NULL match neither.
		String sql = "SELECT * FROM APP_ACT_COE_PAL_CORRELATE WHERE CORRELATETYPE=?";
		return DBSql.query(sql, new rowMapper(),correlateType);
	}
	
	
	/**
	 * 根据空间ID获取 对应列表
	 * @param wsId
	 * @return
	 */
	public List<CoeProcessLevelCorrelateModel> getCorrelateList(String wsId) {
		String sql = "SELECT * FROM APP_ACT_COE_PAL_CORRELATE WHERE WSID=?";
		return DBSql.query(sql, new rowMapper(), wsId);
	}
	
	/**
	 * 根据空间ID获取 对应列表和是否对应
	 * @param wsId
	 * @param isCorrelate 0未对应  1对应
	 * @return
	 */
	public List<CoeProcessLevelCorrelateModel> getCorrelateListByWsId(String wsId, int isCorrelate) {
		// Rows with ISCORRELATE NULL match neither 0 nor 1, unlike getCoePalNoDistributionList,
		// which treats NULL as not correlated.
		String sql = "SELECT * FROM APP_ACT_COE_PAL_CORRELATE WHERE WSID=? And ISCORRELATE=?";
		return DBSql.query(sql, new rowMapper(), wsId, isCorrelate);
	}
	
	/**
	 * 根据空间ID获取 对应列表和是否对应+分页
	 * @param wsId
	 * @param isCorrelate 0未对应  1对应
	 * @return
	 */
	public List<CoeProcessLevelCorrelateModel> getCorrelateListByWsIdAndPagination(String wsId, int isCorrelate, int start, int size) {
		String sql = "SELECT * FROM APP_ACT_COE_PAL_CORRELATE WHERE WSID=? And ISCORRELATE=?";
		// start and size go to the pagination helper, and its returned SQL replaces the plain
		// query while the two bind values stay the same.
		sql = SQLPagination.getPaginitionSQL(sql, start, size);
		return DBSql.query(sql, new rowMapper(), wsId, isCorrelate);
	}
	
	/**
	 * 根据类型和是否对应及空间ID获取 不存在的流程数据
	 * @param isCorrelate 0未对应  1对应
	 * @return
	 */
	public List<CoeProcessLevelCorrelateModel> getNotCorrelateListByWsId(String wsId, int correlateType,int isCorrelate) {
		String sql = "SELECT * FROM APP_ACT_COE_PAL_CORRELATE WHERE WSID=? And ISCORRELATE=? And CORRELATETYPE=?";
		// Bind values follow the placeholder order (wsId, isCorrelate, correlateType), not the
		// method's parameter order.
		return DBSql.query(sql, new rowMapper(), wsId, isCorrelate,correlateType);
	}
	
	/**
	 * 获取关联模型版本ID为空的数据集合
	 * @return
	 */
	public List<CoeProcessLevelCorrelateModel> getEmptyPlVersionIdList() {
		// Both the empty string and NULL are treated as a missing version id.
		String sql = new StringBuilder("SELECT * FROM ")
		.append(entityName()) 
		.append(" WHERE ")
		.append("PLVERSIONID")
		.append("='' OR ")
		.append("PLVERSIONID")
		.append(" IS NULL ").toString();
		return DBSql.query(sql, new rowMapper());
	}
	
	/**
	 * 判断是否原始对应，否则过滤已经被重新对应的流程
	 * @param plId
	 * @param plAwsVersionid
	 * @return int 非0就视为未重新对应
	 */
	public int getCorrelateCountByIdAndAwsVersionid(String plId,String plAwsVersionid) {
		// For plId "p1" and version "v2", rows with CORRELATETYPE 0 or NULL are counted and rows
		// with type 1 are not.
		String sql = new StringBuilder("SELECT COUNT(*) FROM ")
		.append(entityName()) 
		.append(" WHERE (")
		.append("CORRELATETYPE")
		.append("=0 OR ")
		.append("CORRELATETYPE")
		.append(" IS NULL) ")
		.append(" AND ")
		.append("PLID")
		.append("=? ")
		.append(" AND ")
		.append("PLAWSVERSIONID")
		.append("=?").toString();
		return DBSql.getInt(sql, plId,plAwsVersionid);
	}
	
	/**
	 * 删除关联关系
	 * @param plId
	 */
	public void deleteCorrlate(String plId) {

		String sql = new StringBuilder("DELETE FROM ")
				.append(entityName()) 
				.append(" WHERE ")
				.append("PLID")
				.append("=?").toString();
		// update returns the number of deleted rows; the cache entry is removed only when at least
		// one row went.
		int r = DBSql.update(sql, plId);
		if(r > 0){
			CoeProcessLevelCorrelateCache.getCache().remove(plId);
		}
	}
	
	/**
	 * 修复关联数据
	 * @param plId
	 * @param plVersionId
	 */
	public void repairCorrelateData(String plId,String plVersionId, int correlateType, int isCorrelate) {
		
		String sql = "UPDATE APP_ACT_COE_PAL_CORRELATE set PLVERSIONID=?, CORRELATETYPE=?  , ISCORRELATE=?  where PLID=?";
		Object[] args={plVersionId,correlateType,isCorrelate,plId	};
	
		// The args array follows the placeholder order: version id, type, flag, then PLID.
		int r = DBSql.update(sql,args);
		
		if(r > 0){
			// The row is read back so the cache holds the stored values, including the untouched
			// ext columns; with several rows for one PLID only the first is cached.
			CoeProcessLevelCorrelateModel model = getModelByPlId(plId);
			//更新cache
			CoeProcessLevelCorrelateCache.getCache().put(plId, model);
		}
	}
	
	/**
	 * 流程资产库批量对应
	 * @param list
	 * @return
	 */
	private boolean oldBatchInsert(List<CoeProcessLevelCorrelateModel> list) {
		// Writes only the four identity columns; the others get whatever the table supplies when a
		// column is omitted.
		Connection conn = DBSql.open();
		PreparedStatement prest = null;
		try {
			// Auto-commit is off so the whole batch is committed or rolled back as one unit.
			conn.setAutoCommit(false);
			String sql = "INSERT INTO ";
			sql += ("APP_ACT_COE_PAL_CORRELATE" + " (");
			sql += "WSID, ";
			sql += "PLID, ";
			sql += "PLAWSID, ";
			sql += "PLAWSVERSIONID ";
			sql += ") VALUES(";
			sql += "?, ?, ?, ?";
			sql += ")";
			prest = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			CoeProcessLevelCorrelateModel model = null;
			for (int i = 0; i < list.size(); i++) {
				model = list.get(i);
				prest.setString(1, model.getWsId());
				prest.setString(2, model.getPlId());
				prest.setString(3, model.getPlAwsId());
				prest.setString(4, model.getPlAwsVersionid());
				prest.addBatch();
			}
			prest.executeBatch();
			// Only after this commit succeeds is the cache touched, so a failed batch leaves the
			// cache unchanged.
			conn.commit();
			
			//更新Cache
			for(CoeProcessLevelCorrelateModel model1 : list) {
				// The caller's model objects themselves are cached, not rows read back.
				CoeProcessLevelCorrelateCache.getCache().put(model1.getPlId(), model1);
			}
		} catch (SQLException e) {
			try {
				// Rollback undoes any rows the batch had written; the method then reports false.
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return false;
		} finally {
			// The connection and statement are closed on success and failure alike.
			DBSql.close(conn, prest, null);
		}
		return true;
	}
	
	/**
	 * 流程资产库批量对应
	 * @param list
	 * @return
	 */
	public boolean batchInsert(List<CoeProcessLevelCorrelateModel> list) {
		// A null list is refused; an empty list passes the check and goes to the four-column path
		// with an empty batch.
		if(list == null)
			return false;
		// Stays true only while every model's version id is empty; one model with a version id
		// switches the whole list to the eleven-column insert.
		boolean noVersionId = true;
		for(CoeProcessLevelCorrelateModel model : list) {
			// Only when no model has a plVersionId does the whole list go through the four-column
			// insert.
			if(!UtilString.isEmpty(model.getPlVersionId())){
				noVersionId = false;
			}
		}
		if(noVersionId){
			return oldBatchInsert(list);
		}
		
		Connection conn = DBSql.open();
		PreparedStatement prest = null;
		try {
			conn.setAutoCommit(false);
			String sql = "INSERT INTO ";
			sql += ("APP_ACT_COE_PAL_CORRELATE" + " (");
			sql += "WSID, ";
			sql += "PLID, ";
			sql += "PLAWSID, ";
			sql += "PLAWSVERSIONID, ";
			
			sql += "EXT1, ";
			sql += "EXT2, ";
			sql += "EXT3, ";
			sql += "EXT4, ";
			
			sql += "PLVERSIONID, ";
			sql += "CORRELATETYPE, ";
			sql += "ISCORRELATE ";
			sql += ") VALUES(";
			// Eleven placeholders, one per listed column, filled in the same order below.
			sql += "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
			sql += ")";
			prest = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			CoeProcessLevelCorrelateModel model = null;
			for (int i = 0; i < list.size(); i++) {
				model = list.get(i);
				prest.setString(1, model.getWsId());
				prest.setString(2, model.getPlId());
				prest.setString(3, model.getPlAwsId());
				prest.setString(4, model.getPlAwsVersionid());
				prest.setString(5, model.getExt1());
				prest.setString(6, model.getExt2());
				prest.setString(7, model.getExt3());
				prest.setString(8, model.getExt4());

				// A model without a version id stores NULL as its version id, as the
				// four-column insert does; its type and flag are stored as the cache holds them.
				if(!UtilString.isEmpty(model.getPlVersionId())){
					prest.setString(9, model.getPlVersionId());
				} else {
					prest.setNull(9, Types.VARCHAR);
				}
				// Type and flag come straight from the model; the flag is stored as 1 for true and
				// 0 for false, matching how rowMapper reads it back.
				prest.setInt(10, model.getCorrelateType());
				prest.setInt(11, model.isCorrelate() ? 1 : 0);
				
				prest.addBatch();
			}
			prest.executeBatch();
			conn.commit();
			// Auto-commit is restored after the commit, before the connection is closed in
			// finally.
			conn.setAutoCommit(true);
			
			//更新Cache
			for(CoeProcessLevelCorrelateModel model1 : list) {
				// Cached only after a successful commit, with the caller's objects, so the version
				// ids and flags given are what later cache reads see.
				CoeProcessLevelCorrelateCache.getCache().put(model1.getPlId(), model1);
			}
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return false;
		} finally {
			DBSql.close(conn, prest, null);
		}
		return true;
	}
	
	/**
	 * 查询流程资产库对应关系列表
	 * @param repositoryId 流程资产库ID
	 * @return List<CoeProcessLevelCorrelateModel>
	 */
	public List<CoeProcessLevelCorrelateModel> getModelListByRepositoryId(String repositoryId) {
		// Returns every row for the id, unlike getModelByPlId, which keeps only the first.
		String sql = new StringBuilder("SELECT * FROM ")
		.append(entityName()) 
		.append(" WHERE ")
		.append("PLID")
		.append("=?").toString();
		return DBSql.query(sql, new rowMapper(), repositoryId);
	}
	
	/**
	 * 通用查询对应关系库
	 * @param param
	 * @return
	 */
	public List<CoeProcessLevelCorrelateModel> getByParam(String param) {
		// The argument becomes the entire WHERE condition with no bound values, so it must be a
		// complete predicate over this table's columns.
		String sql = new StringBuilder("SELECT * FROM ")
		.append(entityName())
		.append(" WHERE ").append(param).toString();
		return DBSql.query(sql, new rowMapper());
	}
	
	/**
	 * 查询流程资产库对应关系列表
	 * @param versionId 流程资产库版本ID
	 * @return List<CoeProcessLevelCorrelateModel>
	 */
	public List<CoeProcessLevelCorrelateModel> getModelListByPlVersionId(String versionId) {
		String sql = new StringBuilder("SELECT * FROM ")
		.append(entityName()) 
		.append(" WHERE ")
		.append("PLVERSIONID")
		.append("=?").toString();
		return DBSql.query(sql, new rowMapper(), versionId);
	}
	
	/**
	 * 查询流程资产库对应关系
	 * @param repositoryId 流程资产库ID
	 * @return CoeProcessLevelCorrelateModel
	 */
	public CoeProcessLevelCorrelateModel getModelByPlId(String repositoryId) {
		String sql = new StringBuilder("SELECT * FROM ")
		.append(entityName()) 
		.append(" WHERE ")
		.append("PLID")
		.append("=?").toString();
		List<CoeProcessLevelCorrelateModel> list =  DBSql.query(sql, new rowMapper(), repositoryId);
		// Returns the first matching row, or null when none matches.
		if(list != null && list.size() > 0)
			return list.get(0);
		
		return null;
	}
	
	/**
	 * 根据流程资产库建模语言流程ID，查询对应关系
	 * @param awsId 流程资产库ID
	 * @return CoeProcessLevelCorrelateModel
	 */
	public CoeProcessLevelCorrelateModel queryCorrelateModelyPlAwsId(String awsId) {
		String sql = new StringBuilder("SELECT * FROM ")
		.append(entityName()) 
		.append(" WHERE ")
		.append("PLAWSID")
		.append("=?").toString();
		// Returns the first row for the modeling-language process id, or null when none matches.
		List<CoeProcessLevelCorrelateModel> list =  DBSql.query(sql, new rowMapper(), awsId);
		if(list != null && list.size() > 0)
			return list.get(0);
		
		return null;
	}
	
	/**
	 * 根据流程资产库建模语言流程VersionID，查询对应关系列表
	 * @param plAwsVersionId 流程资产库VersionID
	 * @return List<CoeProcessLevelCorrelateModel>
	 */
	public List<CoeProcessLevelCorrelateModel> queryCorrelateModelsyPlAwsId(String plAwsVersionId) {
		// Matches on PLAWSVERSIONID and returns all rows, unlike the single-row lookup above.
		String sql = new StringBuilder("SELECT * FROM ")
		.append(entityName()) 
		.append(" WHERE ")
		.append("PLAWSVERSIONID")
		.append("=?").toString();
		return DBSql.query(sql, new rowMapper(), plAwsVersionId);
	}
	
	/**
	 *查询未配置好对应关系的COE流程资产集合数据
	 * @return
	 */
	public List<CoeProcessLevelCorrelateModel> getCoePalNoDistributionList() {
		// UNDERLYINGPROCESS (1) is written into the SQL text; NULL ISCORRELATE counts as not
		// correlated, so both 0 and NULL rows are returned.
		String sql = new StringBuilder("SELECT * FROM ")
		.append(entityName()) 
		//底层流程
		.append(" WHERE ")
		.append("CORRELATETYPE")
		.append("=")
		.append(CoeProcessLevelConstant.UNDERLYINGPROCESS)
		//未对应
		.append(" AND (")
		.append("ISCORRELATE")
		.append("=0 OR ")
		.append("ISCORRELATE")
		.append(" IS NULL)").toString();
		return DBSql.query(sql, new rowMapper());
	}
	
	/**
	 * 查询未配置好对应关系的COE流程资产集合数据通过指定的版本ID
	 * @param versionId
	 * @return
	 */
	public List<CoeProcessLevelCorrelateModel> getCoePalNoDistributionListByVersionId(String versionId) {
		// Same filter as getCoePalNoDistributionList, narrowed to one PLVERSIONID.
		String sql = new StringBuilder("SELECT * FROM ")
		.append(entityName()) 
		//底层流程
		.append(" WHERE ")
		.append("CORRELATETYPE")
		.append("=")
		.append(CoeProcessLevelConstant.UNDERLYINGPROCESS)
		//未对应
		.append(" AND (")
		.append("ISCORRELATE")
		.append("=0 OR ")
		.append("ISCORRELATE")
		.append(" IS NULL)")
		//指定版本ID
		.append(" AND ")
		.append("PLVERSIONID")
		.append("=?").toString();
		return DBSql.query(sql, new rowMapper(),versionId);
	}
	
	/**
	 * 查询已配置好对应关系的COE流程资产集合数据通过指定的版本ID
	 * @param versionId
	 * @return
	 */
	public List<CoeProcessLevelCorrelateModel> getCoePalDistributedListByVersionId(String versionId) {
		// Only rows flagged exactly 1 count as correlated; NULL rows are excluded here.
		String sql = new StringBuilder("SELECT * FROM ")
		.append(entityName()) 
		//底层流程
		.append(" WHERE ")
		.append("CORRELATETYPE")
		.append("=")
		.append(CoeProcessLevelConstant.UNDERLYINGPROCESS)
		//已对应
		.append(" AND ")
		.append("ISCORRELATE")
		.append("=")
		.append(1)
		//指定版本ID
		.append(" AND ")
		.append("PLVERSIONID")
		.append("=?").toString();
		return DBSql.query(sql, new rowMapper(),versionId);
	}
	
	/**
	 * 根据流程资产库版本ID删除对应的数据
	 * @param plVersionId
	 */
	public int deleteByPlVersionId(String plVersionId) {
		String sql = new StringBuilder("DELETE FROM ")
		.append(entityName())
		.append(" WHERE ")
		.append("PLVERSIONID")
		.append("=?").toString();
		// The returned count tells callers how many rows were deleted.
		int r = DBSql.update(sql, plVersionId);
		if(r > 0) {
			// The cache is keyed by PLID, so the ids are found through the repository cache's
			// models for that version, and each model's id is removed.
			List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(plVersionId);
			if(list != null) {
				for(PALRepositoryModel model : list) {
					CoeProcessLevelCorrelateCache.getCache().remove(model.getId());
				}
			}
		}
		return r;
	}
	
	
	
	
	
	/**
	 * Used for every query in this DAO, so a new column must be read here to reach the models and
	 * the cache.
	 */
	private class rowMapper implements RowMapper<CoeProcessLevelCorrelateModel> {
		
		@Override
		public CoeProcessLevelCorrelateModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			CoeProcessLevelCorrelateModel model = new CoeProcessLevelCorrelateModel();
			model.setWsId(rs.getString("WSID"));
			model.setPlId(rs.getString("PLID"));
			model.setPlVersionId(rs.getString("PLVERSIONID"));
			model.setPlAwsVersionid(rs.getString("PLAWSVERSIONID"));
			model.setPlAwsId(rs.getString("PLAWSID"));
			// getInt yields 0 for a NULL column, so NULL CORRELATETYPE reads as 0 and NULL
			// ISCORRELATE as false.
			model.setCorrelateType(rs.getInt("CORRELATETYPE"));
			// Only the value 1 maps to true; 0, NULL or any other number gives false.
			model.setCorrelate(rs.getInt("ISCORRELATE") == 1 ? true : false);
			model.setExt1(rs.getString("EXT1"));
			model.setExt2(rs.getString("EXT2"));
			model.setExt3(rs.getString("EXT3"));
			model.setExt4(rs.getString("EXT4"));
			return model;
		}
	}
	
	@Override
	public int insert(CoeProcessLevelCorrelateModel model) throws AWSDataAccessException {
		// Column names map to values; DBSql.getInsertStatement builds the statement from this map
		// and the same map supplies the values.
		Map<String,Object> paraMap = new HashMap<String,Object>();
		paraMap.put("PLID", model.getPlId());
		paraMap.put("WSID", model.getWsId());
		paraMap.put("PLVERSIONID", model.getPlVersionId());
		paraMap.put("PLAWSID", model.getPlAwsId());
		paraMap.put("PLAWSVERSIONID", model.getPlAwsVersionid());
		paraMap.put("CORRELATETYPE", model.getCorrelateType());
		paraMap.put("ISCORRELATE", model.isCorrelate() ? 1 : 0);
		paraMap.put("EXT1", model.getExt1());
		paraMap.put("EXT2", model.getExt2());
		paraMap.put("EXT3", model.getExt3());
		paraMap.put("EXT4", model.getExt4());
		// The cache is updated only when the insert reports affected rows.
		int result =  DBSql.update(DBSql.getInsertStatement(entityName(), paraMap), paraMap);
		if(result > 0) {
			CoeProcessLevelCorrelateCache.getCache().put(model.getPlId(), model);
		}
		return result;
	}

	/**
	 * Returns a fresh mapper, so outside callers read rows exactly as this DAO does.
	 */
	public RowMapper<CoeProcessLevelCorrelateModel> rowMapper() {
		return new rowMapper();
	}

	@Override
	public int update(CoeProcessLevelCorrelateModel model) throws AWSDataAccessException {
		return 0;
	}
	
	/**
	 * 更新对应的ext1为可显示
	 * @param plId
	 */
	public void updateExt1ToShow(String plId) {
		
		String sql = "UPDATE APP_ACT_COE_PAL_CORRELATE set EXT1=?   where PLID=?";
		// The literal "show" is written into EXT1, and the row is re-read below so the cache picks
		// up the new value.
		Object[] args={"show",plId};
		int r = DBSql.update(sql,args);
		
		if(r > 0){
			CoeProcessLevelCorrelateModel model = getModelByPlId(plId);
			//更新cache
			CoeProcessLevelCorrelateCache.getCache().put(plId, model);
		}
	}

}
