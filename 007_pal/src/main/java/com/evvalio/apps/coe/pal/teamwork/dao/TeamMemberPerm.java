/*
 * Stores team member permission rows in APP_ACT_COE_TEAMMBR_PERM and their resource rows in
 * APP_ACT_COE_TEAMMBR_PERM_EXT, which point back to the permission ID through BINDID.
 * TeamMemberPermCache is updated after each successful write or delete. Resource writes replace
 * the whole set: rows bound to the ID are deleted, then the model's resource list is batch
 * inserted on one connection with auto-commit off. The generic update and delete come from
 * DaoObject, which uses entityName and rowMapper. The team-and-user lookup and the
 * write-permission count read the table directly.
 */
package com.evvalio.apps.coe.pal.teamwork.dao;

import com.evvalio.apps.coe.pal.teamwork.cache.TeamMemberPermCache;
import com.evvalio.apps.coe.pal.teamwork.model.TeamMemberPermExtendModel;
import com.evvalio.apps.coe.pal.teamwork.model.TeamMemberPermModel;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Data access for one permission row per team member, with its resource list held in a separate
 * table keyed by the permission ID.
 */
public final class TeamMemberPerm extends DaoObject<TeamMemberPermModel>{

  public int insert(TeamMemberPermModel model) throws AWSDataAccessException {
    // A missing ID is generated before anything is written, so the resource rows get the same
    // value as BINDID that the main row gets as ID.
    if(UtilString.isEmpty(model.getId())) {
      model.setId(UUIDGener.getUUID());
    }
    
    Connection conn = null;
    try {
      conn = DBSql.open();
      if (conn == null) {
        // With no connection the method returns -1, which differs from the 0 a failed insert would
        // return, and neither table nor cache is touched.
        return -1;
      }

      // With auto-commit off, the delete and the batch insert are committed together by the commit
      // after the batch, or rolled back in the catch block.
      conn.setAutoCommit(false);
      final List<TeamMemberPermExtendModel> insertModels = new ArrayList<TeamMemberPermExtendModel>();
      // Clearing rows already bound to this ID means a repeated insert with the same ID does not
      // double its resources.
      DBSql.update(conn, "DELETE FROM  APP_ACT_COE_TEAMMBR_PERM_EXT WHERE BINDID=?", new Object[] {
        model.getId()
      });
      if (model.getTeamMemberPermExtendModel() != null && !model.getTeamMemberPermExtendModel().isEmpty()) {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append("APP_ACT_COE_TEAMMBR_PERM_EXT");
        sql.append("(ID,BINDID,RESOURCEID) values (?, ?, ?)");

        DBSql.batch(conn, sql.toString(), new BatchPreparedStatementSetter() {

          @Override
          public void setValues(PreparedStatement pst, int paramInt) throws SQLException {
            // Called once per list index, each time with a fresh row ID. For example, a list of
            // three resources yields three rows that share one BINDID.
            TeamMemberPermExtendModel tpem = model.getTeamMemberPermExtendModel().get(paramInt);
            pst.setString(1, UUIDGener.getUUID());
            pst.setString(2, model.getId());
            pst.setString(3, tpem.getResourceId());

            insertModels.add(tpem);

          }

          @Override
          public int getBatchSize() {
            return model.getTeamMemberPermExtendModel().size();
          }

        });
        conn.commit();
      }

      // Named parameters are bound from paraMap by key, and these five columns are the ones Mapper
      // reads back.
      String sql = 
         "INSERT INTO " + entityName() + "(ID,TEAMID,USERID,ACTIONTYPE,EXTENDAPPS)"
         +"VALUES(:ID,:TEAMID,:USERID,:ACTIONTYPE,:EXTENDAPPS)";
      
      Map<String,Object> paraMap = new HashMap<String,Object>();
      paraMap.put("ID", model.getId());
      paraMap.put("TEAMID", model.getTeamId());
      paraMap.put("USERID", model.getUserId());
      paraMap.put("ACTIONTYPE", model.getActionType());
      paraMap.put("EXTENDAPPS", model.getExtendApps());
      
      int r = DBSql.update(sql,paraMap);
      // The cache only receives the model when at least one row was written.
      if(r > 0) {
        TeamMemberPermCache.putModel(model);
      }
      return r;

    } catch (SQLException e) {
      try {
        if (conn != null) {
          // A failure during rollback is ignored, so the exception that gets wrapped and thrown is
          // the original SQLException.
          conn.rollback();
        }
      } catch (Exception ee) {

      }
      throw new AWSDataAccessException(e);
    } finally {
      DBSql.close(conn);
    }

  }
  
