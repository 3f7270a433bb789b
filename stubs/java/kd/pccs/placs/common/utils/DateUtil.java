package kd.pccs.placs.common.utils;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;

/** Stand-in for the other application's date utility: plain calendar days, no work calendar. */
public class DateUtil {

    public static Date getDateAfterAddDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** Days from start to end, both counted: the same day gives 1, the day before gives 0. */
    public static long getDaysBetweenTwoDate(Date start, Date end) {
        ZoneId zone = ZoneId.systemDefault();
        return ChronoUnit.DAYS.between(start.toInstant().atZone(zone).toLocalDate(),
                end.toInstant().atZone(zone).toLocalDate()) + 1;
    }

    /** Compares two dates by their day only: negative, zero or positive as in compareTo. */
    public static int compareByDay(Date first, Date second) {
        return day(first).compareTo(day(second));
    }

    public static String formatShortDate(Date date) {
        return date == null ? null : day(date).toString();
    }

    public static Date getYearFirst(Date date) {
        return date(day(date).withDayOfYear(1));
    }

    public static Date getYearLast(Date date) {
        return date(day(date).with(TemporalAdjusters.lastDayOfYear()));
    }

    public static Date getHalfYearStartTime(Date date) {
        return date(day(date).withMonth(day(date).getMonthValue() <= 6 ? 1 : 7).withDayOfMonth(1));
    }

    public static Date getHalfYearEndTime(Date date) {
        return date(day(date).withMonth(day(date).getMonthValue() <= 6 ? 6 : 12).with(TemporalAdjusters.lastDayOfMonth()));
    }

    public static Date getQuarterStartTime(Date date) {
        return date(day(date).withMonth((day(date).getMonthValue() - 1) / 3 * 3 + 1).withDayOfMonth(1));
    }

    public static Date getQuarterEndTime(Date date) {
        return date(day(date).withMonth((day(date).getMonthValue() - 1) / 3 * 3 + 3).with(TemporalAdjusters.lastDayOfMonth()));
    }

    public static Date getFirstDayOfThisMonth(Date date) {
        return date(day(date).withDayOfMonth(1));
    }

    public static Date getLastDayOfThisMonth(Date date) {
        return date(day(date).with(TemporalAdjusters.lastDayOfMonth()));
    }

    /** The Monday of the date's week (weeks run Monday to Sunday). */
    public static Date getThisWeekMonday(Date date) {
        return date(day(date).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
    }

    public static Date getThisWeekSunDay(Date date) {
        return date(day(date).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)));
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
