package kd.pccs.placs.common.utils;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/** Stand-in for the other application's date utility: plain calendar days, no work calendar. */
public class DateUtil extends kd.pmgt.pmbs.common.utils.DateUtil {

    /** Days from start to end, both counted: the same day gives 1, the day before gives 0. */
    public static long getDaysBetweenTwoDate(Date start, Date end) {
        ZoneId zone = ZoneId.systemDefault();
        return ChronoUnit.DAYS.between(start.toInstant().atZone(zone).toLocalDate(),
                end.toInstant().atZone(zone).toLocalDate()) + 1;
    }
}
