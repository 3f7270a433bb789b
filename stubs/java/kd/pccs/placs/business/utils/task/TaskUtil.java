package kd.pccs.placs.business.utils.task;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.utils.DateUtil;

/**
 * Stand-in for the other application's task utility: days and dates counted on the work calendar
 * ({@code <appId>_projworkcalendarset}) of the project, else of the org, else the default one
 * ({@code version=default}); with none, Monday to Friday are the work days.
 * A calendar holds {@code workdays} ("1,2,3,4,5", Monday = 1), {@code startdate}, {@code enddate}
 * and the exceptions in entry {@code dateentry} ({@code date}, {@code isworkday}).
 */
public class TaskUtil {

    public static BigDecimal getDaysBetweenTwoDate(Object projectId, Date start, Date end, String appId) {
        return getDaysBetweenTwoDate(projectId, null, start, end, appId);
    }

    public static BigDecimal getDaysBetweenTwoDate(Object projectId, Object orgId, Date start, Date end, String appId) {
        return WorkCalendar.of(projectId, orgId, appId).daysBetween(start, end);
    }

    public static BigDecimal getDaysBetweenTwoDateByOrg(Object orgId, Date start, Date end, String appId) {
        return getDaysBetweenTwoDate(null, orgId, start, end, appId);
    }

    public static Date getDateAfterAddDays(Object projectId, Date date, Integer days, String appId) {
        return getDateAfterAddDays(projectId, null, date, days, appId);
    }

    public static Date getDateAfterAddDays(Object projectId, Object orgId, Date date, Integer days, String appId) {
        return WorkCalendar.of(projectId, orgId, appId).addDays(date, days);
    }

    public static Date getDateAfterAddDaysByOrg(Object orgId, Date date, Integer days, String appId) {
        return getDateAfterAddDays(null, orgId, date, days, appId);
    }

    /** The date a lag of work days after the given one; a lag of 0 on a rest day gives the next work day. */
    public static Date getDateAfterAddRelativeDays(Object projectId, Object orgId, Date date, Integer days, String appId) {
        WorkCalendar calendar = WorkCalendar.of(projectId, orgId, appId);
        Date result = calendar.addDays(date, days);
        return result != null && (days == null || days == 0) && !calendar.isWorkDay(result) ? calendar.addDays(result, 1) : result;
    }

    public static Calendar getFirstDayByProAndOrg(Object projectId, Object orgId, String appId) {
        return WorkCalendar.of(projectId, orgId, appId).firstDay();
    }

    public static Calendar getEndDayByProjectAndOrg(Object projectId, Object orgId, String appId) {
        return WorkCalendar.of(projectId, orgId, appId).endDay();
    }

    public static Calendar getFirstDayByOrg(Object orgId, String appId) {
        return getFirstDayByProAndOrg(null, orgId, appId);
    }

    public static Calendar getEndDayByOrg(Object orgId, String appId) {
        return getEndDayByProjectAndOrg(null, orgId, appId);
    }

    static final class WorkCalendar {

        private final DynamicObject set;
        private final Map<Date, Boolean> exceptions = new HashMap<>();

        private WorkCalendar(DynamicObject set) {
            this.set = set;
            if (set != null && set.get("dateentry") != null) {
                for (DynamicObject row : set.getDynamicObjectCollection("dateentry")) {
                    if (row.get("date") != null) {
                        exceptions.put(DateUtil.dayOf((Date) row.get("date")), Boolean.TRUE.equals(row.get("isworkday")) || "1".equals(String.valueOf(row.get("isworkday"))));
                    }
                }
            }
        }

        static WorkCalendar of(Object projectId, Object orgId, String appId) {
            String entity = appId + "_projworkcalendarset";
            DynamicObject set = null;
            if (projectId != null) {
                set = newest(entity, new QFilter("project", "=", projectId));
            }
            if (set == null && orgId != null) {
                set = newest(entity, new QFilter("org", "=", orgId), new QFilter("project", "is null", null));
            }
            if (set == null) {
                set = newest(entity, new QFilter("version", "=", "default"));
            }
            return new WorkCalendar(set);
        }

        private static DynamicObject newest(String entity, QFilter... filters) {
            DynamicObject[] sets = BusinessDataServiceHelper.load(entity, "id,workdays,startdate,enddate,dateentry", filters, "modifytime desc");
            return sets.length == 0 ? null : sets[0];
        }

        boolean isWorkDay(Date date) {
            Date day = DateUtil.dayOf(date);
            if (exceptions.containsKey(day)) {
                return exceptions.get(day);
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(day);
            int weekDay = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
            String workDays = set == null || set.get("workdays") == null ? "1,2,3,4,5" : set.get("workdays").toString();
            return ("," + workDays.replace(" ", "") + ",").contains("," + weekDay + ",");
        }

        /**
         * Work days from start to end, both counted; when end is before start, the signed difference
         * + 1, that is 2 minus the work days from end to start (the work day before gives 0).
         */
        BigDecimal daysBetween(Date start, Date end) {
            if (start == null || end == null) {
                return null;
            }
            boolean backwards = DateUtil.compareByDay(end, start) < 0;
            Date day = DateUtil.dayOf(backwards ? end : start);
            Date last = DateUtil.dayOf(backwards ? start : end);
            int count = 0;
            while (day.compareTo(last) <= 0) {
                count += isWorkDay(day) ? 1 : 0;
                day = DateUtil.getDateAfterAddDays(day, 1);
            }
            return BigDecimal.valueOf(backwards ? 2 - count : count);
        }

        /** The date that many work days after (or before, when negative) the given one. */
        Date addDays(Date date, Integer days) {
            if (date == null) {
                return null;
            }
            Date day = DateUtil.dayOf(date);
            int left = days == null ? 0 : Math.abs(days);
            int step = days != null && days < 0 ? -1 : 1;
            while (left > 0) {
                day = DateUtil.getDateAfterAddDays(day, step);
                if (isWorkDay(day)) {
                    left--;
                }
            }
            return day;
        }

        Calendar firstDay() {
            return bound("startdate", Calendar.JANUARY, 1, -1);
        }

        Calendar endDay() {
            return bound("enddate", Calendar.DECEMBER, 31, 2);
        }

        /** The calendar's own bound; with none, a year boundary around this year. */
        private Calendar bound(String field, int month, int day, int years) {
            Calendar calendar = Calendar.getInstance();
            if (set != null && set.get(field) instanceof Date) {
                calendar.setTime(DateUtil.dayOf((Date) set.get(field)));
                return calendar;
            }
            calendar.setTime(DateUtil.dayOf(new Date()));
            calendar.set(calendar.get(Calendar.YEAR) + years, month, day);
            return calendar;
        }
    }

    /**
     * The nearest ancestor of a task that was brought in from the master plan (it has a
     * {@code relationtask}); the task itself when none is.
     */
    public static DynamicObject getNearestMainPlanParentTask(DynamicObject task, String appId) {
        String entity = appId + "_task";
        DynamicObject current = BusinessDataServiceHelper.loadSingle(task.getPkValue(), entity);
        DynamicObject parent = current == null ? null : current.getDynamicObject("parent");
        while (parent != null) {
            DynamicObject ancestor = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), entity);
            if (ancestor == null) {
                break;
            }
            if (ancestor.getDynamicObject("relationtask") != null) {
                return ancestor;
            }
            parent = ancestor.getDynamicObject("parent");
        }
        return current == null ? task : current;
    }
}
