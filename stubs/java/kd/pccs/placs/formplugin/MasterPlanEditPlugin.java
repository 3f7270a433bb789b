package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pccs.placs.business.utils.task.DealWithEntryDataUtils;
import kd.pccs.placs.business.utils.task.PlanTaskImpAndExpUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.common.enums.LogicalEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * Stand-in for the other application's master plan edit plug-in: the plan's tree of tasks
 * ({@code taskentity}), its operations and date maths. Its events reach the hooks a subclass
 * overrides: {@code switchProject}, {@code setEntryTaskBelongTypeAndTaskSource}, {@code deleteTaskEntry},
 * {@code downgradeOperation}, {@code upgradeOperation}, {@code showProjectList}, {@code getUtil},
 * {@code importTaskOperation}, {@code setDateEditRange} and the date hooks.
 */
public class MasterPlanEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    protected static final String TASK_ENTRY = "taskentity";

    public String getAppId() {
        return "placs";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String key : new String[] {"project", "pretask", "specialtype", "multicooperationdept"}) {
            BasedataEdit edit = getControl(key);
            edit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("billstatus", StatusEnum.TEMPSAVE.getValue());
        DynamicObject planType = getMasterPlanType();
        if (planType != null) {
            getModel().setValue("majortype", planType.getPkValue());
        }
        if (getModel().getValue("org") == null && RequestContext.get().getOrgId() != 0L) {
            getModel().setValue("org", RequestContext.get().getOrgId());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setDateEditRange();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((FormOperate) args.getSource()).getOperateKey();
        TreeEntryGrid grid = getControl(TASK_ENTRY);
        switch (key) {
            case "deleteentry":
                deleteTaskEntry(args);
                break;
            case "save":
            case "submit":
                setEntryTaskBelongTypeAndTaskSource();
                break;
            case "downgrade":
                downgradeOperation(grid.getSelectRows());
                break;
            case "upgrade":
                upgradeOperation(grid.getSelectRows());
                break;
            case "importtask":
                if (getModel().getEntryRowCount(TASK_ENTRY) > 0) {
                    getView().showConfirm(ResManager.loadKDString("导入任务清单后，将覆盖现有任务。是否继续？", "MasterPlanEditPlugin_1", "pccs-placs-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("importtask", this));
                } else {
                    importTaskOperation();
                }
                break;
            case "exportexcel":
                getUtil().exportCommonModel(getView(), true);
                break;
            case "switchproject":
                showProjectList();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = ((FormOperate) e.getSource()).getOperateKey();
        if ("newentry".equals(key)) {
            int row = getModel().getEntryCurrentRowIndex(TASK_ENTRY);
            DynamicObject task = getModel().getEntryRowEntity(TASK_ENTRY, row);
            task.set("id", DB.genLongIds("t_" + getAppId() + "_task", 1)[0]);
            task.set("pid", 0L);
            task.set("level", 1);
            task.set("isleaf", true);
            task.set("percent", BigDecimal.ZERO);
        } else if ("insertentry".equals(key)) {
            insertChildRow();
        } else if ("batchmodify".equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(MetaDataUtil.getEntityId(getAppId(), "batchmodify"));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "batchmodify"));
            getView().showForm(parameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        int row = e.getChangeSet()[0].getRowIndex();
        if (row < 0) {
            return;
        }
        DynamicObject task = getModel().getEntryRowEntity(TASK_ENTRY, row);
        Object projectId = getModel().getValue("project") == null ? null : ((DynamicObject) getModel().getValue("project")).getPkValue();
        Date start = task.getDate("planstarttime");
        Date end = task.getDate("planendtime");
        switch (key) {
            case "planstarttime":
            case "planendtime":
                getModel().beginInit();
                if (start != null && end != null) {
                    getModel().setValue("absoluteduration", getDaysBetweenTwoDate(projectId, start, end, getAppId()), row);
                } else if (start != null && task.get("absoluteduration") != null) {
                    getModel().setValue("planendtime", getDateAfterAddDays(projectId, start, task.getBigDecimal("absoluteduration").intValue() - 1, getAppId()), row);
                }
                getModel().endInit();
                settingParentPlanTime("planstarttime", row);
                settingParentPlanTime("planendtime", row);
                break;
            case "absoluteduration":
                if (start != null && task.get("absoluteduration") != null) {
                    getModel().beginInit();
                    getModel().setValue("planendtime", getDateAfterAddDays(projectId, start, task.getBigDecimal("absoluteduration").intValue() - 1, getAppId()), row);
                    getModel().endInit();
                    settingParentPlanTime("planendtime", row);
                }
                break;
            case "aimfinishtime":
                settingParentPlanTime("aimfinishtime", row);
                break;
            case "pretask":
            case "logical":
            case "relativeduration":
                calculatePlanStartTimeByPreTaskAndLogical(row);
                break;
            default:
                break;
        }
    }

    /**
     * Adds a child row under the selected row. A parent cannot be a predecessor, so when the row was
     * one, the user chooses between dropping those links (yes) and dropping the new row (no).
     */
    private void insertChildRow() {
        TreeEntryGrid grid = getControl(TASK_ENTRY);
        int[] selRows = grid.getSelectRows();
        if (selRows.length == 0) {
            return;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity(TASK_ENTRY);
        DynamicObject parent = rows.get(selRows[0]);
        int index = selRows[0] + 1;
        while (index < rows.size() && rows.get(index).getInt("level") > parent.getInt("level")) {
            index++;
        }
        DynamicObject child = new DynamicObject(rows.getDynamicObjectType());
        child.set("id", DB.genLongIds("t_" + getAppId() + "_task", 1)[0]);
        child.set("pid", parent.getPkValue());
        child.set("level", parent.getInt("level") + 1);
        rows.add(index, child);
        parent.set("isleaf", false);
        grid.selectRows(new int[] {index});
        getView().updateView(TASK_ENTRY);
        for (DynamicObject row : rows) {
            if (row.getDynamicObject("pretask") != null && row.getDynamicObject("pretask").getPkValue().equals(parent.getPkValue())) {
                getView().showConfirm(ResManager.loadKDString("上级任务已是其他任务的前置任务，是否删除这些前置关系？", "MasterPlanEditPlugin_4", "pccs-placs-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("newTaskConfirm", this));
                return;
            }
        }
    }

    /** Sets the plan's project without raising its change, and names the plan after it. */
    protected void switchProject(Object projectPk) {
        getModel().beginInit();
        getModel().setValue("project", projectPk);
        getModel().endInit();
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        if (project != null) {
            getModel().setValue("billname", project.getLocaleString("name").getLocaleValue() + ResManager.loadKDString("主计划", "MasterPlanEditPlugin_2", "pccs-placs-formplugin"));
        }
        getView().updateView();
    }

    protected void showProjectList() {
    }

    protected void setEntryTaskBelongTypeAndTaskSource() {
    }

    protected void deleteTaskEntry(BeforeDoOperationEventArgs args) {
    }

    protected void downgradeOperation(int[] selRows) {
    }

    protected void upgradeOperation(int[] selRows) {
    }

    protected PlanTaskImpAndExpUtil getUtil() {
        return null;
    }

    /** Opens the task import dialog; its tasks come back with the dialog's entity id as action id. */
    protected void importTaskOperation() {
        String formId = MetaDataUtil.getEntityId(getAppId(), "taskimpdialog");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, formId));
        getView().showForm(parameter);
    }

    protected void setDateEditRange() {
    }

    protected Date getDateAfterAddRelativeDays(Object projectId, Date date, Integer days, String appId) {
        return null;
    }

    protected BigDecimal getDaysBetweenTwoDate(Object projectId, Date start, Date end, String appId) {
        return null;
    }

    protected Date getDateAfterAddDays(Object projectId, Date date, Integer days, String appId) {
        return null;
    }

    /** The predecessor list of a selector, which the subclass narrows. */
    protected void settingPreTaskFilter(BeforeF7SelectEvent event) {
        settingPreTaskFilter((ListShowParameter) event.getFormShowParameter());
    }

    protected void settingPreTaskFilter(ListShowParameter param) {
    }

    /** Collects the tasks that follow the given one through their predecessors, at any depth. */
    protected void getPreTaskLinkSet(DynamicObjectCollection taskEntries, DynamicObject selectEntry, Set<Object> taskSet) {
        for (DynamicObject task : taskEntries) {
            DynamicObject preTask = task.getDynamicObject("pretask");
            if (preTask != null && preTask.getPkValue().equals(selectEntry.getPkValue()) && taskSet.add(task.getPkValue())) {
                getPreTaskLinkSet(taskEntries, task, taskSet);
            }
        }
    }

    /** The specialty types a task may take: the enabled major types of special plans. */
    protected void beforeSpecialTypeSelected(BeforeF7SelectEvent event, Object project) {
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        param.getListFilterParameter().getQFilters().add(new QFilter("plantype", "=", PlanTypeEnum.MAJORPLAN.getValue()));
    }

    /** Imported rows whose parent is not among the imported rows become top-level rows. */
    protected void dealErrorBuilding(Object returnData) {
        DynamicObjectCollection tasks = (DynamicObjectCollection) returnData;
        Set<Object> ids = new HashSet<>();
        tasks.forEach(task -> ids.add(task.getPkValue()));
        for (DynamicObject task : tasks) {
            if (task.getLong("pid") != 0L && !ids.contains(task.getPkValue() instanceof Long ? task.getLong("pid") : task.get("pid"))) {
                task.set("pid", 0L);
            }
        }
        DealWithEntryDataUtils.updateEntryLevelData(tasks);
    }

    /** Derives the row's start or end from its predecessor, the logic and the lag, on the work calendar. */
    protected void calculatePlanStartTimeByPreTaskAndLogical(int rowIndex) {
        DynamicObject task = getModel().getEntryRowEntity(TASK_ENTRY, rowIndex);
        String logical = task.getString("logical");
        if (!(task.get("pretask") instanceof DynamicObject) || logical == null) {
            return;
        }
        DynamicObject preTask = task.getDynamicObject("pretask");
        for (DynamicObject row : getModel().getEntryEntity(TASK_ENTRY)) {
            if (row.getPkValue().equals(preTask.getPkValue())) {
                preTask = row;
            }
        }
        Object projectId = getModel().getValue("project") == null ? null : ((DynamicObject) getModel().getValue("project")).getPkValue();
        int lag = task.get("relativeduration") == null ? 0 : task.getBigDecimal("relativeduration").intValue();
        boolean fromStart = LogicalEnum.START_START.getValue().equals(logical) || LogicalEnum.START_FINISH.getValue().equals(logical);
        boolean toStart = LogicalEnum.START_START.getValue().equals(logical) || LogicalEnum.FINISH_START.getValue().equals(logical);
        Date preDate = preTask.getDate(fromStart ? "planstarttime" : "planendtime");
        if (preDate == null) {
            return;
        }
        Date date = getDateAfterAddRelativeDays(projectId, preDate, lag, getAppId());
        getModel().setValue(toStart ? "planstarttime" : "planendtime", date, rowIndex);
        if (!toStart && task.get("absoluteduration") != null) {
            getModel().beginInit();
            getModel().setValue("planstarttime", getDateAfterAddDays(projectId, date, 1 - task.getBigDecimal("absoluteduration").intValue(), getAppId()), rowIndex);
            getModel().endInit();
        }
    }

    /** The major type of master plans. */
    protected DynamicObject getMasterPlanType() {
        return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"), "id",
                new QFilter[] {new QFilter("plantype", "=", PlanTypeEnum.MAINPLAN.getValue())});
    }

    /** The row's parents, up the tree, take the earliest start (the latest end) of their children. */
    protected void settingParentPlanTime(String field, int rowIndex) {
        DynamicObjectCollection rows = getModel().getEntryEntity(TASK_ENTRY);
        boolean earliest = "planstarttime".equals(field);
        Object pid = rows.get(rowIndex).get("pid");
        for (int i = rowIndex - 1; i >= 0 && pid != null; i--) {
            DynamicObject parent = rows.get(i);
            if (!String.valueOf(parent.getPkValue()).equals(String.valueOf(pid))) {
                continue;
            }
            Date date = null;
            for (DynamicObject child : rows) {
                Date childDate = child.getDate(field);
                if (String.valueOf(parent.getPkValue()).equals(String.valueOf(child.get("pid"))) && childDate != null
                        && (date == null || (earliest ? childDate.before(date) : childDate.after(date)))) {
                    date = childDate;
                }
            }
            if (date != null && !date.equals(parent.getDate(field))) {
                getModel().setValue(field, date, i);
            }
            pid = parent.get("pid");
        }
    }

    /** Rows that have progress reports cannot be deleted. */
    protected void deleteTaskCheck(int[] rows) {
        for (int row : rows) {
            Object pk = getModel().getEntryRowEntity(TASK_ENTRY, row).getPkValue();
            if (!QueryServiceHelper.query(MetaDataUtil.getEntityId(getAppId(), "taskreport"), "id", new QFilter[] {new QFilter("task", "=", pk)}).isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行任务已有进度汇报，不能删除。", "MasterPlanEditPlugin_3", "pccs-placs-formplugin"), row + 1));
            }
        }
    }

    /** Clears the predecessor, logic and lag of rows whose predecessor is one of the given tasks. */
    protected void deletePreTask(Set<String> pks) {
        DynamicObjectCollection rows = getModel().getEntryEntity(TASK_ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject preTask = rows.get(i).getDynamicObject("pretask");
            if (preTask != null && pks.contains(String.valueOf(preTask.getPkValue()))) {
                getModel().beginInit();
                getModel().setValue("pretask", null, i);
                getModel().setValue("logical", null, i);
                getModel().setValue("relativeduration", null, i);
                getModel().endInit();
            }
        }
    }

    /** Rows whose parent is gone become top-level rows; levels and leaves follow the parents. */
    protected void rebuildTreeStructure() {
        dealErrorBuilding(getModel().getEntryEntity(TASK_ENTRY));
    }

    /** The parents of the rows left get their dates from their children again. */
    protected void afterDeleteTask() {
        DynamicObjectCollection rows = getModel().getEntryEntity(TASK_ENTRY);
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (!rows.get(i).getBoolean("isleaf")) {
                continue;
            }
            for (String field : new String[] {"planstarttime", "planendtime", "aimfinishtime"}) {
                settingParentPlanTime(field, i);
            }
        }
    }
}
