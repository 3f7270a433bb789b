package kd.pmgt.pmpt.formplugin;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.pccs.placs.business.utils.task.DeptTaskUtil;
import kd.pccs.placs.business.utils.task.PlanTaskImpAndExpUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.common.enums.PlanningCycleEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;
import kd.pmgt.pmpt.formplugin.planexec.PmDeptPlanTaskImpAndExpUtil;

public class PmDeptPlanBillPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "deleteentry":
                doDeleteEntry();
                break;
            case "moveentryup":
                afterMoveEntry();
                break;
            case "moveentrydown":
                afterMoveEntry();
                break;
            case "upgrade":
                rebuildTreeStructure();
                getView().updateView("taskentity");
                break;
            case "importdepttask":
                DynamicObject billData = getModel().getDataEntity();
                // A primary key of 0 means the bill has never been saved. Import needs a saved
                // bill, so the exception stops the flow before any confirmation is shown.
                if (billData.getPkValue().equals(0L)) {
                    throw new KDBizException(ResManager.loadKDString("单据尚未保存，请先保存单据。", "PmDeptPlanBillPlugin_35", "pmgt-pmpt-formplugin", new Object[0]));
                }
                // Choosing Yes here reaches importTaskOperation through the importdepttask branch
                // of confirmCallBack.
                getView().showConfirm(ResManager.loadKDString("导入任务将覆盖现有非引入任务，是否继续？", "PmDeptPlanBillPlugin_99", "pmgt-pmpt-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("importdepttask"));
                break;
            case "exportexcel":
                PmDeptPlanTaskImpAndExpUtil deptUtil = new PmDeptPlanTaskImpAndExpUtil(this.getView());
                deptUtil.exportDeptModel(this.getView(), true, "taskentity");
                break;
            case "audit":
                // After audit the iscopy marker is dropped from the show parameters, and assigner
                // is refreshed.
                getView().getFormShowParameter().getCustomParams().remove("iscopy");
                getView().updateView("assigner");
                break;
            default:
                break;

        }
    }

    protected PlanTaskImpAndExpUtil getUtil() {
        return new PlanTaskImpAndExpUtil(this.getView());
    }

    /**
     * 重新排序构建树形结构关系
     */
    protected void rebuildTreeStructure() {
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        if (entries.isEmpty()) {
            return;
        }
        // A row is a leaf exactly when no row's pid equals its id. Rows with a null pid add
        // nothing to the set.
        Set<String> pidSet = new HashSet<>();
        for (DynamicObject entry : entries) {
            String pid = entry.getString("pid");
            if (pid == null) {
                continue;
            }
            pidSet.add(pid);
        }
        DynamicObject entityTree = null;
        for (int index = 0; index < entries.size(); index++) {
            entityTree = (DynamicObject) entries.get(index);
            String id = entityTree.getPkValue().toString();
            if (pidSet.contains(id)) {
                // Flags are written through the model by row index. setTaskLeaf writes the same
                // flags straight onto the row objects.
                this.getModel().setValue("isleaf", Boolean.FALSE, index);
            } else {
                this.getModel().setValue("isleaf", Boolean.TRUE, index);
                // isGroupNode is only cleared on leaves. Non-leaf rows keep whatever value they
                // already had.
                this.getModel().getEntryRowEntity("taskentity", index).set("isGroupNode", Boolean.FALSE);
            }
        }
    }

    /**
     * 移动任务后处理
     */
    protected void afterMoveEntry() {
        //把移动的数据刷到缓存
        getModel().updateCache();
        // Both positions must be cached for the grid to be refocused. They are removed after use
        // so a later move does not reuse old positions.
        String parentIndex = this.getPageCache().get("parentIndex");
        String brotherIndex = this.getPageCache().get("brotherIndex");
        if (parentIndex != null && brotherIndex != null) {
            TreeEntryGrid grid = getControl("taskentity");
            grid.selectRows(Integer.parseInt(brotherIndex));
            grid.focus(Integer.parseInt(parentIndex), Integer.parseInt(brotherIndex));
            grid.setCollapse(false);
            this.getPageCache().remove("parentIndex");
            this.getPageCache().remove("brotherIndex");
        }
        // 锁定行
        lockEntry();
    }

    /**
     * 在点击删除按钮时才弹出提示框
     *
     */
    protected void doDeleteEntry() {
        TreeEntryGrid grid = getControl("taskentity");
        int[] selRows = grid.getSelectRows();
        if (null != selRows && selRows.length > 0) {
            // This is read once before the loop. The rowIndex + 1 bound below keeps the last row
            // from reading past the end of the entry.
            int rowCount = this.getModel().getEntryRowCount("taskentity");
            // The first selected row that fails a check stops the whole delete with a message, and
            // no confirmation is shown.
            for (int i = 0; i < selRows.length; i++) {
                int rowIndex = selRows[i];
                boolean isPercnet = this.isTaskPercentCompleted(rowIndex);
                if (isPercnet) {
                    getView().showMessage(ResManager.loadKDStringExt("已完成的任务不允许删除。", "PmDeptPlanBillPlugin_48", "pmgt-pmpt-formplugin", new Object[0]));
                    return;
                }
                // Only the next row is checked for a child, so this relies on a node's first child
                // coming directly after it. For example, if index 2 is selected and row index 3
                // has a pid equal to that row's id, the message names row 3, because rowIndex + 1
                // gives the 1-based row shown to the user.
                if (rowCount > rowIndex + 1) {
                    String currentTaskId = this.getModel().getEntryRowEntity("taskentity", rowIndex).getPkValue().toString();
                    String nextRowParentId = this.getModel().getEntryRowEntity("taskentity", rowIndex + 1).getString("pid");
                    if (StringUtils.equalsIgnoreCase(currentTaskId, nextRowParentId)) {
                        String msg = String.format(ResManager.loadKDStringExt("请先删除第%s行节点的子级任务。", "PmDeptPlanBillPlugin_49", "pmgt-pmpt-formplugin", new Object[0]), rowIndex + 1);
                        getView().showMessage(msg);
                        return;
                    }
                }
            }
            Object planningcycle = this.getModel().getValue("planningcycle");
            // Rows with a relationtask are imported tasks. For month or week cycles, one such row
            // in the selection blocks the delete. For other cycles the rows may be deleted.
            if (null != planningcycle && (planningcycle.toString().equalsIgnoreCase(PlanningCycleEnum.MONTH.getValue()) || planningcycle.toString().equalsIgnoreCase(PlanningCycleEnum.WEEK.getValue()))) {
                for (int i = 0; i < selRows.length; i++) {
                    int rowIndex = selRows[i];
                    if (this.getModel().getValue("relationtask", rowIndex) != null) {
                        getView().showMessage(ResManager.loadKDStringExt("编制月度或周计划时，不允许删除自动引入的任务。", "PmDeptPlanBillPlugin_50", "pmgt-pmpt-formplugin", new Object[0]));
                        return;
                    }
                }
            }
            // Nothing is deleted here. Rows are removed only when this callback id comes back with
            // Yes in confirmCallBack.
            getView().showConfirm(ResManager.loadKDString("确认删除任务？", "PmDeptPlanBillPlugin_101", "pmgt-pmpt-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("deleteTaskConfirm"));
        } else {
            getView().showMessage(ResManager.loadKDStringExt("请选择要删除的行。", "PmDeptPlanBillPlugin_100", "pmgt-pmpt-formplugin", new Object[0]));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mesce) {
        super.confirmCallBack(mesce);
        MessageBoxResult result = mesce.getResult();
        if (StringUtils.equals("deleteTaskConfirm", mesce.getCallBackId()) && mesce.getResult().equals(MessageBoxResult.Yes)) {
            afterDeleteTaskConfirm();
        } else if ("switchOrg".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(mesce.getResult())) {
            afterSwitchOrgConfirm();
        } else if ("switchOrg".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Cancel.equals(mesce.getResult())) {
            afterSwitchOrgCancel();
        } else if (("switchPlanningcycle".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(mesce.getResult()))
                || ("switchTimerange".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(mesce.getResult()))) {
            // Confirming either a cycle switch or a time range switch takes the same path. The
            // name is regenerated after the entries are rebuilt.
            afterSwitchTimeConfirm();
            autoName();
        } else if ("switchPlanningcycle".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Cancel.equals(mesce.getResult())) {
            afterSwitchPlanCycleCancel();
        } else if ("switchTimerange".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Cancel.equals(mesce.getResult())) {
            afterSwitchTimeRangeCancel();
        } else if ("calmodify".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(mesce.getResult())) {
            afterRecalTimeConfirm();
        } else if ("importdepttask".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(result)) {
            importTaskOperation();
        }
        // 锁定行
        lockEntry();
    }

    protected void importTaskOperation() {
        FormShowParameter importExcelFormParameter = new FormShowParameter();
        importExcelFormParameter.setFormId(MetaDataUtil.getEntityId(getAppId(),"taskimpdialog"));
        importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id is the same resolved form id as the dialog, so the close handler can
        // recognise it.
        CloseCallBack closeCallBack = new CloseCallBack(this, MetaDataUtil.getEntityId(getAppId(),"taskimpdialog"));
        importExcelFormParameter.setCloseCallBack(closeCallBack);
        getView().showForm(importExcelFormParameter);
    }

    /**
     * 重新计算任务时间后处理
     */
    protected void afterRecalTimeConfirm() {
        int rowCount = this.getModel().getEntryRowCount("taskentity");
        // The map is keyed by row index, so the recalculated times are written back to the same
        // rows. It only holds rows that are not imported, have no taskprojecttx and are not 100
        // percent complete.
        Map<Integer, DynamicObject> taskIndexMap = new HashMap<Integer, DynamicObject>(16);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
            boolean isImport = rowEntity.get("relationtask") != null;
            Integer percent = rowEntity.getInt("percent");
            boolean hasProject = rowEntity.get("taskprojecttx") != null;
            if (!isImport && percent != 100  && !hasProject) {
                taskIndexMap.put(i, rowEntity);
            }
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // The util is skipped when no row qualifies or no org is set. The loop below still copies
        // each row's existing values back.
        if (!taskIndexMap.isEmpty() && null != org) {
            Long orgId = Long.valueOf(org.getPkValue().toString());
            DeptTaskUtil.updateDeptTaskTime(taskIndexMap, 1, orgId, getAppId());
        }
        // The three time fields are read back from the same row objects passed to
        // updateDeptTaskTime. They go through setValue so the grid shows them.
        for (Map.Entry<Integer, DynamicObject> entry : taskIndexMap.entrySet()) {
            Integer key = entry.getKey();
            DynamicObject task = entry.getValue();
            this.getModel().setValue("taskjdgqtx", task.get("taskjdgqtx"), key.intValue());
            this.getModel().setValue("taskendtimetx", task.get("taskendtimetx"), key.intValue());
            this.getModel().setValue("tasktimepctx", task.get("tasktimepctx"), key.intValue());
        }
    }

    /**
     * 切换时间范围的取消后处理
     */
    protected void afterSwitchTimeRangeCancel() {
        String oldTimeRange = this.getPageCache().get("oldTimeRange");
        // The cached old value is restored inside an init block, so it is not handled as a fresh
        // user change that would prompt again.
        this.getModel().beginInit();
        this.getModel().setValue("timerange", oldTimeRange);
        this.getModel().endInit();
        this.getView().updateView("timerange");
        this.setStartEndTime();
    }

    /**
     * 切换计划周期取消后处理
     */
    protected void afterSwitchPlanCycleCancel() {
        String oldPlanningcycle = this.getPageCache().get("oldPlanningcycle");
        this.getModel().beginInit();
        this.getModel().setValue("planningcycle", oldPlanningcycle);
        this.getModel().endInit();
        this.getView().updateView("planningcycle");
        this.setStartEndTime();
    }

    /**
     * 切换时间后处理
     */
    protected void afterSwitchTimeConfirm() {
        // Switching the time range, the planning cycle or the org clears all tasks and both
        // document subentries. monthOrWeekInsertTask then refills them.
        this.getModel().deleteEntryData("taskentity");
        this.getModel().deleteEntryData("taskresultdocentry");
        this.getModel().deleteEntryData("taskreferdocentry");
        this.monthOrWeekInsertTask();
    }

    /**
     * 切换组织取消后处理
     */
    protected void afterSwitchOrgCancel() {
        String oldOrgId = this.getPageCache().get("oldOrgId");
        this.getModel().beginInit();
        this.getModel().setValue("org", oldOrgId);
        this.getModel().endInit();
        this.getView().updateView("org");
        this.setDateEditRange();
    }

    /**
     * 切换组织后处理
     */
    protected void afterSwitchOrgConfirm() {
        // Switching the org does the same reset as a time switch and then recomputes the date edit
        // range.
        this.afterSwitchTimeConfirm();
        this.setDateEditRange();
    }

    /**
     * 删除任务后处理
     */
    protected void afterDeleteTaskConfirm() {
        TreeEntryGrid entryGrid = getControl("taskentity");
        // The selection is read again from the grid state when the user confirms. It is not
        // carried over from the rows checked in doDeleteEntry.
        int[] selRows = entryGrid.getEntryState().getSelectedRows();
        this.getModel().deleteEntryRows("taskentity", selRows);
        // The cache is flushed before setTaskLeaf, so leaf flags are worked out from the remaining
        // rows only.
        getModel().updateCache();
        this.setTaskLeaf();
        this.modifyTabName("totaltabpageap", "taskentity");
        getView().updateView("taskentity");
    }

    /**
     * 设置任务叶子节点属性
     */
    protected void setTaskLeaf() {
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        if (entries.isEmpty()) {
            return;
        }
        Set<String> pidSet = new HashSet<>();
        for (DynamicObject entry : entries) {
            String pid = entry.getString("pid");
            if (pid == null) {
                continue;
            }
            pidSet.add(pid);
        }
        DynamicObject entityTree = null;
        for (int index = 0; index < entries.size(); index++) {
            entityTree = (DynamicObject) entries.get(index);
            String id = entityTree.getPkValue().toString();
            if (pidSet.contains(id)) {
                entityTree.set("isleaf", Boolean.FALSE);
            } else {
                entityTree.set("isleaf", Boolean.TRUE);
                entityTree.set("isGroupNode", Boolean.FALSE);
            }
        }
    }

    /**
     * 查看状态或单据已审核、审核不通过时，关闭页面不检查数据变更
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String billStatus = (String) this.getModel().getValue("billstatus");
        // In view status, or when billstatus is CHECKED or UNCHECKED, closing the page skips the
        // unsaved-change check.
        if (OperationStatus.VIEW.equals(status) || StringUtils.equals(billStatus, (StatusEnum.CHECKED.getValue()))
                || StringUtils.equals(billStatus, (StatusEnum.UNCHECKED.getValue()))) {
            e.setCheckDataChange(false);
        }
    }

    /**
     * 复制任务附件、成果交付方案附件
     *
     * @param relationTask 关联部门任务
     * @param currentTask  当前第一版任务
     */
    protected void copyTaskFile(DynamicObject relationTask, DynamicObject currentTask) {
        currentTask.get("achievementnode").toString();
        // 成果要求
        DynamicObjectType resultDocEntryDT = MetaDataUtil.getSubEntryDT(getAppId(),"deptplan", "taskentity",
                "taskresultdocentry");
        // 成果产出参考
        DynamicObjectType referDocEntryDT = MetaDataUtil.getSubEntryDT(getAppId(),"deptplan", "taskentity",
                "taskreferdocentry");

        ORM orm = ORM.create();
        DynamicObjectCollection taskResultDocEntries = relationTask.getDynamicObjectCollection("taskresultdocentry");
        if (!taskResultDocEntries.isEmpty()) {
            DynamicObjectCollection resultDocEntries = new DynamicObjectCollection();
            // One id is generated per source row in a single call. The index below steps through
            // them in the same order as the loop.
            long[] resultDocEntryPks = orm.genLongIds(resultDocEntryDT, taskResultDocEntries.size());
            int resultDocEntryindex = 0;
            for (DynamicObject resultDocEntry : taskResultDocEntries) {
                Object resultDocEntryPk = resultDocEntryPks[resultDocEntryindex++];
                DynamicObject newResultDoc = new DynamicObject(resultDocEntryDT);
                newResultDoc.set("id", resultDocEntryPk);
                newResultDoc.setParent(currentTask);
                newResultDoc.set("resultname", resultDocEntry.get("resultname"));
                newResultDoc.set("force", resultDocEntry.get("force"));
                newResultDoc.set("attachtype", resultDocEntry.get("attachtype"));
                newResultDoc.set("templatefile", resultDocEntry.get("templatefile"));
                newResultDoc.set("frequency", resultDocEntry.get("frequency"));
                newResultDoc.set("resultdescription", resultDocEntry.get("resultdescription"));
                resultDocEntries.add(newResultDoc);
            }
            // The whole collection is replaced only when the source has rows. An empty source
            // leaves the current task's entries as they were.
            currentTask.set("taskresultdocentry", resultDocEntries);
        }
        DynamicObjectCollection taskReferDocEntries = relationTask.getDynamicObjectCollection("taskreferdocentry");
        if (!taskReferDocEntries.isEmpty()) {
            DynamicObjectCollection referDocEntries = new DynamicObjectCollection();
            long[] referDocEntryPks = orm.genLongIds(referDocEntryDT, taskReferDocEntries.size());
            int taskReferDocIndex = 0;
            for (DynamicObject referDocEntry : taskReferDocEntries) {
                Object referDocEntryPk = referDocEntryPks[taskReferDocIndex++];
                DynamicObject newReferDoc = new DynamicObject(referDocEntryDT);
                newReferDoc.setParent(currentTask);
                newReferDoc.set("id", referDocEntryPk);

                newReferDoc.set("referdocname", referDocEntry.get("referdocname"));
                DynamicObjectCollection doces = referDocEntry.getDynamicObjectCollection("attachment");
                if (doces != null && !doces.isEmpty()) {
                    DynamicObjectCollection newDoces = new DynamicObjectCollection();
                    DynamicObjectType docDT = doces.getDynamicObjectType();
                    for (DynamicObject doc : doces) {
                        DynamicObject newDoc = new DynamicObject(docDT);
                        referDocEntry.getDataEntityType().getPrimaryKey().setValueFast(newDoc, orm.genLongId(docDT));
                        // The new attachment rows point at the same fbasedataid objects, so the
                        // files are referenced rather than duplicated.
                        newDoc.set("fbasedataid", doc.getDynamicObject("fbasedataid"));
                        newDoces.add(newDoc);
                    }
                    newReferDoc.set("attachment", newDoces);
                }
                newReferDoc.set("description", referDocEntry.get("description"));
                referDocEntries.add(newReferDoc);
            }
            currentTask.set("taskreferdocentry", referDocEntries);
        }
    }

    /**
     * 单据体行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // A click that resolves to no row is ignored.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("taskentity", evt.getRow());
        if (entryRowEntity == null){
            return;
        }
        String entryKey = entryGrid.getEntryKey();
        if (StringUtils.equals("taskentity", entryKey)) {
            // Enabling follows the model's current row index, not evt.getRow().
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("taskentity");
            this.setTransactionEntryEnable(entryCurrentRowIndex);
        }
    }


}
