package kd.pmgt.pmbs.common.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * 日期工具
 */
public class DateUtil {

    /** Compares two dates by their day only: negative, zero or positive as in compareTo. */
    public static int compareByDay(Date first, Date second) {
        return dayOf(first).compareTo(dayOf(second));
    }

    public static Date getDateAfterAddDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dayOf(date));
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** Calendar days from the first date to the second, both counted. */
    public static int getDaysBetweenTwoDate(Date start, Date end) {
        long days = TimeUnit.MILLISECONDS.toDays(dayOf(end).getTime() - dayOf(start).getTime() + TimeUnit.HOURS.toMillis(12));
        return (int) (days >= 0 ? days + 1 : days - 1);
    }

    public static Date dayOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
