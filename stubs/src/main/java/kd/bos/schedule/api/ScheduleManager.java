// Stand-in for the host platform (kd.bos): switches scheduled jobs and plans on.
package kd.bos.schedule.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ScheduleManager {
    private static void enable(String entity, String id) {
        DynamicObject obj = Store.find(entity, id);
        if (obj != null) {
            obj.set("enable", "1");
            Store.put(obj);
        }
    }

    public void enableJob(String jobId) {
        enable("sch_job", jobId);
    }

    public void enableSchedule(String planId) {
        enable("sch_schedule", planId);
    }
}
