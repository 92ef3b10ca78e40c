// Stand-in for the platform: the scheduler's view of a running job.
package com.evvalio.sdk.local.api;

import org.quartz.JobExecutionContext;

public class JobAPI {

    /** the text parameter the job was scheduled with ("param" in its data map), "" when it has none */
    public String getJobParameter(JobExecutionContext context) {
        Object v = context == null ? null : context.getMergedJobDataMap().get("param");
        return v == null ? "" : v.toString();
    }
}
