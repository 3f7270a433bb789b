package kd.pmgt.pmpt.formplugin.utils;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

public class PmTaskBizHelper {

    /**
     * The days a task is past its planned end: a finished task counts to its real end, an open one
     * to its expected end, or to today once that has passed. Zero when it is not late. The dates are
     * read from the stored task, as the object given may hold only some of its fields.
     */
    public static BigDecimal getOverDays(String appId, DynamicObject task) {
        DynamicObject dates = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(appId, "task"),
                "planendtime,realendtime,expecttime", new QFilter[] {new QFilter("id", "=", task.getPkValue())});
        if (dates == null) {
            dates = task;
        }
        Date planEnd = dates.getDate("planendtime");
        if (planEnd == null) {
            return BigDecimal.ZERO;
        }
        LocalDate until = LocalDate.now();
        Date realEnd = dates.getDate("realendtime");
        Date expectEnd = dates.getDate("expecttime");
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
