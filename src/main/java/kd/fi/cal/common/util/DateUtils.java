/*
 * Moves a date to the last millisecond of its day in the JVM's default time zone, keeping year,
 * month and day; for example 10:15 becomes 23:59:59.999 the same day.
 */
package kd.fi.cal.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * 获取当天的结束时间（23:59:59.999），null 返回 null
     */
    public static Date getDayEndTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
}
