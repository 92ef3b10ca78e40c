/*
 * Persists conversion history records in the APP_ACT_COE_PAL_MC_HISTORY_RECORD table, one row per
 * conversion holding the workspace ID, source and target method, operator and operation time.
 * insert and update write single rows through DBSql, batchInsert writes a whole list on one
 * manual-commit connection, and getHistoryRecordListByWsId reads rows back through rowMapper.
 * entityName supplies the table name to every statement, and the same six column names recur in
 * each method, so a new column has to be added in all of them.
 */
package com.evvalio.apps.coe.pal.modelconvert.dao;

import com.evvalio.apps.coe.pal.modelconvert.model.HistoryRecord;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryRecordDao extends DaoObject<HistoryRecord> {

    /**
     * 添加操作记录
     *
     * @param historyRecord
     * @return
     * @throws AWSDataAccessException
     */
    @Override
    public int insert(HistoryRecord historyRecord)
            throws AWSDataAccessException {
        Map<String, Object> paraMap = new HashMap<String, Object>();
        // A missing ID is filled with a fresh UUID on the record object itself, so the caller can
        // read the generated ID afterwards.
        if (UtilString.isEmpty(historyRecord.getId())) {
            historyRecord.setId(UUIDGener.getUUID());
        }
        // Here the map keys are the column names, because the same map is passed both to
        // getInsertStatement and to update.
        paraMap.put("ID", historyRecord.getId());
        paraMap.put("WSID", historyRecord.getWsId());
        paraMap.put("SOURCEMETHOD", historyRecord.getSourceMethod());
        paraMap.put("TARGETMETHOD", historyRecord.getTargetMethod());
        paraMap.put("OPERATOR", historyRecord.getOperator());
        // The column is OPERATORTIME while the getter is getOperationTime; rowMapper reads this
        // column back as a timestamp.
        paraMap.put("OPERATORTIME", historyRecord.getOperationTime());
        return DBSql.update(DBSql.getInsertStatement(entityName(), paraMap), paraMap);
    }

    /**
     * 更新操作记录
     *
     * @param historyRecord
     * @return
     * @throws AWSDataAccessException
     */
    @Override
    public int update(HistoryRecord historyRecord)
            throws AWSDataAccessException {

        // Unlike insert, this statement uses lower-case named placeholders, so the map keys below
        // must match these names, not the column names; the row is chosen by ID, and every other
        // column is overwritten with the record's current values.
        String sql = "UPDATE " + entityName() + " SET " + "WSID" + "=:wsId, "
                + "SOURCEMETHOD" + "=:sourceMethod, " + "TARGETMETHOD"
                + "=:targetMethod, " + "OPERATOR" + "=:operator, "
                + "OPERATORTIME" + "=:operatorTime" + " WHERE " + "ID"
                + "=:id";
        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("id", historyRecord.getId());
        paraMap.put("wsId", historyRecord.getWsId());
        paraMap.put("sourceMethod", historyRecord.getSourceMethod());
        paraMap.put("targetMethod", historyRecord.getTargetMethod());
        paraMap.put("operator", historyRecord.getOperator());
        paraMap.put("operatorTime", historyRecord.getOperationTime());
        return DBSql.update(sql, paraMap);
    }

    public String entityName() {
        return "APP_ACT_COE_PAL_MC_HISTORY_RECORD";
    }

    public RowMapper<HistoryRecord> rowMapper() {
        return new RowMapper<HistoryRecord>() {
            @Override
            public HistoryRecord mapRow(ResultSet resultSet, int i) throws SQLException {
                // Each result row becomes a new HistoryRecord; these column names must match the
                // ones written by insert and batchInsert.
                HistoryRecord historyRecord = new HistoryRecord();
                historyRecord.setId(resultSet.getString("ID"));
                historyRecord.setWsId(resultSet.getString("WSID"));
                historyRecord.setSourceMethod(resultSet.getString("SOURCEMETHOD"));
                historyRecord.setTargetMethod(resultSet.getString("TARGETMETHOD"));
                historyRecord.setOperator(resultSet.getString("OPERATOR"));
                historyRecord.setOperationTime(resultSet.getTimestamp("OPERATORTIME"));
                return historyRecord;
            }
        };
    }

    /**
     * 批量添加流程转换 操作记录
     *
     * @param historyRecordList
     * @throws SQLException
     */
    public void batchInsert(final List<HistoryRecord> historyRecordList) throws SQLException {
        // One connection carries the whole batch with auto-commit off, so either all rows are
        // committed together at the end or the batch is rolled back on failure.
        Connection conn = DBSql.open();
        conn.setAutoCommit(false);
        String sql = "INSERT INTO " + entityName() + "(" + "ID" + "," + "WSID" + "," + "SOURCEMETHOD" + ","
                + "TARGETMETHOD" + "," + "OPERATOR" + "," + "OPERATORTIME" + ") VALUES (?, ?, ?, ?, ?, ?)";
        try {
            DBSql.batch(conn, sql, new BatchPreparedStatementSetter() {
                @Override
                public int getBatchSize() {
                    // The list length is the batch size, and setValues is then called with each
                    // index in turn.
                    return historyRecordList.size();
                }

                @Override
                public void setValues(PreparedStatement preparedStatement, int i) throws SQLException {
                    HistoryRecord historyRecord = historyRecordList.get(i);
                    // Parameter positions follow the column order of the INSERT above; unlike
                    // insert, no UUID is generated here, so each record must already carry its ID.
                    preparedStatement.setString(1, historyRecord.getId());
                    preparedStatement.setString(2, historyRecord.getWsId());
                    preparedStatement.setString(3, historyRecord.getSourceMethod());
                    preparedStatement.setString(4, historyRecord.getTargetMethod());
                    preparedStatement.setString(5, historyRecord.getOperator());
                    preparedStatement.setTimestamp(6, historyRecord.getOperationTime());
                }
            });
            conn.commit();
        } catch (AWSDataAccessException e) {
            // A DBSql failure is rolled back and rethrown wrapped in an SQLException, so callers
            // handle a single exception type.
            conn.rollback();
            throw new SQLException(e);
        } catch (SQLException throwables) {
            conn.rollback();
            throw throwables;
        } finally {
            // The connection is closed on every path, after either the commit or the rollback.
            DBSql.close(conn);
        }
    }

    /**
     * 根据工作空间ID获取对应的操作记录
     *
     * @param wsId 工作空间ID
     * @return
     */
    public List<HistoryRecord> getHistoryRecordListByWsId(String wsId) {
        // Returns every record of the given workspace; the ID is bound as a parameter rather than
        // joined into the SQL text.
        String sql = "select * from " + this.entityName() + " where  " + "WSID" + "=?";
        return DBSql.query(sql, this.rowMapper(), new Object[]{wsId});
    }
}
