/*
 * Writes KMS access log rows without blocking the caller. log hands the given LogModel array to a
 * shared cached thread pool and returns at once, and the worker batch-inserts one APP_ACT_KMS_LOG
 * row per model. Exceptions raised while writing are caught in the worker and reported through the
 * app logger, so they do not reach the caller.
 */
package com.evvalio.apps.kms;

import com.evvalio.apps.kms.model.LogModel;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.bpms.commons.database.BatchPreparedStatementSetter;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KMSLogUtil {
	
	/**
	 * One pool is shared by all callers; it adds threads on demand, so a burst of log calls can
	 * run several inserts at once.
	 */
	private static ExecutorService logExecutorService = Executors.newCachedThreadPool();
	
	/**
	 * Returns before anything is written, because the varargs array is read later on another
	 * thread.
	 */
	public static void log(final LogModel... logModels){
		logExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				insertLogs(logModels);
			}
		});
	}
	
	private static void insertLogs(final LogModel... logModels) {
		try {
			// Null or empty input returns early, so no empty batch is sent.
			if(logModels == null || logModels.length == 0){
				return;
			}
			String sql = "INSERT INTO APP_ACT_KMS_LOG (ID,CARDID,FILEID,ACCESSUSER,ACCESSTIME,IPADDRESS,LOGTYPE,LOGINFO) VALUES (?,?,?,?,?,?,?,?)";
			DBSql.batch(sql, new BatchPreparedStatementSetter() {
				public void setValues(PreparedStatement pstmt, int i) throws SQLException {
					LogModel logModel = logModels[i];
					pstmt.setString(1, UUIDGener.getObjectId());
					pstmt.setString(2, logModel.getCardId());
					// A null file id is bound as SQL NULL typed VARCHAR, because setNull needs a
					// JDBC type.
					if (logModel.getFileId() == null) {
						pstmt.setNull(3, Types.VARCHAR);// 最后一个参数只能是jdbc的类型
					}else{
						pstmt.setString(3, logModel.getFileId());
					}
					pstmt.setString(4, logModel.getAccessUser());
					pstmt.setTimestamp(5, logModel.getAccessTime());
					pstmt.setString(6, logModel.getIpAddress());
					pstmt.setInt(7, logModel.getLogType());
					pstmt.setString(8, logModel.getLogInfo());
				}
				public int getBatchSize() {
					return logModels.length;
				}
			});
		} catch (Exception e) {
			// The error is logged against the KMS app context and the stack trace is printed;
			// nothing is rethrown, so the failed rows are lost.
			AppsLogger.err(SDK.getAppAPI().getAppContext(KMSConstant.APP_ID), "记录KMS日志出错："+e.getMessage());
			e.printStackTrace();
		}
	}
	
}
