/*
 * Import dialog for task entries, opened from a parent plan form. The parent entity name, compared
 * as the app id plus a suffix, decides which import/export helper runs and which entry key it
 * works on: taskentity, taskentry or resolutionentity. "pm-download" exports a blank template.
 * "pm-confirm" imports the file at the cached upload URL, returns the tasks to the parent and
 * closes the dialog.
 */
package kd.pmgt.pmpt.formplugin.planexec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

import org.apache.commons.collections4.CollectionUtils;

import pmgt.pmpt.business.PmPlanTaskImpAndExpUtil;

public class PmTaskImportDialogEditPlugin extends AbstractPmptBillPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // This general helper serves master plans, special plans and any parent type that the
        // download branch does not match.
        PmPlanTaskImpAndExpUtil util = new PmPlanTaskImpAndExpUtil(this.getView());
        String name = this.getView().getParentView().getModel().getDataEntityType().getName();
        switch (operateKey){
            case "pm-download":
                if(StringUtils.equals(name, getAppId() + "_deptplan")) {
                    PmDeptPlanTaskImpAndExpUtil deptUtil = new PmDeptPlanTaskImpAndExpUtil(this.getView());
                    // Plan templates also use exportDeptModel but on taskentry, and task reports
                    // export the progress model on resolutionentity.
                    deptUtil.exportDeptModel(this.getView(), false, "taskentity");
                }else if (StringUtils.equals(name, getAppId() + "_plantemplate")) {
                    PmPlanTemplateImpAndExpUtil tUtil = new PmPlanTemplateImpAndExpUtil(this.getView());
                    tUtil.exportDeptModel(this.getView(), false, "taskentry");
                }
                else if (StringUtils.equals(name, getAppId() + "_taskreport")) {
                    PmProgressTaskImpAndExpUtil tUtil = new PmProgressTaskImpAndExpUtil(this.getView());
                    tUtil.exportProgressModel(this.getView(), false, "resolutionentity");
                }
                else{
                    util.exportCommonModel(this.getView(), false);
                }
                break;
            case "pm-confirm":
                IFormView parentView = this.getView().getParentView();
                // The upload URL is read from the page cache key "uploadfileurl"; if it is
                // missing, null is passed to the import as is.
                String url = getPageCache().get("uploadfileurl");
                parentView.cacheFormShowParameter();
                DynamicObjectCollection taskdts = null;
                if (StringUtils.equals(name, getAppId() + "_deptplan")) {
                    // For department plans, existing rows are copied and only those with a
                    // relationtask value are kept. With three existing rows where only one has
                    // relationtask, the parent gets that one row followed by the imported rows.
                    DynamicObjectCollection srcEntrysdt = new DynamicObjectCollection();
                    DynamicObjectCollection deleteEntrysdt = new DynamicObjectCollection();
                    DynamicObjectCollection temEntrysdt = parentView.getModel().getEntryEntity("taskentity");
                    if(temEntrysdt!=null){
                        for (DynamicObject dt: temEntrysdt) {
                            srcEntrysdt.add(dt);
                        }
                    }
                    // srcEntrysdt was just created, so this block always runs, even when the
                    // parent entry is empty.
                    if(srcEntrysdt!=null){
                        for(int i=0; i<srcEntrysdt.size(); i++){
                            if(srcEntrysdt.get(i).get("relationtask")==null){
                                deleteEntrysdt.add(srcEntrysdt.get(i));
                            }
                        }
                        if(deleteEntrysdt.size()>0){
                            srcEntrysdt.removeAll(deleteEntrysdt);
                        }
                    }
                    PmDeptPlanTaskImpAndExpUtil deptUtil = new PmDeptPlanTaskImpAndExpUtil(this.getView());
                    taskdts = deptUtil.importPlanTask(parentView, url, getAppId(), "taskentity");
                    // If the import yields null, the parent receives null and the kept existing
                    // rows are not sent back.
                    if (taskdts != null) {
                        taskdts.addAll(0, srcEntrysdt);
                    }
                    this.getView().returnDataToParent(taskdts);
                }else if (StringUtils.equals(name, getAppId() + "_masterplan")){
                    // Master plans get only the imported rows back; their existing rows are not
                    // prepended.
                    taskdts = util.importPlanTask(parentView, url, getAppId(), "taskentity");
                    this.getView().returnDataToParent(taskdts);
                }else if (StringUtils.equals(name, getAppId() + "_specialplan")){
                    // Special plans keep every existing row, whether or not it has relationtask.
                    DynamicObjectCollection srcEntrysdt = new DynamicObjectCollection();
                    DynamicObjectCollection temEntrysdt = parentView.getModel().getEntryEntity("taskentity");
                    if(temEntrysdt!=null){
                        for (DynamicObject dt: temEntrysdt) {
                            srcEntrysdt.add(dt);
                        }
                    }
                    taskdts = util.importPlanTask(parentView, url, getAppId(), "taskentity");
                    // When a special plan has a related master task and both lists have rows, each
                    // imported top-level row (pid 0) is hung under the first existing row. If that
                    // row's key is 1001, every imported root gets pid 1001.
                    if (parentView.getModel().getValue("relatedmastertask") != null && CollectionUtils.isNotEmpty(srcEntrysdt) && CollectionUtils.isNotEmpty(taskdts)) {
                        Long pid = Long.parseLong(srcEntrysdt.get(0).getPkValue().toString());
                        for (DynamicObject task : taskdts) {
                            if (task.getLong("pid") == 0L) {
                                task.set("pid", pid);
                            }
                        }
                    }
                    if (taskdts != null) {
                        taskdts.addAll(0, srcEntrysdt);
                    }
                    this.getView().returnDataToParent(taskdts);

                }else if (StringUtils.equals(name, getAppId() + "_plantemplate")){
                    PmPlanTemplateImpAndExpUtil tUtil = new PmPlanTemplateImpAndExpUtil(this.getView());
                    // Plan templates and task reports return only the imported rows, read from
                    // taskentry and resolutionentity respectively.
                    taskdts = tUtil.importPlanTask(parentView, url, getAppId(), "taskentry");
                    this.getView().returnDataToParent(taskdts);
                }else if (StringUtils.equals(name, getAppId() + "_taskreport")){
                    PmProgressTaskImpAndExpUtil tUtil = new PmProgressTaskImpAndExpUtil(this.getView());
                    taskdts = tUtil.importPlanTask(parentView, url, getAppId(), "resolutionentity");
                    this.getView().returnDataToParent(taskdts);
                }
                // The dialog closes for every parent type, including ones that match no branch and
                // so return nothing.
                this.getView().invokeOperation("close");
                break;
            default:
                break;

        }
    }
}
