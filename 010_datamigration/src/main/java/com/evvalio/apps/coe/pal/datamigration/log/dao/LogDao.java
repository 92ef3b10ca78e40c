/*
 * Persists migration log records (LogModel) in the APP_ACT_COE_PAL_DATAM_LOG table through the
 * DBSql helper. insert builds a column-to-value map and lets DBSql generate the INSERT statement,
 * first assigning a UUID when the model has no id. One update overload rewrites every column, and
 * the other writes only the completion fields (end date, status, main info); both select the row
 * by ID. Reads pass each result row through the inner Mapper to rebuild a LogModel. Every
 * statement takes its table name from entityName, so that one method decides the target table.
 */
package com.evvalio.apps.coe.pal.datamigration.log.dao;

import com.evvalio.apps.coe.pal.datamigration.log.model.LogModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogDao extends DaoObject<LogModel> {

    @Override
    public int insert(LogModel model) throws AWSDataAccessException {
        // A null model is a no-op that reports zero affected rows instead of throwing.
        if (model == null) {
            return 0;
        }

        Connection conn = DBSql.open();
        int r = 0;
        // The id is generated before the map is built, so the stored ID matches the model and the
        // caller can read the new id from the model afterwards.
        if (UtilString.isEmpty(model.getId())) {
            model.setId(UUIDGener.getUUID());
        }
        // Keys must be the exact column names, because the same map both produces the INSERT
        // statement and supplies the bound values to DBSql.update.
        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("ID", model.getId());
        paraMap.put("WSID", model.getWsId());
        paraMap.put("FILENAME", model.getFileName());
        paraMap.put("FILEPATH", model.getFilePath());
        paraMap.put("LOGPATH", model.getLogPath());
        paraMap.put("CREATEUSER", model.getCreateUser());
        paraMap.put("CREATEUSERNAME", model.getCreateUserName());
        paraMap.put("CREATEDATE", model.getCreateDate());
        paraMap.put("STARTDATE", model.getStartDate());
        paraMap.put("ENDDATE", model.getEndDate());
        paraMap.put("RESULTSTATUS", model.getResultStatus());
        paraMap.put("MAININFO", model.getMainInfo());
        paraMap.put("EXT1", model.getExt1());
        paraMap.put("EXT2", model.getExt2());
        paraMap.put("EXT3", model.getExt3());
        paraMap.put("EXT4", model.getExt4());
        String sql = DBSql.getInsertStatement(entityName(), paraMap);
        try {
            r = DBSql.update(conn, sql, paraMap);
        } finally {
            // The connection is closed whether or not update throws.
            DBSql.close(conn);
        }

        // The affected row count from DBSql.update is returned unchanged.
        return r;
    }

    @Override
    public int update(LogModel model) throws AWSDataAccessException {
        // Overwrites every column except ID, which only selects the row; the parameter array below
        // must follow the placeholder order exactly, with the id last.
        String updateSql = "UPDATE " + entityName() + " SET " + "WSID" + "=?, " + "FILENAME" + "=?, "
                + "FILEPATH" + "=?, " + "LOGPATH" + "=?, " + "CREATEUSER" + "=?, " + "CREATEUSERNAME" + "=?, " + "CREATEDATE" + "=?, "
                + "STARTDATE" + "=?, " + "ENDDATE" + "=?, " + "RESULTSTATUS" + "=?, " + "MAININFO" + "=?, " + "EXT1" + "=?, " + "EXT2" + "=?, "
                + "EXT3" + "=?, " + "EXT4" + "=? WHERE " + "ID" + "=? ";
        return DBSql.update(updateSql, new Object[]{model.getWsId(), model.getFileName(), model.getFilePath(), model.getLogPath(), model.getCreateUser(), model.getCreateUserName()
                , model.getCreateDate(), model.getStartDate(), model.getEndDate(), model.getResultStatus(), model.getMainInfo(), model.getExt1(), model.getExt2()
                , model.getExt3(), model.getExt4(), model.getId()});
    }

    /**
     * Records completion of a run by setting only ENDDATE, RESULTSTATUS and MAININFO, leaving all
     * other columns as they were.
     */
    public int update(String id, Timestamp endDate, int resultType, String mainInfo) {
        String updateSql = "UPDATE " + entityName() + " SET " + "ENDDATE" + "=?, " + "RESULTSTATUS" + "=?, " + "MAININFO" + "=? WHERE "
                + "ID" + "=? ";
        return DBSql.update(updateSql, new Object[]{endDate, resultType, mainInfo, id});
    }

    @Override
    public String entityName() {
        return "APP_ACT_COE_PAL_DATAM_LOG";
    }

    @Override
    public RowMapper<LogModel> rowMapper() {
        return new Mapper();
    }

    /**
     * Returns the row whose ID matches, mapped by Mapper.
     */
    public LogModel getInstance(String id) {
        String sql = "SELECT * FROM " + entityName() + " WHERE ID = ?";
        return DBSql.getObject(sql, rowMapper(), new Object[]{id});
    }

    public List<LogModel> getAllInstance() {
        // Newest records come first, ordered by creation date.
        String sql = "SELECT * FROM " + entityName() + " ORDER BY " + "CREATEDATE" + " DESC";
        return DBSql.query(sql, rowMapper(), new Object[]{});
    }

    /**
     * Deletes one row by ID; an id that matches nothing affects no rows.
     */
    public void remove(String id) throws AWSDataAccessException {
        String sql = "DELETE FROM " + entityName() + " WHERE " + "ID" + "=?";
        DBSql.update(sql, new Object[]{id});
    }

    /**
     * Deletes every row in the table, with no condition.
     */
    public void removeAll() throws AWSDataAccessException {
        String sql = "DELETE FROM " + entityName();
        DBSql.update(sql);
    }

    /**
     * Rebuilds a LogModel by column name; getInt returns 0 for a SQL NULL RESULTSTATUS, which
     * reads the same as the running state.
     */
    private class Mapper implements RowMapper<LogModel> {

        @Override
        public LogModel mapRow(ResultSet rset, int rowNum) throws SQLException {
            LogModel model = new LogModel();
            try {
                model.setId(rset.getString("ID"));
                model.setWsId(rset.getString("WSID"));
                model.setFileName(rset.getString("FILENAME"));
                model.setFilePath(rset.getString("FILEPATH"));
                model.setLogPath(rset.getString("LOGPATH"));
                model.setCreateUser(rset.getString("CREATEUSER"));
                model.setCreateUserName(rset.getString("CREATEUSERNAME"));
                model.setCreateDate(rset.getTimestamp("CREATEDATE"));
                model.setStartDate(rset.getTimestamp("STARTDATE"));
                model.setEndDate(rset.getTimestamp("ENDDATE"));
                model.setResultStatus(rset.getInt("RESULTSTATUS"));
                model.setMainInfo(rset.getString("MAININFO"));
                model.setExt1(rset.getString("EXT1"));
                model.setExt2(rset.getString("EXT2"));
                model.setExt3(rset.getString("EXT3"));
                model.setExt4(rset.getString("EXT4"));
            } catch (Exception e) {
                // A failure reading any column is printed and swallowed, so the model is still
                // returned, with the fields set before the failure and the rest left at their
                // defaults.
                e.printStackTrace();
            }
            return model;
        }

    }


}
