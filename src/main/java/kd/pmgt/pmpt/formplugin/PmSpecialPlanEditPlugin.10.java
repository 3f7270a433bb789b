package kd.pmgt.pmpt.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;
import kd.pmgt.pmbs.common.enums.PlanEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

public class PmSpecialPlanEditPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener,
        RowClickEventListener, HyperLinkClickListener {

    /**
     * Key of one majortype record. setMajorTypeFilter hides it from the majortype F7 only, not
     * from the entry's specialtype F7.
     */
    private final static Long MAJORPLANID = 1102888764654624768L;

    /**
     * Limits the master plan picker to published plans of the current org (when one is set). They
     * must also have the major type whose plantype is MAINPLAN and belong to projects of orgs the
     * user has permission on. Newest plans are listed first. The choice comes back through
     * "switchMasterPlanCallBack".
     */
    protected void setFilterToShowMasterPlanList(ListShowParameter showListForm) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
            showListForm.getListFilterParameter().setFilter(orgFilter);
        }

        QFilter planStatusFilter = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
        showListForm.getListFilterParameter().setFilter(planStatusFilter);

        QFilter filter = new QFilter("plantype", "=", PlanTypeEnum.MAINPLAN.getValue());
        // Only the key of this majortype record is used below, so no fields are selected.
        DynamicObject planType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "",
                new QFilter[] { filter });
        QFilter majorTypeFilter = new QFilter("majortype", "=", planType.getPkValue());
        showListForm.getListFilterParameter().setFilter(majorTypeFilter);
        showListForm.getListFilterParameter().setOrderBy("createtime desc");

        CloseCallBack closeCallBack = new CloseCallBack(this, "switchMasterPlanCallBack");
        showListForm.setCloseCallBack(closeCallBack);

        // The project restriction goes straight into the QFilters list rather than through
        // setFilter.
        List<QFilter> qFilters = showListForm.getListFilterParameter().getQFilters();
        Set<Long> projectPks = ProjectF7FilterHelper.getProjectF7QFilterByAllPermOrgList(this.getView());
        qFilters.add(new QFilter("project", "in", projectPks));
    }

    /**
     * 根据专项计划中携带的属性动态生成专项计划名称
     */
    protected String createSpecialPlanName() {
        // The name is the project name, then the related master task name, then the major type
        // name, then the version at one decimal. For example, "P" + "T" + "M" with version 1.25
        // gives "PTM1.3" (HALF_UP). It returns null when the master plan has no project or no
        // major type is chosen.
        DynamicObject masterPlan = (DynamicObject) this.getModel().getValue("masterplan");
        DynamicObject project = masterPlan.getDynamicObject("project");
        if (project == null) {
            return null;
        }
        DynamicObject majorType = (DynamicObject) this.getModel().getValue("majortype");
        if (majorType == null) {
            return null;
        }
        String majorTypeName = "";
        if (majorType != null) {
            majorTypeName = majorType.getString("plantypename");
        }
        DynamicObject relatedmastertask = this.getModel().getDataEntity().getDynamicObject("relatedmastertask");
        String relatedMasterTaskName = "";
        if (relatedmastertask != null) {
            relatedMasterTaskName = relatedmastertask.getString("name");
        }
        if (majorType != null || relatedmastertask != null) {
            String projectName = project.getString("name");
            BigDecimal version = (BigDecimal) this.getModel().getValue("version");
            IDataEntityProperty billNameProperty = this.getView().getModel().getDataEntityType().findProperty("billname");
            // Assumes billname is a text property; its maximum length caps the generated name.
            int limitLength = ((TextProp) billNameProperty).getMaxLenth();

            String BillName = String.format("%s%s%s%s", projectName, relatedMasterTaskName, majorTypeName,
                    version.setScale(1, RoundingMode.HALF_UP));
            // A name longer than billname's maximum is cut to that length, and the user is told
            // the limit.
            if (BillName.length() > limitLength) {
                BillName = BillName.substring(0, limitLength);
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("计划名称长度超出最大限制%s，已自动截取。", "PmSpecialPlanEditPlugin_80",
                                "pmgt-pmpt-formplugin", new Object[0]),
                        limitLength));
            }

            return BillName;

        }
        return null;
    }

    /**
     * 设置专项计划专业类型F7的过滤条件
     */
    protected void setMajorTypeFilter() {
        // The F7 filters are only set once a project is chosen; without one, both F7s keep their
        // earlier filters.
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        if (project != null) {
            // The project is reloaded with only its kind field, since the form value may not carry
            // it.
            project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), this.getProjectFormId(), this.getProjectKind());
            DynamicObject projectKind = (DynamicObject) project.getDynamicObject(getProjectKind());
            // Records whose group is 0 are always offered. Records of the project's own kind are
            // added when the project has one.
            QFilter groupFilter = new QFilter("group", "=", 0L);
            if (projectKind != null) {
                groupFilter.or(new QFilter("group", "=", projectKind.getPkValue()));
            }
            QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
            QFilter notDefaultSpecialPlanFilter = new QFilter("id", "!=", MAJORPLANID);

            BasedataEdit majorTypeCtrl = (BasedataEdit) this.getControl("majortype");
            // majortype gets group, enable and the MAJORPLANID exclusion; the entry's specialtype
            // is built from group and enable.
            majorTypeCtrl.setQFilter(groupFilter.and(enableFilter).and(notDefaultSpecialPlanFilter));
            BasedataEdit entrySpecType = (BasedataEdit) this.getControl("specialtype");
            entrySpecType.setQFilter(groupFilter.and(enableFilter));
        }
    }

    /**
     * 项目所属分类字段
     */
    protected String getProjectKind() {
        // Name of the project field that holds its kind. It is used both as the select list of
        // loadSingle and as the property read afterwards, so an override must keep the two the
        // same.
        return "group";
    }

    /**
     * 校验项目下是否拥有专业类型
     */
    protected void checkExistMajortype() {
        // Only warns: the operation is not cancelled here. When the project has no kind, no check
        // is made at all.
        DynamicObject projectPlanObj = (DynamicObject) this.getModel().getValue("masterplan");
        DynamicObject project = projectPlanObj.getDynamicObject("project");
        project = BusinessDataServiceHelper.loadSingle(project.getString("id"), this.getProjectFormId(), this.getProjectKind());
        DynamicObject projectKind = (DynamicObject) project.getDynamicObject(this.getProjectKind());
        if (projectKind != null) {
            long kindId = projectKind.getLong("id");
            QFilter groupFilter = new QFilter("group", "=", kindId).or(new QFilter("group", "=", 0L));
            QFilter typeFilter = new QFilter("plantype", "=", PlanTypeEnum.MAJORPLAN.getValue());
            QFilter enableFilter = new QFilter("enable", "=", true);
            DynamicObject[] majorType = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "id",
                    new QFilter[] { groupFilter, enableFilter, typeFilter });
            if (majorType.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("此项目下无专业类型，无法建立专项计划。", "PmSpecialPlanEditPlugin_58", "pmgt-pmpt-formplugin", new Object[0]));
                return;
            }
        }
    }

    /**
     * 校验当前任务节点能否插入下级任务
     *
     * @param selectRows
     * @param args
     */
    protected void checkCanInsertTaskEntry(int[] selectRows, BeforeDoOperationEventArgs args) {
        // Only the first selected row is checked.
        if (selectRows.length == 0) {
            return;
        }
        int index = selectRows[0];
        DynamicObject entry = this.getModel().getEntryRowEntity("taskentity", index);
        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentity");
        if (taskEntries == null || taskEntries.isEmpty()) {
            return;
        }
        String entryId = entry.getPkValue().toString();
        DynamicObject relateTask = entry.getDynamicObject("relationtask");
        // A row linked to a non-leaf task may not get children; the operation is cancelled.
        if (relateTask != null && !relateTask.getBoolean("isleaf")) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前节点为非明细节点，无法新增下级任务。", "PmSpecialPlanEditPlugin_81", "pmgt-pmpt-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Scans only rows after the selected one, so children are expected to follow their parent.
        // Any child row that is itself linked to a task blocks the insert.
        for (int i = index + 1; i < taskEntries.size(); i++) {
            String parentId = ((DynamicObject) taskEntries.get(i)).get("pid").toString();
            if (parentId != null && entryId.equals(parentId)) {
                if (((DynamicObject) taskEntries.get(i)).getDynamicObject("relationtask") != null) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前节点为非明细节点，无法新增下级任务。", "PmSpecialPlanEditPlugin_81",
                    "pmgt-pmpt-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 复制任务关联的成果文件及参考资料
     *
     * @param relationTask
     * @param currentTask
     */
    protected void copyTaskFile(DynamicObject relationTask, DynamicObject currentTask) {
        // Copies the result and reference document entries of the related task onto the current
        // task. Each copied row gets a fresh id.
        DynamicObjectType resultDocEntryDT = MetaDataUtil.getSubEntryDT(this.getAppId(), "specialplan", "taskentity", "taskresultdocentry");
        DynamicObjectType referDocEntryDT = MetaDataUtil.getSubEntryDT(this.getAppId(), "specialplan", "taskentity", "taskreferdocentry");

        ORM orm = ORM.create();

        DynamicObjectCollection taskResultDocEntries = relationTask.getDynamicObjectCollection("taskresultdocentry");
        // When the source collection is empty, the current task's collection is left as it is
        // rather than cleared.
        if (!taskResultDocEntries.isEmpty()) {
            DynamicObjectCollection resultDocEntries = new DynamicObjectCollection();
            // Ids are generated in one batch, sized to the source rows, and handed out in order.
            long[] resultDocEntryPks = orm.genLongIds(resultDocEntryDT, taskResultDocEntries.size());
            int resultDocEntryindex = 0;
            for (DynamicObject resultDocEntry : taskResultDocEntries) {
                Object resultDocEntryPk = resultDocEntryPks[resultDocEntryindex++];
                DynamicObject newResultDoc = new DynamicObject(resultDocEntryDT);
                newResultDoc.set("id", resultDocEntryPk);
                newResultDoc.setParent(currentTask);
                newResultDoc.set("resultname", resultDocEntry.get("resultname"));
                newResultDoc.set("force", resultDocEntry.get("force"));
                newResultDoc.set("frequency", resultDocEntry.get("frequency"));
                newResultDoc.set("resultdescription", resultDocEntry.get("resultdescription"));
                newResultDoc.set("attachtype", resultDocEntry.get("attachtype"));
                newResultDoc.set("templatefile", resultDocEntry.get("templatefile"));
                resultDocEntries.add(newResultDoc);
            }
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
                    // Attachment rows are new rows with new ids. They point at the same
                    // fbasedataid file records, so the files themselves are shared, not
                    // duplicated.
                    for (DynamicObject doc : doces) {
                        DynamicObject newDoc = new DynamicObject(docDT);
                        referDocEntry.getDataEntityType().getPrimaryKey().setValueFast(newDoc, orm.genLongId(docDT));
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
     * 专项计划的主计划是否最新
     */
    protected Boolean editionPlanLatest() {
        // Returns false when no master plan is chosen.
        DynamicObject masterplanF7 = (DynamicObject) this.getModel().getValue("masterplan");
        if (masterplanF7 == null) {
            return false;
        }
        // The chain's root is the plan's sourceplan, or the plan itself when it has none.
        DynamicObject sourcePlan = masterplanF7.getDynamicObject("sourceplan");
        if (sourcePlan == null) {
            sourcePlan = masterplanF7;
        }
        QFilter qFilter = new QFilter("sourceplan", "=", sourcePlan.getPkValue());
        DynamicObject[] allPlanBasedOn = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "masterplan"), "planstatus",
                new QFilter[] { qFilter });
        DynamicObject newestMasterPlan = null;
        // Returns true as soon as any master plan has this root as its sourceplan, whatever its
        // status.
        if (allPlanBasedOn.length > 0) {
            for (DynamicObject editionPlan : allPlanBasedOn) {
                if (PlanEnum.PUBLISHED.getValue().equals(editionPlan.getString("planstatus"))) {
                    newestMasterPlan = editionPlan;
                    break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 校验引入的任务(且任务完成进度不为100%)中是否存在有新版本
     */
    protected Map<String, DynamicObject> checkRelationNewTasks() {
        // 获取到专项计划中引入的任务，任务完成百分比不为100
        Map<String, DynamicObject> relationNewTaskMap = new HashMap<>(16);
        Map<String, String> sourceTaskIdMap = new HashMap<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
        for(DynamicObject entry : entryEntity) {
            if (entry.getDynamicObject("relationtask") == null) {
                continue;
            }
            String relationTaskId = entry.getDynamicObject("relationtask").getPkValue().toString();
            DynamicObject relationTask = BusinessDataServiceHelper.loadSingle(relationTaskId, MetaDataUtil.getDT(this.getAppId(), "task"));
            int percent = entry.getInt("percent");
            if (percent != 100 && relationTask != null && !relationTask.getBoolean("islatest")) {
                DynamicObject sourceTask = relationTask.getDynamicObject("sourcetask");
                if (sourceTask != null) {
                    // Keyed by source task, so when two rows relate to versions of the same source
                    // task, only the last one is kept.
                    sourceTaskIdMap.put(sourceTask.getPkValue().toString(), relationTask.getPkValue().toString());
                }
            }
        }
        // 校验获取的任务是否有新版本
        QFilter filter = new QFilter("sourcetask", "in", sourceTaskIdMap.keySet().stream().filter(StringUtils::isNotBlank).map(Long::valueOf).collect(Collectors.toList()));
        // This enable value comes from the pmbs enum, not the placs EnableEnum imported above.
        filter.and(new QFilter("islatest", "=", kd.pmgt.pmbs.common.enums.EnableEnum.ENABLE.getValue()));
        DynamicObject[] latestTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "sourcetask,taskseq,planstarttime,planendtime", new QFilter[] { filter });
        for (DynamicObject latest :latestTasks) {
            String latestSourceId = latest.getDynamicObject("sourcetask").getPkValue().toString();
            relationNewTaskMap.put(sourceTaskIdMap.get(latestSourceId), latest);
        }
        return relationNewTaskMap;
    }

    /**
     * 校验引入任务是否存在下级
     * 
     * @param taskSet
     */
    protected void checkExistChildren(Set<Object> taskSet) {
        // Adds to taskSet the key of every imported row (one with a relationtask) that has at
        // least one child row. Repeats collapse in the set.
        HashSet<Object> introduceTask = new HashSet<>();
        DynamicObjectCollection allTask = this.getModel().getEntryEntity("taskentity");
        for (DynamicObject task : allTask) {
            if (null != task.get("relationtask")) {
                introduceTask.add(task.getPkValue());
            }
        }
        for (DynamicObject task : allTask) {
            // Rows whose pid is "0" are skipped, as they have no parent row.
            if (!"0".equals(task.get("pid").toString()) && null != task.get("pid")) {
                if (introduceTask.contains(task.get("pid"))) {
                    taskSet.add(task.get("pid"));
                }
            }
        }
    }

    /**
     * 校验节点是否是其它任务的前置任务
     * 
     * @param args
     */
    protected void verifyTaskIsPre(BeforeDoOperationEventArgs args) {
        TreeEntryGrid grid = (TreeEntryGrid) this.getControl("taskentity");
        int[] selRows = grid.getSelectRows();
        // With no row selected, the operation is cancelled.
        if (null == selRows || selRows.length == 0) {
            args.setCancel(true);
            return;
        }
        DynamicObject currentEntry = this.getModel().getEntryRowEntity("taskentity", selRows[0]);
        // Rows linked to a task skip the check.
        if (currentEntry.getDynamicObject("relationtask") != null) {
            return;
        }
        DynamicObjectCollection taskEntrys = this.getModel().getEntryEntity("taskentity");
        Set<String> preTaskId = taskEntrys.stream().filter(task -> task.get("pretask") != null)
            .map(task -> task.getDynamicObject("pretask").getPkValue().toString()).collect(Collectors.toSet());
        if (preTaskId.isEmpty()) {
            return;
        }
        // When the selected row is another row's pretask, the user must confirm. The operation is
        // not cancelled here; the answer arrives under "newTaskConfirm".
        if (preTaskId.contains(currentEntry.getPkValue().toString())) {
            this.getView().showConfirm(
                ResManager.loadKDString("此任务为其他任务的前置任务，若新增子级，将清除后续任务的前置任务关系。是否继续？",
                    "PmSpecialPlanEditPlugin_82", "pmgt-pmpt-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("newTaskConfirm"));
        }
    }

    /**
     * 设置时间编辑控件的范围
     */
    protected void setDateEditRange() {
        DateEdit planStartTime = (DateEdit) this.getControl("planstarttime");
        DateEdit planEndTime = (DateEdit) this.getControl("planendtime");
        DateEdit aimFinishTime = (DateEdit) this.getControl("aimfinishtime");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
        // The three date controls are limited to the range TaskUtil derives from the project and
        // org. If either is missing, the ranges stay as they were.
        if (project != null && org != null) {
            Object projectId = project.getPkValue();
            Date firstDay = TaskUtil.getFirstDayByProAndOrg(projectId, org.getPkValue(), this.getAppId()).getTime();
            Date endDay = TaskUtil.getEndDayByProjectAndOrg(projectId, org.getPkValue(), this.getAppId()).getTime();
            planStartTime.setMinDate(firstDay);
            planStartTime.setMaxDate(endDay);
            planEndTime.setMinDate(firstDay);
            planEndTime.setMaxDate(endDay);
            aimFinishTime.setMinDate(firstDay);
            aimFinishTime.setMaxDate(endDay);
        }
    }

}
