// Stand-in for the platform: a job that the scheduler runs (a Quartz job).
package com.evvalio.bpms.schedule;

import org.quartz.Job;

public interface IJob extends Job {
}
