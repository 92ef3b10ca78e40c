/*
 * Persists the per-model entries of a conversion history record in
 * APP_ACT_COE_PAL_MC_HISTORY_RECORD_DETAIL, each row linking a HISTORYRECORDID to a repository ID
 * and repository name. insert writes one row through DBSql, batchInsert writes a whole list on one
 * manual-commit connection, and getHistoryRecordDetailListByWsId returns the detail rows of one
 * history record through rowMapper.
 */
package com.evvalio.apps.coe.pal.modelconvert.dao;

import com.evvalio.apps.coe.pal.modelconvert.model.HistoryRecordDetail;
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

public class HistoryRecordDetailDao extends DaoObject<HistoryRecordDetail> {
    @Override
    public int insert(HistoryRecordDetail historyRecordDetail)
            throws AWSDataAccessException {
        Map<String, Object> paraMap = new HashMap<String, Object>();
        // As with history records, a missing ID gets a UUID that is written back onto the object
        // before the row is built.
        if (UtilString.isEmpty(historyRecordDetail.getId())) {
            historyRecordDetail.setId(UUIDGener.getUUID());
        }
        paraMap.put("ID", historyRecordDetail.getId());
        // HISTORYRECORDID holds the parent history record's ID, and it is the column that the
        // lookup method below filters on.
        paraMap.put("HISTORYRECORDID", historyRecordDetail.getHistoryRecordId());
        paraMap.put("REPOSITORYID", historyRecordDetail.getRepositoryId());
        paraMap.put("REPOSITORYNAME", historyRecordDetail.getRepositoryName());
        return DBSql.update(DBSql.getInsertStatement(entityName(), paraMap), paraMap);
    }

    @Override
    public int update(HistoryRecordDetail historyRecordDetail) throws AWSDataAccessException {
        return 0;
    }

    public String entityName() {
        return "APP_ACT_COE_PAL_MC_HISTORY_RECORD_DETAIL";
    }

    public RowMapper<HistoryRecordDetail> rowMapper() {
        return new RowMapper<HistoryRecordDetail>() {
            @Override
            public HistoryRecordDetail mapRow(ResultSet resultSet, int i) throws SQLException {
                // Each result row becomes a new HistoryRecordDetail; these column names must match
                // those written by insert and batchInsert.
                HistoryRecordDetail historyRecordDetail = new HistoryRecordDetail();
                historyRecordDetail.setId(resultSet.getString("ID"));
                historyRecordDetail.setHistoryRecordId(resultSet.getString("HISTORYRECORDID"));
                historyRecordDetail.setRepositoryId(resultSet.getString("REPOSITORYID"));
                historyRecordDetail.setRepositoryName(resultSet.getString("REPOSITORYNAME"));
                return historyRecordDetail;
            }
        };
    }

    /**
     * 批量添加流程转换操作记录的流程
     *
     * @param historyRecordDetailList
     * @throws SQLException
     */
    public void batchInsert(final List<HistoryRecordDetail> historyRecordDetailList) throws SQLException {
        // All rows share one connection with auto-commit off, so the list is committed as a unit
        // or rolled back as a unit.
        Connection conn = DBSql.open();
        conn.setAutoCommit(false);
        String sql = "INSERT INTO " + entityName() + "(" + "ID" + "," + "HISTORYRECORDID" + "," + "REPOSITORYID" + ","
                + "REPOSITORYNAME" + ") VALUES (?, ?, ?, ?)";
        try {
            DBSql.batch(conn, sql, new BatchPreparedStatementSetter() {
                @Override
                public int getBatchSize() {
                    return historyRecordDetailList.size();
                }

                @Override
                public void setValues(PreparedStatement preparedStatement, int i) throws SQLException {
                    HistoryRecordDetail historyRecordDetail = historyRecordDetailList.get(i);
                    // Parameter positions follow the column order of the INSERT above; no UUID is
                    // generated here, so every detail must already carry its ID.
                    preparedStatement.setString(1, historyRecordDetail.getId());
                    preparedStatement.setString(2, historyRecordDetail.getHistoryRecordId());
                    preparedStatement.setString(3, historyRecordDetail.getRepositoryId());
                    preparedStatement.setString(4, historyRecordDetail.getRepositoryName());
                }
            });
            conn.commit();
        } catch (AWSDataAccessException e) {
            // On a DBSql failure the batch is rolled back, the trace is printed and the error is
            // rethrown wrapped in an SQLException.
            conn.rollback();
            e.printStackTrace();
            throw new SQLException(e);
        } catch (SQLException throwables) {
            conn.rollback();
            throwables.printStackTrace();
            throw throwables;
        } finally {
            // The connection is closed whether the batch committed or rolled back.
            DBSql.close(conn);
        }
    }

    /**
     * 根据流程转换操作记录ID获取对应的操作记录
     *
     * @param historyId 流程转换操作记录ID
     * @return
     */
    public List<HistoryRecordDetail> getHistoryRecordDetailListByWsId(String historyId) {
        // Filters on HISTORYRECORDID, so the argument is a history record ID, not a workspace ID;
        // the result holds every detail row of that record.
        String sql = "select * from " + this.entityName() + " where  " + "HISTORYRECORDID" + "=?";
        return DBSql.query(sql, this.rowMapper(), new Object[]{historyId});
    }
}
