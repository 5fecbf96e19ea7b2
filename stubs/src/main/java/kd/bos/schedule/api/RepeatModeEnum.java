// Stand-in for the host platform (kd.bos): how a schedule plan repeats.
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    ByDays, ByWeeks, ByMonths
}
