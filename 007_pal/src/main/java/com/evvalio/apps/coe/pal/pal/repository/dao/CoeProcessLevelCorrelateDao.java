/*
 * Reads and writes rows of the APP_ACT_COE_PAL_CORRELATE table, which link a PLID to workspace,
 * version and correlation fields, and turns each row into a CoeProcessLevelCorrelateModel through
 * the inner rowMapper. Query methods filter on WSID, PLID, PLVERSIONID, PLAWSID, PLAWSVERSIONID,
 * CORRELATETYPE and ISCORRELATE. Write methods keep CoeProcessLevelCorrelateCache, keyed by PLID,
 * in step with the table, touching it only after the database reports changed rows or a committed
 * batch. Batch inserts pick one of two column sets depending on whether every model carries a
 * plVersionId.
 */
package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelCorrelateCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoeProcessLevelCorrelateDao extends DaoObject<CoeProcessLevelCorrelateModel>{
	
	@Override
	public String entityName() {
		return "APP_ACT_COE_PAL_CORRELATE";
	}

	public List<CoeProcessLevelCorrelateModel> getCorrelateList(){
		String sql = "SELECT * FROM APP_ACT_COE_PAL_CORRELATE";
		return DBSql.query(sql, new rowMapper());
	}

	public List<CoeProcessLevelCorrelateModel> getCorrelateListByCorrelateType(int correlateType){
		String sql = "SELECT * FROM APP_ACT_COE_PAL_CORRELATE WHERE CORRELATETYPE=?";
		return DBSql.query(sql, new rowMapper(),correlateType);
	}

	public List<CoeProcessLevelCorrelateModel> getCorrelateList(String wsid){
		String sql = "SELECT * FROM APP_ACT_COE_PAL_CORRELATE WHERE WSID=?";
		return DBSql.query(sql, new rowMapper(),wsid);
	}
	
	/**
	 * Uses the same filter as the paginated variant below, without a row limit.
	 */
	public List<CoeProcessLevelCorrelateModel> getCorrelateListByWsId(String wsid, int isCorrelate){
		String sql = "SELECT * FROM APP_ACT_COE_PAL_CORRELATE WHERE WSID=? And ISCORRELATE=?";
		return DBSql.query(sql, new rowMapper(),wsid,isCorrelate);
	}
	
	/**
	 * The filter SQL is wrapped by SQLPagination before the parameters are bound, so WSID and
	 * ISCORRELATE stay the only placeholders.
	 */
	public List<CoeProcessLevelCorrelateModel> getCorrelateListByWsIdAndPagination(String wsid, int isCorrelate,int start,int size){
		String sql = "SELECT * FROM APP_ACT_COE_PAL_CORRELATE WHERE WSID=? And ISCORRELATE=?";
		sql  = SQLPagination.getPaginitionSQL(sql, start, size);
		return DBSql.query(sql, new rowMapper(),wsid,isCorrelate);
	}
	
	/**
	 * The arguments are bound as wsid, isCorrelate, correlateType to match the placeholder order
	 * in the SQL, not the parameter order of the method.
	 */
	public List<CoeProcessLevelCorrelateModel> getNotCorrelateListByWsId(String wsid, int correlateType, int isCorrelate){
		String sql = "SELECT * FROM APP_ACT_COE_PAL_CORRELATE WHERE WSID=? And ISCORRELATE=? And CORRELATETYPE=?";
		return DBSql.query(sql, new rowMapper(),wsid,isCorrelate,correlateType);
	}
	
	/**
	 * Matches both an empty string and NULL, so rows with either form of a missing version id are
	 * returned.
	 */
	public List<CoeProcessLevelCorrelateModel> getEmptyPlVersionIdList(){
		String sql = "SELECT * FROM "+ entityName() + " WHERE "
				+ "PLVERSIONID"+"=" +"'' OR "
				+ "PLVERSIONID"+" IS NULL ";
		return DBSql.query(sql, new rowMapper());
	}
	
	/**
	 * A NULL CORRELATETYPE counts the same as 0 here, which agrees with rowMapper reading NULL as
	 * 0.
	 */
	public int getCorrelateCountByIdAndAwsVersionid(String plId, String plAwsVersionid) {
		String sql = "SELECT COUNT(*) FROM "+ entityName() + " WHERE ("
				+ "CORRELATETYPE" +"=0 OR "+ "CORRELATETYPE" +" IS NULL) "
				+ " AND "+ "PLID" +"=? "
				+ " AND "+ "PLAWSVERSIONID" +"=?";
		return DBSql.getInt(sql, plId, plAwsVersionid);
	}
   
	/**
	 * The cache entry is dropped only when at least one row was deleted; every row with this PLID
	 * is removed.
	 */
	public void deleteCorrlate(String plId) {
		String sql = "DELETE FROM "+ entityName() + " WHERE "+ "PLID" +"=?";
		int r=DBSql.update(sql,plId);
		if(r>0){
			CoeProcessLevelCorrelateCache.getCache().remove(plId);
		}
	}
	/**
	 * Updates every row with this PLID, then re-reads the first matching row so the cache holds
	 * the stored values rather than the arguments.
	 */
	public void repairCorrelateData(String plId,String plVersionId, int correlateType, int isCorrelate){
		String sql = "UPDATE APP_ACT_COE_PAL_CORRELATE set PLVERSIONID=?, CORRELATETYPE=?  , ISCORRELATE=?  where PLID=?";
        Object[]  args=new Object[] { plVersionId, correlateType,isCorrelate,plId};
        int r=DBSql.update(sql,args);
        if(r>0) {
        	CoeProcessLevelCorrelateModel model =getModelByPlId(plId);
    		CoeProcessLevelCorrelateCache.getCache().put(plId, model);
        }
	}
	/**
	 * Fallback insert that writes only WSID, PLID, PLAWSID and PLAWSVERSIONID, in one transaction;
	 * the other columns are left to their database defaults.
	 */
	private boolean oldBatchInsert(List<CoeProcessLevelCorrelateModel> list) {
		Connection conn = DBSql.open();
		PreparedStatement prest = null;
		try {
			conn.setAutoCommit(false);
			String sql = "INSERT INTO APP_ACT_COE_PAL_CORRELATE (WSID, PLID, PLAWSID, PLAWSVERSIONID ) VALUES(?, ?, ?, ?)"; 
			// The statement is built once and reused for every row through addBatch.
			prest = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			for (int i = 0; i < list.size(); i++) {
				CoeProcessLevelCorrelateModel model = list.get(i);
				prest.setString(1, model.getWsId());
				prest.setString(2, model.getPlId());
				prest.setString(3, model.getPlAwsId());
				prest.setString(4, model.getPlAwsVersionid());
				prest.addBatch();
			}
			prest.executeBatch();
			conn.commit();
			// The cache is filled only after the commit succeeds, so a rolled-back batch leaves
			// the cache untouched.
			for (CoeProcessLevelCorrelateModel model : list) {
				CoeProcessLevelCorrelateCache.getCache().put(model.getPlId(), model);
			}
			return true;
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			// Auto-commit is restored before the pooled connection is closed, on both success and
			// failure.
			try {
				conn.setAutoCommit(true);
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
			DBSql.close(conn, prest, null);
		}
		return false;
	}
	/**
	 * Returns false for a null list; an empty list reaches the full insert path with an empty
	 * batch and returns true.
	 */
	public boolean batchInsert(List<CoeProcessLevelCorrelateModel> list) {
		if(list==null) return false;
		// If any single model lacks a plVersionId, the whole list goes to oldBatchInsert; for
		// example, with three models where only the second has an empty version id, all three are
		// written without EXT1..EXT4, PLVERSIONID, CORRELATETYPE or ISCORRELATE.
		for (CoeProcessLevelCorrelateModel model : list) {
			if(UtilString.isEmpty(model.getPlVersionId())) {
				return oldBatchInsert(list);
			}
		}
		Connection conn = DBSql.open();
		PreparedStatement prest = null;
		try {
			conn.setAutoCommit(false);
			// Eleven columns are written here, bound below in the same order as listed.
			String sql = "INSERT INTO APP_ACT_COE_PAL_CORRELATE (WSID, PLID, PLAWSID, PLAWSVERSIONID, EXT1,  EXT2,  EXT3,  EXT4,  PLVERSIONID,  CORRELATETYPE,  ISCORRELATE ) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"; 
			prest = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			for (int i = 0; i < list.size(); i++) {
				CoeProcessLevelCorrelateModel model = list.get(i);
				prest.setString(1, model.getWsId());
				prest.setString(2, model.getPlId());
				prest.setString(3, model.getPlAwsId());
				prest.setString(4, model.getPlAwsVersionid());
				prest.setString(5, model.getExt1());
				prest.setString(6, model.getExt2());
				prest.setString(7, model.getExt3());
				prest.setString(8, model.getExt4());
				// Every model was checked above to have a plVersionId, so this branch runs for
				// each row.
				if(!UtilString.isEmpty(model.getPlVersionId())) {
					prest.setString(9, model.getPlVersionId());
					prest.setInt(10, model.getCorrelateType());
					// The boolean is stored as 1 or 0, matching how rowMapper reads it back.
					prest.setInt(11, model.isCorrelate()?1:0);
				}	
				prest.addBatch();
			}
			prest.executeBatch();
			conn.commit();
			
			// Auto-commit is switched back on after the commit on the success path.
			conn.setAutoCommit(true);
			
			// Each model is cached under its PLID; when two models share a PLID, the later one in
			// the list is the one left in the cache.
			for (CoeProcessLevelCorrelateModel model : list) {
				CoeProcessLevelCorrelateCache.getCache().put(model.getPlId(), model);
			}
			return true;
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			DBSql.close(conn, prest, null);
		}
		return false;
	}
	
	public List<CoeProcessLevelCorrelateModel> getModelListByRepositoryId(String repositoryId){
		String sql = "SELECT * FROM "+ entityName() + " WHERE "+ "PLID"+"=?";
		return DBSql.query(sql, new rowMapper(),repositoryId);
	}

	/**
	 * The caller's text becomes the entire WHERE condition, so it must be a complete SQL
	 * predicate.
	 */
	public List<CoeProcessLevelCorrelateModel> getByParam(String param) {
		String sql = "SELECT * FROM "+ entityName() + " WHERE "+ param;
		return DBSql.query(sql, new rowMapper());
	}
	
	public List<CoeProcessLevelCorrelateModel> getModelListByPlVersionId(String versionId){
		String sql = "SELECT * FROM "+ entityName() + " WHERE "+ "PLVERSIONID"+"=?";
		return DBSql.query(sql, new rowMapper(),versionId);
	}
	
	/**
	 * Several rows may share a PLID; only the first row the query returns is given, and null when
	 * there is none.
	 */
	public CoeProcessLevelCorrelateModel getModelByPlId(String repositoryId){
		String sql = "SELECT * FROM "+ entityName() + " WHERE "+ "PLID"+"=?";
		List<CoeProcessLevelCorrelateModel> list= DBSql.query(sql, new rowMapper(),repositoryId);
		if(list!=null && list.size()>0) return list.get(0);
		return null;
	}
	
	/**
	 * Returns the first row with this PLAWSID, or null when none matches.
	 */
	public CoeProcessLevelCorrelateModel queryCorrelateModelyPlAwsId(String awsId){
		String sql = "SELECT * FROM "+ entityName() + " WHERE "+ "PLAWSID"+"=?";
		List<CoeProcessLevelCorrelateModel> list= DBSql.query(sql, new rowMapper(),awsId);
		if(list!=null && list.size()>0) return list.get(0);
		return null;
	}
	
	/**
	 * Unlike the method above, this filters on PLAWSVERSIONID and returns every matching row.
	 */
	public List<CoeProcessLevelCorrelateModel> queryCorrelateModelsyPlAwsId(String plAwsVersionId){
		String sql = "SELECT * FROM "+ entityName() + " WHERE "+ "PLAWSVERSIONID"+"=?";
		return DBSql.query(sql, new rowMapper(),plAwsVersionId);
	}
	/**
	 * Rows with CORRELATETYPE 1 whose ISCORRELATE is 0 or NULL; NULL is included because rowMapper
	 * reads it as false.
	 */
	public List<CoeProcessLevelCorrelateModel> getCoePalNoDistributionList() {
		String sql = "SELECT * FROM "+ entityName() + " WHERE "+ "CORRELATETYPE" +"=1 " + " AND (" + "ISCORRELATE" + "=0 OR "+ "ISCORRELATE" +" IS NULL)";
		return DBSql.query(sql, new rowMapper());
	}
	
	public List<CoeProcessLevelCorrelateModel> getCoePalNoDistributionListByVersionId(String versionId) {
		String sql = "SELECT * FROM "+ entityName() + " WHERE "+ "CORRELATETYPE" +"=1 " 
				+ " AND (" + "ISCORRELATE" + "=0 OR "+ "ISCORRELATE" +" IS NULL) "+ " AND "+ "PLVERSIONID" +"=?";
		return DBSql.query(sql, new rowMapper(), versionId);
	}
	
	/**
	 * Counterpart of the method above: only rows explicitly marked ISCORRELATE=1 for this version.
	 */
	public List<CoeProcessLevelCorrelateModel> getCoePalDistributedListByVersionId(String versionId) {
		String sql = "SELECT * FROM "+ entityName() + " WHERE "+ "CORRELATETYPE" +"=1 " 
				+ " AND "+ "ISCORRELATE" +"=1 "+ " AND "+ "PLVERSIONID" +"=?";
		return DBSql.query(sql, new rowMapper(), versionId);
	}
	
	
	
	/**
	 * The cache is keyed by PLID, so removal looks up the repository models for this version in
	 * PALRepositoryCache and drops each model's id; returns the deleted row count.
	 */
	public int deleteByPlVersionId(String plVersionId) {
		String sql = "DELETE FROM "+ entityName() + " WHERE "+ "PLVERSIONID" +"=?";
		int r=DBSql.update(sql,plVersionId);
		if(r>0){
			List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(plVersionId);
			if(list!=null) {
				for (PALRepositoryModel model : list) {
					CoeProcessLevelCorrelateCache.getCache().remove(model.getId());
				}
			}
		}
		return r;
	}
	
	/**
	 * Builds one model per row; JDBC getInt returns 0 for SQL NULL, so a NULL CORRELATETYPE
	 * becomes 0 and a NULL ISCORRELATE becomes false.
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
			model.setCorrelateType(rs.getInt("CORRELATETYPE"));
			// Only the value 1 means correlated; for example, 0, 2 or NULL all give false.
			model.setCorrelate(rs.getInt("ISCORRELATE")==1?true:false);
			model.setExt1(rs.getString("EXT1"));
			model.setExt2(rs.getString("EXT2"));
			model.setExt3(rs.getString("EXT3"));
			model.setExt4(rs.getString("EXT4"));
			return model;
		}
	}

	@Override
	public int insert(CoeProcessLevelCorrelateModel model) throws AWSDataAccessException {
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("PLID", model.getPlId());
		paraMap.put("WSID", model.getWsId());
		paraMap.put("PLVERSIONID", model.getPlVersionId());
		paraMap.put("PLAWSID", model.getPlAwsId());
		paraMap.put("PLAWSVERSIONID", model.getPlAwsVersionid());
		paraMap.put("CORRELATETYPE", model.getCorrelateType());
		paraMap.put("ISCORRELATE", model.isCorrelate()?1:0);
		paraMap.put("EXT1", model.getExt1());
		paraMap.put("EXT2", model.getExt2());
		paraMap.put("EXT3", model.getExt3());
		paraMap.put("EXT4", model.getExt4());
		int result=DBSql.update(DBSql.getInsertStatement(entityName(), paraMap), paraMap);
		if(result>0)
			CoeProcessLevelCorrelateCache.getCache().put(model.getPlId(), model);
		return result;
	}

	/**
	 * Gives callers a fresh instance of the same mapper used by every query in this class.
	 */
	public RowMapper<CoeProcessLevelCorrelateModel> rowMapper() {
		return new rowMapper();
	}

	@Override
	public int update(CoeProcessLevelCorrelateModel model) throws AWSDataAccessException {
		return 0;
	}
	
	/**
	 * Sets EXT1 to the literal "show" on every row with this PLID, then refreshes the cache from
	 * the first stored row, as repairCorrelateData does.
	 */
	public void updateExt1ToShow(String plId) {
		String sql = "UPDATE APP_ACT_COE_PAL_CORRELATE set EXT1=?   where PLID=?";
        Object[]  args=new Object[] { "show", plId};
        int r=DBSql.update(sql,args);
        if(r>0) {
        	CoeProcessLevelCorrelateModel model =getModelByPlId(plId);
    		CoeProcessLevelCorrelateCache.getCache().put(plId, model);
        }
	}
}
