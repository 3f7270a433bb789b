/*
 * Limits the task-report list to tasks the current user may see, fills its filter panel, and
 * spreads a finished task's completion data to related tasks. firstSetFilters builds one OR
 * condition from department, personal, project-manager and permission rules. It rewrites the
 * "logical" and "riskcolor" panel items, loads the latest checked tasks that match, and replaces
 * the event's filters with a single id list. setFilter reruns that on every filter rebuild and
 * adds the transaction-type choice, whose column filterContainerInit appends as a non-entity
 * field. updateRelateTaskData copies completion data to every version of a task and to tasks
 * linked to them, then updates the project stage. Hyperlink clicks open report views, and the
 * "szgx" operation opens a user list.
 */
package kd.pmgt.pmpt.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListCache;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.model.ProgressReportConstant;
import kd.pccs.placs.common.enums.RiskColorEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.common.utils.permission.PermServiceHelper;
import kd.pccs.placs.formplugin.TaskReportListPlugin;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;

/**
 * 任务汇报列表界面插件
 */
public class PmTaskReportListPlugin extends TaskReportListPlugin {

    /**
     * Used only for info logs written while the project combo and the list filters are rebuilt.
     */
    private static final Log logger = LogFactory.getLog(PmTaskReportListPlugin.class);
    /**
     * Tells the base class how to reach the project's creating org from a task row: through the
     * project reference to its pmascreateorg id.
     */
    @Override
    protected String getProjectOrg(){
        return "project.pmascreateorg.id";
    }

    /**
     * Unlike getProjectOrg, this gives the bare field name on the project, without the "project."
     * prefix or ".id" suffix.
     */
    @Override
    protected String setProjectBizOrgFileName() {
        return "pmascreateorg";
    }

    /**
     * The userId parameter is not read here; the user passed to loadHasPermProjects comes from
     * RequestContext, while orgList is passed on as the org range to search.
     */
    @Override
    public  List<ComboItem> buildProComboItems(List<Long> orgList , String userId){
        IListView listView = (IListView)this.getView();
        String formId = listView.getBillFormId();
        String orgKey = ProjectPermFilterHelper.getOrgKey(formId);
        String orgFilterKey = ProjectPermFilterHelper.getOrgFilterKey(formId);
        boolean isTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();
        Map<String, Set<Long>> hasPermOrgMap = ProjectPermFilterHelper.getHasPermOrgMap(listView, orgKey, orgFilterKey);
        logger.info("[项目云项目权限日志]：开始重构项目过滤条件值，组织条件参数：{}", hasPermOrgMap);
        // Project ids the user may see: starts from the common project F7 filter and honours the
        // team-permission system switch read just above; the form id and app id scope the check to
        // this list.
        Set<Long> projectIdList = ProjectTeamPermissionHelper.loadHasPermProjects(
                ProjectF7FilterHelper.getProjectQFilter(), isTeamPerm, Boolean.TRUE,
                RequestContext.get().getCurrUserId(), orgList, getAppId(), formId);
        QFilter qFilter = new QFilter("id","in", projectIdList);
        // The combo lists only bd_project records whose id is in the permitted set;
        // filterContainerInit caches the item values under "projectitem".
        return BuildCommonFilterList.buildComboItem("bd_project",qFilter);
    }

