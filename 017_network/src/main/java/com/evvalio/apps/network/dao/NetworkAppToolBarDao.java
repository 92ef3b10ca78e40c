/*
 * Stores and reads toolbar entries that tie an app to a team and its creator, with a show flag and
 * an order number, all in the one table named by entityName. Every query builds its SQL from
 * entityName and turns rows into models with the private row mapper. Writes go through insert,
 * which names every column, and update, which sends a partial column map with the id to the parent
 * class.
 */
package com.evvalio.apps.network.dao;

import com.evvalio.apps.network.model.NetworkAppToolBarModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkAppToolBarDao extends DaoObject<NetworkAppToolBarModel>{
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkAppToolBarDao.class);
	
	/**
	 * 清除应用管理工具栏
	 */
    public boolean clearNetworkAppToolBar(String id) throws SQLException {
        // Binds the id through the named :id placeholder from the map rather than a positional ?;
        // returns true when at least one row was deleted, so an unknown id yields false, not an
        // error.
        Map<String, Object> params = new HashMap<String, Object>();
        StringBuffer sql = new StringBuffer();
        sql.append(" delete from ").append(this.entityName()).append(" where id=:id");
        params.put("id", id);
        return DBSql.update(sql.toString(), params)>0;
    }
    
   /**
    * 加载所有缓存应用管理工具栏
    */
    public List<NetworkAppToolBarModel> loadNetworkAppToolBarOfCache() {
        // No filter or order; if anything throws, the error is logged and the empty list made here
        // is returned, so callers see a failure as an empty table.
        List<NetworkAppToolBarModel> list = new ArrayList<NetworkAppToolBarModel>();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT * FROM ").append(this.entityName());
            list = DBSql.query(sql.toString(), new NetworkAppToolBarModelRowMapper());
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
        }
        return list;
    }
    /**
    *  加载用户团队下 应用管理工具
    * */
    public List<NetworkAppToolBarModel> loadNetworkAppToolBarList(String teamId, String userId) throws SQLException{
        List<NetworkAppToolBarModel> list = new LinkedList<NetworkAppToolBarModel>();
        try {
            StringBuffer sql = new StringBuffer();

            // Only the given creator's rows in the given team, sorted ascending by ORDERNO; any
            // failure is rethrown wrapped in SQLException.
            sql.append("select * from ").append(this.entityName())
            	.append(" where createUserId = ?")
            	.append(" and teamId = ?")
            	.append(" order by ORDERNO ")
            	.append(" asc ");
            // Values go in placeholder order, createUserId then teamId, which is the reverse of
            // this method's parameter order.
            list = DBSql.query(sql.toString(), new NetworkAppToolBarModelRowMapper(), userId, teamId);
            return list;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }
    
    /**
     * Primary-key lookup through DBSql.getObject with the shared mapper; any exception is rethrown
     * wrapped in SQLException.
     */
    public NetworkAppToolBarModel getNoteworkAppToolBarById(String id)throws SQLException{
        NetworkAppToolBarModel model = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("select * from ").append(this.entityName()).append(" where id = ? ");
            model	= DBSql.getObject(sql.toString(), new NetworkAppToolBarModelRowMapper(), id);
            return model;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }
    
    /**
     * Copies each column by name into a new model, reading CREATETIME as a timestamp; SQL NULL
     * columns come back as null and the row index argument is not used.
     */
    private static class NetworkAppToolBarModelRowMapper implements RowMapper<NetworkAppToolBarModel> {
    	
        @Override
        public NetworkAppToolBarModel mapRow(ResultSet rs, int param) throws SQLException {
        	NetworkAppToolBarModel model = new NetworkAppToolBarModel();
        	model.setId(rs.getString("ID"));
        	model.setTeamId(rs.getString("TEAMID"));
        	model.setAppId(rs.getString("APPID"));
        	model.setIsShow(rs.getString("ISSHOW"));
        	model.setOrderNo(rs.getString("ORDERNO"));
        	
        	model.setCreateUserId(rs.getString("CREATEUSERID"));
        	model.setCreateUserName(rs.getString("CREATEUSERNAME"));
        	model.setCreateTime(rs.getTimestamp("CREATETIME"));
        	
            return model;
        }
	}

	public String entityName() {
		return "APP_ACT_NETWORK_APP_TOOLBAR";
	}

	/**
	 * The same map supplies both the column list to DBSql.getInsertStatement and the values bound
	 * to it, so every column written must be put here; returns the count DBSql.update reports.
	 */
	@Override
	public int insert(NetworkAppToolBarModel model) throws AWSDataAccessException {
        Map<String, Object> paramsMap  = new HashMap<String, Object>();
        paramsMap.put("ID",model.getId() );
        paramsMap.put("TEAMID",model.getTeamId() );
        paramsMap.put("APPID",model.getAppId() );
        paramsMap.put("ISSHOW",model.getIsShow() );
        paramsMap.put("ORDERNO",model.getOrderNo() );

        paramsMap.put("CREATEUSERID",model.getCreateUserId() );
        paramsMap.put("CREATEUSERNAME",model.getCreateUserName() );
        paramsMap.put("CREATETIME",model.getCreateTime() );
        return DBSql.update(DBSql.getInsertStatement(this.entityName(), paramsMap), paramsMap);
	}

	public RowMapper<NetworkAppToolBarModel> rowMapper() {
		return null;
	}
	
    /**
     * Only TEAMID, APPID, ISSHOW and ORDERNO go with the id to the parent update, so ID, the
     * creator columns and CREATETIME are not part of this write.
     */
    @Override
    public int update(NetworkAppToolBarModel model) throws AWSDataAccessException {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("TEAMID", model.getTeamId());
        paramsMap.put("APPID", model.getAppId());
        paramsMap.put("ISSHOW", model.getIsShow());
        paramsMap.put("ORDERNO", model.getOrderNo());
        return super.update(model.getId(), paramsMap);
    }
    
}
