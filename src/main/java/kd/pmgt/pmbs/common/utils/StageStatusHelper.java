/*
 * Reloads the stage to read its completion percent, then writes that percent as the schedule of
 * each WBS row matching both the project and the stage. Those rows are then saved.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Carries a project stage's progress to the project's WBS ({@code pmbs_wbs}) linked to that stage. */
public class StageStatusHelper {

    public static void updateWbsSchedule(DynamicObject project, DynamicObject projectStatus) {
        // If either input is null there is nothing to match, so nothing is written.
        if (project == null || projectStatus == null) {
            return;
        }
        DynamicObject stage = BusinessDataServiceHelper.loadSingle(projectStatus.getPkValue(), "pmas_prostatus");
        QFilter[] filters = {new QFilter("project", "=", project.getPkValue()),
            new QFilter("projectstatus", "=", projectStatus.getPkValue())};
        DynamicObject[] wbs = BusinessDataServiceHelper.load("pmbs_wbs", "id,schedule", filters);
        for (DynamicObject row : wbs) {
            row.set("schedule", stage.getBigDecimal("statuspercent"));
        }
        // All matching rows go in one save call.
        SaveServiceHelper.save(wbs);
    }
}