    /**
     * 列表在初始化时用于设置列表过滤条件
     * @param e
     */
    @Override
    protected void firstSetFilters(SetFilterEvent e) {
        // 当前登录用户id
        long userId = Long.parseLong(RequestContext.get().getUserId());

        // 当前用户所在部门及其全部下级组织
        List<Long> chargeOrgList = UserServiceHelper.getUserDepartment(userId, Boolean.TRUE);
        // Collects each of the user's departments together with all of its subordinate orgs; when
        // one department sits under another, ids repeat, which does not change an "in" match.
        List<Long> chargeOrgIdList = new ArrayList<Long>(10);

        for (Long orgId : chargeOrgList) {
            List<Long> allSubordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(orgId,true);
            chargeOrgIdList.addAll(allSubordinateOrgs);
        }
        // Matches tasks whose responsible department or any cooperating department falls in the
        // collected org list.
        QFilter deptFilter = new QFilter("responsibledept","in",chargeOrgIdList).or("multicooperationdept.fbasedataid.id","in",chargeOrgIdList);
        // Matches tasks where the user is the responsible person, one of the cooperating persons,
        // or the sharer.
        QFilter personFilter = new QFilter("responsibleperson","=",userId).or("multicooperationperson.fbasedataid.id","=",userId).or("sharer","=",userId);

        //处理项目经理
        QFilter chargeFilter = new QFilter("member","=",userId).and("ischarge","=",true);
        // Team rows where the user is a member flagged ischarge give the projects the user
        // manages; only the project field is loaded.
        DynamicObject[] teamMembers = BusinessDataServiceHelper.load("pmas_nowteam","project", new QFilter[]{chargeFilter});
        List<Object> projectIds = new ArrayList<Object>();
        if(teamMembers!=null && teamMembers.length>0){
            for(DynamicObject teamMem:teamMembers){
                DynamicObject project = teamMem.getDynamicObject("project");
                if(project!=null){
                    projectIds.add(project.getPkValue());
                }
            }
        }
        QFilter chargeProsFilter = new QFilter("project","in",projectIds);

        // 加载当前用户有权限的项目
        List<Map<Long, String>> projectByProperMission = ProjectPermissionHelper.getProjectByProperMission(String.valueOf(userId));

        // 提取之前得到的有权限的项目ID
        List<Long> idList = projectByProperMission.stream()
                .flatMap(map -> map.keySet().stream())
                .collect(Collectors.toList());
        // getProjectByProperMission returns a list of maps whose keys are project ids; the flatMap
        // above merges all keys into idList.
        QFilter propermissionProjectFilter = new QFilter("project","in",idList);
        Set<Long> properMissionOrgList = ProjectPermissionHelper.getOrgListByProperMission(String.valueOf(userId));
        QFilter properMissionOrgFilter = new QFilter("responsibledept","in",properMissionOrgList);
        // The return value is not kept, so the code depends on or() extending deptFilter itself,
        // the same way the logicalQFilter.or calls below do; deptFilter then carries all five
        // visibility conditions.
        deptFilter.or(personFilter).or(chargeProsFilter).or(propermissionProjectFilter).or(properMissionOrgFilter);

        // Both stay null unless the incoming filters contain a "logical" item or a riskcolor item
        // that includes the no-colour choice; they are added to the list either way.
        QFilter logicalQFilter = null;
        QFilter colorQFilter = null;
        // step1 使用userId 重构 e里的filter
        List<QFilter> realFilterList = e.getQFilters();
        logger.info(String.format("<<<<<log>>>>> e.getQFilters(): %s", realFilterList));
        ListCache listCache = new ListCache(this.getPageCache());
        List<QFilter> cacheFilterList = listCache.getListViewFilterParameter().getQFilters();
        logger.info(String.format("<<<<<log>>>>> filterList: %s", cacheFilterList));
        // An explicit iterator is used so that replaced items can be removed from the event's own
        // filter list while scanning it.
        Iterator<QFilter> iterator = realFilterList.iterator();
        while (iterator.hasNext()) {
            QFilter filter1 = iterator.next();
            // The "logical" panel item is dropped from the list and rebuilt as conditions on the
            // current user, because its codes are not task fields.
            if (StringUtils.equalsIgnoreCase(filter1.getProperty(), "logical")) {
                iterator.remove();
                Object value = filter1.getValue();
                List<String> resTypeList = new ArrayList<>(10);
                // A multi-select item arrives as a List and a single choice as a plain value; both
                // become a list of strings.
                if (value instanceof List) {
                    for (Object obj : (List) value) {
                        resTypeList.add((String) obj);
                    }
                } else {
                    // 只有一个值
                    resTypeList.add((String) value);
                }
                // The seed id = 0 gives the OR chain a starting term; if no code is recognised,
                // the filter can only match id 0. Example: codes ["1","3"] give id=0 OR
                // responsibleperson=user OR sharer=user.
                logicalQFilter = new QFilter("id", "=", 0);
                for (String resType : resTypeList) {
                    switch (resType) {
                        case "1":
                            logicalQFilter.or("responsibleperson", "=", userId);
                            break;
                        case "2":
                            logicalQFilter.or("multicooperationperson.fbasedataid.id", "=", userId);
                            break;
                        case "3":
                            logicalQFilter.or("sharer", "=", userId);
                            break;
                        // Codes other than "1", "2" and "3" add nothing.
                        default:
                            break;
                    }
                }
            } else if (StringUtils.equalsIgnoreCase(filter1.getProperty(), "riskcolor")) {
                Object riskColor = filter1.getValue();
                List<String> colorList = new ArrayList<>(10);
                if (riskColor instanceof List) {
                    for (Object obj : (List) riskColor) {
                        colorList.add((String) obj);
                    }
                } else {
                    // 只有一个值
                    colorList.add((String) riskColor);
                }
                // Example: the user picks no-colour and red. The item is removed and colorList
                // becomes [red]. The new filter is riskcolor in [red] OR riskcolor not in [red,
                // yellow], so red rows appear along with any colour other than red or yellow.
                if (colorList.contains(RiskColorEnum.NOCOLOR.getValue())) {
                    iterator.remove();
                    // 移除无颜色标记后，剩余红色、绿色...，或者其他
                    colorList.remove(RiskColorEnum.NOCOLOR.getValue());
                    List<String> colors = new ArrayList<>();
                    colors.add(RiskColorEnum.RED.getValue());
                    colors.add(RiskColorEnum.YELLOW.getValue());
                    colorQFilter = new QFilter("riskcolor", "in", colorList)
                            .or(new QFilter("riskcolor", "not in", colors));
                }
            }
        }

        // 添加过滤条件
        realFilterList.add(deptFilter);
        realFilterList.add(logicalQFilter);
        realFilterList.add(colorQFilter);

        // 补充过滤条件，取最新版的任务
        QFilter latestTaskFilter = new QFilter("islatest", "=", "1")
                .and("status", "=", StatusEnum.CHECKED.getValue())
                .and("relationtask", "=", 0);
        realFilterList.add(latestTaskFilter);
        // Every collected filter, including the visibility OR, is applied here against pmpt_task;
        // filterLatestTask, from the base class, then fills taskList from the loaded rows.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(
                "pmpt_task",
                "belongplantype,plans,planid,tasksource,meettask",
                realFilterList.toArray(new QFilter[realFilterList.size()])
        );
        List<Object> taskList = new ArrayList<>();
        filterLatestTask(tasks, taskList);
        // The task ids picked above now stand for every earlier condition, so the single id filter
        // is all the list needs.
        QFilter taskFilter = new QFilter("id", "in", taskList);

