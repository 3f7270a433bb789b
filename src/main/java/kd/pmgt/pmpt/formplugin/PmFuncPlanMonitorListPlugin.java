/*
 * Drives a department plan monitoring list: it searches published department plans, fills a tree
 * grid with their tasks, and exports that grid to Excel. Search runs a fixed pipeline.
 * getDeptPlans finds the plans and getTaskEntryFromDept collects their task entries. The tasks are
 * loaded by id, constructTaskFilter turns the form's conditions into QFilters, and filterTask
 * drops entries whose task fails them. batchCreateTaskEntryRows then builds the rows and
 * setTextColor styles them. The field mapAllTasks is filled by filterTask and read by
 * batchCreateTaskEntryRows, so it must be rebuilt before the rows are built. Export reads back the
 * rows the last search left in the grid.
 */
package kd.pmgt.pmpt.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.PlanningCycleEnum;
import kd.pccs.placs.common.enums.RiskColorEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.common.utils.poi.POIHelper;
import kd.pccs.placs.formplugin.FuncPlanMonitorListPlugin;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmpt.formplugin.utils.PmTaskBizHelper;

public class PmFuncPlanMonitorListPlugin extends FuncPlanMonitorListPlugin {
    /**
     * Key of the tree entry grid and its entry entity on this form; the same string also names the
     * task entry collection read from each department plan.
     */
    private static final String KEY_TREEENTRYENTITY = "taskentity";
    /**
     * Every task loaded by the last search, keyed by primary key as a string, including tasks
     * later filtered out; null until the first search reaches the load step.
     */
    private Map<String, DynamicObject> mapAllTasks = null;

    /**
     * JSON keys for the export columns, paired by position with header: both hold 24 entries, so a
     * new column must be added to both at the same index.
     */
    private static String[] COLUMNKEY =
            {"taskname", "task", "completionstatus", "meetassigncount","tasksource","project", "controllevelname", "majortypename", "tasktype",
                    "pretaskname", "planstarttime", "planendtime", "absoluteduration", "percent","completedescription",
                    "expecttime","realendtime","overduedays","resultdoc",
                    "responsiblepersonname", "responsibledeptname", "cooperationpersonsname","multicooperationdept","comment"};

