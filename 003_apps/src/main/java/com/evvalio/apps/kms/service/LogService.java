/*
 * Reads one page of a card's access log through the log DAO, with optional sorting, and counts all
 * log rows for that card. queryCardLogs stores that count in the public totalRecords field, so a
 * caller reads it after the call to build paging, and each call overwrites it.
 */
package com.evvalio.apps.kms.service;

import com.evvalio.apps.kms.dao.LogDao;
import com.evvalio.apps.kms.model.LogModel;
import com.evvalio.bpms.commons.mvc.dao.IDaoQuery;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;

import java.sql.Connection;
import java.util.List;

public class LogService {
    /**
     * Row count from the last queryCardLogs call, covering every log row of the card rather than
     * only the returned page; 0 until the first call.
     */
    public long totalRecords = 0L;

    /**
     * 分页返回卡片日志
     *
     * @param curPage    当前页码
     * @param rowsPerPage 每页的总记录数
     * @param cardId       卡片的ID
     * @param sortIndx 排序属性
     * @param sortDir 降序还是升序
     */
    public List<LogModel> queryCardLogs(int curPage, int rowsPerPage, String cardId, String sortIndx, String sortDir) {
        LogDao logDao = new LogDao();
        // Page numbers start at 1; both checks run before a connection is opened, so bad input
        // opens no connection.
        if (curPage <= 0) {
            throw new AWSException("参数错误：" + curPage);
        }
        if (rowsPerPage <= 0) {
            throw new AWSException("参数错误：" + rowsPerPage);
        }
        // Zero-based offset of the page's first row, e.g. page 3 with 20 rows per page gives
        // (3-1)*20 = 40.
        int firstRow = (curPage - 1) * rowsPerPage;
        Connection conn = DBSql.open();
        try {
            IDaoQuery<LogModel> iDaoQuery = logDao.query(conn, "CARDID=?", new Object[]{cardId});
            // Sorting is added only when sortDir is exactly "up" or "down" and sortIndx names one
            // of three fields, matched ignoring case; any other pair adds no orderBy.
            if ((!UtilString.isEmpty(sortIndx)) && (!UtilString.isEmpty(sortDir)) && (sortDir.equals("up") || sortDir.equals("down"))) {
                if (sortIndx.equalsIgnoreCase("ACCESSTIME")) {
                    if (sortDir.equals("up")) //升序
                    {
                        iDaoQuery = iDaoQuery.orderBy("ACCESSTIME").asc();
                    } else if (sortDir.equals("down")) //降序
                    {
                        iDaoQuery = iDaoQuery.orderBy("ACCESSTIME").desc();
                    }
                } else if (sortIndx.equalsIgnoreCase("ACCESSUSERname")) {
                    if (sortDir.equals("up")) //升序
                    {
                        iDaoQuery = iDaoQuery.orderBy("ACCESSUSER").asc();
                    } else if (sortDir.equals("down")) //降序
                    {
                        iDaoQuery = iDaoQuery.orderBy("ACCESSUSER").desc();
                    }
                } else if (sortIndx.equalsIgnoreCase("logContent")) {
                    if (sortDir.equals("up")) //升序
                    {
                        // Log content sorts by LOGTYPE in the chosen direction, then by FILEID
                        // ascending in both directions.
                        iDaoQuery = iDaoQuery.orderBy("LOGTYPE").asc().orderBy("FILEID").asc();
                    } else if (sortDir.equals("down")) //降序
                    {
                        iDaoQuery = iDaoQuery.orderBy("LOGTYPE").desc().orderBy("FILEID").asc();
                    }
                }
            }
            List<LogModel> logModels = iDaoQuery.list(firstRow, rowsPerPage);
            // Counted by a separate query on the same connection, which the finally block closes.
            this.totalRecords = DBSql.getInt(conn, "select count(ID) as C from APP_ACT_KMS_LOG where CARDID = ?", "C", new Object[]{cardId});
            return logModels;
        } finally {
            DBSql.close(conn);
        }
    }

}
