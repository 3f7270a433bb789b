package kd.pmgt.pmpt.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.common.enums.LogicalEnum;
import kd.pmgt.pmbs.common.enums.PlanEnum;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

/**
 * Edit plugin for the special plan bill. It checks for duplicate plans, derives task dates from
 * predecessor links, and handles the confirm dialogs for the task tree.
 */
public class PmSpecialPlanEditPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {


    /**
     * 校验当前专项计划是否已存在
     *
     * @return boolean
     */
    protected boolean checkExistSamePlan() {
        // Returns true when the caller must stop, after a message has been shown; false lets it go
        // on. A missing master plan counts as a stop.
        DynamicObject masterPlanObj = (DynamicObject) getModel().getValue("masterplan");
        if (masterPlanObj == null) {
            getView().showMessage(ResManager.loadKDStringExt("请先选择主项计划。", "PmSpecialPlanEditPlugin_4", "pmgt-pmpt-formplugin", new Object[0]));
            return true;
        }
        Long majorTypeId = this.getModel().getDataEntity().getLong("majortype_id");
        // With no major type chosen there is nothing to compare against, so the check passes.
        if (majorTypeId == 0L) {
            return false;
        }
        QFilter masterPlanFilter;
        DynamicObject masterPlan = BusinessDataServiceHelper.loadSingle(masterPlanObj.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "masterplan"));
        DynamicObject masterPreChangePlan = masterPlan.getDynamicObject("prechangeplan");
        QFilter majorTypeFilter = new QFilter("majortype", "=", majorTypeId);
        // Runs only when the master plan has a previous version. A special plan of the same major
        // type still in creating or checking state under that version blocks a new one here until
        // it is audited.
        if (masterPreChangePlan != null) {
            masterPlanFilter = new QFilter("masterplan", "=", masterPreChangePlan.getPkValue());
            String[] planStatusArr = {PlanEnum.CREATEING.getValue(), PlanEnum.CHECKING.getValue()};
            QFilter planStatusFilter = new QFilter("planstatus", "in", planStatusArr);
            // The related master task is mapped to its pre-change task so the query matches the
            // old version's link.
            DynamicObject relatedMasterTask = this.getModel().getDataEntity().getDynamicObject("relatedmastertask");
            QFilter preRelatedMasterTaskFilter = null;
            if (relatedMasterTask != null) {
                Long relatedMasterTaskId = relatedMasterTask.getLong("id");
                DynamicObject preRelatedMasterTask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "task"), "prechangetask", new QFilter[]{(new QFilter("id", "=", relatedMasterTaskId))});
                if (preRelatedMasterTask != null) {
                    preRelatedMasterTaskFilter = new QFilter("relatedmastertask", "=", preRelatedMasterTask.getPkValue());
                }
            }
            List<QFilter> unPublishedFilterList = new ArrayList<>(10);
            unPublishedFilterList.add(masterPlanFilter);
            unPublishedFilterList.add(majorTypeFilter);
            unPublishedFilterList.add(planStatusFilter);
            unPublishedFilterList.add(preRelatedMasterTaskFilter);
            /*子类重写*/
            modifyUnPublishedFilterList(unPublishedFilterList);
            DynamicObject specialObj = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "specialplan"), "billname", unPublishedFilterList.toArray(new QFilter[unPublishedFilterList.size()]));
            if (specialObj != null) {
                getView().showTipNotification(String.format(ResManager.loadKDString("请先审核旧版本下的专项计划“%s”，然后在新版本下创建该专业类型的专项计划。", "PmSpecialPlanEditPlugin_62", "pmgt-pmpt-formplugin", new Object[0]), specialObj.getString("billname")));
                return true;
            }
        }
        masterPlanFilter = new QFilter("masterplan", "=", masterPlan.getPkValue());
        // The related master task id is compared as stored on the model, next to the current
        // master plan and major type.
        Long relatedMasterTaskId = (Long) this.getModel().getValue("relatedmastertask_id");
        QFilter relatedMasterTaskFilter = new QFilter("relatedmastertask", "=", relatedMasterTaskId);

        List<QFilter> oldPlanFilterList = new ArrayList<>(10);
        oldPlanFilterList.add(majorTypeFilter);
        oldPlanFilterList.add(masterPlanFilter);
        oldPlanFilterList.add(relatedMasterTaskFilter);
        /*子类重写*/
        modifyOldPlanFilterList(oldPlanFilterList);

        DynamicObject[] existedObj = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "specialplan"), "version", oldPlanFilterList.toArray(new QFilter[oldPlanFilterList.size()]));
        // One match is a duplicate only when it is another bill. Saving the bill that is already
        // stored must not block itself.
        if (existedObj != null && existedObj.length == 1) {
            if (!StringUtils.equals(existedObj[0].getPkValue().toString(), this.getModel().getDataEntity().getPkValue().toString())) {
                getView().showTipNotification(ResManager.loadKDString("该主项计划下的专项类型计划已存在。请勿重复创建。", "PmSpecialPlanEditPlugin_63", "pmgt-pmpt-formplugin", new Object[0]));
                return true;
            }
        } else if (existedObj != null && existedObj.length > 1) {
            String curPk = getModel().getDataEntity().getPkValue().toString();
            boolean isHasSelf = false;
            for (DynamicObject obj : existedObj) {
                if (StringUtils.equals(obj.getPkValue().toString(), curPk)){
                    isHasSelf = true;
                }
            }
            if (!isHasSelf){
                getView().showTipNotification(ResManager.loadKDString("该主项计划下的专项类型计划已存在。请勿重复创建。", "PmSpecialPlanEditPlugin_63", "pmgt-pmpt-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * 校验 当前专项计划是否已存在 第三步 校验旧业务数据 过滤条件
     *
     * @param oldPlanFilterList
     */
    protected void modifyOldPlanFilterList(List oldPlanFilterList) {
    }

    /**
     * 校验 当前专项计划是否已存在 第二步 校验 未发布业务数据 过滤条件
     *
     * @param unPublishedFilterList
     */
    protected void modifyUnPublishedFilterList(List unPublishedFilterList) {

    }

    /**
     * 计算目标完成时间
     *
     * @param curIndex
     */
    protected void calculateAimFinishTime(int curIndex) {
        Date aimFinishTime = (Date) this.getModel().getValue("aimfinishtime", curIndex);
        Date planEndTime = (Date) this.getModel().getValue("planendtime", curIndex);
        // Fills the target finish time from the planned end only while it is empty, so a value the
        // user entered is never overwritten.
        if (aimFinishTime == null && planEndTime != null) {
            this.getModel().setValue("aimfinishtime", planEndTime, curIndex);
        }
    }

    /**
     * Turns a dependency type typed as text into its LogicalEnum value. Surrounding spaces are
     * ignored. Null, unknown or already-converted values are left unchanged.
     */
    protected void ctrlV2Enum(int row) {
        String logical = (String) this.getModel().getValue("logical", row);
        if (logical == null) {
            return;
        }
        switch (logical.trim()) {
            case "开始-完成":
                this.getModel().setValue("logical", LogicalEnum.START_FINISH.getValue(), row);
                break;
            case "完成-完成":
                this.getModel().setValue("logical", LogicalEnum.FINISH_FINISH.getValue(), row);
                break;
            case "开始-开始":
                this.getModel().setValue("logical", LogicalEnum.START_START.getValue(), row);
                break;
            case "完成-开始":
                this.getModel().setValue("logical", LogicalEnum.FINISH_START.getValue(), row);
                break;
            default:
        }
    }

    /**
     * 计算其他行时间
     *
     * @param curIndex
     */
    protected void calculateOtherTaskTime(int curIndex) {
        // Recomputes only the direct successors of the row at curIndex, meaning rows whose pretask
        // is this task. Successors further down the chain are not touched here.
        DynamicObject curTask = this.getModel().getEntryRowEntity("taskentity", curIndex);
        DynamicObjectCollection tasks = this.getModel().getEntryEntity("taskentity");
        IDataModel model = this.getModel();
        Object curPk = curTask.getPkValue();
        // A row without a primary key cannot be anyone's predecessor, so there is nothing to
        // update.
        if (curPk == null) {
            return;
        }
        // The predecessor's dates are read once before the loop and serve every successor row.
        Date preTaskPlanStartTime = curTask.getDate("planstarttime");
        Date preTaskPlanEndTime = curTask.getDate("planendtime");
        for (int rowIndex = 0; rowIndex < tasks.size(); rowIndex++) {
            DynamicObject task = (DynamicObject) tasks.get(rowIndex);
            DynamicObject preTask = task.getDynamicObject("pretask");
            if (preTask != null && curPk.equals(preTask.getPkValue())) {
                String logical = (String) model.getValue("logical", rowIndex);
                // A successor with no dependency type keeps its dates.
                if (logical == null) {
                    continue;
                }
                DynamicObject project = (DynamicObject) model.getValue("project");
                DynamicObject org = (DynamicObject) model.getValue("org");
                // relativeduration is used through intValue, so a fraction is dropped, for example
                // 2.5 days becomes 2.
                BigDecimal relativeDuration = (BigDecimal) model.getValue("relativeduration", rowIndex);
                // Start-start and finish-start set the successor's planned start. Start-finish and
                // finish-finish set its planned end. Each is taken from the predecessor's start or
                // end plus the relative duration.
                if (StringUtils.equals(LogicalEnum.START_START.getValue(), logical)) {
                    if (preTaskPlanStartTime != null) {
                        // Without a project a plain date offset is used. With a project the offset
                        // goes through TaskUtil with the project, org and app id.
                        if (project == null) {
                            Date planStartTime = DateUtil.getDateAfterAddDays(preTaskPlanStartTime, relativeDuration.intValue());
                            model.setValue("planstarttime", planStartTime, rowIndex);
                        } else {
                            Date planStartTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), org.getPkValue(), preTaskPlanStartTime, relativeDuration.intValue(), getAppId());
                            model.setValue("planstarttime", planStartTime, rowIndex);
                        }
                    }
                } else if (StringUtils.equals(LogicalEnum.FINISH_START.getValue(), logical)) {
                    if (preTaskPlanEndTime != null) {
                        if (project == null) {
                            Date planStartTime = DateUtil.getDateAfterAddDays(preTaskPlanEndTime, relativeDuration.intValue());
                            model.setValue("planstarttime", planStartTime, rowIndex);
                        } else {
                            Date planStartTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), org.getPkValue(), preTaskPlanEndTime, relativeDuration.intValue(), getAppId());
                            model.setValue("planstarttime", planStartTime, rowIndex);
                        }
                    }
                } else if (StringUtils.equals(LogicalEnum.START_FINISH.getValue(), logical)) {
                    if (preTaskPlanStartTime != null) {
                        if (project == null) {
                            Date planEndTime = DateUtil.getDateAfterAddDays(preTaskPlanStartTime, relativeDuration.intValue());
                            model.setValue("planendtime", planEndTime, rowIndex);
                        } else {
                            Date planEndTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), org.getPkValue(), preTaskPlanStartTime, relativeDuration.intValue(), getAppId());
                            model.setValue("planendtime", planEndTime, rowIndex);
                        }
                    }
                } else if (StringUtils.equals(LogicalEnum.FINISH_FINISH.getValue(), logical) && preTaskPlanEndTime != null) {
                    if (project == null) {
                        Date planEndTime = DateUtil.getDateAfterAddDays(preTaskPlanEndTime, relativeDuration.intValue());
                        model.setValue("planendtime", planEndTime, rowIndex);
                    } else {
                        Date planEndTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), org.getPkValue(), preTaskPlanEndTime, relativeDuration.intValue(), getAppId());
                        model.setValue("planendtime", planEndTime, rowIndex);
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // On No, the current master plan is written back and the field refreshed so the control
        // shows the kept value again.
        if ("showMasterPlanListCallBack".equalsIgnoreCase(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                showMasterPlanList();
            } else {
                /*刷新视图*/
                DynamicObject masterPlan = (DynamicObject)this.getModel().getValue("masterplan");
                this.getModel().setValue("masterplan",masterPlan);
                this.getView().updateView("masterplan");
            }
        } else if (callBackId.equals("deleteTaskConfirm")) {
            if (MessageBoxResult.Yes.equals(result)) {
                TreeEntryGrid grid = (TreeEntryGrid) this.getControl("taskentity");
                int[] selRows = grid.getSelectRows();
                Set<Integer> selectRows = new HashSet<>(10);
                // Each selected row is expanded with all of its descendants so a parent is never
                // deleted without its children. The set removes repeats.
                for (int row : selRows) {
                    selectRows.add(row);
                    selectChildren(row, selectRows);
                }
                selRows = selectRows.stream().mapToInt(Integer::valueOf).toArray();
                // The check runs on the full expanded set, before any key is read or any row
                // removed.
                deleteTaskCheck(selRows);
                Set<String> deletepks = new HashSet<>(10);
                // Keys are collected before deleteEntryRows, because row indexes no longer point
                // at the same tasks afterwards.
                for (int selectRow : selRows) {
                    DynamicObject entry = this.getModel().getEntryRowEntity("taskentity", selectRow);
                    String pkvalue = entry.getPkValue().toString();
                    deletepks.add(pkvalue);
                }
                deletePreTask(deletepks);
                // Deleting, updating the cache and rebuilding the tree happen in this order before
                // the grid is refreshed.
                this.getModel().deleteEntryRows("taskentity", selRows);
                this.getModel().updateCache();
                rebuildTreeStructure();
                this.getView().updateView("taskentity");
            }
        } else if ("importtask".equalsIgnoreCase(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                importTaskOperation();
            }
        } else if ("newTaskConfirm".equalsIgnoreCase(callBackId)) {
            TreeEntryGrid grid = (TreeEntryGrid) this.getControl("taskentity");
            int[] selRows = grid.getSelectRows();
            // Yes clears predecessor links that point at the selected rows' parents. No removes
            // the selected rows instead. The tree is rebuilt in both cases.
            if (MessageBoxResult.Yes.equals(result)) {
                Set<String> deletepks = new HashSet<>(selRows.length);
                for (int selectRow : selRows) {
                    DynamicObject entry = this.getModel().getEntryRowEntity("taskentity", selectRow);
                    String pidPkValue = entry.getString("pid");
                    deletepks.add(pidPkValue);
                }
                deletePreTask(deletepks);
            } else {
                this.getModel().deleteEntryRows("taskentity", selRows);
            }
            this.getModel().updateCache();
            rebuildTreeStructure();
            this.getView().updateView("taskentity");
        } else if (StringUtils.equals("showSelectRelatedMasterTaskCallBack", callBackId)) {
            // Yes clears the current related task before the picker opens. No writes the old value
            // back to refresh the field.
            if (MessageBoxResult.Yes.equals(result)) {
                this.getModel().setValue("relatedmastertask", null);
                this.getView().updateView("relatedmastertask");
                DynamicObject masterPlan = this.getModel().getDataEntity().getDynamicObject("masterplan");
                this.showSelectRelatedMasterTaskList(masterPlan);
            } else {
                /*刷新视图*/
                DynamicObject relatedMasterTask = (DynamicObject) this.getModel().getValue("relatedmastertask");
                this.getModel().setValue("relatedmastertask", relatedMasterTask);
                this.getView().updateView("relatedmastertask");
            }
            // The page cache entry is removed on both answers.
            this.getPageCache().remove("showRelatedTaskCache");
        }
    }

    protected void showSelectRelatedMasterTaskList(DynamicObject masterPlan) {
        FormShowParameter showParameter = new FormShowParameter();
        // The picker receives the master plan and this bill's ids as custom parameters.
        showParameter.setCustomParam("masterPlanId", masterPlan.getString("id"));
        showParameter.setCustomParam("specialPlanId", getModel().getDataEntity().getString("id"));
        showParameter.setFormId(MetaDataUtil.getEntityId(getAppId(), "taskentryf7"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("任务列表", "PmSpecialPlanEditPlugin_13", "pmgt-pmpt-formplugin", new Object[0]));
        // The close callback carries the action id "relatedmastertask", which the close handler
        // uses to recognise the picker's result.
        showParameter.setCloseCallBack(new CloseCallBack(this.getCloseCallBackPluginName("thisplugin"), "relatedmastertask"));
        getView().showForm(showParameter);
    }

    //task 导入
    protected void importTaskOperation() {
        FormShowParameter importExcelFormParameter = new FormShowParameter();
        importExcelFormParameter.setFormId(MetaDataUtil.getEntityId(getAppId(), "taskimpdialog"));
        //设置弹出页面打开方式
        importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The import dialog's entity id is also its close-callback action id.
        importExcelFormParameter.setCloseCallBack(new CloseCallBack(this, MetaDataUtil.getEntityId(getAppId(), "taskimpdialog")));
        getView().showForm(importExcelFormParameter);
    }

    /**
     * Adds every descendant of the row to selectRows. Only rows below the given row are scanned,
     * so children must follow their parent in entry order. A child is recognised by its pid
     * matching the parent's primary key text.
     */
    private void selectChildren(int row, Set<Integer> selectRows) {
        int count = this.getModel().getEntryRowCount("taskentity");
        String pid = this.getModel().getEntryRowEntity("taskentity", row).getPkValue().toString();
        for (int index = row + 1; index < count; index++) {
            DynamicObject task = this.getModel().getEntryRowEntity("taskentity", index);
            if (task.getString("pid").equals(pid)) {
                selectRows.add(index);
                selectChildren(index, selectRows);
            }
        }
    }
}
