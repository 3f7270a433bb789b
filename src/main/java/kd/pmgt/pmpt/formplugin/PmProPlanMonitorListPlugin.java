/*
 * Fills a project plan monitoring tree list from the filter container and drives export, Gantt and
 * drill-down from that tree. setFilter splits the active filter conditions into plan filters
 * (project, plan type) and task filters, then collects task ids from published master plans and
 * from checked, latest tasks of the assigned-task plan type. fillTreeList loads those tasks in
 * taskseq order, keeps those accepted by judgeTaskIsShow, and fillTreeListByShowTask writes them
 * into the "taskentity" tree entry with parent links, cell styles and locked rows. That tree entry
 * is the state the other handlers share: hyperLinkClick opens a task from a row, doExportExcel
 * turns all rows into an Excel download, and showGantt builds a read-only Gantt chart from them.
 * The filter-container hooks set a default project and limit project F7 choices to ids held in the
 * page cache.
 */
package kd.pmgt.pmpt.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.RiskColorEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.ProPlanMonitorListPlugin;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;
import kd.pmgt.pmbs.common.enums.PlanEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;
import kd.pmgt.pmpt.formplugin.utils.PmTaskBizHelper;

import pmgt.pmpt.business.gantt.DhtmlxGanttBuilder;
import pmgt.pmpt.business.gantt.DhtmlxGanttDirector;
import pmgt.pmpt.business.gantt.ProMonitorGanttBuilder;
import pmgt.pmpt.business.gantt.entity.DhtmlxGanttInfo;

/**
 * @description: 项目计划监控 form
 */
public class PmProPlanMonitorListPlugin extends ProPlanMonitorListPlugin {

    /**
     * Class-wide logger; setFilter writes the final filter list and the task filter map through it
     * at info level.
     */
    private static final Log logger = LogFactory.getLog(PmProPlanMonitorListPlugin.class);

    /**
     * Key of the tree entry grid; the same key is used for the model entry, the grid control and
     * the view refresh, so all three must stay in step.
     */
    private static final String KEY_TREEENTRYENTITY = "taskentity";
    /**
     * Field keys of the exported columns; position i must match header[i], and both arrays hold 25
     * entries in the same order.
     */
    private static String[] COLUMNKEY = new String[]{"taskname", "task", "parenttask",  "completionstatus", "project",
            "belongplantype", "meetassigncount", "controllevelname", "majortypename", "tasktype", "pretaskname",
            "planstarttime", "planendtime", "absoluteduration", "percent", "completedescription", "expecttime", "realendtime",
            "overduedays", "resultdoc", "responsiblepersonname", "responsibledeptname", "cooperationpersonsname",
            "multicooperationdept", "comment"
    };

