/*
 * Scheduled job that walks every row of BO_EU_PAL_PULBISH_SUCCESS and, for each row's PROCESSID,
 * counts user_id rows in BO_ACT_DATAID and in BO_ACT_ALREADY_DATAID, then writes the two counts
 * back into that same row as DYRS and YYRS.
 */
package com.evvalio.apps.coe.pal.datamigration;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

//数据矫正任务
public class InsertDyrsJob implements IJob {
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		//已发布任务流程表
		List<BO> pal_pulbish_success = SDK.getBOAPI().query("BO_EU_PAL_PULBISH_SUCCESS").list();

		for (int i = 0; i < pal_pulbish_success.size(); i++) {
			//已发布任务流程表数据中取出每一条的PROCESSID
			String bindid = pal_pulbish_success.get(i).getString("PROCESSID");
			System.out.println("bindid========"+bindid);
			//获取当前任务的待打印人数
			String datanum= DBSql.getString("select count(user_id) AS NUMBERS from BO_ACT_DATAID where 1=1 AND PROCESSID='"+bindid+"'");
			//获取当前任务的已打印人数
			String alerynum=DBSql.getString("select count(user_id) AS NUMBERS from BO_ACT_ALREADY_DATAID where 1=1 AND PROCESSID='"+bindid+"'");
			System.out.println("datanum========="+datanum);
			System.out.println("alerynum==========="+alerynum);
			BO bo = pal_pulbish_success.get(i);
			System.out.println("bo============="+bo);
			// The row's own id is set as ID so that update() writes back to the record it was read
			// from.
			bo.set("ID", pal_pulbish_success.get(i).getId());
			// DBSql returns the count as text, so it is parsed to an int; a process with no
			// matching rows stores 0.
			bo.set("DYRS",Integer.parseInt(datanum));
			bo.set("YYRS",Integer.parseInt(alerynum));
			// The returned count is only printed, and a result of zero is not treated as an error.
			int count = SDK.getBOAPI().update("BO_EU_PAL_PULBISH_SUCCESS",bo);
			System.out.println("count======="+count);

		}

	}

}
