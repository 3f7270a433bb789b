package kd.pccs.placs.business.utils.task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the other application's department task utility: recomputes the rows' times on the
 * org's work calendar.
 */
public class DeptTaskUtil {

    /**
     * Keeps each row's start and working-day duration and recomputes its end on the org's calendar,
     * then the deviation of the target date from the new end.
     */
    public static void updateDeptTaskTime(Map<Integer, DynamicObject> rows, int type, Long orgId, String appId) {
        for (DynamicObject row : rows.values()) {
            Date start = row.getDate("taskstarttimetx");
            BigDecimal duration = (BigDecimal) row.get("taskjdgqtx");
            if (start == null || duration == null || duration.signum() <= 0) {
                continue;
            }
            Date end = TaskUtil.getDateAfterAddDaysByOrg(orgId, start, duration.intValue() - 1, appId);
            row.set("taskendtimetx", end);
            Date aim = row.getDate("taskmubiaotx");
            if (aim != null) {
                row.set("tasktimepctx", TaskUtil.getDaysBetweenTwoDateByOrg(orgId, end, aim, appId).subtract(BigDecimal.ONE));
            }
        }
    }
}
