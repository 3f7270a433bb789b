/*
 * Fills the import list's tree entry with one row per shown task. taskname and tasknumber become
 * name and number, and the other fields are copied under the same keys.
 */
package kd.pmgt.pmpt.formplugin;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.pccs.placs.formplugin.PlanTemplateImportListPlugin;

public class PmPlanTemplateImportListPlugin extends PlanTemplateImportListPlugin {
    protected DynamicObjectCollection fillShowTask(DynamicObject[] showTasks, Set<String> taskIdSet) {
        // An empty or null task array returns null and leaves the entry untouched.
        if (showTasks == null || showTasks.length == 0) {
            return null;
        }
        DynamicObjectCollection taskEntries = getModel().getEntryEntity("treeentryentity");
        DynamicObjectType taskEntryDT = taskEntries.getDynamicObjectType();

        // Rows are appended to the model's existing entry, and that same collection is returned;
        // pid carries the tree links.
        for (DynamicObject task : showTasks) {
            DynamicObject newEntry = new DynamicObject(taskEntryDT);
            newEntry.set("id", task.get("id"));
            newEntry.set("name", task.get("taskname"));
            newEntry.set("number", task.get("tasknumber"));
            newEntry.set("tasktype", task.get("tasktype"));
            newEntry.set("seq", task.get("seq"));
            newEntry.set("controllevel", task.get("controllevel"));
            newEntry.set("absoluteduration", task.get("absoluteduration"));
            newEntry.set("pretask", task.get("pretask"));
            newEntry.set("logical", task.get("logical"));
            // 任务涉及岗位
            newEntry.set("responsiblepost", task.get("responsiblepost"));
            newEntry.set("associatepost", task.get("associatepost"));
            newEntry.set("transactiontype", task.get("transactiontype"));
            newEntry.set("pid", task.get("pid"));
            // 任务相关文档
            newEntry.set("relevantdoc", task.get("relevantdoc"));
            taskEntries.add(newEntry);
        }
        return taskEntries;
    }
}
