// Stand-in for the host platform (kd.bos): creates scheduled jobs (sch_job) and plans (sch_schedule).
package kd.bos.servicehelper.schedule;

import java.lang.reflect.Field;
import java.util.Calendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

public class ScheduleServiceHelper {
    public static String createJob(JobInfo job) {
        return create("sch_job", job);
    }

    public static String createPlan(PlanInfo plan) {
        return create("sch_schedule", plan);
    }

    /** Stores the bean's fields as a record (enable "0") and returns its id. */
    private static String create(String entity, Object bean) {
        DynamicObject record = new DynamicObject(Metadata.entity(entity));
        try {
            for (Field f : bean.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                Object v = f.get(bean);
                record.set(f.getName().toLowerCase(), v instanceof Calendar ? ((Calendar) v).getTime()
                        : v instanceof Enum || v instanceof java.util.Map ? String.valueOf(v) : v);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        record.set("enable", "0");
        Store.put(record);
        return String.valueOf(record.getPkValue());
    }
}
