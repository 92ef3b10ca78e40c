/*
 * Seeds the version table once, after the app is installed. The after hook counts the rows in
 * APP_ACT_KMS_VERSION and, only when there are none, batch-inserts ten version numbers from 1.0 to
 * 10.0. The before hook simply returns true.
 */
package com.evvalio.apps.kms;

import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.database.BatchPreparedStatementSetter;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class AfterInstallationEvent implements AppListener {
	public void after(AppContext ctx) {
		// 查看是否已经存在版本数据，如果不存在需要生成10个版本
		long count = DBSql.getLong("SELECT COUNT(*) AS C FROM APP_ACT_KMS_VERSION", "C");
		// A count of zero is the only trigger, so running this hook again after any version row
		// exists inserts nothing.
		if (count == 0) {
			final String[] versionNOArr = new String[] { "1.0", "2.0", "3.0", "4.0", "5.0", "6.0", "7.0", "8.0", "9.0", "10.0" };
			String sql = "INSERT INTO APP_ACT_KMS_VERSION (ID,VERSIONNO,CREATETIME,CREATEUSER,MEMO) VALUES (?,?,?,?,?)";
			DBSql.batch(sql, new BatchPreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement pstmt, int i) throws SQLException {
					String versionNO = versionNOArr[i];
					pstmt.setString(1, UUIDGener.getObjectId());
					pstmt.setString(2, versionNO);
					// The timestamp is taken per row as its parameters are set, so times may
					// differ slightly across the batch.
					pstmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
					pstmt.setString(4, "admin");
					pstmt.setString(5, "系统初始化");
				}

				@Override
				public int getBatchSize() {
					// The batch size is tied to the array length, which keeps the index passed to
					// setValues within versionNOArr.
					return versionNOArr.length;
				}
			});
		}
	}

	public boolean before(AppContext ctx) {
		return true;
	}
}
