/*
 * Stores and reads special-property rows in table APP_ACT_COE_PAL_SPCL_PROP, each keyed by ID and
 * holding PLID, WSID, TYPE and VALUETEXT. Single-row writes and lookups go through DBSql. Queries
 * use named parameters such as :WSID, while update and the deletes use positional ones. Every
 * query maps its rows through the nested mapper that rowMapper returns. batchInsert instead opens
 * its own connection and runs all its inserts in one transaction.
 */
package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositorySpecialPropertyModel;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PALRepositorySpecialPropertyDao
  extends DaoObject<PALRepositorySpecialPropertyModel>
{
  /**
   * Generates a UUID when the model has no id and writes it back into the model, so the caller can
   * read the new key after the call; returns the row count from DBSql.update.
   */
  public int insert(PALRepositorySpecialPropertyModel model)
    throws AWSDataAccessException
  {
    if (UtilString.isEmpty(model.getId())) {
      model.setId(UUIDGener.getUUID());
    }
    // Map keys are the column names: getInsertStatement builds the INSERT from them, and the same
    // map supplies the bound values.
    Map<String, Object> paraMap = new HashMap();
    paraMap.put("ID", model.getId());
    paraMap.put("PLID", model.getPlId());
    paraMap.put("TYPE", model.getType());
    paraMap.put("WSID", model.getWsId());
    paraMap.put("VALUETEXT", model.getValueText());
    return DBSql.update(DBSql.getInsertStatement(entityName(), paraMap), paraMap);
  }
  
  public int update(PALRepositorySpecialPropertyModel model)
    throws AWSDataAccessException
  {
    // Changes only VALUETEXT, so PLID, WSID and TYPE keep their stored values; returns the
    // affected row count, which is 0 when no row has that id.
    String sql = "UPDATE APP_ACT_COE_PAL_SPCL_PROP SET VALUETEXT = ? WHERE ID = ? ";
    
    return DBSql.update(sql, new Object[] { model.getValueText(), model.getId() });
  }
  
  public List<PALRepositorySpecialPropertyModel> getSpecialPropertysByPlid(String wsId, String plId)
  {
    // Both filters must match, so a row with the same PLID under another WSID is not returned.
    String sql = "SELECT * FROM " + entityName() + " WHERE " + "WSID" + "=:WSID AND " + "PLID" + "=:PLID";
    
    Map<String, Object> params = new HashMap();
    params.put("WSID", wsId);
    params.put("PLID", plId);
    return DBSql.query(sql, params, rowMapper());
  }
  
  public List<PALRepositorySpecialPropertyModel> getSpecialPropertysByPlidAndType(String wsId, String plId, String type)
  {
    // Adds TYPE to the WSID and PLID filters; an empty list comes back when no row matches all
    // three.
    String sql = "SELECT * FROM " + entityName() + " WHERE " + "WSID" + "=:WSID AND " + "PLID" + "=:PLID" + " AND " + "TYPE" + "=:TYPE";
    
    Map<String, Object> params = new HashMap();
    params.put("WSID", wsId);
    params.put("PLID", plId);
    params.put("TYPE", type);
    return DBSql.query(sql, params, rowMapper());
  }
  
  public int deleteById(String id)
  {
    String sql = "DELETE FROM " + entityName() + " WHERE " + "ID" + " =?";
    return DBSql.update(sql, new Object[] { id });
  }
  
  public int deleteByPlId(String plId)
  {
    // Removes every row with this PLID, whatever its WSID or TYPE.
    String sql = "DELETE FROM " + entityName() + " WHERE " + "PLID" + " =?";
    return DBSql.update(sql, new Object[] { plId });
  }
  
  public String entityName()
  {
    return "APP_ACT_COE_PAL_SPCL_PROP";
  }
  
  public RowMapper<PALRepositorySpecialPropertyModel> rowMapper()
  {
    return new PALRepositorySpecialPropertyModelMapper();
  }
  
  private static class PALRepositorySpecialPropertyModelMapper
    implements RowMapper<PALRepositorySpecialPropertyModel>
  {
    public PALRepositorySpecialPropertyModel mapRow(ResultSet rs, int rowNum)
      throws SQLException
    {
      PALRepositorySpecialPropertyModel model = new PALRepositorySpecialPropertyModel();
      
      model.setId(rs.getString("ID"));
      model.setPlId(rs.getString("PLID"));
      model.setType(rs.getString("TYPE"));
      model.setWsId(rs.getString("WSID"));
      model.setValueText(rs.getString("VALUETEXT"));
      return model;
    }
  }
  
  /**
   * Returns true only after commit; on SQLException it rolls back, prints the trace and returns
   * false. Unlike insert, it generates no id, so each model must already carry one. An empty list
   * executes an empty batch and returns true.
   */
  public boolean batchInsert(List<PALRepositorySpecialPropertyModel> list)
  {
    Connection conn = DBSql.open();
    
    PreparedStatement prest = null;
    try
    {
      conn.setAutoCommit(false);
      String sql = "INSERT INTO APP_ACT_COE_PAL_SPCL_PROP (ID, PLID, WSID, TYPE, VALUETEXT) VALUES(?, ?, ?, ?, ?)";
      // 1005 and 1007 are the JDBC constants ResultSet.TYPE_SCROLL_SENSITIVE and
      // ResultSet.CONCUR_READ_ONLY.
      prest = conn.prepareStatement(sql, 1005, 1007);
      for (int i = 0; i < list.size(); i++)
      {
        PALRepositorySpecialPropertyModel model = list.get(i);
        // Parameter order follows the column list in the SQL above: WSID is bound third and TYPE
        // fourth.
        prest.setString(1, model.getId());
        prest.setString(2, model.getPlId());
        prest.setString(3, model.getWsId());
        prest.setString(4, model.getType());
        prest.setString(5, model.getValueText());
        prest.addBatch();
      }
      prest.executeBatch();
      conn.commit();
      return true;
    }
    catch (SQLException e)
    {
      try
      {
        conn.rollback();
      }
      catch (SQLException e1)
      {
        e1.printStackTrace();
      }
      e.printStackTrace();
    }
    finally
    {
      // Runs on both success and failure, so the statement and the connection are released either
      // way.
      try
      {
        if (prest != null) {
          prest.close();
        }
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }
      DBSql.close(conn, prest, null);
    }
    return false;
  }
}
