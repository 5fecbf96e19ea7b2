// Stand-in for the host platform (kd.bos): a schedule plan of a job.
package kd.bos.schedule.api;

import java.util.Calendar;

public class PlanInfo {
    String jobId;
    String name;
    String number;
    Calendar startTime;
    Calendar endTime;
    RepeatModeEnum repeatMode;
    String daysExp;
    int period;

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public void setRepeatMode(RepeatModeEnum repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void setDaysExp(String daysExp) {
        this.daysExp = daysExp;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
