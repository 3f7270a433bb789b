package kd.pmgt.pmpt.formplugin;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.business.utils.task.PlanEntryUtil;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.common.enums.PlanEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

/**
 * 专项计划编辑器
 */
public class PmSpecialPlanEditPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener,
        RowClickEventListener, HyperLinkClickListener {

    protected Map<String, Integer> taskLevelMap = new HashMap<>();

    /**
     * 判断待办任务是否有更新
     */
    protected void updateImportTask() {
        String billStatus = getModel().getValue("billstatus").toString();

        // 获取待办任务最新版本
        Map<String, DynamicObject> relationNewTaskMap = checkRelationNewTasks();
        // No newer versions of the imported tasks: nothing to update and no notification.
        if (relationNewTaskMap.isEmpty()) {
            return;
        }

        // 如果专项计划为暂存或是已提交，直接使用最新版本
        if (StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue()) || StringUtils.equals(billStatus,
                StatusEnum.UNCHECKED.getValue())) {
            // Editable bills take the newest task data directly. Audited ones below only get a
            // notification and their rows stay unchanged.
            int rowCount = getModel().getEntryRowCount("taskentity");
            for (int i = 0; i < rowCount; i++) {
                DynamicObject relationTask = (DynamicObject) getModel().getValue("relationtask", i);
                if (relationTask == null) {
                    continue;
                }
                DynamicObject newTask = relationNewTaskMap.get(relationTask.getPkValue().toString());
                if (newTask != null) {
                    this.updateEntryByRelationTask(newTask, i);
                }
            }
            // Refreshes the cache and the three entries after all rows are written, so the grid
            // and the result and reference document lists show the new values.
            getModel().updateCache();
            getView().updateView("taskentity");
            getView().updateView("taskresultdocentry");
            getView().updateView("taskreferdocentry");
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("导入的任务有调整，已更新到最新版本。", "PmSpecialPlanEditPlugin_83", "pmgt-pmpt-formplugin"),
                    3000);
        } else if (StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())) {
            String planStatus = getModel().getValue("planstatus").toString();
            if (PlanEnum.PUBLISHED.getValue().equalsIgnoreCase(planStatus)) {
                DynamicObject masterPlan = (DynamicObject) getModel().getValue("masterplan");
                // Reloads only planstatus from the database, so the current master plan status is
                // read rather than the one bound to the form.
                masterPlan = BusinessDataServiceHelper.loadSingle(masterPlan.getPkValue(),
                        MetaDataUtil.getEntityId(getAppId(), "masterplan"), "planstatus");
                String masterPlanStatus = masterPlan.getString("planstatus");
                // 主项计划已成为历史版本时，提示导入任务的调整
                if (StringUtils.equals(masterPlanStatus, PlanEnum.HISTORY.getValue())) {
                    List<Integer> changeRowIndexList = new ArrayList<>(10);
                    int rowCount = getModel().getEntryRowCount("taskentity");
                    for (int i = 0; i < rowCount; i++) {
                        DynamicObject entryRowEntity = getModel().getEntryRowEntity("taskentity", i);
                        Date entryRowStartTime = entryRowEntity.getDate("planstarttime");
                        Date entryRowEndTime = entryRowEntity.getDate("planendtime");
                        DynamicObject relationTask = entryRowEntity.getDynamicObject("relationtask");
                        if (relationTask == null) {
                            continue;
                        }
                        DynamicObject newTask = relationNewTaskMap.get(relationTask.getPkValue().toString());
                        if (newTask != null) {
                            Date planstarttime = newTask.getDate("planstarttime");
                            Date planendtime = newTask.getDate("planendtime");
                            // The else-if adds each changed row once, whether start, end or both
                            // differ. Numbers are 1-based for the message.
                            if (planstarttime.compareTo(entryRowStartTime) != 0) {
                                changeRowIndexList.add(i + 1);
                            } else if (planendtime.compareTo(entryRowEndTime) != 0) {
                                changeRowIndexList.add(i + 1);
                            }
                        }
                    }
                    if (!changeRowIndexList.isEmpty()) {
                        getView().showTipNotification(String.format(
                                ResManager.loadKDString("第 %s 行导入任务的时间已做调整，"
                                        + "如需同步，请选择最新的专项计划版本进行调整。",
                                        "PmSpecialPlanEditPlugin_84", "pmgt-pmpt-formplugin"),
                                changeRowIndexList.toString()));
                        return;
                    }
                    getView().showTipNotification(
                            ResManager.loadKDString("主项计划已做调整，如需同步，需手动调整专项计划。",
                                    "PmSpecialPlanEditPlugin_9", "pmgt-pmpt-formplugin"));
                }
            }
        }
    }

    /**
     * 获取最新的待办任务，更新到当前专项计划
     *
     * @param newTask  最新的待办任务
     * @param rowIndex 更新行
     */
    protected void updateEntryByRelationTask(DynamicObject newTask, int rowIndex) {
        // 重新加载关联任务的最新数据
        DynamicObject relationTask = BusinessDataServiceHelper.loadSingle(newTask.getPkValue(),
                MetaDataUtil.getDT(getAppId(), "task"));
        getModel().setValue("name", relationTask.getString("name"), rowIndex);
        getModel().setValue("number", relationTask.getString("number"), rowIndex);
        getModel().setValue("controllevel", relationTask.getDynamicObject("controllevel"), rowIndex);
        getModel().setValue("tasktype", relationTask.getDynamicObject("tasktype"), rowIndex);
        getModel().setValue("achievementnode", relationTask.getString("achievementnode"), rowIndex);
        getModel().setValue("pretask", relationTask.getDynamicObject("pretask"), rowIndex);
        getModel().setValue("logical", relationTask.getString("logical"), rowIndex);
        getModel().setValue("absoluteduration", relationTask.getBigDecimal("absoluteduration"), rowIndex);
        getModel().setValue("relativeduration", relationTask.getBigDecimal("relativeduration"), rowIndex);
        getModel().setValue("planstarttime", relationTask.getDate("planstarttime"), rowIndex);
        getModel().setValue("planendtime", relationTask.getDate("planendtime"), rowIndex);
        getModel().setValue("aimfinishtime", relationTask.getDate("aimfinishtime"), rowIndex);
        getModel().setValue("comptimedeviation", relationTask.getBigDecimal("comptimedeviation"), rowIndex);
        getModel().setValue("realendtime", relationTask.getDate("realendtime"), rowIndex);
        getModel().setValue("percent", relationTask.getBigDecimal("percent"), rowIndex);
        getModel().setValue("responsibleperson", relationTask.getDynamicObject("responsibleperson"), rowIndex);
        getModel().setValue("responsibledept", relationTask.getDynamicObject("responsibledept"), rowIndex);
        getModel().setValue("completedescription", relationTask.getString("completedescription"), rowIndex);

        // 处理事务类型
        ORM orm = ORM.create();
        // Fetched after the setValue calls above, so setTx and the cooperation imports work on the
        // already updated row.
        DynamicObject newEntry = getModel().getEntryRowEntity("taskentity", rowIndex);

        setTx(relationTask.getDynamicObjectCollection("transactiontype"), newEntry, orm);

        // 复制多人协作人员和部门
        MultiCooperationPersonUtils.importMultiCooPersonOrDepts(
                newEntry,
                "multicooperationperson", relationTask, "multicooperationperson");
        MultiCooperationPersonUtils.importMultiCooPersonOrDepts(
                newEntry,
                "multicooperationdept", relationTask, "multicooperationdept");

        getModel().setValue("comment", relationTask.getString("comment"), rowIndex);
        // Points the row at the reloaded task, keeping later version checks keyed on the same id.
        getModel().setValue("relationtask", relationTask.getPkValue(), rowIndex);
        DynamicObject task = (DynamicObject) getModel().getEntryEntity("taskentity").get(rowIndex);
        copyTaskFile(relationTask, task);
    }

    /**
     * 根据事务类型显示成果物面板
     **/
    private void hideResultdocapByTransactionType(Object transactionType) {
        boolean showResultDoc = false;
        // Null or empty leaves the result-document panel hidden. Each entry costs one database
        // load to read its number.
        if (null != transactionType) {
            DynamicObjectCollection txCollect = (DynamicObjectCollection) transactionType;
            for (DynamicObject tx : txCollect) {
                Long baseDataId = tx.getLong("fbasedataid_id");
                DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId,
                        MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                    showResultDoc = true;
                }
            }
        }
        if (showResultDoc) {
            getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
        }
    }

    /**
     * 根据任务等级隐藏 等级
     *
     * @param entityKey 任务分录标识
     */
    protected void hideLevelNum(String entityKey) {
        // 获取任务子表所有数据
        Map<String, Long> map = new HashMap<>();

        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        if (StringUtils.equals("tabpageap", currentTab)) {
            DynamicObjectCollection taskEntries = getModel().getEntryEntity(entityKey);
            for (DynamicObject taskEnetity : taskEntries) {
                map.put(taskEnetity.getString("id"), taskEnetity.getLong("pid"));
            }
        }
        // On any other tab the map stays empty, maxLevel is 0 and every level column is hidden.
        if (StringUtils.equals("adjusttab", currentTab)) {
            DynamicObjectCollection taskEntries = getModel().getEntryEntity("treeentryentity");
            for (DynamicObject taskEnetity : taskEntries) {
                map.put(taskEnetity.getDynamicObject("task").getString("id"), taskEnetity.getLong("pid"));
            }
        }

        // 按照等级设置
        Set<String> taskIds = new HashSet<>(map.keySet());
        // setTaskLevel reads taskLevelMap as the set of already levelled parents, so results from
        // an earlier call must not remain.
        taskLevelMap.clear();
        // 计算每个任务的等级
        setTaskLevel(map, taskIds);
        // 取最大等级
        Collection<Integer> values = taskLevelMap.values();
        Optional<Integer> max = values.stream().max(Comparator.comparingInt(o -> o));
        int maxLevel = max.isPresent() ? max.get() : 0;

        // 缓存页面任务id对应的任务等级
        taskLevelMap.entrySet().stream()
                .forEach(entry -> getPageCache().put(entry.getKey() + "@taskId", String.valueOf(entry.getValue())));

        // 按照等级隐藏列
        for (int i = 1; i <= 6; i++) {
            for (int j = 0; j < 1; j++) {
                if (maxLevel < i) {
                    this.getView().setVisible(false, new String[]{"level_" + (i + 6 * j)});
                } else {
                    this.getView().setVisible(true, new String[]{"level_" + (i + 6 * j)});
                }
            }
        }
    }

    /**
     * 设置等级
     *
     * @param map     任务id与父任务id
     * @param taskIds 所有任务id
     */
    protected void setTaskLevel(Map<String, Long> map, Set<String> taskIds) {
        if (null == map || map.size() == 0) {
            return;
        }
        // Each pass levels the tasks it can and removes them from map, so the caller's map ends
        // empty, then recurses on what is left. It stops only when every parent chain reaches pid
        // 0 or an id outside taskIds. For 1 (pid 0), 2 (pid 1), 3 (pid 2) the levels come out as
        // 1, 2 and 3, over one to three passes depending on iteration order.
        Iterator<Map.Entry<String, Long>> iterator = map.entrySet().iterator();
        // Live view of taskLevelMap, so a parent levelled earlier in this same pass already counts
        // for its children.
        Set<String> keys = taskLevelMap.keySet();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> next = iterator.next();
            if (next.getValue() == 0) {
                taskLevelMap.put(next.getKey(), 1);
                iterator.remove();
            } else if (taskIds.contains(String.valueOf(next.getValue()))) {
                // 有父节点
                if (keys.contains(String.valueOf(next.getValue()))) {
                    Integer level = taskLevelMap.get(String.valueOf(next.getValue()));
                    if (null != level) {
                        taskLevelMap.put(next.getKey(), level + 1);
                        iterator.remove();
                    }
                }
            } else {
                taskLevelMap.put(next.getKey(), 1);
                iterator.remove();
            }
        }
        setTaskLevel(map, taskIds);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setBaseInfoCollapse();
        // 更新完成时间偏差的颜色显示
        PlanEntryUtil.updateTaskEntryComTimeDeviationColor(this.getView(), getModel());
        // 根据任务等级动态隐藏等级列
        hideLevelNum("taskentity");

        // 先默认单据第一行的tx
        Object transactionType = getModel().getValue("transactiontype", 0);

        hideResultdocapByTransactionType(transactionType);

        DynamicObject preChangePlan = (DynamicObject) getModel().getValue("prechangeplan");
        // A bill created from a change of an earlier plan keeps its assigner fixed.
        if (preChangePlan != null) {
            this.getView().setEnable(false, "assigner");
        }
        // 判断待办任务是否有更新
        updateImportTask();
        // 判断是否超过主项工期
        checkExceedMaster();
        setTransactionEntryEnable(0);

        setMajorTypeFilter();
    }

    /**
     * 基本信息面板是否收起
     */
    protected void setBaseInfoCollapse() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        boolean isCopy = formShowParameter.getCustomParam("iscopy") != null;
        String billStatus = (String) getModel().getValue("billstatus");
        // 查看、复制或非暂存状态时收起基本信息
        Container baseinfo;
        // Expanded only when editing, not copying, and billstatus passes the "A" check.
        if (OperationStatus.VIEW.equals(status) || isCopy
                || !StringUtils.endsWithIgnoreCase("A", billStatus)) {
            baseinfo = this.getControl("fs_baseinfo");
            baseinfo.setCollapse(true);
        } else {
            baseinfo = this.getControl("fs_baseinfo");
            baseinfo.setCollapse(false);
        }
    }

    /**
     * 判断专项任务是否超过主项任务限制
     **/
    private void checkExceedMaster() {
        DynamicObjectCollection tasks = getModel().getEntryEntity("taskentity");
        Map<String, DynamicObject> masterTaskRef = new HashMap<>(16);
        List<Integer> outOfRangeRowList = new ArrayList<>(10);
        // Parent rows must come before their child rows, because masterTaskRef is filled during
        // this same loop. Only direct children of imported rows are checked.
        for (int i = 0; i < tasks.size(); i++) {
            DynamicObject task = (DynamicObject) tasks.get(i);
            if (task.getDynamicObject("relationtask") != null) {
                masterTaskRef.put(task.getPkValue().toString(), task);
            } else {
                long pid = task.getLong("pid");
                if (pid != 0 && masterTaskRef.containsKey(Long.toString(pid))) {
                    DynamicObject masterParent = masterTaskRef.get(Long.toString(pid));
                    Date planstarttime = task.getDate("planstarttime");
                    Date planendtime = task.getDate("planendtime");
                    // A row outside the range is reported once even if both dates are out of
                    // range, and a missing child date skips that side of the check.
                    if (planstarttime != null && planstarttime.before(masterParent.getDate("planstarttime"))) {
                        outOfRangeRowList.add(i + 1);
                        continue;
                    }
                    if (planendtime != null && planendtime.after(masterParent.getDate("planendtime"))) {
                        outOfRangeRowList.add(i + 1);
                    }
                }
            }
        }
        if (outOfRangeRowList.size() > 0) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("第 %s 行专项任务时间超出对应主项任务时间，请调整。",
                                    "PmSpecialPlanEditPlugin_46", "pmgt-pmpt-formplugin"),
                            outOfRangeRowList.toString()));
        }
    }


    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();

        DynamicObject masterPlan = (DynamicObject) getModel().getValue("masterplan");

        // Until a master plan is chosen, editing any other field shows this prompt.
        if (masterPlan == null && !key.equals("masterplan")) {
            this.getView().showMessage(ResManager.loadKDStringExt("请先选择主项计划。",
                    "PmSpecialPlanEditPlugin_4", "pmgt-pmpt-formplugin"));
            return;
        }

    }
}
