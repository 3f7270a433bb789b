package kd.pccs.placs.business.utils.task;

import kd.bos.form.IFormView;

/** Stand-in for the other application's import/export utility of the tasks of a progress report. */
public class ProgressTaskImpAndExpUtil extends PlanTaskImpAndExpUtil {

    public void exportProgressModel(IFormView view, boolean withData, String entryKey) {
        export(view, withData, entryKey);
    }
}
