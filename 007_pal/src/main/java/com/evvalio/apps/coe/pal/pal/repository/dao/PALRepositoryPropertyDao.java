/*
 * Stores PAL property rows in the APP_ACT_COE_PAL_PROP table and keeps PALRepositoryPropertyCache
 * in step with the table. Most write paths run their SQL first and change the cache only after a
 * positive row count or a commit. That way a zero-row write or a rolled-back write leaves the
 * cached entries as they were. Insert paths give a generated UUID to any model whose id is empty
 * before binding, so the row ID and the cache key are the same value. Methods that open their own
 * connection turn auto-commit off and roll back on SQLException. Overloads that take a Connection
 * leave commit, close and caching to the caller.
 */
package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.bpms.commons.database.BatchPreparedStatementSetter;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PALRepositoryPropertyDao extends DaoObject<PALRepositoryPropertyModel> 
{
	/**
	 * 添加PAL属性模型
	 * @param model 实体模型
	 * @return
	 * @throws AWSDataAccessException
	 */
	public int insert(PALRepositoryPropertyModel model) throws AWSDataAccessException 
	{
		// getModelParamsMap may also assign a UUID to the model here, so the cache key used below
		// matches the ID that gets inserted.
		Map<String, Object> paramsMap = getModelParamsMap(model);
		// The map's column-name keys drive both the generated INSERT column list and the values
		// bound to it.
		int result = DBSql.update(DBSql.getInsertStatement(entityName(), paramsMap), paramsMap);
		// Only a positive row count caches the model; a zero count leaves the cache unchanged.
		if(result > 0){
			PALRepositoryPropertyCache.getCache().put(model.getId(), model);
		}
		return result;
	}
	
	@SuppressWarnings("resource")
	public boolean batchInsert(List<PALRepositoryPropertyModel> list)
	{
        if(list==null || list.size()==0) return false;
        for (PALRepositoryPropertyModel model : list)
        {
        	if(UtilString.isEmpty(model.getId())){
        		model.setId(UUIDGener.getUUID());
        	}
        }
        Connection conn = null;
        PreparedStatement prest = null;
        conn = DBSql.open();
        try 
        {
            // With auto-commit off, the whole batch is committed or rolled back as one unit.
            conn.setAutoCommit(false);
            
            // The six placeholders follow this column order, and the parameter indexes 1 to 6
            // below must match it.
            String sql = "INSERT INTO APP_ACT_COE_PAL_PROP(ID,PLID,PROPERTYID,PROPERTYNAME,PROPERTYVALUE,ORDERINDEX) VALUES(?,?,?,?,?,?)";
            prest = conn.prepareStatement(sql,ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            for (int i=0;i<list.size();i++)
            {
            	PALRepositoryPropertyModel model = list.get(i);
            	prest.setString(1, model.getId());
            	prest.setString(2, model.getPlId());
            	prest.setString(3, model.getPropertyId());
            	prest.setString(4, model.getPropertyName());
            	prest.setString(5, model.getPropertyValue());
            	prest.setInt(6, model.getOrderIndex());
                prest.addBatch();
            }
            // Per-row counts are not inspected; success here only means that no SQLException was
            // raised.
            prest.executeBatch();
            conn.commit();
            // The cache is filled only after the commit succeeds, so a rolled-back batch caches
            // nothing.
            for (PALRepositoryPropertyModel model : list) {
            	PALRepositoryPropertyCache.getCache().put(model.getId(), model);	
			}
            
        } 
        catch (SQLException e) 
        {
            try 
            {
                // A failed rollback is only printed; the original error still ends in a false
                // return.
                conn.rollback();
            } 
            catch (SQLException e1)
            {
                e1.printStackTrace();
            }
            e.printStackTrace();
            return false;
        }
        finally
        {
            DBSql.close(conn, prest, null);
        }
        return true;
    }
	
	/**
	 * Runs the same batch on the caller's connection but never commits, rolls back, closes or
	 * touches the cache. The caller owns the transaction and can call refreshCache once it
	 * commits. The prest argument is replaced by a newly prepared statement.
	 */
	public boolean batchInsert(Connection conn, PreparedStatement prest,List<PALRepositoryPropertyModel> list)
	{
        if(list==null || list.size()==0) return false;
        for (PALRepositoryPropertyModel model : list)
        {
        	if(UtilString.isEmpty(model.getId())){
        		model.setId(UUIDGener.getUUID());
        	}
        }
        try 
        {
            String sql = "INSERT INTO APP_ACT_COE_PAL_PROP(ID,PLID,PROPERTYID,PROPERTYNAME,PROPERTYVALUE,ORDERINDEX) VALUES(?,?,?,?,?,?)";
            prest = conn.prepareStatement(sql,ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            for (int i=0;i<list.size();i++)
            {
            	PALRepositoryPropertyModel model = list.get(i);
            	prest.setString(1, model.getId());
            	prest.setString(2, model.getPlId());
            	prest.setString(3, model.getPropertyId());
            	prest.setString(4, model.getPropertyName());
            	prest.setString(5, model.getPropertyValue());
            	prest.setInt(6, model.getOrderIndex());
                prest.addBatch();
            }
            prest.executeBatch();
        } 
        catch (SQLException e) 
        {
            // No rollback happens here; on this false return the caller decides what to do with
            // its connection.
            e.printStackTrace();
            return false;
        }
        return true;
    }
	
	/**
	 * Puts each model into the cache under its id, replacing any existing entry, and ignores a
	 * null list. It pairs with the Connection overload of batchInsert, which writes rows but
	 * leaves the cache alone.
	 */
	public void refreshCache(List<PALRepositoryPropertyModel> list)
	{
		if (list == null) return;
		for (PALRepositoryPropertyModel model : list) 
        {
            PALRepositoryPropertyCache.getCache().put(model.getId(), model);
        }
	}
	
    /** 
     * 根据主键集合删除pal属性信息
     * @param list
     * @return
     */
    public int[] batchDelete(final List<PALRepositoryPropertyModel> list) 
    {
        // Deletes rows by model id in one transaction and returns the counts from DBSql.batch. On
        // SQLException it rolls back and returns resultNum as it stands: null if the batch itself
        // threw, or the batch counts if only the commit failed.
        Connection conn = DBSql.open(); 
        int[] resultNum = null;
        try 
        {
        	conn.setAutoCommit(false);
            String sql = "DELETE FROM " + entityName() + " WHERE " + "ID" + "=? ";
            resultNum = DBSql.batch(conn, sql, new BatchPreparedStatementSetter() {
                @Override
                public int getBatchSize() 
                {
                    // The batch size equals the list size, so setValues is called with i running
                    // from 0 to size minus 1.
                    return list.size();
                }
                @Override
                public void setValues(PreparedStatement ps, int i) throws SQLException 
                {
                	PALRepositoryPropertyModel model = list.get(i);
                    ps.setString(1, model.getId());
                }
            });
            // Cache entries are evicted only after the commit, so a failed delete leaves them
            // cached.
            conn.commit();
            if (list != null) 
            {
            	for (PALRepositoryPropertyModel model : list) 
                {
                    PALRepositoryPropertyCache.getCache().remove(model.getId());
                }
            }
            return resultNum;
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            return resultNum;
        } finally 
        {
            DBSql.close(conn);
        }

    }
 
	/**
	 * Builds the column-name-keyed parameter map for insert. If the model's id is empty, it first
	 * writes a new UUID into the model, so the caller's object is changed.
	 */
	private Map<String, Object> getModelParamsMap(PALRepositoryPropertyModel model) {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		if(UtilString.isEmpty(model.getId())){
			model.setId(UUIDGener.getUUID());
		}
		paramsMap.put("ID", model.getId());
		paramsMap.put("PLID", model.getPlId());
		paramsMap.put("PROPERTYID", model.getPropertyId());
		paramsMap.put("PROPERTYNAME", model.getPropertyName());
		paramsMap.put("PROPERTYVALUE", model.getPropertyValue());
		paramsMap.put("ORDERINDEX", model.getOrderIndex());
		return paramsMap;
	}

	/**
	 * 根据ID更新相关信息
	 * @param model 要更新的模型
	 * @return
	 * @throws AWSDataAccessException
	 */
	public int update(PALRepositoryPropertyModel model) throws AWSDataAccessException {
		// Every column except ID is overwritten, so a null field in the model becomes a null
		// column value.
		String sql = "UPDATE " + entityName() + " SET PLID=:PLID, PROPERTYID=:PROPERTYID, PROPERTYNAME=:PROPERTYNAME, PROPERTYVALUE=:PROPERTYVALUE, ORDERINDEX=:ORDERINDEX WHERE ID=:ID";
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("PLID", model.getPlId());
		paramsMap.put("PROPERTYID", model.getPropertyId());
		paramsMap.put("PROPERTYNAME", model.getPropertyName());
		paramsMap.put("PROPERTYVALUE", model.getPropertyValue());
		paramsMap.put("ORDERINDEX", model.getOrderIndex());
		paramsMap.put("ID", model.getId());
		int result = DBSql.update(sql, paramsMap);
		if(result > 0){
			// Remove-then-put leaves the caller's own model instance as the cached entry for this
			// id.
			PALRepositoryPropertyCache.getCache().remove(model.getId());
			PALRepositoryPropertyCache.getCache().put(model.getId(), model);
		}
		return result;
	}

	/**
	 * 实体模型的实体名称
	 * @return
	 */
	public String entityName() {
		return "APP_ACT_COE_PAL_PROP";
	}

	/**
     * 取得行记录映射器
     * @return
     */
	public RowMapper<PALRepositoryPropertyModel> rowMapper() {
		return new PALRepositoryPropertyModelMapper();
	}
	
	/**
	 * Maps one row to a model. A null PROPERTYVALUE becomes an empty string, while the other
	 * string columns keep null. ORDERINDEX is read with getInt, which yields 0 for SQL NULL.
	 */
	private static class PALRepositoryPropertyModelMapper implements RowMapper<PALRepositoryPropertyModel> {  
        @Override  
        public PALRepositoryPropertyModel mapRow(final ResultSet rs, final int rowNum) throws SQLException 
        {
        	PALRepositoryPropertyModel model = new PALRepositoryPropertyModel();
        	model.setId(rs.getString("ID"));
        	model.setPlId(rs.getString("PLID"));
        	model.setPropertyId(rs.getString("PROPERTYID"));
        	model.setPropertyName(rs.getString("PROPERTYNAME"));
        	model.setPropertyValue(rs.getString("PROPERTYVALUE")==null?"":rs.getString("PROPERTYVALUE"));
        	model.setOrderIndex(rs.getInt("ORDERINDEX"));
            return model;
        }
    }
	
	/**
	 * 所有pal包含属性
	 * @param plId 文件ID
	 * @param propertyId 属性ID
	 * @return
	 */
	public List<PALRepositoryPropertyModel> getPropertysByPlid(String plId,String propertyId)
    {
        // PLID always filters the rows, and PROPERTYID is added only when it is non-empty. For
        // example, ("p1", null) returns every property of p1, while ("p1", "x") returns only p1's
        // rows whose PROPERTYID is x.
        String sql = "SELECT * FROM " + entityName() + " WHERE " + "PLID" + "=:PLID";
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("PLID", plId);
        if(!UtilString.isEmpty(propertyId)){
        	sql += " AND PROPERTYID=:PROPERTYID";
            params.put("PROPERTYID", propertyId);
        }
        return DBSql.query(sql, params, rowMapper());
    }

	@SuppressWarnings("resource")
	public int[] updatePropertysByPLId(String plId,final List<PALRepositoryPropertyModel> propertys) throws SQLException 
	{
		 Connection conn = DBSql.open(); 
		 conn.setAutoCommit(false);
		 int[] resultNum = null;
		 try
		 {
			 //根据PALID 删除相关属性
			 deletePropertysByPLId(conn, plId, null);
			 
			String sql = "INSERT INTO " + entityName() + "(ID, PLID, PROPERTYID, PROPERTYNAME, PROPERTYVALUE, ORDERINDEX) VALUES (?, ?, ?, ?, ?, ?)";
			// Ids are assigned before the batch, so setValues binds the same ids that are cached
			// after the commit.
			for (PALRepositoryPropertyModel model : propertys) 
			{
				if(UtilString.isEmpty(model.getId())){
					model.setId(UUIDGener.getUUID());
				}
			}
			 resultNum = DBSql.batch(conn,sql,new BatchPreparedStatementSetter()
			 {
				@Override
				public void setValues(PreparedStatement pst, int i) throws SQLException
				{
					PALRepositoryPropertyModel model = propertys.get(i);
					pst.setString(1, model.getId());
					pst.setString(2, model.getPlId());
					pst.setString(3, model.getPropertyId());
					pst.setString(4, model.getPropertyName());
					pst.setString(5, model.getPropertyValue());
					pst.setInt(6, model.getOrderIndex());
				}

				@Override
				public int getBatchSize()
				{
					return propertys.size();
				}
			});
			conn.commit();
			//先删除相关属性
			List<PALRepositoryPropertyModel> list = PALRepositoryPropertyCache.getPropertyByPlId(plId);
			if (list != null) 
	        {
		        for (PALRepositoryPropertyModel model : list) 
		        {
		            PALRepositoryPropertyCache.getCache().remove(model.getId());
		        }
	        }
			// 更新相应属性缓存
			for (PALRepositoryPropertyModel model : propertys) 
			{
				PALRepositoryPropertyCache.getCache().remove(model.getId());
				PALRepositoryPropertyCache.getCache().put(model.getId(), model);
			}
		}
		catch (SQLException e)
		{
			// After the rollback the exception is rethrown, and the finally block still closes the
			// connection.
			conn.rollback();
			throw e;
		}finally{
			DBSql.close(conn);
		}
		return resultNum;
	}
	
	/**
	 * 根据PALID删除属性 
	 * @param plId
	 * @return
	 */
	public int deletePropertysByPLId(Connection conn,String plId,String propertyId){
		 StringBuilder sql = new StringBuilder("DELETE FROM " + entityName() + " WHERE " + "PLID" + "=:PLID");
		 Map<String,Object> params = new HashMap<String,Object>();
		 params.put("PLID", plId);
		 if(!UtilString.isEmpty(propertyId)){
			 sql.append(" AND PROPERTYID=:PROPERTYID");
			 params.put("PROPERTYID", propertyId);
		 }
		 int result = 0;
		 if (conn == null)
		 {
			 result = DBSql.update(sql.toString(), params);
		 }
		 else
		 {
			 result = DBSql.update(conn,sql.toString(), params);
		 }
		 // When zero rows are deleted, the cache is not touched.
		 if(result > 0){
			 if(!UtilString.isEmpty(propertyId)){
				 // With a propertyId, only the single model returned by this cache lookup is
				 // evicted.
				 PALRepositoryPropertyModel model = PALRepositoryPropertyCache.getPropertyByPropertyId(plId,propertyId);
				 if(model != null){
					 PALRepositoryPropertyCache.getCache().remove(model.getId());
				 }
			 }else{
				 List<PALRepositoryPropertyModel> list = PALRepositoryPropertyCache.getPropertyByPlId(plId);
				 if (list != null)
			     {
				    for (PALRepositoryPropertyModel model : list)
				    {
				    	PALRepositoryPropertyCache.getCache().remove(model.getId());
				    }
			     }
			 }
		 }
	     return result;
	}
	
	/**
	 * 根据属性PROPERTYID更新属性值
	 * @param plId
	 * @param propertyId
	 * @param propertyValue
	 * @return
	 */
	public int updatePropertyByPropertyId(String plId,String propertyId,String propertyValue){
		// Sets PROPERTYVALUE on every row that matches both plId and propertyId, and r counts
		// those rows.
		String sql ="UPDATE " + entityName() + " SET PROPERTYVALUE=:PROPERTYVALUE WHERE PLID=:PLID AND PROPERTYID=:PROPERTYID";
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("PLID", plId);
		params.put("PROPERTYID", propertyId);
		params.put("PROPERTYVALUE", propertyValue);
		int r = DBSql.update(sql, params);
		if(r > 0){
			// The cached model is changed in place and put back. If the lookup finds nothing,
			// nothing is added to the cache.
			PALRepositoryPropertyModel propertyModel = PALRepositoryPropertyCache.getPropertyByPropertyId(plId, propertyId);
			if(propertyModel != null){
				propertyModel.setPropertyValue(propertyValue);
				PALRepositoryPropertyCache.getCache().put(propertyModel.getId(), propertyModel);
			}
		}
		return r;
	}
	
	@SuppressWarnings("resource")
	public int[] batchDeletePropListById(final List<PALRepositoryPropertyModel> propertys)
            throws SQLException
    {
        Connection conn = DBSql.open();
        conn.setAutoCommit(false);
        int[] resultNum = null;
        try
        {
            String sql = "DELETE FROM " + entityName() +
                    " WHERE ID = ?";

            resultNum = DBSql.batch(conn, sql, new BatchPreparedStatementSetter()
            {
                public void setValues(PreparedStatement pst, int i) throws SQLException
                {
                    PALRepositoryPropertyModel model = propertys.get(i);
                    pst.setString(1, model.getId());
                }

                public int getBatchSize()
                {
                    return propertys.size();
                }
            });
            // The cache is evicted only after the commit; on a rollback every entry stays cached.
            conn.commit();
            // 更新相应属性缓存
            for (PALRepositoryPropertyModel model : propertys)
            {
                PALRepositoryPropertyCache.getCache().remove(model.getId());
            }
        }
        catch (SQLException e)
        {
            conn.rollback();
            throw e;
        }
        finally
        {
            DBSql.close(conn);
        }
        return resultNum;
    }
	
	/**
	 * Deletes rows whose ID appears in a comma-separated string; quotes are stripped and each
	 * piece is trimmed. For example, "'a', b,,c" becomes the pieces "a", " b", "" and "c". That
	 * yields the placeholders :ID0,:ID1,:ID2 bound to a, b and c. The empty piece is skipped
	 * without advancing index.
	 */
	public int deletePropertyById(String ids){
		// 将ID列表转为命名参数，避免直接拼接SQL
		StringBuilder placeholders = new StringBuilder();
		Map<String,Object> params = new HashMap<String,Object>();
		if (!UtilString.isEmpty(ids))
		{
			int index = 0;
			for (String s : ids.replaceAll("'", "").split(","))
			{
				String id = s.trim();
				if (!UtilString.isEmpty(id))
				{
					if (index > 0) placeholders.append(",");
					placeholders.append(":ID").append(index);
					params.put("ID" + index, id);
					index++;
				}
			}
		}
		int result = 0;
		// When no usable id remains, no SQL runs and result stays 0.
		if (!params.isEmpty())
		{
			String sql = "DELETE FROM " + entityName() + " WHERE ID IN (" + placeholders + ")";
			result = DBSql.update(sql, params);
		}
		// Cache eviction reparses the raw string and trims each entry, so an entry like " b" is
		// removed from the cache under the same trimmed key that the delete used.
		if (!UtilString.isEmpty(ids))
        {
            ids = ids.replaceAll("'", "");
            String[] arrays = ids.split(",");
            for (String s : arrays)
            {
                if (!UtilString.isEmpty(s.trim()))
                {
                    PALRepositoryPropertyCache.getCache().remove(s.trim());
                }
            }
        }
		// Returns the delete's row count, or 0 when no id was usable. The eviction above runs even
		// when that count is 0.
		return result;
	}
	
	/**
	 * Deletes a single row by ID on the caller's connection without committing or closing
	 * anything. It returns executeUpdate's count, or -1 for an empty id or a SQLException. The
	 * prest argument is replaced by a newly prepared statement.
	 */
	public int deletePropertyById(Connection conn,PreparedStatement prest,String id){
		if(UtilString.isEmpty(id)) return -1;
		 int result = -1;
		 String sql = "DELETE FROM " + entityName() + " WHERE ID = ?";
		 try 
	        {
	        	prest = conn.prepareStatement(sql);
	        	prest.setString(1, id);
	        	result = prest.executeUpdate();
	        	return result;
	        } 
	        catch (SQLException e) 
	        {
	            e.printStackTrace();
	        }
	        return -1;
	}
	
	/**
	 * Evicts the given ids from the cache without running any SQL, and ignores a null list.
	 */
	public void removeCacheByIds(List<String> list)
    {
		if(list != null){
			for (String id : list) 
			{
				PALRepositoryPropertyCache.getCache().remove(id);
			}
		}
    }

	/**
	 * Returns the property rows whose PLID equals the ID of a repository row with the given WSID.
	 * Because of EXISTS, each property row appears at most once even when several repository rows
	 * match.
	 */
	public List<PALRepositoryPropertyModel> queryByWsId(String wsId)
	{
		StringBuilder sql = new StringBuilder("SELECT * FROM " + entityName() + " d WHERE EXISTS (SELECT 1 FROM APP_ACT_COE_PAL_REPOSITORY r WHERE r.WSID = ? AND r.ID = d.PLID) ");
        List<Object> args = new ArrayList<>();
        args.add(wsId);
        // Unlike the other queries here, this one binds a positional ? from the args array instead
        // of named parameters.
        return DBSql.query(sql.toString(), rowMapper(), args.toArray());
	}
}
