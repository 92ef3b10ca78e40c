/*
 * Registers with the scheduler through IJob, so the scheduler calls execute with the Quartz job
 * context.
 */
package com.evvalio.apps.network.job;

import com.evvalio.bpms.schedule.IJob;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class PersistenceActiveDateJob implements IJob {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
	}

}
