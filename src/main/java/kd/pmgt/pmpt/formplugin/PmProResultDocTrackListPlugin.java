/*
 * Drives a list form that tracks result documents of project tasks, plus a detail grid for the
 * task in the clicked row. Org and project, set by hand or from the form's open parameters, feed
 * the search, which filters the task bill list to the latest checked tasks with forced result
 * documents. Each list bind rebuilds those filters and then colours every result-name cell from
 * that task's progress reports. Row clicks fill the entry grid with newest and older report
 * attachments, and result-name links download uploaded files. State shared between calls lives in
 * the page cache (a one-shot feasibility flag, beFirst) and in the list's filter parameter, whose
 * "id" filter survives every rebuild.
 */
package kd.pmgt.pmpt.formplugin;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.pccs.placs.business.model.ProgressReportConstant;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.ProResultDocTrackListPlugin;
import kd.pmgt.pmbs.business.helper.ProjectHelper;

import pmgt.pmpt.business.PmPlanAchieveHelper;

/**
 * Form-level and list-level events use the same method names: beforeBindData and afterBindData
 * each exist twice, once taking EventObject for the form and once taking the Bind event types for
 * the bill list. The list-level overloads run only because registerListener adds this object to
 * the list.
 */
public class PmProResultDocTrackListPlugin extends ProResultDocTrackListPlugin implements ListRowClickListener, BeforeBindDataListener, AfterBindDataListener {
    /**
     * Control key of the task bill list, which every list lookup, filter and cell style goes
     * through.
     */
    private static final String BILLLISTID = "billlistap";
    /**
     * Operation key of the search, invoked by the user or programmatically from afterBindData, and
     * routed to doSearch by beforeDoOperation.
     */
    private static final String KEY_SEARCH = "search";
    /**
     * Operation key of the button that expands or collapses the query panel.
     */
    private static final String CODE_QUERYCLICK = "queryclick";
    /**
     * Field key of the result-name column, used both to dispatch hyperlink clicks and as the field
     * of every cell style.
     */
    private static final String COL_RESULTNAME = "resultname";
    /**
     * Page-cache key of a flag stored as "true"/"false"; Boolean.parseBoolean reads a missing
     * entry (null) as false, so no feasibility filter is the default.
     */
    private static final String FEAS_REPORT_SEARCH = "feas_report_search";
    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Calls the base registration first so listeners added by the parent plugin stay in place.
        super.registerListener(e);
        BasedataEdit project = this.getControl("project");
        //新增F7查看明细监听
        project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            // Looks up project approval bills whose pro is the project opened in F7 detail; when
            // at least one exists, the default detail view is cancelled and the project detail
            // form of the first bill opens instead; otherwise the default view proceeds.
            DynamicObject[] bills = BusinessDataServiceHelper.load("pmas_pro_approval", "id", new QFilter[]{new QFilter("pro", "=", beforeF7ViewDetailEvent.getPkId())});
            if (bills.length > 0) {
                beforeF7ViewDetailEvent.setCancel(true);
                this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(bills[0].getPkValue()));
            }
        });

        // Registers this object for row clicks and for before/after bind of the list, so
        // listRowClick, beforeBindData(BeforeBindDataEvent) and afterBindData(AfterBindDataEvent)
        // receive list events.
        BillList billlist = this.getControl(BILLLISTID);
        billlist.addListRowClickListener(this);
        billlist.addBeforeBindDataListener(this);
        billlist.addAfterBindDataListener(this);

        //hyperlink entrygrid
        EntryGrid entryGrid = this.getControl("entryentity");
        // Hyperlink clicks in the detail grid go to the same hyperLinkClick dispatcher as list
        // links, which handles the cgtemplatefile column.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        // When the project changes, the org is taken from the project's pmascreateorg; clearing
        // the project (null) returns early and leaves the org as it was.
        if (StringUtils.equals(key, "project")) {
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            if (project == null) {
                return;
            }
            this.getModel().setValue("org", project.getDynamicObject("pmascreateorg"));
            this.getModel().setValue("project", project);
        }
    }

    public void afterCreateNewData(EventObject e) {
        // Sets the toggle to its expanded state ("true" plus the collapse caption), which is the
        // state beforeDoOperation flips from; nothing happens when the form has no labelap
        // control.
        Label label = this.getControl("labelap");
        if (label != null) {
            label.setText(ResManager.loadKDString("收起查询条件", "PmProResultDocTrackListPlugin_0", "pmgt-pmpt-formplugin"));
            this.getModel().setValue("textfield", "true");
        }
    }


    public void listRowClick(ListRowClickEvent evt) {
        // The list primary key is a task id; with no current row the click is ignored and the
        // detail grid keeps its rows.
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        if (null == currentListSelectedRow) return;
        Object taskId = currentListSelectedRow.getPrimaryKeyValue();
        showDoc(taskId);
    }

    protected void showDoc(Object taskId) {
        // Shows the advanced panel that beforeBindData and doSearch hide, so the detail grid
        // appears only after a row is chosen.
        this.getView().setVisible(true, "advconap");
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, MetaDataUtil.getEntityId(this.getAppId(), "task"));
        // Tasks that share a sourcetask are iterations of the same task; the loaded task must have
        // a sourcetask, because its primary key builds the filter below.
        DynamicObject sourceTask = task.getDynamicObject("sourcetask");
        //获取最新迭代任务 start
        QFilter sourceFilter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
        // Loads only ids of every iteration, which become the "task in" filter.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id", new QFilter[]{sourceFilter});
        QFilter taskIn = new QFilter("task", "in", Arrays.stream(tasks).map(DataEntityBase::getPkValue).collect(Collectors.toList()));

        //获取最新迭代任务 end
        QFilter taskreportStatus = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter fininshed = new QFilter("percent", "=", 100);
        DynamicObject[] taskReports = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "taskreport"), "task,percent", new QFilter[]{taskIn, taskreportStatus, fininshed});
        if (taskReports.length > 0) {

        }
        // The reports used for the grid are narrowed to this exact task and checked status,
        // ignoring the other iterations.
        QFilter taskid = new QFilter("task", "=", task.getPkValue());
        QFilter[] filters = {taskid, taskreportStatus};


        // Sorting by modifytime desc matters: setAchievementAttach treats index 0 as the newest
        // report and all later ones as history.
        taskReports = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "taskreport"), ProgressReportConstant.AllProperty + "achieveentity.id,achieveentity.attachmentfield,achieveentity.resultname,achieveentity.desc,achieveentity.force,achieveentity.resultid,achieveentity.frequency,attachtype,templatefile", filters, "modifytime desc");
        //旧的成果文档
        DynamicObjectCollection taskDocEntry = task.getDynamicObjectCollection("taskresultdocentry");
        setAchievementAttach(taskDocEntry, taskReports);
        // The grid is refreshed explicitly after its rows are rebuilt in the model.
        this.getView().updateView("entryentity");
    }

    /**
     * Splits the reports by position: report 0 maps resultid to its entry, later reports map
     * resultid to a list of entries. Keys are compared with the doc entry primary key as a string.
     * Example: reports R1 (newest), R2, R3 each with an entry whose resultid is 5 give doc row 5
     * R1's attachments as newattachment and R2 plus R3 attachments, in that order, as
     * historyattachment. With no reports every row keeps both columns empty.
     */
    protected void setAchievementAttach(DynamicObjectCollection taskDocEntry, DynamicObject[] taskReports) {
        Map<String, DynamicObject> newMap = new HashMap<>();
        Map<String, List<DynamicObject>> oldMap = new HashMap<>();
        for (int i = 0; i < taskReports.length; i++) {
            DynamicObjectCollection huibaoEntrys = taskReports[i].getDynamicObjectCollection("achieveentity");
            if (i == 0) {
                for (DynamicObject entry : huibaoEntrys) {
                    // A resultid must be present, since it is turned into a string key; a
                    // duplicate resultid inside the newest report keeps the last entry.
                    Object rId = entry.get("resultid");
                    newMap.put(rId.toString(), entry);
                }
            } else {
                for (DynamicObject entry : huibaoEntrys) {
                    // Older reports can repeat a resultid, so entries are collected in report
                    // order instead of overwritten.
                    String resultId = entry.get("resultid").toString();
                    List<DynamicObject> resultIds = oldMap.get(resultId);
                    if (null != resultIds) {
                        resultIds.add(entry);
                    } else {
                        List<DynamicObject> list = new ArrayList<>();
                        list.add(entry);
                        oldMap.put(resultId, list);
                    }
                }
            }

        }
        // Clears the grid first so rows from a previously clicked task do not remain.
        getModel().deleteEntryData("entryentity");
        for (DynamicObject taskDoc : taskDocEntry) {
            int rowIndex = getModel().createNewEntryRow("entryentity");
            DynamicObject newEntry = getModel().getEntryRowEntity("entryentity", rowIndex);
            // Row values are written through the model by row index, while attachments are set
            // directly on the row entity fetched just above.
            setHistoryAchievement(taskDoc, rowIndex);
            if (null != newMap.get(taskDoc.getPkValue().toString())) {
                DynamicObject huibaoEntry = newMap.get(taskDoc.getPkValue().toString());
                newEntry.set("newattachment", huibaoEntry.getDynamicObjectCollection("attachmentfield"));
            }
            if (null != oldMap.get(taskDoc.getPkValue().toString())) {
                List<DynamicObject> huibaoentryS = oldMap.get(taskDoc.getPkValue().toString());
                // Combines attachments from all older reports into one collection, newest report
                // first.
                DynamicObjectCollection historyC = new DynamicObjectCollection();
                for (DynamicObject huibaoentry : huibaoentryS) {
                    historyC.addAll(huibaoentry.getDynamicObjectCollection("attachmentfield"));
                }
                newEntry.set("historyattachment", historyC);
            }
        }
    }

    protected void setHistoryAchievement(DynamicObject cg, int rowIndex) {
        // Copies name, attachment type and template file into the cg columns; cgattachtype is
        // later read by the template download.
        this.getModel().setValue("cgresultname", cg.get("resultname"), rowIndex);
        this.getModel().setValue("cgattachtype", cg.get("attachtype"), rowIndex);
        this.getModel().setValue("cgtemplatefile", cg.get("templatefile"), rowIndex);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Every form bind hides the advanced panel; showDoc shows it again on a row click.
        this.getView().setVisible(false, "advconap");
    }

    protected void beforeProjectF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        System.out.println();
    }

    public void afterBindData(EventObject e) {
        //编辑行（项目任务）编辑行的时候，页面需要回显项目+研发管理类型筛选当前行的项目，研发管理类型都确定
        Object orgIdparma = this.getView().getFormShowParameter().getCustomParam("orgId");
        Object planTypeId = this.getView().getFormShowParameter().getCustomParam("planTypeId");
        Object proId = this.getView().getFormShowParameter().getCustomParam("proId");
        Object sourceOpen = this.getView().getFormShowParameter().getCustomParam("source");
        String beFirst = this.getPageCache().get("beFirst");
        // With org, plan type and project all given, the list is limited to rows of published
        // master plans of that major type for the project.
        if (null != orgIdparma && null != planTypeId && null != proId) {
            this.getModel().setValue("org", orgIdparma);
            this.getModel().setValue("project", proId);
            BillList billList = this.getControl(BILLLISTID);
            List<QFilter> qFilters = new ArrayList<>();
            QFilter majortype = new QFilter("majortype", "=", planTypeId);
            QFilter planVersion = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
            QFilter proPlan = new QFilter("project", "=", proId);
            DynamicObject[] plans = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "masterplan"), "id,taskentity,taskentity.taskid", new QFilter[]{majortype, planVersion, proPlan});
            Set<Object> allTaskids = new HashSet<>();
            for (DynamicObject plan : plans) {
                DynamicObjectCollection taskentries = plan.getDynamicObjectCollection("taskentity");
                if (taskentries != null && taskentries.size() > 0) {
                    for (DynamicObject entry : taskentries) {
                        // Collects the primary keys of taskentity rows; an empty plan set gives an
                        // empty "in" filter.
                        Object id = entry.getPkValue();
                        allTaskids.add(id);
                    }
                }
            }
            // This "id" filter is the one that doSearch and the list beforeBindData copy into
            // their rebuilt filter lists, so it stays after later searches.
            QFilter projectFilter = new QFilter("id", "in", allTaskids);
            qFilters.add(projectFilter);

            billList.getFilterParameter().setQFilters(qFilters);
            billList.getFilterParameter().setOrderBy("majorname asc,name asc");

            billList.refreshData();
            this.getView().updateView("project");
            this.getView().updateView("org");

            // The search runs through beforeDoOperation and doSearch, which rebuild the filters
            // but keep the id filter set above.
            this.getView().invokeOperation(KEY_SEARCH);//执行查询操作
        } else if ("masterplan".equals(sourceOpen) && null != orgIdparma && null != proId && (beFirst == null || beFirst.equals("true"))) {
            this.getModel().setValue("org", orgIdparma);
            this.getModel().setValue("project", proId);
            this.getView().updateView("project");
            this.getView().updateView("org");
            this.getView().invokeOperation(KEY_SEARCH);//执行查询操作
            //会出现刚进去也设置值了，但是点关闭的时候，不能再设置值了
            this.getPageCache().put("beFirst", "false");
        }
        String entityId = this.getView().getParentView().getEntityId();
        // For these two parent forms, org and project come from the open parameters regardless of
        // the branches above, and the search runs with the feasibility filter.
        if (entityId.equals("pmfs_reportbill") || entityId.equals("pmfs_majorapproval")) {
            Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");
            proId = this.getView().getFormShowParameter().getCustomParam("proId");
            this.getModel().setValue("org", orgId);
            this.getModel().setValue("project", proId);
            this.getView().updateView("project");
            this.getView().updateView("org");
            // The flag must be set before the search is invoked. The list bind of the search resets
            // it to false, so the feasibility filter applies to this one search only.
            this.getPageCache().put(FEAS_REPORT_SEARCH, String.valueOf(Boolean.TRUE));//可研报告的特殊处理
            this.getView().invokeOperation(KEY_SEARCH);//执行查询操作
            this.getPageCache().put("pmFirst", "false");
        }

    }


    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The queryclick toggle and the search are handled here; any other operation key passes
        // through untouched.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        //展开收起按钮
        if (CODE_QUERYCLICK.equals(operateKey)) {
            String textField = (String) this.getModel().getValue("textfield");
            Label label = this.getControl("labelap");
            // Only the exact string "false" flips to expanded; any other value, including null,
            // switches to collapsed with the expand caption and "false".
            if (StringUtils.equals(textField, "false")) {
                label.setText(ResManager.loadKDString("收起查询条件", "PmProResultDocTrackListPlugin_0", "pmgt-pmpt-formplugin"));
                this.getModel().setValue("textfield", "true");
            } else {
                label.setText(ResManager.loadKDString("展开查询条件", "PmProResultDocTrackListPlugin_1", "pmgt-pmpt-formplugin"));
                this.getModel().setValue("textfield", "false");
            }
        } else if (KEY_SEARCH.equals(operateKey)) {
            this.doSearch(args);
        }
    }

    protected void doSearch(final BeforeDoOperationEventArgs args) {

        // Hides the detail panel because the task shown there may not be in the new result.
        this.getView().setVisible(false, "advconap");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        // Org is checked before project; a missing value shows a two-second tip and cancels the
        // operation, so the list is not refreshed.
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "PmProResultDocTrackListPlugin_2", "pmgt-pmpt-formplugin"), 2000);
            args.setCancel(true);
            return;
        }
        if (project == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "PmProResultDocTrackListPlugin_3", "pmgt-pmpt-formplugin"), 2000);
            args.setCancel(true);
            return;
        }
        BillList billList = this.getControl(BILLLISTID);
        List<QFilter> qFilters = new ArrayList<>();
        // The filters here must stay in step with the list beforeBindData, which builds the same
        // set on each bind.
        QFilter projectFilter = new QFilter("project.id", "=", project.getPkValue());
        qFilters.add(projectFilter);
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        qFilters.add(statusFilter);

        // Limits rows to the latest iteration of checked tasks whose relationtask is 0.
        QFilter latestTaskFilter = new QFilter("islatest", "=", "1").and("status", "=", StatusEnum.CHECKED.getValue()).and("relationtask", "=", 0);
        qFilters.add(latestTaskFilter);
        // The transaction-type filter comes from the base plugin.
        QFilter txTypeFilter = this.getTxTypeFilter();
        qFilters.add(txTypeFilter);

        // Only tasks having at least one result-document entry flagged as forced are listed.
        QFilter isForceFilter = new QFilter("taskresultdocentry.force", "=", DefaultEnum.YES.getValue());
        qFilters.add(isForceFilter);

        // The flag is read here but left set; the list bind reset keeps it active through exactly
        // this search.
        if (Boolean.parseBoolean(this.getPageCache().get(FEAS_REPORT_SEARCH))) {
            QFilter majorTypeFilter = new QFilter("majortype.number", "like", "%FEASIBILITYSTUDY_S").and("majortype.issysfield", "=", Boolean.TRUE);
            qFilters.add(majorTypeFilter);
        }
        // A plan's rows (the id filter set on open with planTypeId) are kept.
        billList.getFilterParameter().getQFilters().stream().filter(f -> "id".equals(f.getProperty())).forEach(qFilters::add);
        billList.getFilterParameter().setQFilters(qFilters);
        billList.getFilterParameter().setOrderBy("taskseq asc");

        billList.refreshData();
        //指定单元格样式
        this.configCellStyle();
    }

    protected void resultNameHyperLink(HyperLinkClickEvent args) {
        BillList taskBillList = this.getControl(BILLLISTID);
        ListSelectedRowCollection rows = taskBillList.getCurrentListAllRowCollection();

        // Finds the list row whose row key equals the clicked row index; when none matches,
        // nothing is done.
        Optional<ListSelectedRow> currentRow = rows
                .stream()
                .filter(row -> row.getRowKey() == args.getRowIndex())
                .findFirst();
        if (!currentRow.isPresent()) {
            return;
        }

        List<QFilter> filters = new ArrayList<>();
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        filters.add(statusFilter);

        Object taskid = currentRow.get().getPrimaryKeyValue();
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskid,
                MetaDataUtil.getEntityId(this.getAppId(), "task"));
        DynamicObject sourceTask = task.getDynamicObject("sourcetask");
        QFilter sourceFilter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
        // Loads every iteration sharing the task's sourcetask; their checked reports only choose
        // which tip to show when the clicked task has none.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(),
                "task"), "id,taskresultdocentry", new QFilter[]{sourceFilter});
        QFilter taskFilter = new QFilter("task", "in", Arrays.stream(tasks).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
        filters.add(taskFilter);
        DynamicObject[] allTaskReports = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(),
                "taskreport"),
                ProgressReportConstant.AllProperty + "achieveentity.id,achieveentity.attachmentfield,achieveentity.resultname," +
                        "achieveentity.desc,achieveentity.force,achieveentity.resultid,achieveentity.frequency,attachtype,templatefile",
                filters.toArray(new QFilter[filters.size()]),
                "modifytime desc");
        filters.clear();
        // The row's entry primary key is a result-document entry id, matched against resultid in
        // the report entries below.
        Object entryId = currentRow.get().getEntryPrimaryKeyValue();
        List<Long> docEntryIdList = new ArrayList<>(10);
        taskFilter = new QFilter("task", "=", taskid);
        filters.add(taskFilter);
        filters.add(statusFilter);
        DynamicObject[] taskReports = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(),
                "taskreport"),
                ProgressReportConstant.AllProperty + "achieveentity.id,achieveentity.attachmentfield,achieveentity.resultname," +
                        "achieveentity.desc,achieveentity.force,achieveentity.resultid,achieveentity.frequency,attachtype,templatefile",
                filters.toArray(new QFilter[filters.size()]),
                "modifytime desc");
        if (taskReports != null && taskReports.length != 0) {
            for (DynamicObject report : taskReports) {
                DynamicObjectCollection entries = report.getDynamicObjectCollection("achieveentity");
                if (!entries.isEmpty()) {
                    for (DynamicObject resultDoc : entries) {
                        if (entryId.toString().equals(resultDoc.getString("resultid"))) {
                            // Collects report entry ids across all reports, newest first; the
                            // primary key must be a Long for this cast.
                            docEntryIdList.add((Long) resultDoc.getPkValue());
                        }
                    }
                }
            }

            if (docEntryIdList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前任务暂未上传文档，下载失败。",
                        "PmProResultDocTrackListPlugin_6", "pmgt-pmpt-formplugin"), 2000);
            } else {
                List<String> results = new ArrayList<>();
                // Stops at the first doc entry that has uploads. Example: ids [11, 12], where 11
                // returns nothing and 12 returns ["901"], queries both and downloads only
                // attachments of 901.
                for (Long docEntryId : docEntryIdList) {
                    if (!results.isEmpty()) {
                        break;
                    }
                    // Uploaded documents are read from the cr route, and their base data ids are
                    // then looked up in the attachment table on the basedata route.
                    String sqlText = "SELECT FBASEDATAID FROM T_PMPT_UPLOADDOC WHERE FENTRYID = ?";
                    results = DB.query(new DBRoute("cr"), sqlText, new Object[]{docEntryId}, new ResultSetHandler<List<String>>() {
                        @Override
                        public List<String> handle(ResultSet rs) throws Exception {
                            List<String> result = new ArrayList<>(10);
                            while (rs.next()) {
                                result.add(rs.getString(1));
                            }
                            return result;
                        }
                    });
                }

                if (results == null || results.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前任务暂未上传文档，下载失败。",
                            "PmProResultDocTrackListPlugin_6", "pmgt-pmpt-formplugin"), 2000);
                } else {
                    for (String baseDataId : results) {
                        String sql = "SELECT FURL FROM T_BD_ATTACHMENT WHERE FID = ?";
                        // Each base data id must be numeric. An id with no attachment row (the
                        // attachment was deleted) is skipped, else only the first URL is downloaded.
                        List<String> files = DB.query(new DBRoute("basedata"), sql, new Object[]{Long.parseLong(baseDataId)}, new ResultSetHandler<List<String>>() {
                            @Override
                            public List<String> handle(ResultSet rs) throws Exception {
                                List<String> result = new ArrayList<>(10);
                                while (rs.next()) {
                                    result.add(rs.getString(1));
                                }
                                return result;
                            }
                        });
                        if (files.isEmpty()) {
                            continue;
                        }
                        // The stored URL is made a full attachment URL and session-encrypted
                        // before the view downloads it.
                        String attUrl = EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(files.get(0)));
                        this.getView().download(attUrl);
                    }
                }
            }
        } else if (allTaskReports != null && allTaskReports.length > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("任务已被调整，且最新任务暂时未进行汇报，如需下载成果文档，请点任务名称穿透至“任务查看”进行汇报。",
                    "PmProResultDocTrackListPlugin_11", "pmgt-pmpt-formplugin"), 2000);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务尚未开始汇报。",
                    "PmProResultDocTrackListPlugin_10", "pmgt-pmpt-formplugin"), 2000);
        }
    }

    protected void configCellStyle() {
        // Colours each list row's result-name cell: light green when a checked report of any
        // iteration reached 100 percent, light grey when there is no checked report or no uploaded
        // document was found, else no colour.
        BillList taskBillList = this.getControl(BILLLISTID);
        ListSelectedRowCollection rows = taskBillList.getCurrentListAllRowCollection();
        if (rows.isEmpty()) {
            return;
        }
        // The loop index is also the cell row, so colours follow the order of the current list
        // rows.
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            ListSelectedRow taskRow = rows.get(rowIndex);
            Object taskid = taskRow.getPrimaryKeyValue();
            //指定单元格样式
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(rowIndex);
            cellStyle.setFieldKey(COL_RESULTNAME);

            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskid,
                    MetaDataUtil.getEntityId(this.getAppId(), "task")
            );
            DynamicObject sourceTask = task.getDynamicObject("sourcetask");
            QFilter sourceFilter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
            DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(),
                    "task"), "id,taskresultdocentry", new QFilter[]{sourceFilter});
            List<String> entryIds = new ArrayList<>();
            // Result-document entry ids of all iterations are gathered as strings to match report
            // resultid values.
            for (DynamicObject dynamicObject : tasks) {
                for (DynamicObject object : dynamicObject.getDynamicObjectCollection("taskresultdocentry")) {
                    entryIds.add(String.valueOf(object.getPkValue()));
                }
            }

            List<Object> docEntryIdList = new ArrayList<>(10);

            List<QFilter> filters = new ArrayList<>(10);
            QFilter taskFilter = new QFilter("task", "in", Arrays.stream(tasks).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
            filters.add(taskFilter);
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            filters.add(statusFilter);

            DynamicObject[] taskReports = BusinessDataServiceHelper.load(
                    MetaDataUtil.getEntityId(this.getAppId(), "taskreport"),
                    ProgressReportConstant.AllProperty + "achieveentity.id,achieveentity.attachmentfield,achieveentity.resultname," +
                            "achieveentity.desc,achieveentity.force,achieveentity.resultid,achieveentity.frequency,attachtype,templatefile",
                    filters.toArray(new QFilter[filters.size()]),
                    "modifytime desc");

            if (taskReports != null && taskReports.length != 0) {
                for (DynamicObject report : taskReports) {
                    // percent must be present; compareTo treats 100 and 100.00 as equal, and the
                    // first such report ends the loop with green.
                    if (report.getBigDecimal("percent").compareTo(new BigDecimal("100")) == 0) {
                        cellStyle.setBackColor("lightgreen");
                        break;
                    }
                    DynamicObjectCollection entries = report.getDynamicObjectCollection("achieveentity");
                    if (!entries.isEmpty()) {
                        for (DynamicObject resultDoc : entries) {
                            // Takes at most one matching entry per report, but ids accumulate
                            // across reports, so an upload found in a newer report keeps later
                            // reports from turning the cell grey.
                            if (entryIds.contains(resultDoc.getString("resultid"))) {
                                docEntryIdList.add(resultDoc.getPkValue());
                                break;
                            }
                        }
                    }
                    List<String> results = new ArrayList<>();
                    if (!docEntryIdList.isEmpty()) {
                        SqlBuilder sqlBuilder = new SqlBuilder();
                        sqlBuilder.append("SELECT FBASEDATAID FROM T_PMPT_UPLOADDOC WHERE ");
                        sqlBuilder.appendIn("FENTRYID", docEntryIdList);
                        results = DB.query(new DBRoute("cr"), sqlBuilder, new ResultSetHandler<List<String>>() {
                            @Override
                            public List<String> handle(ResultSet rs) throws Exception {
                                List<String> result = new ArrayList<>(10);
                                while (rs.next()) {
                                    result.add(rs.getString(1));
                                }
                                return result;
                            }
                        });
                    }
                    // A later report can still overwrite this grey. Example: reports newest first
                    // [A at 60 percent with no upload, B at 100 percent] set grey at A and then
                    // green at B.
                    if (results.size() == 0) {
                        cellStyle.setBackColor("lightgrey");
                    }
                }
            } else {
                cellStyle.setBackColor("lightgrey");
            }
            List<CellStyle> cellStyles = new ArrayList<>();
            cellStyles.add(cellStyle);
            // Sets one style per call, once for each row.
            taskBillList.setCellStyle(cellStyles);
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();

        //点击查看成果文档
        if (COL_RESULTNAME.equals(fieldName)) {
            resultNameHyperLink(args);
        } else if ("name".equals(fieldName)) {
            BillList taskbilllist = this.getControl(BILLLISTID);
            // The task comes from the list's currently selected row, not from the clicked row
            // index; its key must be a Long.
            ListSelectedRow row = taskbilllist.getCurrentSelectedRowInfo();
            Long taskPk = (Long) row.getPrimaryKeyValue();
            if (taskPk != null) {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("formId", "pmpt_reporttaskview");
                paramMap.put("pkId", String.valueOf(taskPk));
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
                // Opens the report task view for that task in a new main tab.
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("任务不存在。", "PmProResultDocTrackListPlugin_8", "pmgt-pmpt-formplugin"), 2000);
            }
        } else if ("cgtemplatefile".equals(fieldName)) {
            //点击模板文件
            PmPlanAchieveHelper.downLoadTemplateFile(this.getView(), "entryentity", "cgattachtype");
        }
    }


    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        if (org == null || project == null) {
            return;
        }
        BillList billList = this.getControl(BILLLISTID);
        List<QFilter> qFilters = new ArrayList<>();
        QFilter projectFilter = new QFilter("project.id", "=", project.getPkValue());
        qFilters.add(projectFilter);
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        qFilters.add(statusFilter);

        QFilter latestTaskFilter = new QFilter("islatest", "=", "1").and("status", "=", StatusEnum.CHECKED.getValue()).and("relationtask", "=", 0);
        qFilters.add(latestTaskFilter);
        QFilter txTypeFilter = this.getTxTypeFilter();
        qFilters.add(txTypeFilter);

        QFilter isForceFilter = new QFilter("taskresultdocentry.force", "=", DefaultEnum.YES.getValue());
        qFilters.add(isForceFilter);


        // Consumes the one-shot feasibility flag: the list bind of the search applies the filter and
        // resets it.
        if (Boolean.parseBoolean(this.getPageCache().get(FEAS_REPORT_SEARCH))) {
            QFilter majorTypeFilter = new QFilter("majortype.number", "like", "%FEASIBILITYSTUDY_S").and("majortype.issysfield", "=", Boolean.TRUE);
            qFilters.add(majorTypeFilter);
            // Writing false here means a search started from a parent form applies the feasibility
            // filter on its first bind only.
            this.getPageCache().put(FEAS_REPORT_SEARCH, String.valueOf(Boolean.FALSE));
        }
        // A plan's rows (the id filter set on open with planTypeId) are kept.
        billList.getFilterParameter().getQFilters().stream().filter(f -> "id".equals(f.getProperty())).forEach(qFilters::add);
        // Replaces the filters and ordering in the same way as doSearch, so the list keeps them
        // when it binds for reasons other than a search.
        billList.getFilterParameter().setQFilters(qFilters);
        billList.getFilterParameter().setOrderBy("taskseq asc");
    }


    @Override
    public void afterBindData(AfterBindDataEvent afterBindDataEvent) {
        // Recolours the result-name cells after each list bind, because styles are set per row
        // index of the current rows.
        this.configCellStyle();
    }

}
