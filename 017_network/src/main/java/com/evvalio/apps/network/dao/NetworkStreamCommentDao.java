/*
 * Stores and reads comments on network stream entries in a single table. Reads go through the
 * private row mapper, which rowMapper also hands out as a new instance on each call. insert writes
 * the full row, and update sends a partial column map keyed by id to the parent class. Both leave
 * TRANSSTREAMID out of the map when the model's value is null.
 */
package com.evvalio.apps.network.dao;

import com.evvalio.apps.network.model.NetworkStreamCommentModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkStreamCommentDao extends DaoObject<NetworkStreamCommentModel>{
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkStreamCommentDao.class);
	
   /**
    * 加载所有缓存网络动态评论信息
    */
    public List<NetworkStreamCommentModel> loadNetworkStreamCommentOfCache() {
        // Loads every comment row without filter or order; on any exception it logs and returns
        // the empty list made here.
        List<NetworkStreamCommentModel> list = new ArrayList<NetworkStreamCommentModel>();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT * FROM ").append(this.entityName());
            list = DBSql.query(sql.toString(), new NetworkStreamCommentModelRowMapper());
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
        }
        return list;
    }
    
    
    public String entityName() {
        return "APP_ACT_NETWORK_STREAM_COMMENT";
    }
    
    /**
     * TRANSSTREAMID enters the map only when non-null, so the statement built from the map lists
     * that column only then; ATTACHED is never written here, although the row mapper reads it.
     */
    @Override
    public int insert(NetworkStreamCommentModel model) throws AWSDataAccessException {
        Map<String, Object> paramsMap  = new HashMap<String, Object>();
        paramsMap.put("ID",model.getId() );
        paramsMap.put("STREAMID",model.getStreamId() );
        if(model.getTransStreamId()!= null){
            paramsMap.put("TRANSSTREAMID",model.getTransStreamId() );
        }
        paramsMap.put("COMMENTTYPE",model.getCommentType() );
        paramsMap.put("COMMENTCONTENT",model.getCommentContent() );
        paramsMap.put("IPADDRESS",model.getIpAddress() );
        paramsMap.put("DEVICETYPE",model.getDeviceType() );
        paramsMap.put("COMMENTID",model.getCommentId() );
        paramsMap.put("CREATEUSERID",model.getCreateUserId() );
        paramsMap.put("CREATEUSERNAME",model.getCreateUserName() );
        paramsMap.put("CREATETIME",model.getCreateTime() );
        paramsMap.put("ISANONYMITY",model.getIsAnonymity() );
        return DBSql.update(DBSql.getInsertStatement(this.entityName(), paramsMap), paramsMap);
    }
    
    /**
     * The same null check keeps a null TRANSSTREAMID out of the map sent to the parent update with
     * the id; ID, the creator columns and CREATETIME are never included.
     */
    @Override
    public int update(NetworkStreamCommentModel model) throws AWSDataAccessException {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("STREAMID",model.getStreamId() );
        if(model.getTransStreamId() != null){
            paramsMap.put("TRANSSTREAMID",model.getTransStreamId() );
        }
        paramsMap.put("COMMENTTYPE",model.getCommentType() );
        paramsMap.put("COMMENTCONTENT",model.getCommentContent() );
        paramsMap.put("IPADDRESS",model.getIpAddress() );
        paramsMap.put("DEVICETYPE",model.getDeviceType() );
        paramsMap.put("COMMENTID",model.getCommentId() );
        paramsMap.put("ISANONYMITY",model.getIsAnonymity() );
        return super.update(model.getId(), paramsMap);
    }


    public RowMapper<NetworkStreamCommentModel> rowMapper() {
        return new NetworkStreamCommentModelRowMapper();
    }

    /**
     * Also maps ATTACHED besides the columns insert writes; SQL NULL columns come back as null and
     * the row index argument is not used.
     */
    private static class NetworkStreamCommentModelRowMapper implements RowMapper<NetworkStreamCommentModel> {

        @Override
        public NetworkStreamCommentModel mapRow(ResultSet rs, int param) throws SQLException {
            NetworkStreamCommentModel resultModel = new NetworkStreamCommentModel();
            resultModel.setId(rs.getString("ID"));
            resultModel.setStreamId(rs.getString("STREAMID"));
            resultModel.setTransStreamId(rs.getString("TRANSSTREAMID"));
            resultModel.setCommentType(rs.getString("COMMENTTYPE"));
            resultModel.setCommentContent(rs.getString("COMMENTCONTENT"));
            resultModel.setAttached(rs.getString("ATTACHED"));
            resultModel.setIpAddress(rs.getString("IPADDRESS"));
            resultModel.setDeviceType(rs.getString("DEVICETYPE"));
            resultModel.setCommentId(rs.getString("COMMENTID"));
            resultModel.setCreateUserId(rs.getString("CREATEUSERID"));
            resultModel.setCreateUserName(rs.getString("CREATEUSERNAME"));
            resultModel.setCreateTime(rs.getTimestamp("CREATETIME"));
            resultModel.setIsAnonymity(rs.getString("ISANONYMITY"));
            return resultModel;
        }
    }


}
