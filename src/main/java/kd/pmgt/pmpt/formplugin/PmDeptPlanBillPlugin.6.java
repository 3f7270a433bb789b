package kd.pmgt.pmpt.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

/**
 * 部门计划编制单据
 */
public class PmDeptPlanBillPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is handled, and its row index is used for every
        // branch.
        int rowIndex = valueSet[0].getRowIndex();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Object orgId = null;
        if (null != org) {
            orgId = org.getPkValue();
        }
        String flag =  this.getPageCache().get("isPropertyChanged");
        // 缓存标记为true时本次属性改变不响应，并复位标记
        if(flag != null && Boolean.parseBoolean(flag)){
            this.getPageCache().put("isPropertyChanged","false");
            return;
        }

        // Rows linked to a related task skip the time recalculations below. Person, transaction
        // type and task number changes still apply to them.
        boolean isImport = this.getModel().getValue("relationtask", rowIndex) != null;
        if (StringUtils.equals(propertyName, "org")) {
            orgValueChange(valueSet[0]);
        } else if (StringUtils.equals(propertyName, "planningcycle")) {
            planningCycleChange(valueSet[0]);
        } else if (StringUtils.equals(propertyName, "timerange")) {
            timeRangeChange(valueSet[0]);
        } else if (StringUtils.equals(propertyName, "taskstarttimetx") && !isImport) {
            taskStartTimetxChange(rowIndex);
        } else if (StringUtils.equals(propertyName, "taskendtimetx") && !isImport) {
            taskEndTimetxChange(rowIndex, orgId);
        } else if (StringUtils.equals(propertyName, "taskmubiaotx") && !isImport) {
            calCompTimeDeviation(rowIndex, orgId);
        } else if (StringUtils.equals(propertyName, "taskjdgqtx") && !isImport) {
            taskAbsolutetxChange(valueSet[0], rowIndex);
        } else if (StringUtils.equals(propertyName, "respersontx")) {
            DynamicObject resPersontx = (DynamicObject) this.getModel().getValue("respersontx", rowIndex);
            if (resPersontx == null) {
                return;
            }
            DynamicObjectCollection cooPersontx = (DynamicObjectCollection) this.getModel().getValue("multicooperationperson", rowIndex);
            MultiCooperationPersonUtils.hostAndCoMustBeDiffer(resPersontx,cooPersontx);
            // The responsible department follows the person's main organisation and overwrites any
            // earlier value in the row.
            long resDeptId = UserServiceHelper.getUserMainOrgId((Long) resPersontx.getPkValue());
            this.getModel().setValue("resdepttx", resDeptId, rowIndex);
        }else if (StringUtils.equals(propertyName, "multicooperationperson")) {
            DynamicObject resPersontx = (DynamicObject) this.getModel().getValue("respersontx", rowIndex);
            DynamicObjectCollection cooPersontx = (DynamicObjectCollection) this.getModel().getValue("multicooperationperson", rowIndex);
            // If the co-person list is emptied, this returns early, so the derived co-departments
            // are left as they were.
            if (cooPersontx == null || cooPersontx.size() <= 0) {
                return;
            }
            MultiCooperationPersonUtils.hostAndCoMustBeDiffer(resPersontx,cooPersontx);
            MultiCooperationPersonUtils.writeCodeptsByCoPersons(cooPersontx,this.getModel(),rowIndex);
        }else if (StringUtils.equals(propertyName, "transactiontype")){
            // This branch works on the current taskentity row, not on the row index from the
            // change set.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("taskentity");
            Object trans = this.getModel().getValue("transactiontype", entryCurrentRowIndex);
            boolean deleteEntry = true;
            if (null != trans) {
                DynamicObjectCollection transactionType = (DynamicObjectCollection) trans;
                for (DynamicObject tx : transactionType) {
                    Long baseDataId = tx.getLong("fbasedataid_id");
                    DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                    if(Objects.equals(TransactionTypeEnum.RESULT.getValue(),txType.get("number"))){
                        deleteEntry = false;
                    }
                }
            }
            // If there is no transaction type, or none whose number is the result type, the task
            // result document entries are emptied.
            if(deleteEntry){
                // 事务类型中没有结果类时清空任务结果单分录
                this.getModel().deleteEntryData("taskresultdocentry");
            }
            setTransactionEntryEnable(entryCurrentRowIndex);
        } else if (StringUtils.equals(propertyName, "tasknumber")) {
            Object newValue = valueSet[0].getNewValue();
            if (newValue != null) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
                int i = 0;
                for (DynamicObject obj : entryEntity) {
                    // Codes are matched case-insensitively. The edited row and rows linked to a
                    // related task are not compared. Clearing the code below raises another change
                    // with a null value, which this branch skips.
                    if (obj.get("tasknumber") != null && obj.getString("tasknumber").equalsIgnoreCase((String) newValue) && rowIndex != i && obj.get("relationtask") == null) {
                        // Rows are shown one-based, so a clash between the edited row 0 and row 2
                        // is reported as rows 1 and 3.
                        String detail = String.format(ResManager.loadKDString("第%2$s行与第%3$s行的任务编码重复，任务编码均为“%1$s”。","PmDeptPlanBillPlugin_80","pmgt-pmpt-formplugin"), newValue, rowIndex + 1, i+1);
                        this.getView().showTipNotification(detail);
                        this.getModel().setValue("tasknumber", null, rowIndex);
                        return;
                    }
                    i++;
                }
            }
        }
    }

    /**
     * 任务绝对工期修改
     */
    protected void taskAbsolutetxChange(ChangeData changeData, int rowIndex) {
        BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
        BigDecimal newValue = (BigDecimal) changeData.getNewValue();
        // Durations below 1, including fractions such as 0.5, are set back to the old value. The
        // recalculation below still runs afterwards.
        if (newValue.compareTo(BigDecimal.ONE) < 0) {
            this.getModel().setValue("taskjdgqtx", oldValue, rowIndex);
            this.getView().showTipNotification(ResManager.loadKDString("绝对工期需要大于0。","PmDeptPlanBillPlugin_12","pmgt-pmpt-formplugin"));
        }
        calPlanTime("taskjdgqtx", rowIndex);
        boolean timeFlag = isPlanTimeIncludeTaskTime(rowIndex);
        // If the task span has no overlap with the plan range, the task end time is cleared.
        if(!timeFlag){
            String msg = String.format(getTimeNotMatchTips(),rowIndex + 1);
            this.getView().showErrorNotification(msg);
            this.getModel().setValue("taskendtimetx",null,rowIndex);
        }
    }

    /**
     * Subclasses can override this message. It takes the one-based row number as its only
     * argument.
     */
    protected String getTimeNotMatchTips(){
        return ResManager.loadKDStringExt("“任务清单”第%s行：任务的时间跨度与部门计划的时间范围不存在交集，请修改任务的时间跨度。","PmDeptPlanBillPlugin_81","pmgt-pmpt-formplugin");
    }

    /**
     * This works as an overlap test. It returns false only when the task ends before the plan
     * starts or starts after the plan ends, and true whenever any of the four dates is missing.
     * Shared boundary days count as overlap, so a task from 25 Feb to 1 Mar matches a plan from 1
     * Mar to 31 Mar.
     */
    protected boolean isPlanTimeIncludeTaskTime(int rowIndex){
        Date planStartTime = (Date) this.getModel().getValue("STARTTIME");
        Date planEndTime = (Date) this.getModel().getValue("ENDTIME");
        Date taskStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
        Date taskEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
        if(null != planStartTime && null !=planEndTime && null != taskStartTime && null != taskEndTime){
            if(taskStartTime.equals(planStartTime) && taskEndTime.equals(planEndTime)){
                return true;
            }
            if(taskEndTime.before(planStartTime) || taskStartTime.after(planEndTime)){
                return false;
            }
        }else if(null == planStartTime || null ==planEndTime || null == taskStartTime || null == taskEndTime){
            return true;
        }
        return true;
    }


    /**
     * 根据变更字段重新计算计划时间
     */
    protected void calPlanTime(String changeField, int rowIndex) {
        // Other field names do nothing. For start and end changes, the parent plan time is updated
        // before this row's own dates are derived.
        switch (changeField) {
            case "taskjdgqtx":
                taskAbsoluteTime(rowIndex);
                break;
            case "taskendtimetx":
                settingParentPlanTime("taskendtimetx", rowIndex);
                taskEndTime(rowIndex);
                break;
            case "taskstarttimetx":
                settingParentPlanTime("taskstarttimetx", rowIndex);
                taskStartTime(rowIndex);
                break;
        }
    }

    /**
     * 计划开始时间改变
     */
    protected void taskStartTime(int rowIndex) {
        Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
        BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("taskjdgqtx", rowIndex);
        Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Unlike propertyChanged, this assumes an org is set, and a null org fails here.
        Object taskResDeptId =  org.getPkValue();
        DynamicObject project = (DynamicObject) this.getModel().getValue("taskprojecttx",rowIndex);
        if(absoluteDuration != null && BigDecimal.ZERO.compareTo(absoluteDuration) == 0){
            //工期为0
            if (planEndTime != null) {
                try {
                    // The org calendar result is replaced by the project calendar result whenever
                    // the row has a project.
                    BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDateByOrg(taskResDeptId, planStartTime, planEndTime, getAppId());
                    if(null != project){
                        newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), planStartTime, planEndTime, getAppId());
                    }
                    this.getModel().setValue("taskjdgqtx", newAbsoluteDuration,rowIndex);
                } catch (KDBizException e) {
                    this.getView().showTipNotification(e.getMessage());
               }
                getView().updateView("taskjdgqtx", rowIndex);
            }
        }else if (absoluteDuration != null && absoluteDuration.compareTo(BigDecimal.ZERO) > 0) {
            try {
                // The end is the start plus duration minus one days on the calendar, so both ends
                // count and a duration of 1 keeps the end on the start date. Only the integer part
                // of the duration is used, so 2.5 is treated as 2.
                Date newPlanEndTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planStartTime, absoluteDuration.intValue() - 1, getAppId());
                if(null != project){
                    newPlanEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planStartTime, absoluteDuration.intValue() - 1, getAppId());
                }
                this.getModel().setValue("taskendtimetx", newPlanEndTime,rowIndex);
            } catch (KDBizException e) {
                this.getView().showTipNotification(e.getMessage());
            }
            calCompTimeDeviation(rowIndex, taskResDeptId);
            getView().updateView("taskendtimetx", rowIndex);
            deptFenjie("taskendtimetx",rowIndex);
        }
    }

    /**
     * 计划完工时间改变
     */
    protected void taskEndTime(int rowIndex) {
        Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
        BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("taskjdgqtx", rowIndex);
        Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
        DynamicObject org =  (DynamicObject) this.getModel().getValue("org");
        Object taskResDeptId = org.getPkValue();
        DynamicObject project = (DynamicObject) this.getModel().getValue("taskprojecttx",rowIndex);
        // When a start time exists, the duration is recomputed from the two dates, whatever it
        // held before. The start is derived from the duration only when no start time is set.
        if (planStartTime != null) {
                //计划开始时间不为空
            try {
                BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDateByOrg(taskResDeptId, planStartTime, planEndTime, getAppId());
                if(null != project){
                    newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), planStartTime, planEndTime, getAppId());
                }
                this.getModel().setValue("taskjdgqtx", newAbsoluteDuration,rowIndex);
            } catch (KDBizException e) {
                this.getView().showTipNotification(e.getMessage());
            }
            getView().updateView("taskjdgqtx", rowIndex);
        }else if (absoluteDuration != null && absoluteDuration.compareTo(BigDecimal.ZERO) > 0) {
            try {
                Date newPlanStartTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planEndTime, -absoluteDuration.intValue(), getAppId());
                if(null != project){
                    newPlanStartTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planEndTime,  -absoluteDuration.intValue(), getAppId());
                }
                this.getModel().setValue("taskstarttimetx", newPlanStartTime,rowIndex);
            } catch (KDBizException e) {
                this.getView().showTipNotification(e.getMessage());
            }
            getView().updateView("taskstarttimetx", rowIndex);
            deptFenjie("taskstarttimetx",rowIndex);
        }
    }

    /**
     * 根据绝对工期改变计划时间
     */
    protected void taskAbsoluteTime(int rowIndex) {
        Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
        BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("taskjdgqtx", rowIndex);
        Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
        DynamicObject org =  (DynamicObject) this.getModel().getValue("org");
        Object taskResDeptId = org.getPkValue();
        DynamicObject project = (DynamicObject) this.getModel().getValue("taskprojecttx",rowIndex);
        if (planStartTime != null) {
            //计划开始时间不为空
            try {
                Date newPlanEndTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planStartTime, absoluteDuration.intValue() - 1, getAppId());
                if(null != project){
                    newPlanEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planStartTime, absoluteDuration.intValue() - 1, getAppId());
                }
                this.getModel().setValue("taskendtimetx", newPlanEndTime,rowIndex);
            } catch (KDBizException e) {
                this.getView().showTipNotification(e.getMessage());
                // When the calendar call fails, the duration falls back to 1.
                this.getModel().setValue("taskjdgqtx",1,rowIndex);
            }
            calCompTimeDeviation(rowIndex, taskResDeptId);
            this.getModel().endInit();
            getView().updateView("taskendtimetx", rowIndex);
            deptFenjie("taskendtimetx",rowIndex);
        } else if (planEndTime != null) {
            //  计划开始时间为空的时候，完工时间不为空
            this.getModel().beginInit();
            try {
                Date newPlanStartTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planEndTime, -absoluteDuration.intValue(), getAppId());
                if(null != project){
                    newPlanStartTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planEndTime,  -absoluteDuration.intValue(), getAppId());
                }
                this.getModel().setValue("taskstarttimetx", newPlanStartTime,rowIndex);
            } catch (KDBizException e) {
                this.getView().showTipNotification(e.getMessage());
            }
            getView().updateView("taskstarttimetx", rowIndex);
            deptFenjie("taskstarttimetx",rowIndex);
        }
    }

    /**
     * 部门计划的编制任务时间超出上级部门计划中该任务时间范围校验
     */
    protected void deptFenjie(String changeField, int rowIndex) {
        Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
        Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
        DynamicObject plantype = (DynamicObject) this.getModel().getValue("belongplantype", rowIndex);
        // A pid other than 0 marks a child task. The checks below read the parent's dates from the
        // row directly above (rowIndex - 1), so a child row has to sit right under its parent row.
        long pid = this.getModel().getEntryRowEntity("taskentity", rowIndex).getLong("pid");
        switch (changeField) {
            case "taskstarttimetx":
                // This check only applies to child rows with a start time, in plans whose type is
                // DEPTFENJIEPLAN.
                if (null != planStartTime && pid != 0 && null != plantype && StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTFENJIEPLAN.getValue())) {
                    Date parentStart = (Date) this.getModel().getValue("taskstarttimetx", rowIndex - 1);
                    if (null == parentStart) {
                        // The cell is cleared between beginInit and endInit so that the reset does
                        // not raise another property change. The explicit updateView is then
                        // needed to show the cleared cell.
                        this.getModel().beginInit();
                        this.getModel().setValue("taskstarttimetx", null, rowIndex);
                        this.getModel().endInit();
                        getView().updateView("taskstarttimetx", rowIndex);
                        String msg = String.format(ResManager.loadKDString("请填写“任务清单”第%s行：“开始时间”。","PmDeptPlanBillPlugin_82","pmgt-pmpt-formplugin"), rowIndex + 1);
                        this.getView().showMessage(msg);
                        return;
                    }
                    // An earlier start only shows a message; the entered value is kept.
                    if (DateUtil.compareByDay(planStartTime, parentStart) < 0) {
                        String msg = String.format(ResManager.loadKDString("“任务清单”第%s行：任务开始时间早于上级任务的开始时间。","PmDeptPlanBillPlugin_83","pmgt-pmpt-formplugin"), rowIndex + 1);
                        this.getView().showMessage(msg);
                    }
                }
                break;
            case "taskendtimetx":
                if (null != planEndTime && pid != 0 && null != plantype && StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTFENJIEPLAN.getValue())) {
                    Date parentEnd = (Date) this.getModel().getValue("taskendtimetx", rowIndex - 1);
                    if (null == parentEnd) {
                        this.getModel().beginInit();
                        this.getModel().setValue("taskendtimetx", null, rowIndex);
                        this.getModel().endInit();
                        getView().updateView("taskendtimetx", rowIndex);
                        String msg = String.format(ResManager.loadKDStringExt("请填写“任务清单”第%s行：上级任务的结束时间。","PmDeptPlanBillPlugin_84","pmgt-pmpt-formplugin"), rowIndex + 1);
                        this.getView().showMessage(msg);
                        return;
                    }
                    if (DateUtil.compareByDay(planEndTime, parentEnd) > 0) {
                        String msg = String.format(ResManager.loadKDStringExt("“任务清单”第%s行：任务结束时间晚于任务结束时间。","PmDeptPlanBillPlugin_85","pmgt-pmpt-formplugin"), rowIndex + 1);
                        this.getView().showMessage(msg);
                    }
                }
                break;
        }
    }


    /**
     * 计算比计划提前完成天数
     */
    protected void calCompTimeDeviation(int rowIndex, Object taskResDeptId) {
        Date aimFinishTime = (Date) this.getModel().getValue("taskmubiaotx", rowIndex);
        Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
        DynamicObject project = (DynamicObject) this.getModel().getValue("taskprojecttx",rowIndex);
        // If either date is missing, the previous deviation is left as it was.
        if (aimFinishTime == null || planEndTime == null) {
            return;
        }
        try {
            BigDecimal days = TaskUtil.getDaysBetweenTwoDateByOrg(taskResDeptId, planEndTime, aimFinishTime, getAppId());
            if(null != project){
                days = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), planEndTime, aimFinishTime, getAppId());
            }
            // The count from plan end to target is reduced by one before it is stored, so a count
            // of 4 stores 3.
            days = days.subtract(BigDecimal.ONE);
            this.getModel().setValue("tasktimepctx", days, rowIndex);
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }
        // The parent plan time is updated even when the calendar call above failed.
        settingParentPlanTime("taskmubiaotx", rowIndex);
        getView().updateView("tasktimepctx", rowIndex);
        settingEntryFieldTextColor("taskentity", "tasktimepctx", rowIndex);
    }

}