    /**
     * Localized export column titles, loaded when the plugin instance is created, returned by
     * getHeader and paired by position with COLUMNKEY.
     */
    private String[] header = new String[]{
            ResManager.loadKDString("任务名称", "PmProPlanMonitorListPlugin_2", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("任务编码", "PmProPlanMonitorListPlugin_29", "pmgt-pmpt-formplugin",
                    new Object[0]),
            ResManager.loadKDString("上级任务", "PmProPlanMonitorListPlugin_3", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("完成状态", "PmProPlanMonitorListPlugin_4", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("项目", "PmProPlanMonitorListPlugin_5", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("计划类型", "PmProPlanMonitorListPlugin_6", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("会议决议数量", "PmProPlanMonitorListPlugin_7", "pmgt-pmpt-formplugin",
                    new Object[0]),
            ResManager.loadKDString("管控级别", "PmProPlanMonitorListPlugin_8", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("专业类型", "PmProPlanMonitorListPlugin_9", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("任务类型", "PmProPlanMonitorListPlugin_10", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("前置任务", "PmProPlanMonitorListPlugin_11", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("计划开始时间", "PmProPlanMonitorListPlugin_12", "pmgt-pmpt-formplugin",
                    new Object[0]),
            ResManager.loadKDString("计划完成时间", "PmProPlanMonitorListPlugin_13", "pmgt-pmpt-formplugin",
                    new Object[0]),
            ResManager.loadKDString("绝对工期", "PmProPlanMonitorListPlugin_14", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("进度（%）", "PmProPlanMonitorListPlugin_15", "pmgt-pmpt-formplugin",
                    new Object[0]),
            ResManager.loadKDString("完成情况说明", "PmProPlanMonitorListPlugin_16", "pmgt-pmpt-formplugin",
                    new Object[0]),
            ResManager.loadKDString("预计完成时间", "PmProPlanMonitorListPlugin_17", "pmgt-pmpt-formplugin",
                    new Object[0]),
            ResManager.loadKDString("实际完成时间", "PmProPlanMonitorListPlugin_18", "pmgt-pmpt-formplugin",
                    new Object[0]),
            ResManager.loadKDString("逾期天数", "PmProPlanMonitorListPlugin_19", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("提交成果", "PmProPlanMonitorListPlugin_20", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("责任人", "PmProPlanMonitorListPlugin_21", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("责任部门", "PmProPlanMonitorListPlugin_22", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("协办人", "PmProPlanMonitorListPlugin_23", "pmgt-pmpt-formplugin", new Object[0]),
            ResManager.loadKDString("协办部门", "PmProPlanMonitorListPlugin_24", "pmgt-pmpt-formplugin",
                    new Object[0]),
            ResManager.loadKDString("备注", "PmProPlanMonitorListPlugin_25", "pmgt-pmpt-formplugin", new Object[0])
    };


    /**
     * Rebuilds the tree on every filter change; each early return below leaves the tree empty
     * instead of showing stale rows.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        // Clearing first matters because fillTreeListByShowTask appends rows and styles by loop
        // index, which equals the grid row index only when the entry starts empty.
        getModel().deleteEntryData(KEY_TREEENTRYENTITY);

        //公式筛选框条件
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // Filter source order: the container's client query filters, else the event's filters; if
        // both are null or empty nothing is queried.
        List<QFilter> filters = filterContainer.getContext().getClientQueryFilterParameter().getQFilters();
        if (filters == null || filters.size() == 0) {
            filters = event.getQFilters();
            if (filters == null || filters.size() == 0) {
                return;
            }
        }
        // When isNeedParse reports the conditions still need parsing, a copy is kept, the list
        // cache's filters (or the event's) are tried instead, and only if those also need parsing
        // is doParse run on the copy, which then becomes the filter list.
        if (isNeedParse(filters)) {
            //需要解析时，先取列表缓存中的过滤条件，仍需解析则解析原条件
            List<QFilter> originFilter = new ArrayList<>(filters);
            ListCache listCache = new ListCache(this.getPageCache());
            filters = listCache.getListViewFilterParameter().getQFilters();
            if (filters == null || filters.size() == 0) {
                filters = event.getQFilters();
            }
            if (isNeedParse(filters)) {
                doParse(originFilter);
                filters = originFilter;
            }
        }

        //快速筛选条件
        List<QFilter> fastFilters = filterContainer.getContext().getFastQueryFilterParameter().getQFilters();

        // Fast-query conditions are appended to the same list, so they go through the routing loop
        // below like any other condition.
        filters.addAll(fastFilters);
        logger.info(String.format("<<<<<log>>>>> filters: %s",filters));

        // Task-level conditions keyed by property name; a second condition on the same property
        // replaces the first.
        Map<String, QFilter> taskFilterMap = new HashMap<>(16);
        List<QFilter> planFilters = new ArrayList<>(10);

        boolean hasCheckProjectFilter = false;// 项目参数必传
        QFilter projectFilter = null;
        QFilter majorTypeFilter = null;
        // Routes each condition: the organization property is ignored, plan type goes to the plan
        // query as majortype, project goes to the plan query, and every other condition is kept
        // for per-task filtering.
        for (QFilter qFilter : filters) {
            String property = qFilter.getProperty();
            if (setProjectFileName().equals(property)) {
                // 组织条件不参与过滤
            } else if ("belongplantype.id".equals(property)) {
                // Only the value of this filter is read later, to decide whether main-plan and
                // assigned tasks are included; its "id" property is not used in any query here.
                majorTypeFilter = new QFilter("id", "in", qFilter.getValue());
                QFilter majorTypeIdFilter = new QFilter("majortype", "in", qFilter.getValue());
                planFilters.add(majorTypeIdFilter);
            } else if ("project.id".equals(property)) {
                // The project condition is rewritten as an equality on "project", and the same
                // filter object is reused for the assigned-task query.
                projectFilter =  new QFilter("project", "=", qFilter.getValue());
                planFilters.add(projectFilter);
                hasCheckProjectFilter = true;
            } else {
                taskFilterMap.put(qFilter.getProperty(), qFilter);
            }
        }
        // A project condition is required; without one the tree stays empty.
        if (!hasCheckProjectFilter) {
            return;
        }
        //判断是否需要查询主计划
        QFilter planTypeFilter = new QFilter("plantype", "=", PlanTypeEnum.MAINPLAN.getValue());  //默认查询主计划
        // Loads the major type whose plantype is the main plan; only its primary key is used, to
        // test the plan-type filter below.
        DynamicObject mainPlanMajor = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"),
                "plantypename", new QFilter[]{planTypeFilter});  //专业类型
        boolean isExistMainMajor = false;
        // Main-plan tasks are included when no plan-type filter exists, or when the filter's list
        // value contains the main-plan major type id, e.g. value [101, 205] with main id 205 gives
        // true. A value that is not an ArrayList leaves it false.
        if (null != majorTypeFilter) {
            Object value = majorTypeFilter.getValue();
            if (value instanceof ArrayList) {
                List<Long> majors = (ArrayList<Long>) value;
                if (null != mainPlanMajor && majors.contains(mainPlanMajor.getPkValue())) {
                    //包含主计划对应专业类型
                    isExistMainMajor = true;
                }
            }
        } else {
            isExistMainMajor = true;
        }
        // Logs which conditions will be applied per task in fillTreeList.
        logger.info(String.format("<<<<<log>>>>> filters control  dataMap: %s",taskFilterMap));

        //项目计划筛选条件
        QFilter planVersion = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
        // Only published master plans are read; modifyPlanFilter then receives both the full
        // condition list and this plan list before the query runs.
        planFilters.add(planVersion);
        //modify planfilters
        modifyPlanFilter(filters, planFilters);

        //查询项目计划
        DynamicObject[] masterPlans = BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(getAppId(), "masterplan"),
                "id,majortype,relationtask,taskentity.id,taskentity.taskid,taskentity.level," +
                "taskentity.pid",
                planFilters.toArray(new QFilter[planFilters.size()]));
        //获取页面所有任务
        Set<String> allTaskids = new HashSet<>(16);
        //获取项目计划下所有任务
        getAllTaskByProjectPlans(masterPlans, allTaskids, isExistMainMajor);

        //查询"指派任务"对应任务
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        // Only the latest version of each assigned task is taken, together with the checked
        // status, the project and the assigned-task plan type.
        QFilter planStatusFilter = new QFilter("islatest", "=", "1");  // 最新版本
        // Finds the plan type numbered "ASSIGNTASK_S"; when it does not exist the plan-type
        // condition falls back to id 0L.
        DynamicObject assignTaskPlanType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "plantype"),
                String.join(",", "id"), new QFilter[]{new QFilter("number", "=", "ASSIGNTASK_S")});
        QFilter belogPlanTypeFilter =  new QFilter("belongplantype", "=",
                null == assignTaskPlanType ? 0L : assignTaskPlanType.getPkValue());
        //查询是否需要根据对应计划类型查询指派任务
        boolean isNeedAddAssignTask = false;
        // Assigned tasks are added when there is no plan-type filter, or when the filter value
        // contains the assigned-task plan type id; unlike the main-plan check, a single non-list
        // value is compared with equals, e.g. value 300 and assigned type id 300 gives true.
        if (null != majorTypeFilter) {
            Object value = majorTypeFilter.getValue();
            if (value instanceof ArrayList) {
                List<Long> belongTypes = (ArrayList<Long>) value;
                if (null != assignTaskPlanType && belongTypes.contains(assignTaskPlanType.getPkValue())) {
                    isNeedAddAssignTask = true;
                }
            } else {
                if (null != assignTaskPlanType && majorTypeFilter.getValue().equals(assignTaskPlanType.getPkValue())) {
                    isNeedAddAssignTask = true;
                }
            }
        } else {
            isNeedAddAssignTask = true;
        }
        if (isNeedAddAssignTask) {
            // Only ids are loaded here; they are added as strings so the Set merges them with the
            // plan task ids without duplicates.
            DynamicObject[] tasks = BusinessDataServiceHelper.load(
                    MetaDataUtil.getEntityId(getAppId(), "task"),
                    "id",
                    new QFilter[]{statusFilter,projectFilter, belogPlanTypeFilter, planStatusFilter});
            //补充任务
            allTaskids.addAll(Arrays.stream(tasks).map(t -> String.valueOf(t.getPkValue()))
                            .collect(Collectors.toList()));
        }

        // The full task load and tree fill run only when at least one task id was found.
        if (!allTaskids.isEmpty()) {
            this.fillTreeList(taskFilterMap, allTaskids, isExistMainMajor);
        }

    }

    /**
     * Handles links on two columns of the tree: the task name opens the task view, and the meeting
     * count opens the same view on its meeting-resolution tab.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {

        String fieldName = event.getFieldName();
        int rowIndex = event.getRowIndex();
        Map<String, Object> paramMap = new HashMap<>(16);
        // The task reference of the clicked row; it can be null, which skips both branches.
        DynamicObject task = (DynamicObject) getModel().getValue("task", rowIndex);
        // The task name opens the report task view for this task in a new main tab, with no status
        // set.
        if (StringUtils.equals("taskname", fieldName) && null != task) {
            paramMap.put("formId", MetaDataUtil.getEntityId(getAppId(), "reporttaskview"));
            paramMap.put("pkId", String.valueOf(task.getPkValue()));
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }

        // Meeting-count link: a null task does nothing, a zero count shows a message, otherwise
        // the task view opens read-only with the "meetresolution" tab active.
        if (StringUtils.equals("meetassigncount", fieldName)) {
            if (task == null) {
                // 当前行没有具体任务
                return;
            }
            if (task.getLong("meetassigncount") == 0) {
                // 该任务无会议决议
                getView().showMessage(ResManager.loadKDStringExt("该任务无会议决议。",
                        "PmProPlanMonitorListPlugin_0",
                        "pmgt-pmpt-formplugin",
                        new Object[0]));
                return;
            }

            paramMap.put("formId", MetaDataUtil.getEntityId(getAppId(), "reporttaskview"));
            paramMap.put("pkId", String.valueOf(task.getPkValue()));
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(paramMap);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("activedTab", "meetresolution");
            this.getView().showForm(parameter);
        }
    }

    /**
     * "showgantt" and "export" are handled here and not passed to the parent class; every other
     * operation goes to super.beforeDoOperation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if ("showgantt".equals(operateKey)) {
            showGantt();
        } else if ("export".equals(operateKey)) {
            doExportExcel();
        } else {
            super.beforeDoOperation(args);
        }
    }

    /**
     * 导出任务列表
     */
    protected void doExportExcel() {
        // Rows are read from the tree entry in display order, so the export reflects the current
        // filter result.
        DynamicObjectCollection rowData = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        if (!rowData.isEmpty()) {
            JSONArray data = new JSONArray();
            // The date pattern comes from the current user's settings, and one formatter is reused
            // for every date in this export.
            String dateFormat = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            for (DynamicObject row : rowData) {
                JSONObject obj = new JSONObject();
                // Every exported value is taken from the row's task object, not from the row's own
                // fields.
                DynamicObject task = row.getDynamicObject("task");
                obj.put("taskname", task.getLocaleString("name").getLocaleValue());
                obj.put("task", task.getString("number"));
                DynamicObject parent = task.getDynamicObject("parent");
                obj.put("parenttask", parent == null ? "" : parent.getLocaleString("name").getLocaleValue());
                // The stored completion status value is turned into its enum display name.
                obj.put("completionstatus", CompletionStatusEnum.getEnumByValue(task.get("completionstatus")).getName());
                this.putProjectNameToJson(obj, task);
                // Each reference field exports its localized name, or null when the reference is
                // empty.
                obj.put("belongplantype", task.getDynamicObject("belongplantype") == null ? null :
                        task.getDynamicObject("belongplantype").getLocaleString("name").getLocaleValue());
                obj.put("meetassigncount", task.getInt("meetassigncount"));
                obj.put("controllevelname", task.getDynamicObject("controllevel") == null ? null :
                        task.getDynamicObject("controllevel").getLocaleString("name").getLocaleValue());
                obj.put("majortypename", task.getDynamicObject("majortype") == null ? null :
                        task.getDynamicObject("majortype").getLocaleString("name").getLocaleValue());
                obj.put("tasktype", task.getDynamicObject("tasktype") == null ? null : task.getDynamicObject("tasktype").getLocaleString("name").getLocaleValue());
                obj.put("pretaskname", task.getDynamicObject("pretask") == null ? null :
                        task.getDynamicObject("pretask").getLocaleString("name").getLocaleValue());
                // Planned start and end are formatted directly, while expected and actual end
                // times below are written only when set, leaving those keys absent otherwise.
                obj.put("planstarttime", sdf.format(task.getDate("planstarttime")));
                obj.put("planendtime", sdf.format(task.get("planendtime")));
                obj.put("absoluteduration", task.getInt("absoluteduration"));
                // Progress is rounded to two decimals half up, e.g. 33.335 becomes 33.34.
                obj.put("percent", task.getBigDecimal("percent").setScale(2, RoundingMode.HALF_UP));
                obj.put("completedescription", task.get("completedescription"));

                if (null != task.getDate("expecttime")) {
                    obj.put("expecttime", sdf.format(task.getDate("expecttime")));
                }
                if (null != task.getDate("realendtime")) {
                    obj.put("realendtime", sdf.format(task.get("realendtime")));
                }
                // Overdue days use the same helper as the grid, so the export matches the
                // red-highlighted column.
                BigDecimal overDays = PmTaskBizHelper.getOverDays(getAppId(), task);
                obj.put("overduedays", overDays);
                obj.put("resultdoc", task.get("resultdoc"));
                obj.put("responsiblepersonname", task.getDynamicObject("responsibleperson") == null ? null :
                        task.getDynamicObject("responsibleperson").getLocaleString("name").getLocaleValue());
                obj.put("responsibledeptname", task.getDynamicObject("responsibledept") == null ? null :
                        task.getDynamicObject("responsibledept").getLocaleString("name").getLocaleValue());
                DynamicObjectCollection cooPersons = task.getDynamicObjectCollection("multicooperationperson");

                StringBuilder cooPersonsStr = new StringBuilder();
                // Co-op person names are joined with ";" and the last separator removed, e.g.
                // "A;B;" becomes "A;B"; an empty collection exports an empty string.
                cooPersons.forEach(a -> cooPersonsStr.append(a.getDynamicObject("fbasedataid").getString("name")).append(";"));
                if (cooPersonsStr.length() > 0) {
                    cooPersonsStr.deleteCharAt(cooPersonsStr.length() - 1);
                }
                obj.put("cooperationpersonsname", cooPersonsStr);
                DynamicObjectCollection coodepts = task.getDynamicObjectCollection("multicooperationdept");

                StringBuilder coodeptsStr = new StringBuilder();
                // Co-op department names are joined the same way as the person names.
                coodepts.forEach(a -> coodeptsStr.append(a.getDynamicObject("fbasedataid").getString("name")).append(";"));
                if (coodeptsStr.length() > 0) {
                    coodeptsStr.deleteCharAt(coodeptsStr.length() - 1);
                }
                obj.put("multicooperationdept", coodeptsStr);
                obj.put("comment", task.get("comment"));
                data.add(obj);
            }
            // Builds the workbook from header and COLUMNKEY matched by position and returns a URL
            // that the view then downloads.
            String url = POIHelper.exportExcel(getFileName(), getSheetName(), getHeader(), COLUMNKEY, null, data);
            this.getView().download(url);
        } else {
            // With no rows in the tree only a tip is shown and no file is built.
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "PmProPlanMonitorListPlugin_26", "pmgt-pmpt-formplugin", new Object[0]));
        }

    }

    /**
     * Export file name; subclasses can override it.
     */
    protected String getFileName() {
        return ResManager.loadKDString("项目计划监控", "PmProPlanMonitorListPlugin_27", "pmgt-pmpt-formplugin", new Object[0]);
    }

    /**
     * Export sheet name; subclasses can override it.
     */
    protected String getSheetName() {
        return ResManager.loadKDString("任务列表", "PmProPlanMonitorListPlugin_28", "pmgt-pmpt-formplugin", new Object[0]);
    }

    /**
     * Export column titles; an override must keep the COLUMNKEY order and length.
     */
    protected String[] getHeader() {
        return this.header;
    }

    /**
     * Opens a read-only Gantt chart of the current tree rows in a new main tab, or shows a tip
     * when the tree is empty.
     */
    protected void showGantt() {
        DynamicObjectCollection taskentity = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        if (taskentity != null && taskentity.size() != 0) {
            // The project is taken from the first row's task only, and stays null if the row or
            // its task has none.
            DynamicObject project = Optional.ofNullable(taskentity.get(0))
                    .map(entry -> entry.getDynamicObject("task"))
                    .map(task -> task.getDynamicObject("project"))
                    .orElse(null);

            // The director fills the builder from the tree rows; build is called only after
            // construct so the chart data is complete.
            DhtmlxGanttBuilder builder = new ProMonitorGanttBuilder(project, "loadTask");
            DhtmlxGanttDirector director = new DhtmlxGanttDirector(builder, taskentity);
            director.construct();
            DhtmlxGanttInfo dhtmlxGanttInfo = builder.build();
            // 甘特图只读查看
            dhtmlxGanttInfo.getOtherProperties().setLock(true);

            // The chart info is converted to a JSON structure and passed to the "pmpt_gantt" form
            // as the "ganttData" parameter.
            Object ganttsData = JSON.toJSON(dhtmlxGanttInfo);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("formId", "pmpt_gantt");
            paramMap.put("ganttData", ganttsData);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务为空，不能跳转至甘特图界面。", "PmProPlanMonitorListPlugin_30",
                    "pmgt-pmpt-formplugin", new Object[0]));
        }
    }

    /**
     * Loads the collected task ids sorted by taskseq, keeps those judgeTaskIsShow accepts for the
     * task filter map, and hands the kept tasks to fillTreeListByShowTask.
     */
    protected void fillTreeList(Map<String,QFilter> taskFilterMap, Set<String> allTaskids, boolean isExistMainMajor) {
        DynamicObjectCollection showTaskCol = new DynamicObjectCollection();
        // Blank ids are dropped before parsing, and the rest are converted to Long for the "in"
        // condition.
        QFilter ids = new QFilter("id", "in", allTaskids.stream().filter(StringUtils::isNotBlank).map(
                Long::valueOf).collect(Collectors.toList()));
        List<QFilter> idFilter = new ArrayList<>(10);
        idFilter.add(ids);
        DynamicObject[] allTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
                "id,parent,tasktype,taskseq,controllevel,planstarttime,planendtime,sourcetask,status,"
                        + "completionstatus,realtimedeviation,comptimedeviation,level,relationtask,"
                        + "riskcolor,completedescription,realendtime,multibuilding,majortype",
                idFilter.toArray(new QFilter[idFilter.size()]), "taskseq");
        for (DynamicObject task : allTasks) {
            boolean isShow = judgeTaskIsShow(task, taskFilterMap);
            if ( isShow) {
                showTaskCol.add(task);
            }
        }
        // The "majortypefilter" custom parameter is removed after all tasks have been judged, so
        // it affects only this load and later refreshes see it absent.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.remove("majortypefilter");
        // Nothing is written to the tree when no task passes.
        if (!showTaskCol.isEmpty()) {
            this.fillTreeListByShowTask(showTaskCol, isExistMainMajor);
        }
    }

    /**
     * When the "majortypefilter" custom parameter is "true", keeps only tasks whose major type
     * number contains "FEASIBILITYSTUDY_S", and a task without a major type is dropped; otherwise
     * every task passes.
     */
    protected boolean busiTaskFilter(DynamicObject task,Map<String,QFilter> taskFilterMap) {
        String majortypefilter = (String) this.getView().getFormShowParameter().getCustomParam("majortypefilter");
        if(StringUtils.equals(majortypefilter,"true")) {
            // 筛选出专业为可研的任务
            if(task.getDynamicObject("majortype") != null && task.getString("majortype.number").contains("FEASIBILITYSTUDY_S")) {
                return true;
            }else {
                return false;
            }
        }
        return  true;
    }

    /**
     * Property of the organization condition that setFilter skips; subclasses can return another
     * property.
     */
    protected String setProjectFileName() {
        return "project.pmascreateorg.id";
    }

    /**
     * Returns the organization property name on the project; subclasses can override it.
     */
    protected String setProjectBizOrgFileName() {
        return "pmascreateorg";
    }



    /**
     * Builds project combo items from the projects the view's permission check allows for the
     * given organizations, keeping only leaf projects before passing them to loadProComboItems.
     */
    public List<ComboItem> buildProComboItems(List<Long> orgList, String userId) {
        Set<Long> hasPermProjectIdList = ProjectF7FilterHelper.getProjectF7QFilterByOrgList(getView(), orgList);

        QFilter proIdsFilter = new QFilter("id", "in", hasPermProjectIdList);
        DynamicObject[] bd_projects = BusinessDataServiceHelper.load("bd_project",
                "id,name,number,isleaf", new QFilter[]{proIdsFilter});

        // Projects with isleaf false are left out of the combo list.
        List<DynamicObject> leafProList = Arrays.stream(bd_projects).filter(o -> o.getBoolean("isleaf"))
                .collect(Collectors.toList());

        DynamicObject[] leafProArr = new DynamicObject[leafProList.size()];
        leafProArr = leafProList.toArray(leafProArr);

        return this.loadProComboItems(leafProArr);
    }

    /**
     * 公式框的F7过滤
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // For project id, name or full name fields, the F7 list is limited to ids stored under
        // "projectitem" in the page cache, a JSON array of strings such as ["101","102"] that
        // becomes {101, 102}.
        String fieldName = args.getFieldName();
        if ("project.id".equals(fieldName)||"project.name".equals(fieldName)||"project.fullname".equals(fieldName)) {
            String projItemStr = getPageCache().get("projectitem");
            List<String> projItemList = JSON.parseObject(projItemStr,
                    new TypeReference<ArrayList<String>>() {
                    }, new Feature[0]);
            Set<Long> projectIds = projItemList.stream().map(item -> Long.valueOf(item)).collect(Collectors.toSet());
            args.getQfilters().add(new QFilter("id", "in", projectIds));
        }
    }
    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        // When the parent view is one of three entities, the first common filter column is treated
        // as the project column and its default is set from the "proId" custom parameter.
        super.filterContainerInit(args);
        String entityId=this.getView().getParentView().getEntityId();
        if(entityId.equals("pmfs_reportbill")||entityId.equals("pmba_projectkanban")||entityId.equals("pmfs_majorapproval")){
            List<FilterColumn> list=args.getCommonFilterColumns();
            CommonFilterColumn projectColumn=(CommonFilterColumn)list.get(0);
            Object proId=getView().getFormShowParameter().getCustomParam("proId");
            projectColumn.setDefaultValue(proId.toString());
        }
    }
    /**
     * Turns each kept task into a tree entry row with an id, a task reference, overdue days,
     * completion status and a parent id, plus two cell styles per row.
     */
    protected void fillTreeListByShowTask(DynamicObjectCollection allTaskCol, boolean isExistMainMajor) {
        List<CellStyle> styles = new ArrayList<>(10);
        DynamicObjectCollection taskEntityCols = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        DynamicObjectType dt = taskEntityCols.getDynamicObjectType();

        // Indexes of tasks that have a relation task; these rows are later locked and shown on a
        // grey background.
        List<Integer> taskIndexFromMainPlans = new ArrayList<>(allTaskCol.size()); // 来自主计划的任务
        DynamicObject taskObj = null; //shwoTask
        DynamicObject newTaskObj = null; //modelTask
        for(int i = 0; i < allTaskCol.size(); ++i) {
            taskObj = allTaskCol.get(i);
            newTaskObj = new DynamicObject(dt);
             //取主计划任务
            DynamicObject relateTask = taskObj.getDynamicObject("relationtask");
            if (null != relateTask) {
                taskIndexFromMainPlans.add(i);
            }
            // The row id is the task's primary key as a string; pid values below refer to these
            // ids, and "0" marks a root row.
            newTaskObj.set("id", taskObj.getPkValue().toString());
            newTaskObj.set("task", taskObj);
            BigDecimal overDays = PmTaskBizHelper.getOverDays(getAppId(), taskObj);
            newTaskObj.set("overduedays", overDays);
            String completionstatus = taskObj.getString("completionstatus");
            newTaskObj.set("completionstatus", completionstatus);
            DynamicObject parent = taskObj.getDynamicObject("parent");
            // With main-plan tasks included, a parent that has a relation task is replaced by that
            // main-plan task, by its latest version when the relation task is not the latest one,
            // found through its sourcetask; without main-plan tasks the pid is the parent's own
            // id.
            if (isExistMainMajor) {
                if (parent == null) {
                    newTaskObj.set("pid", "0");
                } else {
                    DynamicObject parentRelateTask = parent.getDynamicObject("relationtask");
                    if (parentRelateTask == null) {
                        newTaskObj.set("pid", parent.getPkValue().toString());
                    } else {
                        //主计划生成的任务
                        DynamicObject parentRelaTaskObj = BusinessDataServiceHelper.loadSingle(
                                parentRelateTask.getPkValue(),
                                MetaDataUtil.getEntityId(getAppId(), "task"));
                        // A second load of the relation task is needed because islatest and
                        // sourcetask are read from the full task record.
                        boolean isLatest = parentRelaTaskObj.getBoolean("islatest");
                        if (isLatest) {
                            //主计划任务的最新版本
                            newTaskObj.set("pid", parentRelateTask.getPkValue().toString());
                        } else {
                            //取最新主计划任务的id
                            DynamicObject sourceTask = parentRelaTaskObj.getDynamicObject("sourcetask");
                            QFilter latestTaskFilter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
                            QFilter islatestFilter = new QFilter("islatest", "=", "1");
                            DynamicObject latestTask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(),
                                    "task"), "id", new QFilter[]{latestTaskFilter, islatestFilter});
                            newTaskObj.set("pid", latestTask.getPkValue().toString());
                        }
                    }
                }
            } else {
                newTaskObj.set("pid", parent == null ? "0" : parent.getPkValue().toString());
            }
            // Rows are appended, so loop index i is also the grid row the styles below refer to.
            taskEntityCols.add(newTaskObj);
            //逾期天数样式
            CellStyle style = new CellStyle();
            style.setRow(i);
            style.setFieldKey("overduedays");
            // Overdue days above zero are shown in red; zero or negative days get a style with no
            // color.
            if (overDays.compareTo(BigDecimal.ZERO) > 0) {
                style.setForeColor("red");
            }
            styles.add(style);
            //任务名称背景色样式
            CellStyle style1 = new CellStyle();
            style1.setRow(i);
            style1.setFieldKey("taskname");
            String riskColor = taskObj.getString("riskcolor");
            // Yellow risk gives a yellow task-name background, red risk a red one, and any other
            // value none.
            if (RiskColorEnum.YELLOW.getValue().equals(riskColor)) {
                style1.setBackColor("yellow");
            } else if (RiskColorEnum.RED.getValue().equals(riskColor)) {
                style1.setBackColor("#FD6C6A");

            }
            styles.add(style1);
        }
        // The grid lock and color calls take an int array of row indexes.
        int[] taskIndexFromMainPlan = taskIndexFromMainPlans.stream().mapToInt(Integer::intValue).toArray();

        TreeEntryGrid grid = this.getView().getControl(KEY_TREEENTRYENTITY);
        // The tree is shown expanded, with cell styles applied and main-plan rows locked and
        // greyed.
        grid.setCollapse(false);
        grid.setCellStyle(styles);
        grid.setRowLock(true, taskIndexFromMainPlan);
        grid.setRowBackcolor("lightgrey", taskIndexFromMainPlan);
        // The grid cache, the entry cache and then the view are refreshed so the new rows appear
        // without a reload.
        grid.getModel().updateCache();
        grid.getModel().updateEntryCache(taskEntityCols);
        this.getModel().updateEntryCache(taskEntityCols);
        this.getView().updateView(KEY_TREEENTRYENTITY);
    }


}
