package kd.pmgt.pmpt.formplugin.utils;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class PmTaskBizHelper {

    /**
     * The days a task is past its planned end: a finished task counts to its real end, an open one
     * to its expected end, or to today once that has passed. Zero when it is not late.
     */
    public static BigDecimal getOverDays(String appId, DynamicObject task) {
        Date planEnd = task.getDate("planendtime");
        if (planEnd == null) {
            return BigDecimal.ZERO;
        }
        LocalDate until = LocalDate.now();
        Date realEnd = task.getDate("realendtime");
        Date expectEnd = task.getDate("expecttime");
        if (realEnd != null) {
            until = toDay(realEnd);
        } else if (expectEnd != null && toDay(expectEnd).isAfter(until)) {
            until = toDay(expectEnd);
        }
        long days = ChronoUnit.DAYS.between(toDay(planEnd), until);
        return days > 0 ? BigDecimal.valueOf(days) : BigDecimal.ZERO;
    }

    private static LocalDate toDay(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
