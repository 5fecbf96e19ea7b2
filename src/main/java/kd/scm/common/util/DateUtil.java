/*
 * Date arithmetic in whole days.
 */
package kd.scm.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Uses the default time zone's calendar; negative days go back, and month ends roll over,
        // so Jan 31 plus 1 gives Feb 1.
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }
}