  /**
   * Requires an existing ID. Only ACTIONTYPE and EXTENDAPPS are written, so TEAMID and USERID keep
   * their stored values.
   */
  public int update(TeamMemberPermModel model) throws AWSDataAccessException {
    if(UtilString.isEmpty(model.getId())) {
      throw new AWSDataAccessException("Method getId() Does Not Allow Empty!");
    }

    Map<String,Object> paraMap = new HashMap<String,Object>();
    paraMap.put("ACTIONTYPE", model.getActionType());
    paraMap.put("EXTENDAPPS", model.getExtendApps());
 
    // Resource rows are replaced first, on their own connection. The main row is then updated by
    // ID through DaoObject.
    updatePermExtend(model);
      
    int r = update(model.getId(), paraMap);
    if(r > 0) {
      // The cache then holds the passed model, including the resource list it carries.
      TeamMemberPermCache.putModel(model);
    }
    return r;
  }
  
  /**
   * Uses the same delete-then-batch-insert as insert. With a null or empty resource list it only
   * removes the existing rows, and a missing connection is skipped without error.
   */
  public void updatePermExtend(TeamMemberPermModel model) throws AWSDataAccessException{
    if(UtilString.isEmpty(model.getId())) {
      model.setId(UUIDGener.getUUID());
    }
    
    Connection conn = null;
    try {
      conn = DBSql.open();
      if (conn != null) {

        conn.setAutoCommit(false);
        final List<TeamMemberPermExtendModel> insertModels = new ArrayList<TeamMemberPermExtendModel>();
        DBSql.update(conn, "DELETE FROM  APP_ACT_COE_TEAMMBR_PERM_EXT WHERE BINDID=?", new Object[] {
          model.getId()
        });
        if (model.getTeamMemberPermExtendModel() != null && !model.getTeamMemberPermExtendModel().isEmpty()) {
          StringBuilder sql = new StringBuilder();
          sql.append("INSERT INTO ");
          sql.append("APP_ACT_COE_TEAMMBR_PERM_EXT");
          sql.append("(ID,BINDID,RESOURCEID) values (?, ?, ?)");

          DBSql.batch(conn, sql.toString(), new BatchPreparedStatementSetter() {

            @Override
            public void setValues(PreparedStatement pst, int paramInt) throws SQLException {
              TeamMemberPermExtendModel tpem = model.getTeamMemberPermExtendModel().get(paramInt);
              pst.setString(1, UUIDGener.getUUID());
              pst.setString(2, model.getId());
              pst.setString(3, tpem.getResourceId());

              insertModels.add(tpem);

            }

            @Override
            public int getBatchSize() {
              return model.getTeamMemberPermExtendModel().size();
            }

          });
          conn.commit();
        }

      }
    } catch (SQLException e) {
      try {
        if (conn != null) {
          conn.rollback();
        }
      } catch (Exception ee) {

      }
      throw new AWSDataAccessException(e);
    } finally {
      DBSql.close(conn);
    }
  }
  
  /**
   * Empties both tables and destroys the whole cache. The two deletes run as separate statements.
   */
  public void deleteAllTeamMemberPerm() throws AWSDataAccessException {
    DBSql.update("DELETE FROM " + entityName());
    DBSql.update("DELETE FROM APP_ACT_COE_TEAMMBR_PERM_EXT");
    TeamMemberPermCache.getCache().destroy();
  }
  
