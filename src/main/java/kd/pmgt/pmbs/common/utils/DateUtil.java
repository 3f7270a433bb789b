/*
 * Day-level date arithmetic on Calendar in the default time zone, with results truncated to
 * midnight. The period helpers return the first or last day of the year, half year, quarter, month
 * or week that holds a date.
 */
package kd.pmgt.pmbs.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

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
        // The date is truncated first, so adding 1 day to 10:30 on the 5th gives midnight on the
        // 6th.
        calendar.setTime(dayOf(date));
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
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

    public static String formatShortDate(Date date) {
        // A new formatter is made on each call, so none is shared between threads; a null date
        // gives null.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static Date getYearFirst(Date date) {
        return firstOfMonth(date, 0, 0);
    }

    public static Date getYearLast(Date date) {
        return lastOfMonth(date, 11);
    }

    public static Date getHalfYearStartTime(Date date) {
        return firstOfMonth(date, month(date) < 6 ? 0 : 6, 0);
    }

    public static Date getHalfYearEndTime(Date date) {
        return lastOfMonth(date, month(date) < 6 ? 5 : 11);
    }

    public static Date getQuarterStartTime(Date date) {
        // Months count from 0, so August (7) gives 7/3*3 = 6, which is 1 July.
        return firstOfMonth(date, month(date) / 3 * 3, 0);
    }

    public static Date getQuarterEndTime(Date date) {
        // For August this is 6+2 = 8, so the result is the day before 1 October, which is 30
        // September.
        return lastOfMonth(date, month(date) / 3 * 3 + 2);
    }

    public static Date getFirstDayOfThisMonth(Date date) {
        return firstOfMonth(date, month(date), 0);
    }

    public static Date getLastDayOfThisMonth(Date date) {
        return lastOfMonth(date, month(date));
    }

    /** The Monday of the date's week (weeks run Monday to Sunday). */
    public static Date getThisWeekMonday(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dayOf(date));
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Wednesday (4) moves 2 − 4 = −2 days, and
        // Sunday goes back 6 days to the Monday before.
        calendar.add(Calendar.DAY_OF_MONTH, dayOfWeek == Calendar.SUNDAY ? -6 : Calendar.MONDAY - dayOfWeek);
        return calendar.getTime();
    }

    public static Date getThisWeekSunDay(Date date) {
        return getDateAfterAddDays(getThisWeekMonday(date), 6);
    }

    private static int month(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MONTH);
    }

    private static Date firstOfMonth(Date date, int month, int monthsLater) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dayOf(date));
        // The day is set to 1 before the month, so 31 January moved to February does not roll into
        // March.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        // monthsLater lets lastOfMonth step into the next month; December plus 1 rolls into the
        // next year's January.
        calendar.add(Calendar.MONTH, monthsLater);
        return calendar.getTime();
    }

    private static Date lastOfMonth(Date date, int month) {
        // The last day is the day before the next month's first. Month 1 gives 1 March minus one
        // day, so 28 or 29 February.
        return getDateAfterAddDays(firstOfMonth(date, month, 1), -1);
    }
}
