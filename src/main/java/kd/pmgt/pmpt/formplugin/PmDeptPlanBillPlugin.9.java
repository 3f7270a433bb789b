package kd.pmgt.pmpt.formplugin;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.pccs.placs.business.utils.task.DealWithEntryDataUtils;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.TaskTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.business.helper.SerializeHelper;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

public class PmDeptPlanBillPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener, TabSelectListener,
        RowClickEventListener, HyperLinkClickListener {
    protected void newChildTaskWithTaskEntry(BeforeDoOperationEventArgs args, TreeEntryGrid treeEntryGrid, int[] selectRows) {
        if (selectRows.length > 1) {
            this.getView().showMessage(ResManager.loadKDStringExt("请选取一条记录进行新增子级。", "PmDeptPlanBillPlugin_37", "pmgt-pmpt-formplugin", new Object[0]));
            args.setCancel(true);
        } else {
            boolean isPercent = this.isTaskPercentCompleted(selectRows[0]);
            if (isPercent) {
                this.getView().showMessage(ResManager.loadKDStringExt("已完成的任务不允许新增子级。", "PmDeptPlanBillPlugin_95", "pmgt-pmpt-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                // The child sits one level below the selected row, and the new row is inserted at
                // that row's position.
                int parentLevel = (Integer)this.getModel().getValue("level", selectRows[0]);
                int curRowLevel = parentLevel + 1;
                int index = this.getModel().insertEntryRow("taskentity", selectRows[0]);
                this.getModel().setValue("level", curRowLevel, index);
                // The selected row now has a child, so it stops being a leaf.
                this.getModel().setValue("isleaf", false, selectRows[0]);
                DynamicObject taskSource = (DynamicObject)this.getModel().getValue("tasksource", selectRows[0]);
                QFilter filter = new QFilter("plantype", "=", PlanTypeEnum.DEPTFENJIEPLAN.getValue());
                DynamicObject majorType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "", new QFilter[]{filter});
                DynamicObject parentRelationTask = (DynamicObject)this.getModel().getValue("relationtask", selectRows[0]);
                // A parent linked to a relation task, or one whose source is the dept-split major
                // type, gets a dept-split child. The child is a project split only when the parent
                // has a taskprojecttx value. Any other parent gets a plain dept-plan child.
                if (parentRelationTask != null) {
                    if (this.getModel().getValue("taskprojecttx", selectRows[0]) != null) {
                        this.createTaskAndSave(index, PlanTypeEnum.DEPTFENJIEPLAN.getValue(), true, selectRows[0]);
                    } else {
                        this.createTaskAndSave(index, PlanTypeEnum.DEPTFENJIEPLAN.getValue(), false, selectRows[0]);
                    }
                } else if (null != taskSource && taskSource.getPkValue().toString().equals(majorType.getPkValue().toString())) {
                    if (this.getModel().getValue("taskprojecttx", selectRows[0]) != null) {
                        this.createTaskAndSave(index, PlanTypeEnum.DEPTFENJIEPLAN.getValue(), true, selectRows[0]);
                    } else {
                        this.createTaskAndSave(index, PlanTypeEnum.DEPTFENJIEPLAN.getValue(), false, selectRows[0]);
                    }
                } else {
                    this.createTaskAndSave(index, PlanTypeEnum.DEPTPLAN.getValue(), false, selectRows[0]);
                }

                treeEntryGrid.setCollapse(false);
            }
        }
    }

    /**
     * Only three type and flag pairs initialize the row. A DEPTPLAN type with isproject true gets
     * just the task version, tab name and entry lock.
     */
    protected void createTaskAndSave(int index, String type, boolean isproject, int parentIndex) {
        BigDecimal version = (BigDecimal)this.getModel().getValue("version");
        this.getModel().setValue("taskversion", version, index);
        if (!isproject && StringUtils.equalsIgnoreCase(PlanTypeEnum.DEPTPLAN.getValue(), type)) {
            this.initDeptTask(index);
        } else if (isproject && StringUtils.equalsIgnoreCase(PlanTypeEnum.DEPTFENJIEPLAN.getValue(), type)) {
            this.initProjectSplitTask(index, parentIndex);
        } else if (!isproject && StringUtils.equalsIgnoreCase(PlanTypeEnum.DEPTFENJIEPLAN.getValue(), type)) {
            this.initDeptSplitTask(index);
        }

        this.modifyTabName("totaltabpageap", "taskentity");
        this.lockEntry();
    }

    protected void initDeptSplitTask(int index) {
        DynamicObject taskSource = this.getDeptSplitTaskSource();
        this.getModel().setValue("belongplantype", this.getDeptPlanType(), index);
        this.getModel().setValue("tasksource", taskSource.getPkValue(), index);
        // A dept-split child always gets the routine-work task type.
        DynamicObject taskType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "tasktype"), "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, checkboxisprojecttask, mulilangtextdescription, checkboxissys", new QFilter[]{new QFilter("number", "=", TaskTypeEnum.ROUTINEWORK.getValue())});
        this.getModel().setValue("tasktype", taskType.getPkValue(), index);
    }

    protected void initDeptTask(int index) {
        DynamicObject taskSource = this.getDeptTaskSource();
        this.getModel().setValue("belongplantype", this.getDeptPlanType(), index);
        this.getModel().setValue("tasksource", taskSource.getPkValue(), index);
        DynamicObject taskType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "tasktype"), "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, checkboxisprojecttask, mulilangtextdescription, checkboxissys", new QFilter[]{new QFilter("number", "=", TaskTypeEnum.ROUTINEWORK.getValue())});
        this.getModel().setValue("tasktype", taskType.getPkValue(), index);
        // A plain dept task takes the bill's org as its responsible dept when an org is set.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (null != org) {
            this.getModel().setValue("resdepttx", org.getPkValue(), index);
        }

    }

    protected void initProjectSplitTask(int index, int parentIndex) {
        DynamicObject taskSource = this.getDeptSplitTaskSource();
        this.getModel().setValue("belongplantype", this.getDeptPlanType(), index);
        this.getModel().setValue("tasksource", taskSource.getPkValue(), index);
        // A project split child takes its control level, major type, task type, project and time
        // percentage from the parent row. Each reference field is copied only when the parent has
        // one.
        DynamicObject parent = this.getModel().getEntryRowEntity("taskentity", parentIndex);
        if (parent.get("taskcontrolleveltx") != null) {
            this.getModel().setValue("taskcontrolleveltx", parent.getDynamicObject("taskcontrolleveltx").getPkValue(), index);
        }

        if (parent.get("majortype") != null) {
            this.getModel().setValue("majortype", parent.getDynamicObject("majortype").getPkValue(), index);
        }

        if (parent.get("tasktype") != null) {
            this.getModel().setValue("tasktype", parent.getDynamicObject("tasktype").getPkValue(), index);
        }

        if (parent.get("taskprojecttx") != null) {
            this.getModel().setValue("taskprojecttx", parent.getDynamicObject("taskprojecttx").getPkValue(), index);
        }

        // This value is copied even when it is null.
        this.getModel().setValue("tasktimepctx", parent.get("tasktimepctx"), index);
    }

    protected DynamicObject getDeptSplitTaskSource() {
        return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "", new QFilter[]{new QFilter("plantype", "=", PlanTypeEnum.DEPTFENJIEPLAN.getValue())});
    }

    protected DynamicObject getDeptTaskSource() {
        return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "", new QFilter[]{new QFilter("plantype", "=", PlanTypeEnum.DEPTPLAN.getValue())});
    }

    protected DynamicObject getDeptPlanType() {
        return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "plantype"), "", new QFilter[]{new QFilter("plantype", "=", PlanTypeEnum.DEPTPLAN.getValue())});
    }

    /**
     * Fields are checked in a fixed order: org, planning cycle, time range, start and end time,
     * then name. Only the first missing one is reported. A name of "" counts as missing.
     */
    protected boolean checkNull() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (null == org) {
            this.getView().showMessage(ResManager.loadKDStringExt("请先选择所属组织。", "PmDeptPlanBillPlugin_39", "pmgt-pmpt-formplugin", new Object[0]));
            return false;
        } else {
            Object planningcycle = this.getModel().getValue("planningcycle");
            if (null == planningcycle) {
                this.getView().showMessage(ResManager.loadKDStringExt("请选择计划周期。", "PmDeptPlanBillPlugin_96", "pmgt-pmpt-formplugin", new Object[0]));
                return false;
            } else {
                Object timerange = this.getModel().getValue("timerange");
                if (null == timerange) {
                    this.getView().showMessage(ResManager.loadKDStringExt("请先选择开始时间。", "PmDeptPlanBillPlugin_41", "pmgt-pmpt-formplugin", new Object[0]));
                    return false;
                } else {
                    Object startTime = this.getModel().getValue("STARTTIME");
                    Object endTime = this.getModel().getValue("ENDTIME");
                    if (null != startTime && null != endTime) {
                        Object name = this.getModel().getValue("name");
                        if (null != name && !StringUtils.equalsIgnoreCase("", name.toString())) {
                            return true;
                        } else {
                            this.getView().showMessage(ResManager.loadKDStringExt("请填写计划名称。", "PmDeptPlanBillPlugin_43", "pmgt-pmpt-formplugin", new Object[0]));
                            return false;
                        }
                    } else {
                        this.getView().showMessage(ResManager.loadKDStringExt("请先选择时间范围。", "PmDeptPlanBillPlugin_42", "pmgt-pmpt-formplugin", new Object[0]));
                        return false;
                    }
                }
            }
        }
    }

    protected void beforeDoSaveAndSubmit(BeforeDoOperationEventArgs args) {
        if (!this.checkNull()) {
            args.setCancel(true);
        } else {
            // The save or submit is cancelled when justOnePlan reports a conflict on the time
            // range.
            boolean isPlanConflict = this.justOnePlan("timerange", null);
            if (isPlanConflict) {
                this.getView().showMessage(this.getDeptPlanExistTips());
                args.setCancel(true);
            }

        }
    }

    protected void updateEntry(BeforeDoOperationEventArgs args, int[] selectRows) {
        // Only exactly one selected row opens the edit form, and a completed task cannot be
        // edited.
        if (selectRows != null && selectRows.length == 1) {
            boolean isPercent = this.isTaskPercentCompleted(selectRows[0]);
            if (isPercent) {
                this.getView().showMessage(ResManager.loadKDStringExt("不能修改已完成的任务。", "PmDeptPlanBillPlugin_98", "pmgt-pmpt-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                this.openUpdateParameter("edit", selectRows[0]);
            }
        } else {
            this.getView().showMessage(ResManager.loadKDStringExt("请选择单条要修改的记录。", "PmDeptPlanBillPlugin_97", "pmgt-pmpt-formplugin", new Object[0]));
        }
    }

    protected void importProjectTask(BeforeDoOperationEventArgs args) {
        if (!this.checkNull()) {
            args.setCancel(true);
        } else {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            Object startTime = this.getModel().getValue("STARTTIME");
            Object endTime = this.getModel().getValue("ENDTIME");
            // Tasks completed on time or completed overdue are never offered for import.
            QFilter completionstatus1 = new QFilter("completionstatus", "<>", CompletionStatusEnum.ONTIMECOMPLETE.getValue());
            QFilter completionstatus2 = new QFilter("completionstatus", "<>", CompletionStatusEnum.OVERDUECOMPLETE.getValue());
            QFilter projectTaskFilter = this.getProjectTaskFilter();
            // Only tasks tied to a project are offered.
            QFilter filterProject = new QFilter("project", "<>", 0L);
            // Only the latest checked version of a task is offered, and only one with no relation
            // task of its own.
            QFilter latestTaskFilter = new QFilter("islatest", "=", "1").and("status", "=", StatusEnum.CHECKED.getValue()).and("relationtask", "=", 0);
            QFilter time1 = (new QFilter("planstarttime", ">=", startTime)).and(new QFilter("planstarttime", "<=", endTime));
            QFilter time2 = (new QFilter("planendtime", ">=", startTime)).and(new QFilter("planendtime", "<=", endTime));
            QFilter time3 = (new QFilter("planstarttime", "<=", startTime)).and(new QFilter("planendtime", ">=", endTime));
            // A task is kept if it overlaps the plan window or ended on or before its start. With
            // a window of day 10 to 20: a task running 5 to 12 matches time2, 12 to 25 matches
            // time1, 1 to 30 matches time3, 1 to 8 matches beginTime, and 21 to 25 is left out.
            QFilter jJtime = time1.or(time2).or(time3);
            QFilter beginTime = new QFilter("planendtime", "<=", startTime);
            QFilter timeFilter = jJtime.or(beginTime);
            Object orgId = org.getPkValue();
            OrgServiceHelper.getAllSubordinateOrgs((Long)orgId, true);
            // The task must have this organization as its responsible dept or among its
            // cooperating depts.
            QFilter deptFilter = new QFilter("responsibledept", "=", orgId).or("multicooperationdept.fbasedataid.id", "=", orgId);
            List<Object> importedTaskIds = new ArrayList(10);
            int rowCount = this.getModel().getEntryRowCount("taskentity");

            for(int i = 0; i < rowCount; ++i) {
                if (this.getModel().getValue("relationtask", i) != null) {
                    DynamicObject task = (DynamicObject)this.getModel().getValue("relationtask", i);
                    importedTaskIds.add(task.getPkValue());
                }
            }

            // Tasks already linked to a row of this entry are excluded, so the same project task
            // cannot be imported twice.
            QFilter taskFilter = new QFilter("id", "not in", importedTaskIds);
            QFilter filter = completionstatus1.and(completionstatus2).and(projectTaskFilter).and(latestTaskFilter).and(filterProject).and(timeFilter).and(deptFilter).and(taskFilter);
            Map<String, Object> map = new HashMap();
            map.put("formId", this.getAppId() + "_taskimportf7");
            map.put("deptid", orgId);
            // The filter is serialized so it can travel in the form parameters to the selection
            // dialog.
            map.put("filter", SerializeHelper.serialize(filter));
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.setCaption(ResManager.loadKDString("引入项目计划", "PmDeptPlanBillPlugin_46", "pmgt-pmpt-formplugin", new Object[0]));
            StyleCss css = new StyleCss();
            css.setHeight("800px");
            css.setWidth("1500px");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getOpenStyle().setInlineStyleCss(css);
            // This action id must match the "importprojecttask" branch in closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, "importprojecttask"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * The filter keeps tasks whose plan type is not private, or whose source number is the
     * assign-task value, or that have a meeting task.
     */
    protected QFilter getProjectTaskFilter() {
        QFilter filter = new QFilter("belongplantype.plantype", "<>", PlanTypeEnum.PRIVATEPLAN.getValue());
        filter.or(new QFilter("tasksource.number", "=", TaskTypeEnum.ASSIGNTASK.getValue()));
        filter.or(new QFilter("meettask", "is not null", (Object)null));
        return filter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();

    	// The existing row object is refreshed in place from the stored task and put back at the
    	// same index. The whole entry is then set and redrawn.
    	if("updateentry".equals(actionId) && null != e.getReturnData()) {
    		Map<String, Object> returnMap = (Map<String, Object>) e.getReturnData();
            // "seq" is 1-based
            Integer entityRowIndex =  Integer.parseInt(returnMap.get("seq").toString()) - 1;
            DynamicObjectCollection entryEntityCollection = this.getModel().getEntryEntity("taskentity");
            DynamicObject oldNewDataEntry = (DynamicObject) entryEntityCollection.get(entityRowIndex);
            String taskId = oldNewDataEntry.getString("id");
            DynamicObject newDataEntry = BusinessDataServiceHelper.loadSingle(taskId, MetaDataUtil.getDT(getAppId(), "task"));
            this.fillTaskEntry(oldNewDataEntry, newDataEntry);
            entryEntityCollection.set(entityRowIndex, oldNewDataEntry);
            this.getModel().setValue("taskentity", entryEntityCollection);
            this.getView().updateView("taskentity");
    	}
    	else if("importprojecttask".equals(actionId) && null != e.getReturnData()) {
    		this.afterImportProjectTaskCallBack(e);
    	} else if (MetaDataUtil.getEntityId(getAppId(), "taskimpdialog").equalsIgnoreCase(actionId)) {
            Object returnData = e.getReturnData();

            if (StringUtils.isNotBlank(returnData)) {


                DynamicObjectCollection tasks = (DynamicObjectCollection) returnData;
                // The imported tasks replace the whole entry. Levels are recomputed first, then
                // the old rows are cleared and the caches rebuilt from the tasks. The bill is
                // saved and refreshed before rows are touched by index.
                DealWithEntryDataUtils.updateEntryLevelData(tasks);
                this.getModel().deleteEntryData("taskentity");
                this.getModel().updateCache();
                this.getModel().updateEntryCache(tasks);
                this.getView().updateView("taskentity");
                this.getView().invokeOperation("save");
                this.modifyTabName("totaltabpageap", "taskentity");
                this.setTaskLeaf();
                this.getView().invokeOperation("refresh");

                DynamicObject deptPlan = getPersonPlanType();
                // This assumes that after the refresh, rows 0 to size-1 line up with the imported
                // tasks. Each row gets the DEPTPLAN major type as its source and has its
                // transaction type locked.
                for (int i = 0; i < tasks.size(); i++) {
                    this.getView().getModel().setValue("tasksource", deptPlan, i);
                    getView().setEnable(Boolean.FALSE, i, "transactiontype");
                }

                TreeEntryGrid entryTree = (TreeEntryGrid) this.getView().getControl("taskentity");
                entryTree.setCollapse(false);
            }
        }
        // This runs after every close callback, whatever the action id.
        this.lockEntry();
    }
    /**
     * The record is loaded from majortype with the DEPTPLAN plan type, the same filter as
     * getDeptTaskSource but with explicit fields.
     */
    protected DynamicObject getPersonPlanType() {
        return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "id,plantype,plantypename", new QFilter[]{new QFilter("plantype", "=", PlanTypeEnum.DEPTPLAN.getValue())});
    }

    protected void afterImportProjectTaskCallBack(ClosedCallBackEvent e) {
        // The return data is expected to be a list of task ids. The loaded tasks fill the entry,
        // and the cache is updated last.
        List<Long> taskIds = (List)e.getReturnData();
        DynamicObject[] importTasks = BusinessDataServiceHelper.load(taskIds.toArray(), MetaDataUtil.getDT(this.getAppId(), "task"));
        this.fillEntryByProjectTask(importTasks);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl("taskentity");
        this.modifyTabName("totaltabpageap", "taskentity");
        treeEntryGrid.setCollapse(false);
        this.getModel().updateCache();
    }
}