  public void deleteByTeamId(String teamId) throws AWSDataAccessException {
    
    // Only the main table is cleared by team here. Resource rows are then removed for each cached
    // permission whose team ID matches, along with its cache entry.
    int r = DBSql.update("DELETE FROM " + entityName() + " WHERE TEAMID=? ",new Object[] {teamId});
    
    if(r > 0){
      Iterator<TeamMemberPermModel> iter = TeamMemberPermCache.getCache().iterator();
      while(iter.hasNext()) {  
        TeamMemberPermModel perm = iter.next();
        if(perm.getTeamId().equals(teamId)) {
          DBSql.update("DELETE FROM APP_ACT_COE_TEAMMBR_PERM_EXT WHERE BINDID=? ",new Object[] {perm.getId()});
          TeamMemberPermCache.removeById(perm.getId());
        }
      }
    }
   
  }

  
  public int delete(Object id) throws AWSDataAccessException {
    // DaoObject removes the main row first. The resource rows and the cache entry follow only when
    // a row was deleted. The id is cast to String for the cache lookup.
    int r = super.delete(id);
    if(r > 0) {
      DBSql.update("DELETE FROM APP_ACT_COE_TEAMMBR_PERM_EXT WHERE BINDID=? ",new Object[] {id});
      TeamMemberPermCache.removeById((String)id);
    }
    return r;
  }
  
  
  public String entityName() {
    return "APP_ACT_COE_TEAMMBR_PERM";
  }

  public RowMapper<TeamMemberPermModel> rowMapper() {
    return new Mapper();
  }

  /**
   * Maps the five main-table columns. The resource list is not read from the extension table.
   */
  private class Mapper implements RowMapper<TeamMemberPermModel> {
    public TeamMemberPermModel mapRow(ResultSet rset, int rowNum) throws SQLException {
      TeamMemberPermModel model = new TeamMemberPermModel();
      try {
        model.setId(rset.getString("ID"));
        model.setTeamId(rset.getString("TEAMID"));
        model.setUserId(rset.getString("USERID"));
        model.setActionType(rset.getString("ACTIONTYPE"));
        model.setExtendApps(rset.getString("EXTENDAPPS"));
      } catch (Exception e) {
        e.printStackTrace();
      }
      return model;
    }

  }

  // Counts distinct users outside the given list who hold write permission in other teams
  public int getWPermCount(String teamId, String userIds) {
    // Blank entries are skipped, so with a null, empty or all-comma userIds the placeholder list
    // stays empty and the NOT IN condition is left out. Example: "a,,b" binds teamId, then a and
    // b, giving "NOT IN(?,?)".
    String[] ids = null;
    String idSql = "";
    List<Object> params = new ArrayList<Object>();
    params.add(teamId);
    if (userIds != null) {
      ids = userIds.split(",");
    }
    if (ids != null) {
      StringBuilder sb = new StringBuilder();
      for (String id : ids) {
        if (!"".equals(id)) {
          sb.append("?,");
          params.add(id);
        }
      }
      if (sb.length() > 0) {
        idSql = sb.toString();
        // Drops the trailing comma, so "?,?," becomes "?,?".
        idSql = idSql.substring(0, idSql.length() - 1);
      }
    }

    // LIKE '%w%' matches any action string containing a lowercase w, such as "rw". For example,
    // teamId T1 with userIds "a" binds [T1, a] and appends "AND userid NOT IN(?)".
    String sql = "SELECT COUNT(*) FROM (SELECT DISTINCT(userid) FROM APP_ACT_COE_TEAMMBR_PERM " + "WHERE TEAMID <> ? AND ACTIONTYPE LIKE '%w%' "
        + (idSql.isEmpty() ? "" : "AND userid NOT IN(" + idSql + ")") + ") perm";
    return DBSql.getInt(sql, params.toArray());
  }

  public TeamMemberPermModel getTeamMemberPerm(String teamId, String userId) {
    String sql =" SELECT t.ID, t.TEAMID, t.USERID, t.ACTIONTYPE, t.EXTENDAPPS from "
        +entityName()
        + " t WHERE 1=1 AND TEAMID=? AND t.USERID=? ";
    // Looks up the row by team and user pair and maps it with the same columns as Mapper.
    return DBSql.getObject(sql, new RowMapper<TeamMemberPermModel>() {
      public TeamMemberPermModel mapRow(ResultSet rs, int arg1) throws SQLException {
      	
      	TeamMemberPermModel model = new TeamMemberPermModel();
      	
      	model.setId(rs.getString("ID"));
      	
      	model.setTeamId(rs.getString("TEAMID"));

      	model.setUserId(rs.getString("USERID"));
      	
      	model.setActionType(rs.getString("ACTIONTYPE"));
      	
      	model.setExtendApps(rs.getString("EXTENDAPPS"));
      	
      	// The resource list is left null, because this query does not read the extension table.
      	model.setTeamMemberPermExtendModel(null);
      	
      	return model;
      }
      
    }, new Object[] {
    	teamId, 
    	userId
    });
  }
}