        // 覆盖过滤条件
        e.getQFilters().clear();
        e.getQFilters().add(taskFilter);
    }

    /**
     * 列表在重构过滤条件时调用
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The full visibility query runs again on every filter rebuild, not only on first load.
        this.firstSetFilters(e);

        // Clears the event's main-org filter, so rows are limited only by the rules in
        // firstSetFilters.
        e.setMainOrgQFilter(null);

        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // The transaction-type column is built as a non-entity field, so its selected values are
        // read from the filter container's control map and turned into a query condition here.
        ControlFilter transactiontype = (ControlFilter)filterContainer.getContext().getControlFiltersMap().get("transactiontype");
        if(transactiontype != null){
            // Blank values are dropped and the remaining string ids are parsed to Long; a
            // non-numeric value would throw NumberFormatException.
            List<Long> typeIds = (List<Long>) transactiontype.getValue().stream().filter(StringUtils::isNotBlank).map(v -> Long.valueOf((String) v)).collect(Collectors.toList());
            // With nothing selected, no transaction-type condition is added.
            if(!typeIds.isEmpty()){
                QFilter filter = new QFilter("transactiontype.fbasedataid.id", "in", typeIds);
                e.getQFilters().add(filter);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 获取普通过滤项
        List<FilterColumn> list = args.getCommonFilterColumns();
        // 项目
        // 获取当前用户拥有项目的权限的组织
        List<Long> orgList = PermServiceHelper.getAllPermOrgsByOperate("15", RequestContext.get().getUserId(), this.getAppId(), ((ListView)this.getView()).getBillFormId(), "view");
        // 根据组织获取过滤项
        CommonFilterColumn projectColumn = (CommonFilterColumn)list.get(0);
        // The project column is assumed to be the first common column; its items are limited to
        // projects the user is permitted to see in orgList.
        List<ComboItem> proComboItems = buildProComboItems(orgList, RequestContext.get().getUserId());
        projectColumn.setComboItems(proComboItems);
        // The item values (project ids as strings) are cached as JSON under "projectitem" for
        // later use on this page.
        List<String> proItemIds = proComboItems.stream().map(ComboItem::getValue).collect(Collectors.toList());
        this.getPageCache().put("projectitem",JSON.toJSONString(proItemIds));
        // 专业类型
        CommonFilterColumn majorCFC = (CommonFilterColumn)list.get(5);
        // Index 5 is assumed to be the major-type column, so the column order set for the list
        // must keep it in that position.
        List<ComboItem> majorItems = buildMajorTypeCombo();
        majorCFC.setComboItems(majorItems);

        // 初始化配置的默认条件
        String beFirst = this.getPageCache().get("beFirst");
        // "beFirst" is absent on the first initialisation and is set to "false" at the end of this
        // block, so a caller-supplied project default is applied only once per page.
        if (beFirst == null || beFirst.equals("true")) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            FilterContainer filterContainer = this.getControl("filtercontainerap");
            // The second item of the filter container is taken to be the grid that holds the
            // common filter columns.
            FilterGridView filterGridView = (FilterGridView)filterContainer.getItems().get(1);
            int proIndex = -1;
            List<Control> items = filterGridView.getItems();
            for(int i = 0; i < items.size(); ++i) {
                CommonFilterColumn filterColumn = (CommonFilterColumn)items.get(i);
                // The project column may be bound to either the project name or its full name; the
                // first match wins.
                if (filterColumn.getFieldName().equals("project.name") || filterColumn.getFieldName().equals("project.fullname")) {
                    proIndex = i;
                    break;
                }
            }

            // The default is set only when the opener passed a "project" custom parameter and a
            // project column was found.
            if (null != customParams.get("project") && proIndex >= 0) {
                ((CommonFilterColumn)filterGridView.getItems().get(proIndex)).setDefaultValue(customParams.get("project").toString());
            }

            this.getPageCache().put("beFirst", "false");
        }
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // The transaction-type column is appended after the configured columns on each
        // initialisation.
        buildTransactionTypeFilterColumn(commonFilterColumns);
    }

    /**
     * Builds a multi-select filter column listing every enabled pmpt_transactiontype record.
     */
    protected void buildTransactionTypeFilterColumn(List<FilterColumn> commonFilterColumns) {
        CommonFilterColumn busiType = new CommonFilterColumn();
        busiType.setCaption(new LocaleString(ResManager.loadKDString("业务类型","PmTaskReportListPlugin_1","pmgt-pmpt-formplugin")));
        busiType.setFieldName("transactiontype");
        busiType.setMustInput(false);
        // A non-entity column is not turned into a query by itself; setFilter reads its values and
        // builds the condition.
        busiType.setEntityField(false);
        busiType.setMulti(true);

        List<ComboItem> busiTypeComItems = new ArrayList<>(10);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] transactiontypes = BusinessDataServiceHelper.load("pmpt_transactiontype", "id,name", new QFilter[]{enableFilter});
        for(DynamicObject transactiontype:transactiontypes){
            ComboItem item = new ComboItem();
            // The primary key serves as both id and value, which is why setFilter can parse each
            // selected value to Long.
            item.setId(String.valueOf(transactiontype.getPkValue()));
            item.setValue(String.valueOf(transactiontype.getPkValue()));
            item.setCaption(new LocaleString(transactiontype.getString("name")));
            busiTypeComItems.add(item);
        }
        busiType.setComboItems(busiTypeComItems);
        commonFilterColumns.add(busiType);
    }

    /**
     * Finds the root task: a task's sourcetask if set, otherwise the task itself. Example: version
     * T2 with sourcetask T1 loads T1 plus every task whose sourcetask is T1.
     */
    @Override
    protected void updateRelateTaskData(final DynamicObject task) {
        // 查出同源的各版本任务及其关联任务，将完成信息同步到这些任务
        DynamicObject sourceTask = task.getDynamicObject("sourcetask");
        Object sourceTaskId;
        if (sourceTask == null) {
            sourceTaskId = task.getPkValue();
        } else {
            sourceTaskId = sourceTask.getPkValue();
        }
        QFilter taskFilter = new QFilter("sourcetask", "=", sourceTaskId).or(new QFilter("id", "=", sourceTaskId));
        // Loaded with a wide property set; status is needed for the check below, and the
        // completion fields are overwritten before saving.
        String properties = "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, longnumber, level, fullname, isleaf, parent, controllevel, majortype, tasktype, achievementnode, pretask, logical, relativeduration, absoluteduration, planstarttime, planendtime, aimfinishtime, comptimedeviation, responsibleperson, responsibledept, cooperationperson, cooperationdept, comment, realendtime, resultdoc, prechangetask, version, realtimedeviation, belongplantype, sourcetask, completionstatus, percent, sharer, project, relationtask, islatest, taskseq, planid, riskcolor, responsiblepost, associatepost, templatetask, tasksource, expecttime, multicooperationperson, multicooperationdept, completedescription, billstatus, contentrequirements, auditdate, billno, auditor, assigner, transactiontype, meettask, meetassigncount, creatororg, mainorgofuser, projectstatus";
        DynamicObject[] allTaskOfPlan = BusinessDataServiceHelper.load("pmpt_task", properties, new QFilter[]{taskFilter});
        Set<Object> taskIdSet = Arrays.stream(allTaskOfPlan).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // Tasks whose relationtask points at any version found above also receive the completion
        // data.
        QFilter relationFilter = new QFilter("relationtask", "in", taskIdSet);
        DynamicObject[] relationTasks = BusinessDataServiceHelper.load("pmpt_task", properties, new QFilter[]{relationFilter});
        Date realEndTime = task.getDate("realendtime");
        // Versions already CHECKED keep their own values; every other version gets the reported
        // end time, 100 percent and the completion status and description. All versions are saved
        // afterwards.
        for (DynamicObject taskOfSomeVer : allTaskOfPlan) {
            String status = taskOfSomeVer.getString("status");
            if (!status.equalsIgnoreCase(StatusEnum.CHECKED.getValue())) {
                taskOfSomeVer.set("realendtime", realEndTime);
                taskOfSomeVer.set("percent", 100);
                taskOfSomeVer.set("completionstatus", task.get("completionstatus"));
                taskOfSomeVer.set("completedescription", task.get("completedescription"));
            }
        }
        SaveServiceHelper.save(allTaskOfPlan);
        // Related tasks are updated without any status check.
        for (DynamicObject relationTask : relationTasks) {
            relationTask.set("realendtime", realEndTime);
            relationTask.set("percent", 100);
            relationTask.set("completionstatus", task.get("completionstatus"));
            relationTask.set("completedescription", task.get("completedescription"));
        }
        SaveServiceHelper.save(relationTasks);

        // After the tasks are saved, the project stage and then the project's WBS progress are
        // updated from the same task.
        updateProjectStage(task);
        // 更新项目WBS进度
        final DynamicObject project = task.getDynamicObject("project");
        StageStatusHelper.updateWbsSchedule(project, task.getDynamicObject("projectstatus"));
    }

    /**
     * 更新项目阶段状态完成进度
     * @param task 任务汇报中更改保存后的任务对象
     */
    protected void updateProjectStage(final DynamicObject task) {
        // When the task is linked to a project stage, the stage's statuspercent takes the task's
        // percent and is saved.
        DynamicObject projectStatus = task.getDynamicObject("projectstatus");
        //项目阶段不为空，将事件完成状态同步到项目阶段
        if (projectStatus != null) {
            projectStatus.set("statuspercent", task.getBigDecimal("percent"));
            SaveServiceHelper.update(projectStatus);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        ListView view = (ListView)this.getView();
        Object focusRowPkId = view.getFocusRowPkId();
        Map<String, Object> map = new HashMap<>(); //创建Map用于存储参数

        // Clicking the percent cell opens the most relevant audited report for the row's task in
        // view mode.
        if (StringUtils.equalsIgnoreCase(fieldName, "percent")) {
            // 查询有没有汇报记录
            QFilter taskid = new QFilter("task", "=", focusRowPkId);
            QFilter taskreportStatus = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter[] filters = {taskid, taskreportStatus};
            // Sorted by modifytime descending, so element 0 is the most recently modified audited
            // report of this task.
            DynamicObject[] taskReportObjs = BusinessDataServiceHelper.load(
                    MetaDataUtil.getEntityId(getAppId(),"taskreport"), ProgressReportConstant.AllProperty, filters, "modifytime" + " desc");
            // With no report on the task itself, the search moves to other checked tasks that
            // share its sourcetask. It stops with a message when percent is 0, when there is no
            // source task, or when nothing is found.
            if(null == taskReportObjs || taskReportObjs.length == 0){
                DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(focusRowPkId, "pmpt_task");
                int percent = taskObj.getInt("percent");
                if(percent == 0){
                    this.getView().showMessage(ResManager.loadKDStringExt("任务暂无汇报记录。", "PmTaskReportListPlugin_3", "pmgt-pmpt-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                DynamicObject sourceTask = taskObj.getDynamicObject("sourcetask");
                if(sourceTask == null){
                    this.getView().showMessage(ResManager.loadKDStringExt("任务暂无汇报记录。", "PmTaskReportListPlugin_3", "pmgt-pmpt-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                QFilter sameSourceTaskFilter = new QFilter("sourcetask", "=",Long.parseLong(sourceTask.getPkValue().toString()));
                QFilter taskStatus = new QFilter("status", "=",StatusEnum.CHECKED.getValue());
                // An empty field list is enough here, since only the primary keys are read.
                DynamicObject[] sameSourceTasks = BusinessDataServiceHelper.load("pmpt_task", "", new QFilter[]{sameSourceTaskFilter,taskStatus});
                if(sameSourceTasks == null || sameSourceTasks.length == 0){
                    this.getView().showMessage(ResManager.loadKDStringExt("任务暂无汇报记录。", "PmTaskReportListPlugin_3", "pmgt-pmpt-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                List<Long> taskIds = new ArrayList<>(sameSourceTasks.length);
                for(DynamicObject task:sameSourceTasks){
                    taskIds.add(Long.parseLong(task.getPkValue().toString()));
                }
                taskid = new QFilter("task", "in", taskIds);
                taskReportObjs = BusinessDataServiceHelper.load(
                        MetaDataUtil.getEntityId(getAppId(),"taskreport"), ProgressReportConstant.AllProperty, new QFilter[]{taskid,taskreportStatus}, "auditdate" + " desc",1);
                if(null == taskReportObjs || taskReportObjs.length == 0){
                    this.getView().showMessage(ResManager.loadKDStringExt("任务暂无汇报记录。", "PmTaskReportListPlugin_3", "pmgt-pmpt-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

            // The report form opens in view mode on a new main tab; taskId and viewPercent both
            // carry the focused row's key.
            map.put("formId", MetaDataUtil.getEntityId(getAppId(),"taskreport")); // 表名
            map.put("pkId", taskReportObjs[0].getPkValue().toString()); //汇报单id
            map.put("taskId", focusRowPkId);
            map.put("viewPercent", focusRowPkId);
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map); // 创建表单展示参数
            parameter.setAppId(getAppId());
            parameter.setStatus(OperationStatus.VIEW); //设置界面为查看状态
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); //以新标签页的形式显示界面
            this.getView().showForm(parameter); //显示界面
            // Cancelling stops the list's default hyperlink handling once the custom form is
            // shown.
            args.setCancel(true);
        }
        // Clicking the meeting-assignment count opens the task view for the row with the
        // "meetresolution" tab active.
        if (StringUtils.equalsIgnoreCase(fieldName, "meetassigncount")) {
            map.put("formId", MetaDataUtil.getEntityId(getAppId(),"reporttaskview"));
            map.put("pkId", focusRowPkId.toString());
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map); // 创建表单展示参数
            parameter.setAppId(getAppId());
            parameter.setStatus(OperationStatus.VIEW); //设置界面为查看状态
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); //以新标签页的形式显示界面
            parameter.setCustomParam("activedTab","meetresolution");
            this.getView().showForm(parameter); //显示界面
            args.setCancel(true);
        }
    }

    /**
     * 页面按钮
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Base-class handling runs first for every operation.
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // The "szgx" operation opens a bos_user selection list.
        if("szgx".equals(operateKey)){
            ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_user", false, 3, true);
            List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
            // Users are limited to those whose department entry lies in the current user's org
            // ranges; an empty range list leaves the list unfiltered.
            List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(RequestContext.get().getCurrUserId());
            if (userOrgRanges.size() > 0) {
                qFilters.add(new QFilter("entryentity.dpt.id", "in", userOrgRanges));
            }
            this.getView().showForm(parameter);
        }
    }
}
