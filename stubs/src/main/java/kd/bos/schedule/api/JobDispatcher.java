// Stand-in for the host platform (kd.bos): removes scheduled jobs and plans (sch_job, sch_schedule).
package kd.bos.schedule.api;

import kd.bos.host.Store;

public class JobDispatcher {
    public void deleteJob(String jobId) {
        Store.remove("sch_job", jobId);
    }

    public void deletePlan(String planId) {
        Store.remove("sch_schedule", planId);
    }
}