    /**
     * Localized column titles for the export, loaded once when the plugin instance is created;
     * entry i titles the column whose data sits under COLUMNKEY[i].
     */
    private String[] header = {
            ResManager.loadKDString("任务名称", "PmFuncPlanMonitorListPlugin_0", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("任务编码", "PmFuncPlanMonitorListPlugin_32", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("状态", "PmFuncPlanMonitorListPlugin_1", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("会议决议", "PmFuncPlanMonitorListPlugin_22", "pmgt-pmpt-formplugin",
                    new Object[0]),
            ResManager.loadKDString("任务来源", "PmFuncPlanMonitorListPlugin_23", "pmgt-pmpt-formplugin",
                    new Object[0]),
            ResManager.loadKDString("项目", "PmFuncPlanMonitorListPlugin_2", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("管控级别", "PmFuncPlanMonitorListPlugin_3", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("专业类型", "PmFuncPlanMonitorListPlugin_4", "pmgt-pmpt-formplugin",
                    new Object[0]),
            ResManager.loadKDString("任务类型", "PmFuncPlanMonitorListPlugin_5", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("前置任务", "PmFuncPlanMonitorListPlugin_8", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("计划开始时间", "PmFuncPlanMonitorListPlugin_9", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("计划完成时间", "PmFuncPlanMonitorListPlugin_10", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("绝对工期", "PmFuncPlanMonitorListPlugin_6", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("进度（%）", "PmFuncPlanMonitorListPlugin_7", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("完成情况说明", "PmFuncPlanMonitorListPlugin_24", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("预计完成时间", "PmFuncPlanMonitorListPlugin_25", "pmgt-pmpt-formplugin",
                    new Object[0]),
            ResManager.loadKDString("实际完成时间", "PmFuncPlanMonitorListPlugin_26", "pmgt-pmpt-formplugin",
                    new Object[0]),
            ResManager.loadKDString("逾期天数", "PmFuncPlanMonitorListPlugin_27", "pmgt-pmpt-formplugin",
                    new Object[0]),
            ResManager.loadKDString("提交成果", "PmFuncPlanMonitorListPlugin_28", "pmgt-pmpt-formplugin",
                    new Object[0]),
            ResManager.loadKDString("责任人", "PmFuncPlanMonitorListPlugin_11", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("责任部门", "PmFuncPlanMonitorListPlugin_12", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("协办人", "PmFuncPlanMonitorListPlugin_13", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("协办部门", "PmFuncPlanMonitorListPlugin_29", "pmgt-pmpt-formplugin",
                    new Object[0]),
            ResManager.loadKDString("备注", "PmFuncPlanMonitorListPlugin_30", "pmgt-pmpt-formplugin", new Object[0])};

    /**
     * Registers this plugin as the F7 listener of the business org field so that beforeF7Select
     * below runs when that picker opens.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit businessOrg = this.getControl("businessorg");
        businessOrg.addBeforeF7SelectListener(this);
    }

    /**
     * Narrows the business org picker to the orgs the current user holds the given permission item
     * for in this app and entity; other properties only get the base class handling.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String propName = event.getProperty().getName();
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        switch (propName) {
            case "businessorg":
                long userId = RequestContext.get().getCurrUserId();
                List<Long> allPermOrgs = ProjectPermissionHelper.getAllPermOrgsByPermItem("01", String.valueOf(userId),
                        this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId(), "47150e89000000ac");
                // With no permitted orgs the filter becomes id in 0 rather than being left off, so
                // the picker is never opened unfiltered.
                if (allPermOrgs.size() > 0) {
                    param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", allPermOrgs));
                    param.setF7ClickByFilter(true);
                } else {
                    param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", 0L));
                    param.setF7ClickByFilter(true);
                }
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Dispatches on the operation key; keys other than export, search and queryclick pass
        // through here with no action.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("export".equals(operateKey)) {
            this.doExportExcel();
        } else if ("search".equals(operateKey)) {
            this.doSearch();
        } else if ("queryclick".equals(operateKey)) {
            // The text field holds a "true"/"false" flag for the condition panel toggle; any value
            // other than "false", null included, takes the else branch and sets the flag to
            // "false".
            String textField = (String) this.getModel().getValue("textfield");
            Label label = this.getView().getControl("labelap");
            if (StringUtils.equals(textField, "false")) {
                label.setText(ResManager.loadKDString("展开查询条件", "PmFuncPlanMonitorListPlugin_15", "pmgt-pmpt-formplugin", new Object[0]));
                this.getModel().setValue("textfield", "true");
            } else {
                label.setText(ResManager.loadKDString("收起查询条件", "PmFuncPlanMonitorListPlugin_14", "pmgt-pmpt-formplugin", new Object[0]));
                this.getModel().setValue("textfield", "false");
            }
        }

    }

    /**
     * Builds one JSON object per tree entry row from the row's task and hands the array with
     * header and COLUMNKEY to POIHelper, then downloads the returned file URL.
     */
    @SuppressWarnings("rawtypes")
    private void doExportExcel() {

        DynamicObjectCollection rowDatas = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        // An empty grid, for example before any search, shows a tip instead of producing an empty
        // file.
        if (!rowDatas.isEmpty()) {

            JSONArray data = new JSONArray();
            // Dates are formatted with the current user's preferred date format, looked up once
            // per export and shared by every row.
            String dateFormat = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            for (DynamicObject row : rowDatas) {
                JSONObject obj = new JSONObject();
                DynamicObject task = row.getDynamicObject("task");
                // Most base data names are exported as their zh_CN value whatever the user's
                // language; the task type column below uses getLocaleValue instead.
                obj.put("taskname", task.getLocaleString("name").getLocaleValue_zh_CN());
                obj.put("task", task.getString("number"));
                obj.put("completionstatus",
                        CompletionStatusEnum.getEnumByValue(task.get("completionstatus")).getName());
                obj.put("meetassigncount", task.get("meetassigncount"));
                DynamicObject taskSource = task.getDynamicObject("tasksource");
                // When present, the source's LocaleString object itself goes into the JSON; a
                // missing source exports as an empty string rather than null.
                obj.put("tasksource", taskSource != null ? taskSource.getLocaleString("name") : "");
                projectNameToJson(obj, task, "project", "project");
                obj.put("controllevelname",
                        task.getDynamicObject("controllevel") == null ? null
                                : task.getDynamicObject("controllevel").getLocaleString("name").getLocaleValue_zh_CN());
                obj.put("majortypename",
                        task.getDynamicObject("majortype") == null ? null
                                : task.getDynamicObject("majortype").getLocaleString("name").getLocaleValue_zh_CN());
                obj.put("tasktype",
                        task.getDynamicObject("tasktype") == null ? null
                                : task.getDynamicObject("tasktype").getLocaleString("name").getLocaleValue());
                obj.put("pretaskname",
                        task.getDynamicObject("pretask") == null ? null
                                : task.getDynamicObject("pretask").getLocaleString("name").getLocaleValue_zh_CN());
                // Plan start and end dates are formatted unconditionally, unlike the expected and
                // real end times below, which leave their keys out of the object when null.
                obj.put("planstarttime", sdf.format(task.getDate("planstarttime")));
                obj.put("planendtime", sdf.format(task.get("planendtime")));
                obj.put("absoluteduration", task.getInt("absoluteduration"));
                // Progress is rounded to two decimals half up, e.g. 33.335 becomes 33.34.
                obj.put("percent", task.getBigDecimal("percent").setScale(2, RoundingMode.HALF_UP));
                obj.put("completedescription",task.get("completedescription"));
                if(task.getDate("expecttime")!=null){
                    obj.put("expecttime", sdf.format(task.getDate("expecttime")));
                }
                if(task.getDate("realendtime")!=null){
                    obj.put("realendtime", sdf.format(task.getDate("realendtime")));
                }
                // Overdue days come from the same helper used for the grid column and for the red
                // text in setTextColor, so the export matches what the grid shows.
                obj.put("overduedays", PmTaskBizHelper.getOverDays(this.getAppId(),task));
                obj.put("resultdoc", task.get("resultdoc"));
                obj.put("responsiblepersonname",
                        task.getDynamicObject("responsibleperson") == null ? null
                                : task.getDynamicObject("responsibleperson").getLocaleString("name")
                                .getLocaleValue_zh_CN());
                obj.put("responsibledeptname",
                        task.getDynamicObject("responsibledept") == null ? null
                                : task.getDynamicObject("responsibledept").getLocaleString("name")
                                .getLocaleValue_zh_CN());
                // Cooperating persons are joined with ";" skipping entries whose base data is
                // null; count() is the terminal step that makes the appends run. For A and B the
                // builder holds "A;B;" and the trailing separator is removed to give "A;B".
                DynamicObjectCollection cooPersons= task.getDynamicObjectCollection("multicooperationperson");
                StringBuilder cooPersonsStr=new StringBuilder();
                cooPersons.stream().filter(item->{return item.getDynamicObject("fbasedataid")!=null;}).
                        map(item->{return cooPersonsStr.append(item.getDynamicObject("fbasedataid").getString("name")).append(";");}).count();
                if(cooPersonsStr.length() > 0){
                    cooPersonsStr.deleteCharAt(cooPersonsStr.length()-1);
                }
                obj.put("cooperationpersonsname", cooPersonsStr);
                // Cooperating departments are joined the same way as the persons above.
                DynamicObjectCollection coodepts= task.getDynamicObjectCollection("multicooperationdept");
                StringBuilder coodeptsStr=new StringBuilder();
                coodepts.stream().filter(item->{return item.getDynamicObject("fbasedataid")!=null;}).
                        map(item->{return coodeptsStr.append(item.getDynamicObject("fbasedataid").getString("name")).append(";");}).count();
                if(coodeptsStr.length() > 0){
                    coodeptsStr.deleteCharAt(coodeptsStr.length()-1);
                }
                obj.put("multicooperationdept", coodeptsStr);
                obj.put("comment",task.get("comment"));
                data.add(obj);
            }
            // The array, header and COLUMNKEY are passed together; the null argument sits between
            // the column keys and the data.
            String url = POIHelper.exportExcel(this.getFileName(), this.getSheetName(), this.getHeader(), COLUMNKEY,
                    null, data);
            this.getView().download(url);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "PmFuncPlanMonitorListPlugin_33", "pmgt-pmpt-formplugin", new Object[0]));
        }

    }

    private String getFileName() {
        return ResManager.loadKDString("部门计划监控", "PmFuncPlanMonitorListPlugin_31", "pmgt-pmpt-formplugin", new Object[0]);
    }

    /**
     * Appends every task entry row of every plan to entries, then records each row's primary key
     * in allTaskids and in taskEntryMap keyed by its string form. Plans with a null or empty task
     * entry are skipped. An id found in two plans appears twice in the list, while the map keeps
     * only the later row.
     */
    private void getTaskEntryFromDept(DynamicObject[] deptPlans, List<Object> allTaskids, Map<String, DynamicObject> taskEntryMap,
                                      DynamicObjectCollection entries) {
        for (DynamicObject plan : deptPlans) {
            DynamicObjectCollection taskEntry = plan.getDynamicObjectCollection("taskentity");
            if (taskEntry == null || taskEntry.isEmpty()) {
                continue;
            }
            entries.addAll(taskEntry);
        }
        for (DynamicObject entry : entries) {
            Object id = entry.getPkValue();
            allTaskids.add(id);
            taskEntryMap.put(id.toString(), entry);
        }
    }

    private String getSheetName() {
        return ResManager.loadKDString("任务列表", "PmFuncPlanMonitorListPlugin_18", "pmgt-pmpt-formplugin", new Object[0]);
    }

    private String[] getHeader() {
        return this.header;
    }

    /**
     * Validates the three mandatory conditions in order and shows a two-second tip for the first
     * one missing. It then clears the grid and runs the load, filter and build steps; any step
     * that finds nothing stops the search, leaving the grid empty.
     */
    private void doSearch() {

        DynamicObject org = (DynamicObject) this.getModel().getValue("businessorg");
        Object planningCycle = this.getModel().getValue("planningCycle");
        Object plantime = this.getModel().getValue("plantime");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择行政部门。", "PmFuncPlanMonitorListPlugin_34", "pmgt-pmpt-formplugin", new Object[0]), 2000);
            return;
        } else if (planningCycle == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择计划周期。", "PmFuncPlanMonitorListPlugin_37", "pmgt-pmpt-formplugin", new Object[0]), 2000);
            return;
        } else if (plantime == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择计划时间。", "PmFuncPlanMonitorListPlugin_36", "pmgt-pmpt-formplugin", new Object[0]), 2000);
            return;
        }
        TreeEntryGrid grid = this.getControl(KEY_TREEENTRYENTITY);
        FormDataModel dataModel = (FormDataModel) grid.getModel();
        // Clearing the entry first is what lets batchCreateTaskEntryRows treat the entry size as
        // the index of the next row.
        dataModel.deleteEntryData(KEY_TREEENTRYENTITY);
        DynamicObject[] deptPlans = this.getDeptPlans(org, planningCycle, plantime);
        hideLevelNum();
        // No published plan matching org, cycle and date: the grid stays cleared and a message is
        // shown.
        if ((deptPlans == null) || (deptPlans.length == 0)) {
            this.getView().showMessage(
                    ResManager.loadKDStringExt("暂无相关数据。", "PmFuncPlanMonitorListPlugin_33", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }
        List<Object> allTaskids = new ArrayList<>(10);
        Map<String, DynamicObject> taskEntryMap = new HashMap<>(16);
        DynamicObjectCollection entries = new DynamicObjectCollection();
        getTaskEntryFromDept(deptPlans, allTaskids, taskEntryMap, entries);
        // Plans exist but none has task entries; the search ends here without a message.
        if (allTaskids.isEmpty()) {
            return;
        }
        QFilter ids = new QFilter("id", "in", allTaskids.toArray());
        List<QFilter> idFilter = new ArrayList<>(10);
        idFilter.add(ids);
        // Loads the tasks whose ids were collected from the plan entries, ordered by taskseq, with
        // only the listed fields selected.
        DynamicObject[] allTasks = BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(this.getAppId(), "task"),
                "id,parent,tasktype,controllevel,planstarttime,planendtime,sourcetask,status,completionstatus,realtimedeviation,comptimedeviation,belongplantype,percent,relationtask,completedescription,level",
                idFilter.toArray(new QFilter[idFilter.size()]), "taskseq");
        // Rebuilt on every search so tasks from an earlier search cannot be matched to the new
        // rows.
        mapAllTasks = new HashMap<>(16);
        Map<String, QFilter> mapFilters = new HashMap<>(16);
        constructTaskFilter(mapFilters);
        // filterTask removes failing entries from taskEntryMap in place; the surviving keys are
        // the rows to build.
        filterTask(taskEntryMap, allTasks, mapFilters);
        if (taskEntryMap.isEmpty()) {
            this.getView().showMessage(
                    ResManager.loadKDStringExt("暂无相关数据。", "PmFuncPlanMonitorListPlugin_33", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }

        batchCreateTaskEntryRows(grid, taskEntryMap);
        this.getView().updateView(KEY_TREEENTRYENTITY);
        hideLevelNum();

    }


    /**
     * Turns the surviving entries into tree rows. Each row points at its loaded task and carries
     * overdue days, parent id and completion status. Rows whose task has a related task are locked
     * and shaded grey. Afterwards the caches are refreshed and the cells styled.
     */
    private void batchCreateTaskEntryRows(TreeEntryGrid grid, Map<String, DynamicObject> mapEntries) {
        DynamicObjectCollection afterFilterEntries = new DynamicObjectCollection();
        Iterator<Map.Entry<String, DynamicObject>> iter = mapEntries.entrySet().iterator();
        while (iter.hasNext()) {
            afterFilterEntries.add(iter.next().getValue());
        }
        // HashMap iteration order is arbitrary, so rows are sorted by the plan entry's seq;
        // entries with seq 3, 1, 2 become rows in order 1, 2, 3.
        afterFilterEntries.sort(Comparator.comparing(obj -> obj.getInt("seq")));

        DynamicObjectCollection taskEntityCols = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        DynamicObjectType dt = taskEntityCols.getDynamicObjectType();
        DynamicObject newTaskObj = null;
        DynamicObject taskObj = null;

        // Indexes collected here are row positions in the tree entry. They match because doSearch
        // empties the entry first and each row's index is the entry size before it is added.
        List<Integer> taskIndexFromMainPlans = new ArrayList<>(afterFilterEntries.size());
        for (int i = 0; i < afterFilterEntries.size(); i++) {
            taskObj = afterFilterEntries.get(i);
            newTaskObj = new DynamicObject(dt);
            // mapAllTasks also holds filtered-out tasks, but only ids still in mapEntries reach
            // this lookup.
            DynamicObject task = mapAllTasks.get(taskObj.getString("id"));
            // A task that did not come back from the load (removed since) gets no row.
            if (task != null) {
                newTaskObj.set("id", task.getPkValue());
                newTaskObj.set("task", task);
                newTaskObj.set("overduedays", PmTaskBizHelper.getOverDays(this.getAppId(), task));
                // The pid links the row into the tree: "0" marks a root task, otherwise it is the
                // parent task's primary key as a string.
                newTaskObj.set("pid", task.getDynamicObject("parent") == null ? "0" : task.getDynamicObject("parent").getPkValue().toString());
                newTaskObj.set("completionstatusvalue", task.get("completionstatus"));
                DynamicObject relateTask = task.getDynamicObject("relationtask");
                if (relateTask != null) {
                    taskIndexFromMainPlans.add(taskEntityCols.size());
                }
                taskEntityCols.add(newTaskObj);
            }
        }
        int[] taskIndexFromMainPlan = taskIndexFromMainPlans.stream().mapToInt(Integer::intValue).toArray();
        // Locks and greys exactly the rows whose task has a related task; an empty index array
        // applies to no row.
        grid.setRowLock(true, taskIndexFromMainPlan);
        grid.setRowBackcolor("lightgrey", taskIndexFromMainPlan);
        this.getModel().updateEntryCache(taskEntityCols);
        // setTextColor reads the rows back through the model, so it is called only after the rows
        // are added and the entry cache is updated.
        setTextColor(grid);
        // 展开树
        grid.setCollapse(false);
        // 刷新
        grid.getModel().updateCache();
        grid.getModel().updateEntryCache(taskEntityCols);
        this.getModel().updateEntryCache(taskEntityCols);

    }

    /**
     * For each loaded task, first records it in mapAllTasks, then checks control level, task type,
     * completion status and plan type in that order. The first failing check removes the task's
     * entry and skips the rest. A condition with no selection, or one that yields an empty list,
     * filters nothing. For example, selected levels [1001] with a task at level 1002 drop that
     * task.
     */
    private void filterTask(Map<String, DynamicObject> mapEntries, DynamicObject[] allTasks,
                            Map<String, QFilter> mapFilters) {
        for (DynamicObject task : allTasks) {
            // Recorded before any check, so tasks that fail a condition still appear in
            // mapAllTasks.
            mapAllTasks.put(task.getPkValue().toString(), task);

            Object controllevel = task.get("controllevel.id");
            if (mapFilters.get("controllevel.id") != null) {
                Object levelIds = mapFilters.get("controllevel.id").getValue();
                List<Long> levelList = new ArrayList<>(10);
                // The QFilter serves only as a holder for the selected values; its in-list is read
                // back and matched in memory rather than queried.
                if (levelIds instanceof List<?>) {
                    for (Object obj : (List<?>) levelIds) {
                        levelList.add((Long) obj);
                    }
                }
                if (!levelList.isEmpty() && !levelList.contains(controllevel)) {
                    mapEntries.remove(task.getPkValue().toString());
                    continue;
                }
            }

            DynamicObject taskType = task.getDynamicObject("tasktype");
            // A task with no task type passes this check even when task types are selected.
            if (mapFilters.get("tasktype.id") != null && taskType != null) {
                Object typeIds = mapFilters.get("tasktype.id").getValue();
                List<Long> taskTypeList = new ArrayList<>(10);
                if (typeIds instanceof List<?>) {
                    for (Object obj : (List<?>) typeIds) {
                        taskTypeList.add((Long) obj);
                    }
                }
                if (!taskTypeList.isEmpty() && !taskTypeList.contains(taskType.getPkValue())) {
                    mapEntries.remove(task.getPkValue().toString());
                    continue;
                }
            }

            // Completion status is compared as a string against the strings split out in
            // constructTaskFilter.
            Object completionStatus = task.get("completionstatus");
            if (mapFilters.get("completionstatus") != null) {
                Object statusIds = mapFilters.get("completionstatus").getValue();
                List<String> statusList = new ArrayList<>(10);
                if (statusIds instanceof List<?>) {
                    for (Object obj : (List<?>) statusIds) {
                        statusList.add((String) obj);
                    }
                }
                if (!statusList.isEmpty() && !statusList.contains(completionStatus)) {
                    mapEntries.remove(task.getPkValue().toString());
                    continue;
                }
            }

            Object belongPlanType = task.get("belongplantype.id");
            if (mapFilters.get("belongplantype.id") != null) {
                Object planTypeIds = mapFilters.get("belongplantype.id").getValue();
                List<Long> belongPlantypeList = new ArrayList<>(10);
                if (planTypeIds instanceof List<?>) {
                    for (Object obj : (List<?>) planTypeIds) {
                        belongPlantypeList.add((Long) obj);
                    }
                }
                // Last check, so no continue is needed after the removal.
                if (!belongPlantypeList.isEmpty() && !belongPlantypeList.contains(belongPlanType)) {
                    mapEntries.remove(task.getPkValue().toString());
                }
            }
        }
    }

    /**
     * Builds one "in" QFilter per condition field that has a selection, keyed by the field path
     * filterTask looks up; an empty condition adds no key.
     */
    private void constructTaskFilter(Map<String, QFilter> mapFilters) {

        DynamicObjectCollection controllevels = (DynamicObjectCollection) this.getModel().getValue("controllevel");
        if (!controllevels.isEmpty()) {
            QFilter filter1 = new QFilter("controllevel.id", "in",
                    controllevels.stream().map(controllevel -> controllevel.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
            mapFilters.put("controllevel.id", filter1);
        }

        DynamicObjectCollection tasktypes = (DynamicObjectCollection) this.getModel().getValue("tasktype");
        if (!tasktypes.isEmpty()) {
            QFilter filter2 = new QFilter("tasktype.id", "in",
                    tasktypes.stream().map(tasktype -> tasktype.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
            mapFilters.put("tasktype.id", filter2);
        }

        // Completion status arrives as one comma-separated string; blank parts are dropped, so
        // ",x,,y," gives [x, y].
        Object completionStatusObj = this.getModel().getValue("completionstatus");
        if (completionStatusObj != null) {
            String completionStatusText = this.getModel().getValue("completionstatus").toString();
            String[] completionStatusArray = completionStatusText.split(",");

            List<String> compleStatusList = new ArrayList<>(10);
            for (String status : completionStatusArray) {
                if (StringUtils.isNotBlank(status)) {
                    compleStatusList.add(status);
                }
            }
            // Added even when every part was blank; filterTask then sees an empty list and applies
            // no status filter.
            QFilter filter3 = new QFilter("completionstatus", "in", compleStatusList);
            mapFilters.put("completionstatus", filter3);
        }

        DynamicObjectCollection belongPlanTypes = (DynamicObjectCollection) this.getModel().getValue("belongplantype");
        if (!belongPlanTypes.isEmpty()) {
            QFilter filter4 = new QFilter("belongplantype.id", "in",
                    belongPlanTypes.stream().map(belongplantype -> belongplantype.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
            mapFilters.put("belongplantype.id", filter4);
        }
    }

    /**
     * Loads department plans that match all four conditions: the selected org, the planning cycle,
     * a time window containing the chosen date, and published status. Each plan's task entry
     * fields are selected because getTaskEntryFromDept reads them.
     */
    private DynamicObject[] getDeptPlans(DynamicObject org, Object planningCycle, Object plantime) {
        List<QFilter> qFilters = new ArrayList<>(10);
        QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
        qFilters.add(orgFilter);

        QFilter cycleFilter = new QFilter("planningcycle", "=",
                PlanningCycleEnum.getEnumByValue(planningCycle));
        qFilters.add(cycleFilter);

        // Both bounds are inclusive: a date equal to a plan's start or end time still matches that
        // plan.
        QFilter timeFilter = new QFilter("STARTTIME", "<=", plantime).and("ENDTIME", ">=", plantime);
        qFilters.add(timeFilter);

        QFilter planVersion = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
        qFilters.add(planVersion);

        return BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(this.getAppId(), "deptplan"),
                "id,taskentity,taskentity.taskid,taskentity.pid,taskentity.seq,taskentity.level,taskentity.isleaf",
                qFilters.toArray(new QFilter[qFilters.size()]));
    }

    /**
     * Adds two styles per grid row: the overdue days cell gets red text when the task is overdue
     * by more than zero days, and the task name cell gets a yellow or red background by the task's
     * risk color. Rows that meet neither condition still get a style, with no color set. For
     * example, 3 overdue days gives red text, while 0 leaves the default.
     */
    private void setTextColor(TreeEntryGrid grid) {


        int rows = this.getModel().getEntryRowCount(KEY_TREEENTRYENTITY);
        List<CellStyle> styles = new ArrayList<>(10);
        for (int i = 0; i < rows; i++) {
            CellStyle style = new CellStyle();
            style.setRow(i);
            style.setFieldKey("overduedays");
            // Reads the task of row i back from the model, so the styles follow the row order
            // batchCreateTaskEntryRows produced.
            DynamicObject task = (DynamicObject) this.getModel().getValue("task", i);
            if (PmTaskBizHelper.getOverDays(this.getAppId(), task).compareTo(BigDecimal.ZERO) > 0) {
                style.setForeColor("red");
            }
            styles.add(style);

            CellStyle style1 = new CellStyle();
            style1.setRow(i);
            style1.setFieldKey("taskname");
            String riskColor = task.getString("riskcolor");
            if (RiskColorEnum.YELLOW.getValue().equals(riskColor)) {
                style1.setBackColor("yellow");
            } else if (RiskColorEnum.RED.getValue().equals(riskColor)) {
                style1.setBackColor("#FD6C6A");
            }
            styles.add(style1);
        }
        // All styles are sent to the grid in one call after the loop.
        grid.setCellStyle(styles);

    }

}
