/*
 * Persists network records and answers the lookups around them: every row, one creator's networks
 * filtered by name and sorted by a caller-chosen column, one network by id, and the networks a
 * user reaches through team membership. The membership query links networks to the team table by
 * network id and to the team member table by team id. Every read shares the private row mapper and
 * takes its table name from entityName. insert writes the full creation row, while update sends a
 * partial column map keyed by id to the parent class.
 */
package com.evvalio.apps.network.dao;

import com.evvalio.apps.network.model.NetworkModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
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

public class NetworkDao extends DaoObject<NetworkModel>{
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkDao.class);
	
	/**
	 * 清除网络信息
	 */
    public boolean clearNotework(String id) throws SQLException {
        // Deletes by id through the named :id placeholder; true only when the database reports at
        // least one removed row.
        Map<String, Object> params = new HashMap<String, Object>();
        StringBuffer sql = new StringBuffer();
        sql.append(" delete from ").append(this.entityName()).append(" where id=:id");
        params.put("id", id);
        return DBSql.update(sql.toString(), params)>0;
    }
    
   /**
    * 加载所有缓存网络
    */
    public List<NetworkModel> loadNetworkOfCache() {
        // Full-table read; on any exception it logs and returns the empty ArrayList made here.
        List<NetworkModel> list = new ArrayList<NetworkModel>();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT * FROM ").append(this.entityName());
            list = DBSql.query(sql.toString(), new NetworkModelRowMapper());
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
        }
        return list;
    }
    /**
    *  加载用户的网络列表
    * */
    public List<NetworkModel> loadNetworkList(String userId,String searchValue,String order) throws SQLException{
        // Restricted to networks the user created whose name contains searchValue, always
        // descending by the chosen column; any failure is rethrown wrapped in SQLException.
        List<NetworkModel> list = new LinkedList<NetworkModel>();
        try {
            StringBuffer sql = new StringBuffer();
            // 排序字段无法绑定参数，只接受字母、数字和下划线
            if(UtilString.isEmpty(order) || !order.matches("[A-Za-z0-9_]+")){
            	// For example "networkName" passes and is appended as is, while "name desc" fails
            	// on the space and an empty value fails too, both falling back to createtime.
            	order = "createtime";
            }

            sql.append("select * from ").append(this.entityName())
            	.append(" where createUserId = ?")
            	.append(" and networkName like ?")
            	.append(" order by ").append(order)
            	.append(" desc ");
            // The search text is wrapped in wildcards, so "dev" is bound as "%dev%" and an empty
            // string matches every non-null name.
            list = DBSql.query(sql.toString(), new NetworkModelRowMapper(), userId, "%" + searchValue + "%");
            return list;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }
    
    /**
     * Primary-key lookup; any exception is rethrown wrapped in SQLException.
     */
    public NetworkModel getNoteworkById(String id)throws SQLException{
        NetworkModel model = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("select * from ").append(this.entityName()).append(" where id = ? ");
            model	= DBSql.getObject(sql.toString(), new NetworkModelRowMapper(), id);
            return model;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * 查询用户作为团队成员所在的网络
     */
    public List<NetworkModel> findNetWorkByUserId(String userId)throws SQLException{
    	// The IS NOT NULL test on TM.USERID drops every network with no team holding the user, so
    	// both LEFT JOINs act as inner joins; a network comes back once per such team, e.g. twice
    	// when the user is a member of two of its teams. Results are sorted by network name.
    	List<NetworkModel> list = new LinkedList<NetworkModel>();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT N.* FROM ").append(this.entityName())
            	.append(" N LEFT JOIN APP_ACT_NETWORK_TEAM TE ON TE.NETWORKID = N.ID")
            	.append(" LEFT JOIN APP_ACT_NETWORK_TEAM_MEMBER TM ON TM.TEAMID = TE.ID AND TM.USERID = ?")
            	.append(" WHERE TM.USERID IS NOT NULL")
            	.append(" ORDER BY N.NETWORKNAME ");
            list	= DBSql.query(sql.toString(), new NetworkModelRowMapper(), userId);
            return list;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }
    
    /**
     * Reads the create, update and LASTACTIVE columns as timestamps and the rest as strings; the
     * row index argument is ignored.
     */
    private static class NetworkModelRowMapper implements RowMapper<NetworkModel> {
    	
        @Override
        public NetworkModel mapRow(ResultSet rs, int param) throws SQLException {
        	NetworkModel model = new NetworkModel();
        	model.setId(rs.getString("ID"));
        	model.setNetworkDesc(rs.getString("NETWORKDESC"));
        	model.setNetworkLogo(rs.getString("NETWORKLOGO"));
        	model.setNetworkName(rs.getString("NETWORKNAME"));
        	model.setNetworkStatus(rs.getString("NETWORKSTATUS"));
        	
        	model.setCreateUserId(rs.getString("CREATEUSERID"));
        	model.setCreateUserName(rs.getString("CREATEUSERNAME"));
        	model.setCreateTime(rs.getTimestamp("CREATETIME"));
        	
        	model.setUpdateUserId(rs.getString("UPDATEUSERID"));
        	model.setUpdateUserName(rs.getString("UPDATEUSERNAME"));
        	model.setUpdateTime(rs.getTimestamp("UPDATETIME"));
        	
        	model.setLastActive(rs.getTimestamp("LASTACTIVE"));
            model.setIsAnonymity(rs.getString("ISANONYMITY"));

            return model;
        }
	}

	public String entityName() {
		return "APP_ACT_NETWORK";
	}

	/**
	 * The update audit columns are not put in the map, so a new row carries only creator data; the
	 * same map builds the insert statement and supplies its values.
	 */
	@Override
	public int insert(NetworkModel model) throws AWSDataAccessException {
        Map<String, Object> paramsMap  = new HashMap<String, Object>();
        paramsMap.put("ID",model.getId() );
        paramsMap.put("NETWORKDESC",model.getNetworkDesc() );
        paramsMap.put("NETWORKLOGO",model.getNetworkLogo() );
        paramsMap.put("NETWORKNAME",model.getNetworkName() );
        paramsMap.put("NETWORKSTATUS",model.getNetworkStatus() );
        
        paramsMap.put("CREATEUSERID",model.getCreateUserId() );
        paramsMap.put("CREATEUSERNAME",model.getCreateUserName() );
        paramsMap.put("CREATETIME",model.getCreateTime() );

        paramsMap.put("LASTACTIVE",model.getLastActive() );
        paramsMap.put("ISANONYMITY",model.getIsAnonymity());

        return DBSql.update(DBSql.getInsertStatement(this.entityName(), paramsMap), paramsMap);
	}

	public RowMapper<NetworkModel> rowMapper() {
		return null;
	}
	
    /**
     * Sends the editable fields, the update audit fields, LASTACTIVE and ISANONYMITY with the id
     * to the parent update; NETWORKLOGO and the creator columns are not in the map, so this write
     * does not touch them.
     */
    @Override
    public int update(NetworkModel model) throws AWSDataAccessException {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("NETWORKNAME", model.getNetworkName());
        paramsMap.put("NETWORKSTATUS", model.getNetworkStatus());
        paramsMap.put("NETWORKDESC", model.getNetworkDesc());

        paramsMap.put("UPDATEUSERID", model.getUpdateUserId());
        paramsMap.put("UPDATEUSERNAME", model.getUpdateUserName());
        paramsMap.put("UPDATETIME", model.getUpdateTime());

        paramsMap.put("LASTACTIVE", model.getLastActive());
        paramsMap.put("ISANONYMITY", model.getIsAnonymity());
        return super.update(model.getId(), paramsMap);
    }
    
}
