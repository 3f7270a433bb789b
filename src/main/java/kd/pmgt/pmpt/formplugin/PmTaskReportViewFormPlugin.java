/*
 * Backs a read-mostly task detail form. Each tab's entry grid is filled from database queries when
 * the tab is selected, and the meeting-resolution and associated-task tabs load only once per page
 * through page-cache flags. The report-record tab loads the task's reports newest first and reuses
 * the same array to build the achievement grid, where the newest report supplies current
 * attachments and older ones supply history. Row clicks and hyperlinks reload result documents,
 * open related forms or download files. The task-report operation is intercepted to check workflow
 * state and the user's role, then opens a report bill for editing or creation.
 */
package kd.pmgt.pmpt.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.pccs.placs.business.model.ProgressReportConstant;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.common.enums.PersonTypeEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

import pmgt.pmpt.business.PmPlanAchieveHelper;

/**
 * 任务详情页面插件
 *
 */
public class PmTaskReportViewFormPlugin extends AbstractPmptBillPlugin implements TabSelectListener,
        HyperLinkClickListener, RowClickEventListener {
    private static final String BILLLISTID = "billlistap";
    /**
     * Operation key that beforeDoOperation routes to doTaskReport.
     */
    private static final String TASKREPORT = "taskreport";

    /**
     * Written under the "person" custom parameter by doTaskReport when the current user is the
     * task's responsible person or sharer.
     */
    public static final int RESPONORSHARE_PEERSONTYPE= 1;
    /**
     * Written under the "person" custom parameter by doTaskReport when the current user is among
     * the task's cooperation persons.
     */
    public static final int COOPERATE_PERSONTYPE = 2;

    /**
     * Registers this plugin as the row-click listener of the report grid and the hyperlink
     * listener of four grids (report, associated task, reference document and result document),
     * plus the tab-select listener of "tabap".
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("reportentryentity");
        entryGrid.addRowClickListener(this);
        entryGrid.addHyperClickListener(this);


        Tab tab = getControl("tabap");
        tab.addTabSelectListener(this);

        EntryGrid associalEntryGrid = getControl("associalentryentity");
        associalEntryGrid.addHyperClickListener(this);

        EntryGrid fileGrid = getView().getControl("taskreferdocentry");
        fileGrid.addHyperClickListener(this);

        EntryGrid taskResultGrid = this.getView().getControl("taskresultdocentry");
        taskResultGrid.addHyperClickListener(this);
    }

    /**
     * Reacts only to clicks on the report-record grid; other grids that route row clicks here are
     * ignored.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();

        if(StringUtils.equals("reportentryentity", entryGrid.getKey())) {
            // 报告记录页签
            int rowIndex = evt.getRow();

            // 加载成果文档
            doloadResultDoc(rowIndex);
        }
    }

    /**
     * Rebuilds the result-document grid from the single report in the clicked report row. It
     * reloads that row's task to get its result entries, then passes a one-element report array.
     * That report becomes the "latest" one and the history attachment map stays empty.
     */
    protected void doloadResultDoc(int rowIndex) {
        // The range rowIndex to rowIndex + 1 selects exactly the clicked row, so element 0 is that
        // row.
        DynamicObject[] reportentryentities = this.getModel().getEntryEntity("reportentryentity", rowIndex, rowIndex + 1);
        DynamicObject reportentryentity = reportentryentities[0];
        // Both ids are parsed with Long.valueOf below, so these fields must hold numeric text for
        // the loads to succeed.
        String reportId = (String) reportentryentity.get("taskreport");
        String taskId = (String) reportentryentity.get("historytask");

        DynamicObject task = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskId),
                MetaDataUtil.getEntityId(getAppId(), "task"));

        DynamicObject taskReport = BusinessDataServiceHelper.loadSingle(Long.valueOf(reportId),
                MetaDataUtil.getEntityId(getAppId(), "taskreport"));

        // The result entries come from the row's own task, which for a grey history row is the
        // older task version rather than the form's task.
        DynamicObjectCollection taskDocEntry = task.getDynamicObjectCollection("taskresultdocentry");
        setAchievementAttachments(taskDocEntry, new DynamicObject[]{taskReport});
        this.getView().updateView("taskresultdocentry");
    }

    /**
     * Dispatches on the clicked field name. A task link opens a task view, a report date opens the
     * report bill, a reference document downloads files and a template link downloads the
     * template.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        int rowIndex = event.getRowIndex();
        if (StringUtils.equals("gltaskname", fieldName)) {
            Map<String, Object> paramMap = new HashMap<>();
            // Rows whose task field is empty are ignored, so nothing opens.
            DynamicObject task = (DynamicObject) getModel().getValue("gltaskname", rowIndex);
            if (task != null) {
                paramMap.put("formId", MetaDataUtil.getEntityId(getAppId(),"reporttaskview"));
                paramMap.put("pkId", String.valueOf(task.getPkValue()));
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
                showParameter.setAppId(getAppId());
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        } else if (StringUtils.equals("resultdate", fieldName)) {
            Object taskreportId = getModel().getValue("taskreport", rowIndex);
            Object taskId = getModel().getValue("historytask", rowIndex);
            String status = (String) getModel().getValue("resultstatus", rowIndex);
            HashMap<String, Object> map = new HashMap<>();
            map.put("formId", MetaDataUtil.getEntityId(getAppId(),"taskreport"));
            map.put("pkId", taskreportId);
            map.put("taskId", taskId);
            // "taskId" and "hyper" both carry the row's task id into the opened report form.
            map.put("hyper", taskId);

            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.setAppId(getAppId());
            // 已审核单据，查看；未审核单据，编辑
            if (!StatusEnum.CHECKED.getValue().equalsIgnoreCase(status)) {
                String userId = RequestContext.get().getUserId();
                QFilter taskreportFilter = new QFilter("id", "=", Long.parseLong(taskreportId.toString()));
                QFilter[] filters = {taskreportFilter};
                DynamicObject[] taskReportObjs = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(),
                        "taskreport"), ProgressReportConstant.AllProperty, filters);
                // A report that no longer exists gets the same refusal message, and no form opens.
                if(null == taskReportObjs || taskReportObjs.length <= 0) {
                    this.getView().showMessage(ResManager.loadKDStringExt("只有任务的责任人、协办人、共享人，才能汇报该任务。", "PmTaskReportViewFormPlugin_3",
                            "pmgt-pmpt-formplugin", new Object[0]));
                    return;
                }
                DynamicObject modifier = taskReportObjs[0].getDynamicObject("modifier");
                // Editing is allowed only when the current user id equals the report modifier's
                // id; every other user gets the message and nothing opens.
                if (!StringUtils.equals(userId, modifier.getString("id"))) {
                    this.getView().showMessage(ResManager.loadKDStringExt("只有任务的责任人、协办人、共享人，才能汇报该任务。", "PmTaskReportViewFormPlugin_3",
                            "pmgt-pmpt-formplugin", new Object[0]));
                    return;
                }
                showParameter.setStatus(OperationStatus.EDIT);
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
            }
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else if(StringUtils.equals("referdocname", fieldName)) {
            // 参考文档点击链接下载
            DynamicObject taskref = this.getModel().getEntryRowEntity("taskreferdocentry", event.getRowIndex());
            DynamicObjectCollection taskDoc = taskref.getDynamicObjectCollection("attachment");
            for(DynamicObject referDoc : taskDoc) {
                // Takes the object at property index 1 of each link row; rows without that object
                // or without a url are skipped instead of failing.
                DynamicObject attachment = referDoc.getDynamicObject(1);
                if(null == attachment || null == attachment.get("url")) {
                    continue;
                }
                this.getView().download(attachment.get("url").toString());
            }
        } else if("templatefile".equals(fieldName)) {
            // Template download is delegated, passing the result-document grid key and its
            // attachment-type field.
            PmPlanAchieveHelper.downLoadTemplateFile(this.getView(), "taskresultdocentry", "attachtype");
        }
    }

    /**
     * Routes each tab to its loader. Unknown tab keys do nothing.
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        String key = event.getTabKey();
        // The form's data entity is the current task, and every loader filters on its primary key.
        DynamicObject task = this.getModel().getDataEntity();
        if (StringUtils.equals(key, "tasktab")) {
            // 任务详情
            taskDetailTab();
        } else if (StringUtils.equals(key, "reporttab")) {
            // 报告记录
            reportRecordTab(task);
        } else if (StringUtils.equals(key, "abouttask")) {
            // 关联任务
            associalTaskTab(task);
        } else if (StringUtils.equals(key, "transfertab")) {
            // 责任变更记录
            transferTaskTab(task);
        } else if (StringUtils.equals(key, "meetresolution")){
            meetresolutionTab(task);
        }
    }

    /**
     * Lists checked tasks whose "meettask" points to this task. A page-cache flag limits the load
     * to the first time the tab is selected on this page.
     */
    protected void meetresolutionTab(DynamicObject task) {
        String isInitresolutionTab = this.getPageCache().get("meetresolutionTab");
        if(StringUtils.equals(isInitresolutionTab, "true")) {
            // 已加载过会议决议，不需要重复加载
            return;
        }

        // Only tasks that reference this task through "meettask" and have the checked status are
        // listed.
        QFilter taskId = new QFilter("meettask", "=", task.getPkValue());
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        QFilter[] filters = {taskId, statusFilter};
        DynamicObject[] meetingTasks =
                BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
                        "assigner,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,longnumber,level,fullname,"
                                + "isleaf, parent, controllevel, majortype, tasktype, achievementnode, pretask, logical, relativeduration, "
                                + "absoluteduration, planstarttime, planendtime, aimfinishtime, comptimedeviation, responsibleperson, responsibledept, "
                                + "cooperationperson, cooperationdept, comment, realendtime, resultdoc, prechangetask, version, realtimedeviation, "
                                + "belongplantype, sourcetask, completionstatus, percent, sharer, project, relationtask, islatest, taskseq, "
                                + "planid, riskcolor, responsiblepost, associatepost, templatetask, tasksource, expecttime, "
                                + "multicooperationperson, multicooperationdept, completedescription,taskresultdocentry,billstatus,meettask,attachtype,templatefile",
                        filters);
        DynamicObjectCollection meetingEntity = this.getModel().getEntryEntity("meetingentity");
        // The entry is cleared before refilling, so repeated loads cannot duplicate rows.
        meetingEntity.clear();
        for(DynamicObject meetingTask : meetingTasks) {
            DynamicObject newRow = meetingEntity.addNew();
            newRow.set("meettask", meetingTask);
        }

        // The cache and view are refreshed only when at least one row was added; with no matches
        // the grid is left as displayed.
        if(meetingEntity.size() > 0) {
            this.getModel().updateEntryCache(meetingEntity);
            this.getView().updateView("meetingentity");
        }

        // The flag is set even when no rows were found, so an empty result is not queried again on
        // this page.
        this.getPageCache().put("meetresolutionTab", "true");
    }

    /**
     * Fills the duty-change and cooperation-change grids from checked transfer bills of this task.
     * Unlike the cached tabs, both queries run again each time the tab is selected.
     */
    protected void transferTaskTab(DynamicObject task) {
        // 1.加载与当前最新任务关联的责任变更单记录
        QFilter taskId = new QFilter("task", "=", task.getPkValue());
        QFilter dstatus = new QFilter("dstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter[] filters = {taskId, dstatus};
        DynamicObject[] dutys =
                BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "dutytransfer"),
                        "transferdate, presponsibleperson, aresponsibleperson, aresponsibledept, transferperson, remark, "
                                + "dstatus, islatestd",
                        filters);
        DynamicObjectCollection dutyRecords = this.getModel().getEntryEntity("dutyentity");
        dutyRecords.clear();
        for(DynamicObject duty : dutys) {
            // Rows are built as new objects of the entry's own type, copying fields one by one,
            // because the transfer bill uses a different entity type.
            DynamicObject dutyRecord = new DynamicObject(dutyRecords.getDynamicObjectType());
            dutyRecord.set("transferdate", duty.get("transferdate"));
            dutyRecord.set("presponsibleperson", duty.get("presponsibleperson"));
            dutyRecord.set("aresponsibleperson", duty.get("aresponsibleperson"));
            dutyRecord.set("aresponsibledept", duty.get("aresponsibledept"));
            dutyRecord.set("transferperson",
                    duty.get("transferperson"));
            dutyRecord.set("remark", duty.get("remark"));
            dutyRecords.add(dutyRecord);
        }
        // The duty grid is refreshed unconditionally, so an empty result also clears the display.
        this.getModel().updateEntryCache(dutyRecords);
        this.getView().updateView("dutyentity");
        // 2.加载与当前最新任务关联的协办变更单记录
        QFilter ataskId = new QFilter("atask", "=", task.getPkValue());
        QFilter astatus = new QFilter("astatus", "=", StatusEnum.CHECKED.getValue());
        QFilter[] afilters = {ataskId, astatus};
        DynamicObject[] assists =
                BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "assisttransfer"),
                        "atransferdate, pmulticooperationperson, amulticooperationperson, amulticooperationdept, "
                                + "atransferperson, aremark, astatus, islatesta",
                        afilters);
        DynamicObjectCollection assistRecords = this.getModel().getEntryEntity("assistentity");
        assistRecords.clear();
        DynamicObject assistRecord = null;
        for(DynamicObject assist : assists) {
            assistRecord = new DynamicObject(assistRecords.getDynamicObjectType());
            assistRecord.set("atransferdate",
                    assist.get("atransferdate"));
            // The person and department fields are multi-valued, so their collections are copied
            // instead of single values.
            assistRecord.set("pmulticooperationperson",
                    assist.getDynamicObjectCollection("pmulticooperationperson"));
            assistRecord.set("amulticooperationperson",
                    assist.getDynamicObjectCollection("amulticooperationperson"));
            assistRecord.set("amulticooperationdept",
                    assist.getDynamicObjectCollection("amulticooperationdept"));
            assistRecord.set("atransferperson",
                    assist.get("atransferperson"));
            assistRecord.set("aremark", assist.get("aremark"));
            assistRecords.add(assistRecord);
        }
        // Unlike the duty grid, the cooperation grid is refreshed only when rows exist.
        if(assistRecords.size() > 0) {
            this.getModel().updateEntryCache(assistRecords);
            this.getView().updateView("assistentity");
        }
    }

    /**
     * Fills the associated-task grid once per page, tagging each row in "glrefer": "1" for the
     * predecessor, "2" for successors and "3" for decomposition tasks. The predecessor and
     * successor rows also carry their dependency logic in "gldjgx".
     */
    protected void associalTaskTab(DynamicObject task) {
        String isInitReferTaskTab = this.getPageCache().get("refertaskTab");
        if(StringUtils.equals(isInitReferTaskTab, "true")) {
            // 已加载过
            return;
        }
        // 删除关联实体中的数据
        this.getModel().deleteEntryData("associalentryentity");
        // 关联任务-添加前置任务
        DynamicObject preTask = task.getDynamicObject("pretask");
        DynamicObjectCollection entries = this.getModel().getEntryEntity("associalentryentity");
        // The predecessor row copies this task's own "logical" value, because the dependency is
        // stored on the dependent task.
        if (preTask != null) {
            DynamicObject entry = entries.addNew();
            entry.set("gltaskname", preTask);
            entry.set("glrefer", "1");
            entry.set("gldjgx", task.getString("logical"));
        }

        // 添加后置任务
        QFilter relateTaskFilter = new QFilter("relationtask", "=", 0);
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        QFilter preTaskFilter = new QFilter("pretask", "=", Long.valueOf(task.getPkValue().toString()));
        DynamicObject[] afterTaskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
                "id,name,pretask,logical", new QFilter[]{preTaskFilter, relateTaskFilter, statusFilter});
        for (DynamicObject afterTask : afterTaskArr) {
            DynamicObject entry = entries.addNew();
            entry.set("gltaskname", afterTask);
            entry.set("glrefer", "2");
            entry.set("gldjgx", afterTask.getString("logical"));
        }

        // 添加分解任务
        relateTaskFilter = new QFilter("relationtask", "=", task.getPkValue());
        DynamicObject[] relateTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
                "id",
                new QFilter[]{relateTaskFilter, statusFilter});
        Set<Object> relateTaskIdSet =
                Arrays.stream(relateTasks).map(dynObj -> dynObj.getPkValue()).collect(Collectors.toSet());
        // The second query runs only when the first step found tasks, so an "in" filter with no
        // ids is never built.
        if(relateTaskIdSet != null && !relateTaskIdSet.isEmpty()) {
            QFilter parentFilter = new QFilter("parent", "in", relateTaskIdSet);
            QFilter taskSourceFilter = new QFilter("tasksource.number",
                    "=", "DECOMPOSITIONTASK_S");
            DynamicObject[] decomposeTaskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
                    "id,name", new QFilter[]{parentFilter, taskSourceFilter, statusFilter});
            for(DynamicObject decomposeTask : decomposeTaskArr) {
                DynamicObject entry = entries.addNew();
                entry.set("gltaskname", decomposeTask);
                entry.set("glrefer", "3");
            }
        }
        // Cache and view are refreshed even with no rows, because deleteEntryData already emptied
        // the grid.
        this.getModel().updateEntryCache(entries);
        this.getView().updateView("associalentryentity");

        this.getPageCache().put("refertaskTab", "true");
    }

    /**
     * When the task is linked to another task through "relationtask", the linked task's reports
     * are shown instead. The query also pulls achievement entries and sorts by modify time
     * descending.
     */
    protected void reportRecordTab(DynamicObject task) {

        QFilter taskid = new QFilter("task", "=", task.getPkValue());
        DynamicObject relationTask = task.getDynamicObject("relationtask");
        if(relationTask != null) {
            taskid = new QFilter("task", "=", relationTask.getPkValue());
        }
        QFilter[] filters = {taskid};
        DynamicObject[] taskReportObjs = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(),
                "taskreport"), ProgressReportConstant.AllProperty + ",achieveentity.id,achieveentity" +
                ".attachmentfield,achieveentity.resultname,achieveentity.desc,achieveentity.force,achieveentity.resultid," +
                "achieveentity.frequency,attachtype,templatefile", filters, "modifytime desc");

        // Both steps share the same report array; the report grid is filled first, then the
        // achievement grid.
        setReportRecordEntry(task, taskReportObjs);
        setAchievementEntry(task, taskReportObjs);

    }

    protected void setReportRecordEntry(DynamicObject task, DynamicObject[] taskReportObjs) {
        // 设置报告记录页签
        this.getModel().deleteEntryData("reportentryentity");
        for(DynamicObject taskreport : taskReportObjs) {
            int rowIndex = getModel().createNewEntryRow("reportentryentity");
            setReportRecordEntryByRowIndex(taskreport, rowIndex);
        }

        // 获取历史版本任务对应的报告记录
        setHistoryReportRecordEntry(task);

        this.getView().updateView("reportentryentity");
    }

    /**
     * Appends checked reports of older versions of this task below the current rows and paints
     * those rows light grey. This runs only for a latest task that has both a previous-change task
     * and a source task.
     */
    protected void setHistoryReportRecordEntry(DynamicObject task) {
        // 最新任务返回历史版本任务报告记录
        boolean isLatest = task.getBoolean("islatest");
        DynamicObject sourceTask = task.getDynamicObject("sourcetask");
        DynamicObject precChangeTask = task.getDynamicObject("prechangetask");
        if(isLatest && precChangeTask != null && sourceTask != null) {
            // 获取历史版本任务Id
            QFilter sourceTaskFilter = new QFilter("sourcetask", "=",
                    sourceTask.getPkValue());
            // Older versions are the tasks sharing this task's source task that are not flagged
            // latest.
            QFilter isLatestFilter = new QFilter("islatest", "=", Boolean.FALSE);
            QFilter[] filters = {sourceTaskFilter, isLatestFilter};
            DynamicObject[] historyTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
                    "id", filters);
            Set<Object> taskIds = new HashSet<>(historyTasks.length);
            for(DynamicObject historyTask : historyTasks) {
                taskIds.add(historyTask.getPkValue());
            }

            // 获取历史版本任务对应的报告记录
            QFilter taskid = new QFilter("task", "in", taskIds);
            // Only checked reports of older versions are shown, while the current task's reports
            // are shown in any status.
            QFilter taskreportStatus = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            filters = new QFilter[] {taskid, taskreportStatus};
            DynamicObject[] taskReportObjs = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(),
                            "taskreport"), ProgressReportConstant.AllProperty, filters,
                    "modifytime desc");

            // The created row indexes are recorded so that exactly the appended rows get the grey
            // background.
            int[] oldTaskReportIndex = new int[taskReportObjs.length];
            int i = 0;
            for(DynamicObject taskreport : taskReportObjs) {
                int rowIndex = getModel().createNewEntryRow("reportentryentity");
                oldTaskReportIndex[i++] = rowIndex;
                setReportRecordEntryByRowIndex(taskreport, rowIndex);
            }
            if(oldTaskReportIndex.length > 0) {
                EntryGrid reportEntry = this.getView().getControl("reportentryentity");
                reportEntry.setRowBackcolor("lightgrey", oldTaskReportIndex);
            }
        }
    }

    /**
     * Copies one report's values into the given report-grid row. The report id and its task id
     * stored here are what later row clicks and date links read back.
     */
    protected void setReportRecordEntryByRowIndex(DynamicObject taskreport, int rowIndex) {
        this.getModel().setValue("resultdate", taskreport.getDate("modifytime"), rowIndex);
        this.getModel().setValue("completeprocess", taskreport.getString("percent"), rowIndex);
        this.getModel().setValue("resultstatus", taskreport.get("billstatus"), rowIndex);
        this.getModel().setValue("reportperson", taskreport.get("huibaoperson"), rowIndex);
        this.getModel().setValue("completedesc", taskreport.get("reportdesc"), rowIndex);
        this.getModel().setValue("taskreport", taskreport.getPkValue(), rowIndex);
        // "historytask" holds the report's own task, which for appended history rows is the older
        // version. Later row clicks and report links therefore act on that version.
        this.getModel().setValue("historytask", taskreport.getDynamicObject("task").getPkValue(),
                rowIndex);
        this.getModel().setValue("autocompleteentry", taskreport.getBoolean("autocomplete"),
                rowIndex);
    }

    /**
     * Switches to the linked task when there is one, then chooses between the result-document
     * panel and the plain attachment panel from the task's transaction types.
     */
    protected void setAchievementEntry(DynamicObject task, DynamicObject[] taskReportObjs) {
        DynamicObject relationTask = task.getDynamicObject("relationtask");
        // The linked task is reloaded in full so its transaction types and result entries are
        // available, not just the reference held by the current task.
        if(null != relationTask) {
            relationTask = BusinessDataServiceHelper.loadSingle(relationTask.getPkValue(),
                    MetaDataUtil.getEntityId(getAppId(), "task"));
            task = relationTask;
        }
        if(hideResultdocapByTransactionType(task.get("transactiontype"))) {
            // 显示任务汇报成果页签
            this.getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap1"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"reportattach"});
            // The task is loaded again here so that its "taskresultdocentry" collection is
            // populated before the rows are built.
            task = BusinessDataServiceHelper.loadSingle(task.getPkValue(),
                    MetaDataUtil.getEntityId(getAppId(), "task"));
            DynamicObjectCollection taskcg =
                    task.getDynamicObjectCollection("taskresultdocentry");
            setAchievementAttachments(taskcg, taskReportObjs);
            this.getView().updateView("taskresultdocentry");
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap1"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"reportattach"});
        }
    }

    /**
     * Rebuilds the result-document grid from the task's result entries, attaching report
     * attachments by result id. Example: reports [R0, R1, R2] each have an achievement entry with
     * resultid 5. Then newMap is {5: R0's entry} and oldMap is {5: [R1's, R2's]}. The task row
     * with primary key 5 gets R0's attachments as new and the union of R1's and R2's as history.
     */
    protected void setAchievementAttachments(DynamicObjectCollection taskcg, DynamicObject[] taskReportObjs) {
        // 把历史版本的附件放到当前表体当前行下面
        Map<String, DynamicObject> newMap = new HashMap<>(); // key: 成果id，value: 最新汇报单的成果分录
        Map<String, List<DynamicObject>> oldMap = new HashMap<>();
        for(int i = 0; i < taskReportObjs.length; i++) {
            DynamicObjectCollection achievementEntrys = taskReportObjs[i].getDynamicObjectCollection("achieveentity");
            // Index 0 is the newest report only because callers pass reports sorted by modify time
            // descending, or pass a single report.
            if(i == 0) {
                // 最新汇报单
                for(DynamicObject entry : achievementEntrys) {
                    // Keys are the text form of "resultid"; they match a task result row when its
                    // primary key has the same text. Two entries with the same id in the newest
                    // report keep only the last.
                    newMap.put(entry.get("resultid").toString(), entry);
                }
            } else {
                // 历史版本汇报单
                for(DynamicObject entry : achievementEntrys) {
                    String resultId = entry.get("resultid").toString();
                    // Older entries are grouped per result id, keeping report order, so history
                    // stays newest first.
                    List<DynamicObject> resultIds = oldMap.get(resultId);
                    if(null != resultIds) {
                        // 此前已有
                        resultIds.add(entry);
                    } else {
                        // 此前没有
                        List<DynamicObject> list = new ArrayList<DynamicObject>();
                        list.add(entry);
                        oldMap.put(resultId, list);
                    }
                }
            }
        }

        // 加载最新任务的最新汇报单中的成果信息，包括成果文档
        this.getModel().deleteEntryData("taskresultdocentry");
        // Each task result entry becomes one grid row, even when no report has attachments for it.
        for(DynamicObject cg : taskcg) {
            int rowIndex = this.getModel().createNewEntryRow("taskresultdocentry");
            DynamicObject newEntry =
                    this.getModel().getEntryRowEntity("taskresultdocentry", rowIndex);

            setTaskResultDocumentEntry(cg, rowIndex);

            // 设置最新的附件
            if(null != newMap.get(cg.getPkValue().toString())) {
                // The newest report's attachment collection is set directly on the new row's
                // entity.
                DynamicObject achieveObj = newMap.get(cg.getPkValue().toString());
                newEntry.set("newattachment",
                        achieveObj.getDynamicObjectCollection("attachmentfield"));
            }
            // 设置历史版本的附件
            if(null != oldMap.get(cg.getPkValue().toString())) {
                List<DynamicObject> huibaoentryS = oldMap.get(cg.getPkValue().toString());
                // Attachments from every older report for this result are merged into one
                // collection for the history field.
                DynamicObjectCollection historyC = new DynamicObjectCollection();
                for(DynamicObject huibaoentry : huibaoentryS) {
                    historyC.addAll(huibaoentry.getDynamicObjectCollection("attachmentfield"));
                }
                newEntry.set("historyattachment", historyC);
            }
        }
    }

    /**
     * Copies a task result entry into a grid row, storing the entry's primary key as "resultid"
     * for the attachment matching above.
     */
    protected void setTaskResultDocumentEntry(DynamicObject cg, int rowIndex) {
        this.getModel().setValue("resultname", cg.get("resultname"), rowIndex);
        this.getModel().setValue("force", cg.get("force"), rowIndex);
        this.getModel().setValue("desc", cg.get("resultdescription"), rowIndex);
        this.getModel().setValue("frequency", cg.get("frequency"), rowIndex);
        this.getModel().setValue("resultid", cg.getPkValue(), rowIndex);
        this.getModel().setValue("attachtype", cg.get("attachtype"),
                rowIndex);
        this.getModel().setValue("templatefile", cg.get("templatefile"),
                rowIndex);
    }

    /**
     * Returns true when any of the given transaction-type rows resolves to a type whose number
     * equals TransactionTypeEnum.RESULT's value. A null value or empty collection gives false, and
     * each row costs one loadSingle call.
     */
    private boolean hideResultdocapByTransactionType(Object transactionType) {
        boolean showResultDoc = false;
        if(null != transactionType) {
            DynamicObjectCollection transactionTypeCollections = (DynamicObjectCollection) transactionType;
            for(DynamicObject tx : transactionTypeCollections) {
                Long baseDataId = tx.getLong("fbasedataid_id");
                DynamicObject txType =
                        BusinessDataServiceHelper.loadSingle(baseDataId,
                                MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                if(Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                    showResultDoc = true;
                }
            }
        }
        return showResultDoc;
    }

    /**
     * Shows "relevantdocap" for result-type tasks; it never hides it, so otherwise its visibility
     * stays as configured.
     */
    protected void taskDetailTab() {
        DynamicObject task = this.getModel().getDataEntity();
        if(hideResultdocapByTransactionType(task.get("transactiontype"))) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"relevantdocap"});
        }
    }

    /**
     * Runs after data binding: sets panel visibility, colours the deviation field, activates the
     * requested tab and disables reporting for tasks that are not checked.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        taskDetailTab();

        // 控制完成时间偏差的字体颜色
        calCompTimeDeviation();

        // 默认激活参数指定的页签
        Object activedTab = this.getView().getFormShowParameter().getCustomParam("activedTab");
        // A non-blank "activedTab" custom parameter selects the tab to activate on open; this can
        // fire the tab's loader.
        if(StringUtils.isNotBlank(activedTab)) {
            Tab tabap = this.getView().getControl("tabap");
            tabap.activeTab(String.valueOf(activedTab));
        }
        // 未审核状态下禁用进度汇报
        Object status = this.getModel().getValue("status");
        // Any status other than checked disables the "progressreport" control.
        if(!StatusEnum.CHECKED.getValue().equals(status)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"progressreport"});
        }
    }

    /**
     * Sets the font colour of the completion-time deviation from its sign. For example, 3 gives
     * "#00DD2C" and -2 gives "#FF0000". Zero leaves the map empty, so no colour key is sent.
     */
    protected void calCompTimeDeviation() {
        BigDecimal comTimeDeviation = this.getModel().getDataEntity().getBigDecimal("comptimedeviation");
        Map<String, Object> propMap = new HashMap<>();
        if(comTimeDeviation.compareTo(BigDecimal.ZERO) > 0) {
            propMap.put("fc", "#00DD2C");
        } else if(comTimeDeviation.compareTo(BigDecimal.ZERO) < 0) {
            propMap.put("fc", "#FF0000");
        }
        this.getView().updateControlMetadata("comptimedeviation", propMap);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // Disabling the change check closes the form without a save prompt, even though the tab
        // loaders write entry values programmatically.
        e.setCheckDataChange(false);
    }

    /**
     * Only the task-report operation key is intercepted; other operations pass through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case TASKREPORT:
                doTaskReport(args);
                break;
        }

    }

    /**
     * Cancels the report operation when a latest report of this task is already in workflow, or
     * when the user is not a responsible person, sharer or cooperator. Otherwise it opens the
     * user's pending report of their role for editing, or a new report.
     */
    protected void doTaskReport(BeforeDoOperationEventArgs args) {
        // 当前任务已有进入审批流的汇报单时，给出提示
        Object taskId = this.getModel().getDataEntity().getPkValue();
        // Considers only latest reports whose status is neither checked nor temporarily saved,
        // meaning reports that may be under approval.
        QFilter latestFilter = new QFilter("latest", "=", Boolean.TRUE);
        QFilter taskIdFilter = new QFilter("task", "=", taskId);
        QFilter statusFilter = new QFilter("billstatus", "not in",
                new String[] {StatusEnum.CHECKED.getValue(), StatusEnum.TEMPSAVE.getValue()});
        DynamicObject[] noCheckedReports =
                BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "taskreport"),
                        "id,task,percent,autocomplete",
                        new QFilter[] {latestFilter, taskIdFilter, statusFilter});
        List<String> noCReportIdList =
                Arrays.stream(noCheckedReports).map(dynObj -> dynObj.getPkValue().toString()).collect(Collectors.toList());
        String[] noCReportIds = new String[noCReportIdList.size()];
        noCReportIdList.toArray(noCReportIds);
        // Any workflow status returned for those reports counts as an active approval, and the
        // operation is cancelled.
        Map<String, List<BizProcessStatus>> bizProcessStatus = WorkflowServiceHelper.getBizProcessStatus(noCReportIds);
        if(bizProcessStatus != null && !bizProcessStatus.isEmpty()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("当前任务已有进度汇报进入审批流，请通过审批后再进行汇报。",
                            "PmTaskReportViewFormPlugin_4", "pmgt-pmpt-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // 编辑或者新增最新的汇报单
        Map<String, Object> map = new HashMap<>();
        // The map keeps receiving entries after the parameter is created; setCustomParams at the
        // end applies all of them, including "person" and the edit or add flag.
        map.put("formId", MetaDataUtil.getEntityId(getAppId(), "taskreport"));
        map.put("taskId", taskId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);

        QFilter taskid = new QFilter("task", "=", taskId);

        // Pending reports are those temporarily saved or unchecked; only these can be reopened for
        // editing.
        QFilter taskreportStatus =
                new QFilter("billstatus", "=", StatusEnum.TEMPSAVE.getValue()).or("billstatus",
                        "=", StatusEnum.UNCHECKED.getValue());
        QFilter[] filters = null;

        // The cooperator check parses this id with Long.parseLong, so it must be numeric; it is
        // reached only when the user is neither responsible person nor sharer.
        String userId = RequestContext.get().getUserId();
        DynamicObject responPerson = (DynamicObject) this.getModel().getValue("responsibleperson");
        DynamicObjectCollection cooperatePersons = (DynamicObjectCollection) this.getModel().getValue("multicooperationperson");
        List<Long> coopersonIds = new ArrayList<>();
        if(cooperatePersons != null && !cooperatePersons.isEmpty()) {
            // Cooperator ids are taken from the base-data id of each multi-select row.
            coopersonIds = cooperatePersons.stream().map(dynObj -> dynObj.getLong("fbasedataid_id")).collect(Collectors.toList());
        }
        DynamicObject sharer = (DynamicObject) this.getModel().getValue("sharer");
        // Responsible person and sharer share one branch and one report filter covering both
        // person types.
        if((null != responPerson && StringUtils.equals(responPerson.getString("id"), userId))
                || (null != sharer && StringUtils.equals(sharer.getString("id"), userId))) {
            // 责任人/共享人
            map.put("person", RESPONORSHARE_PEERSONTYPE);
            QFilter taskReportPersonType =
                    new QFilter("persontype", "=",
                            PersonTypeEnum.RESPONSIBLEPERSON.getValue())
                            .or("persontype", "=", PersonTypeEnum.SHARER.getValue());
            filters = new QFilter[] {taskid, taskreportStatus, taskReportPersonType};
        } else if(coopersonIds.contains(Long.parseLong(userId))) {
            // 协办人
            map.put("person", COOPERATE_PERSONTYPE);
            QFilter taskReportPersonType =
                    new QFilter("persontype", "=", PersonTypeEnum.COOPERATIONPERSON.getValue());
            filters = new QFilter[] {taskid, taskreportStatus, taskReportPersonType};
        } else {
            // 不允许汇报
            this.getView().showMessage(ResManager.loadKDStringExt("只有任务的责任人、协办人和共享人，才能汇报该任务。",
                    "PmTaskReportViewFormPlugin_5", "pmgt-pmpt-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        DynamicObject[] taskReports = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(),
                "taskreport"), ProgressReportConstant.AllProperty, filters);
        // When several pending reports match, the first one loaded is opened for editing.
        if(null != taskReports && taskReports.length > 0) {
            // 编辑新增的最新汇报单
            showParameter.setStatus(OperationStatus.EDIT);
            map.put("editreport", Boolean.TRUE);
            ((BillShowParameter) showParameter).setPkId(taskReports[0].getPkValue());
        } else {
            // 新增最新的汇报单
            showParameter.setStatus(OperationStatus.ADDNEW);
            map.put("addreport", Boolean.TRUE);
        }

        // Custom parameters are set last so that every key added above reaches the opened form.
        showParameter.setCustomParams(map);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            // Changing the cooperation persons rewrites the related cooperation departments
            // through the utility, passing -1 as the row argument.
            case "multicooperationperson":
                DynamicObjectCollection coPersons = (DynamicObjectCollection)this.getModel().getValue("multicooperationperson");
                MultiCooperationPersonUtils.writeCodeptsByCoPersons(coPersons, this.getModel(),-1);
                break;
        }
    }
}
