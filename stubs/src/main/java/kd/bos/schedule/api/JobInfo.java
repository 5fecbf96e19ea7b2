// Stand-in for the host platform (kd.bos): a scheduled job's definition.
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
    String id;
    String name;
    String number;
    JobType jobType;
    long runByUserId;
    String taskDefineId;
    Map<String, Object> params;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setTaskDefineId(String taskDefineId) {
        this.taskDefineId = taskDefineId;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
