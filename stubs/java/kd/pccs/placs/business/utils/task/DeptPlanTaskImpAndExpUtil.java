package kd.pccs.placs.business.utils.task;

import kd.bos.form.IFormView;

/** Stand-in for the other application's import/export utility of a department plan's tasks. */
public class DeptPlanTaskImpAndExpUtil extends PlanTaskImpAndExpUtil {

    public void exportDeptModel(IFormView view, boolean withData, String entryKey) {
        export(view, withData, entryKey);
    }
}
