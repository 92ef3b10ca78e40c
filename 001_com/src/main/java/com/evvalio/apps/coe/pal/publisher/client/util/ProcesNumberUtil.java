/*
 * Gives a publish request its number only once: an existing PROCESS_NUMBER is returned unchanged,
 * otherwise today's date plus a counter is written back to the record.
 */
package com.evvalio.apps.coe.pal.publisher.client.util;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 发布申请的编号：提交日期（yyyyMMdd）加当日的三位序号，如20261212001；已有编号的申请不再编号
 */
public class ProcesNumberUtil {

	public String getNumber(String processInstId) {
		BO bo = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH").detailByBindId(processInstId);
		if (bo == null) {
			return "";
		}
		String number = bo.getString("PROCESS_NUMBER");
		if (!UtilString.isEmpty(number)) {
			return number;
		}
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The class lock serialises counting and writing inside this JVM, so two calls in the same
		// process cannot both count the same rows and pick the same number.
		synchronized (ProcesNumberUtil.class) {
			int count = DBSql.getInt("SELECT COUNT(*) FROM BO_ACT_COE_PUBLISH WHERE PROCESS_NUMBER LIKE ?", day + "%");
			number = day + String.format("%03d", count + 1);
			// If count+1 is already taken, e.g. 20261212002 exists while only one row matches the
			// day, the counter moves on to 003 and so on; past 999 the format gives four digits.
			while (DBSql.getInt("SELECT COUNT(*) FROM BO_ACT_COE_PUBLISH WHERE PROCESS_NUMBER=?", number) > 0) {
				count++;
				number = day + String.format("%03d", count + 1);
			}
			DBSql.update("UPDATE BO_ACT_COE_PUBLISH SET PROCESS_NUMBER=? WHERE ID=?", number, bo.getId());
		}
		return number;
	}
}
