package kd.pmgt.pmpt.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.business.utils.task.TreeEntryUtils;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.common.enums.LogicalEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

/**
 * Edit plugin for the special plan bill. It works on the tree entry "taskentity": predecessor
 * filtering, date derivation from predecessors, and row level changes.
 */
public class PmSpecialPlanEditPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {

    protected void batchModifyOperation(TreeEntryGrid grid) {
        int[] selRows = grid.getSelectRows();
        if (selRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u4e2d\u884c\u3002", "PmSpecialPlanEditPlugin_21", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }
        // Any selected row that came in through relationtask blocks the whole batch. The numbers
        // shown are positions within the selection, counted from one.
        List<Integer> relationIndexList = new ArrayList<>(10);
        for (int i = 0; i < selRows.length; i++) {
            Object value = getModel().getValue("relationtask", selRows[i]);
            if (value != null) {
                relationIndexList.add(i + 1);
            }
        }
        if (!relationIndexList.isEmpty()) {
            getView().showTipNotification(String.format(ResManager.loadKDString("\u7b2c %s \u884c\u5c5e\u4e8e\u5bfc\u5165\u7684\u5185\u5bb9\uff0c\u4e0d\u80fd\u4fee\u6539\u3002", "PmSpecialPlanEditPlugin_85", "pmgt-pmpt-formplugin", new Object[0]), relationIndexList.toString()));
            return;
        }
        Map<String,Object> map = new HashMap<>(16);
        map.put("formId", MetaDataUtil.getEntityId(getAppId(), "batchmodify"));
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.setAppId(getAppId());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The "batchmodify" key identifies this dialog's result when it closes.
        parameter.setCloseCallBack(new CloseCallBack(this, "batchmodify"));
        getView().showForm(parameter);
    }


    /**
     * 根据前置任务及逻辑计算自己的计划时间
     */
    protected void calculatePlanStartTimeByPreTaskAndLogical(int rowIndex) {
        IDataModel model = getModel();

        // 当前行的前置任务
        DynamicObject preTask = (DynamicObject) getModel().getValue("pretask", rowIndex);
        if (preTask == null) {
            return;
        }
        String logical = (String) model.getValue("logical", rowIndex);
        if (logical == null) {
            return;
        }
        // 取分录中的前置任务数据
        DynamicObjectCollection tasks = getModel().getEntryEntity("taskentity");
        // Swap the referenced task for its entry row so the current grid values, including unsaved
        // time edits, are used. If no row matches, the referenced object is kept as is.
        for (int row = 0; row < tasks.size(); row++) {
            DynamicObject task = tasks.get(row);
            if (task.getPkValue().equals(preTask.getPkValue())) {
                preTask = task;
                break;
            }
        }
        DynamicObject project = (DynamicObject) model.getValue("project");
        DynamicObject org = (DynamicObject) model.getValue("org");
        // relativeduration comes from the bill header, not the row, and is truncated by intValue.
        // For example, 2.7 becomes 2 days.
        BigDecimal relativeDuration = (BigDecimal) model.getValue("relativeduration");
        if (StringUtils.equals(LogicalEnum.START_START.getValue(), logical)) {
            // 前置任务开始时间
            Date preTaskPlanStartTime = (Date) preTask.getDate("planstarttime");
            if (preTaskPlanStartTime == null) {
                return;
            }
            if(project == null){
                Date planStartTime = DateUtil.getDateAfterAddDays(preTaskPlanStartTime, relativeDuration.intValue());
                model.setValue("planstarttime", planStartTime, rowIndex);
            } else {
                Date planStartTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), org.getPkValue(), preTaskPlanStartTime, relativeDuration.intValue(), getAppId());
                if (checkMainPlanTaskTime(rowIndex, planStartTime)) {
                    model.setValue("planstarttime", planStartTime, rowIndex);
                }
            }
        } else if (StringUtils.equals(LogicalEnum.FINISH_START.getValue(), logical)) {
            // 前置任务结束时间
            Date preTaskPlanEndTime = (Date) preTask.getDate("planendtime");
            if (preTaskPlanEndTime == null) {
                return;
            }
            if (project == null) {
                Date planStartTime = DateUtil.getDateAfterAddDays(preTaskPlanEndTime, relativeDuration.intValue());
                model.setValue("planstarttime", planStartTime, rowIndex);
            } else {
                Date planStartTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), org.getPkValue(), preTaskPlanEndTime, relativeDuration.intValue(), getAppId());
                if (checkMainPlanTaskTime(rowIndex, planStartTime)) {
                    model.setValue("planstarttime", planStartTime, rowIndex);
                }
            }
        } else if (StringUtils.equals(LogicalEnum.START_FINISH.getValue(), logical)) {
            Date preTaskPlanStartTime = (Date) preTask.getDate("planstarttime");
            if (preTaskPlanStartTime == null) {
                return;
            }
            if (project == null) {
                Date planEndTime = DateUtil.getDateAfterAddDays(preTaskPlanStartTime, relativeDuration.intValue());
                model.setValue("planendtime", planEndTime, rowIndex);
            } else {
                Date planEndTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), org.getPkValue(), preTaskPlanStartTime, relativeDuration.intValue(), getAppId());
                if (checkMainPlanTaskTime(rowIndex, planEndTime)) {
                    model.setValue("planendtime", planEndTime, rowIndex);
                }
            }
        } else if (StringUtils.equals(LogicalEnum.FINISH_FINISH.getValue(), logical)) {
            Date preTaskPlanEndTime = (Date) preTask.getDate("planendtime");
            if (preTaskPlanEndTime == null) {
                return;
            }
            if (project == null) {
                Date planEndTime = DateUtil.getDateAfterAddDays(preTaskPlanEndTime, relativeDuration.intValue());
                model.setValue("planendtime", planEndTime, rowIndex);
            } else {
                Date planEndTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), org.getPkValue(), preTaskPlanEndTime, relativeDuration.intValue(), getAppId());
                if (checkMainPlanTaskTime(rowIndex, planEndTime)) {
                    model.setValue("planendtime", planEndTime, rowIndex);
                }
            }
        }

    }

    /**
     * Returns false only when the date is null. Otherwise it returns true or throws
     * KDBizException, so callers apply the date only when no rule is broken. It may also save the
     * row as a side effect.
     */
    protected boolean checkMainPlanTaskTime(int curIndex, Date planStartTime){
        if (planStartTime == null){
            return false;
        }

        String appId = this.getAppId();

        DynamicObject task = getModel().getEntryRowEntity("taskentity",curIndex);
        Object taskId = task.getPkValue();

        // loadSingle reads from the database, so a row that has not been stored yet is saved
        // first. Without this save the load below finds nothing.
        if(!QueryServiceHelper.exists(MetaDataUtil.getEntityId(appId ,"task") ,taskId)){
            SaveServiceHelper.save(new DynamicObject[]{task});
        }

        task = BusinessDataServiceHelper.loadSingle(taskId ,MetaDataUtil.getEntityId(appId ,"task") ,"majortype");

        if (task.get("majortype") == null){
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u4e13\u4e1a\u7c7b\u578b\u201d\u3002", "PmSpecialPlanEditPlugin_69", "pmgt-pmpt-formplugin", new Object[0]));
        }

        DynamicObject belongPlanType = BusinessDataServiceHelper.loadSingle(task.getDynamicObject("majortype").getPkValue(),MetaDataUtil.getEntityId(appId, "majortype"),"plantype");

        if (belongPlanType != null){
            String planType = belongPlanType.getString("plantype");
            if(StringUtils.equals(PlanTypeEnum.MAJORPLAN.getValue(),planType)){

                //查看任务要生效的主项里面的任务的时间是否晚于当前任务时间
                DynamicObject sourceParentTask = TaskUtil.getNearestMainPlanParentTask(task,appId);

                DynamicObject relationTask = sourceParentTask.getDynamicObject("relationtask");
                //关联了主项任务时校验时间
                if (relationTask != null){
                    Date sourceTaskPlanStartTime = sourceParentTask.getDate("planstarttime");
                    Date sourceTaskPlanEndTime = sourceParentTask.getDate("planendtime");

                    // before and after are strict comparisons. A date equal to the parent's start
                    // or end passes, and a missing parent date skips that bound.
                    if (sourceTaskPlanStartTime != null && planStartTime.before(sourceTaskPlanStartTime)){
                        throw new KDBizException(ResManager.loadKDString("\u4e13\u9879\u7684\u4efb\u52a1\u65f6\u95f4\u4e0d\u80fd\u65e9\u4e8e\u4e3b\u9879\u7684\u4efb\u52a1\u7684\u5f00\u59cb\u65f6\u95f4,\u8bf7\u91cd\u65b0\u8c03\u6574\u3002", "PmSpecialPlanEditPlugin_24", "pmgt-pmpt-formplugin", new Object[0]));
                    }

                    if (sourceTaskPlanEndTime != null && planStartTime.after(sourceTaskPlanEndTime)){
                        throw new KDBizException(ResManager.loadKDString("\u8bf7\u91cd\u65b0\u8c03\u6574\u4e13\u9879\u4efb\u52a1\u7684\u65f6\u95f4\uff0c\u4e0d\u80fd\u665a\u4e8e\u4e3b\u9879\u4efb\u52a1\u7684\u5b8c\u6210\u65f6\u95f4\u3002", "PmSpecialPlanEditPlugin_70", "pmgt-pmpt-formplugin", new Object[0]));
                    }
                }

            }
        }


        return true;
    }



    /**
     * Candidates must have a name, be leaves, not be the row itself, and not already name this row
     * as their pretask. Downstream tasks are then removed so no cycle can be built.
     */
    protected void settingPreTaskFilter(BeforeF7SelectEvent arg) {
        DynamicObjectCollection taskEntries = getModel().getEntryEntity("taskentity");
        int selectIndex = getModel().getEntryCurrentRowIndex("taskentity");
        DynamicObject selectEntry = getModel().getEntryRowEntity("taskentity", selectIndex);
        // 不能选择包含的子级、自身、已经设置过前置的任务
        Set<Object> taskIds = taskEntries.stream().filter(p -> !StringUtils.isEmpty(p.getString("name")) &&
                !p.getPkValue().equals(selectEntry.getPkValue()) && p.getBoolean("isleaf") && (p.getDynamicObject("pretask") == null || (p.getDynamicObject("pretask") != null
                && !p.getDynamicObject("pretask").getPkValue().equals(selectEntry.getPkValue())))).map(DataEntityBase::getPkValue).collect(Collectors.toSet());

        Set<Object> excludeTaskIds = new HashSet<>();
        getPreTaskLinkSet(taskEntries, selectEntry, excludeTaskIds);
        checkExistChildren(excludeTaskIds);
        taskIds.removeAll(excludeTaskIds);
        QFilter filter = new QFilter("id", "in", taskIds);
        arg.getCustomQFilters().add(filter);
    }

    /**
     * Same candidate rules as the F7 overload, but the filter replaces the list's filter and
     * results are sorted by taskseq.
     */
    protected void settingPreTaskFilter(ListShowParameter param){
        DynamicObjectCollection taskEntries = getModel().getEntryEntity("taskentity");
        int selectIndex = getModel().getEntryCurrentRowIndex("taskentity");
        DynamicObject selectEntry = getModel().getEntryRowEntity("taskentity", selectIndex);
        // 不能选择已被设置、自身、已经设置过前置的任务
        Set<Object> taskIds = taskEntries.stream().filter(p -> !StringUtils.isEmpty(p.getString("name")) &&
                !p.getPkValue().equals(selectEntry.getPkValue()) && p.getBoolean("isleaf") && (p.getDynamicObject("pretask") == null || (p.getDynamicObject("pretask") != null
                && !p.getDynamicObject("pretask").getPkValue().equals(selectEntry.getPkValue())))).map(DataEntityBase::getPkValue).collect(Collectors.toSet());

        Set<Object> excludeTaskIds = new HashSet<>();
        getPreTaskLinkSet(taskEntries, selectEntry, excludeTaskIds);
        checkExistChildren(excludeTaskIds);
        taskIds.removeAll(excludeTaskIds);
        QFilter filter = new QFilter("id", "in", taskIds);
        ListFilterParameter parameter=  param.getListFilterParameter();
        parameter.setFilter(filter);
        parameter.setOrderBy("taskseq");
    }

    /**
     * 获取前置任务串
     */
    protected void getPreTaskLinkSet(DynamicObjectCollection taskEntries, DynamicObject selectEntry, Set<Object> taskSet) {
        // 是否有前置任务
        long count = taskEntries.stream().filter(p -> p.getDynamicObject("pretask") != null && p.getDynamicObject("pretask").getPkValue().equals(selectEntry.getPkValue())).count();
        // Stops the recursion at tasks that nothing depends on.
        if (count == 0) {
            return;
        }
        for (DynamicObject task : taskEntries) {
            // 排除自身
            if (selectEntry.getPkValue().equals(task.getPkValue())) {
                continue;
            }
            DynamicObject preTask = (DynamicObject) task.getDynamicObject("pretask");
            if (preTask == null) {
                continue;
            }
            if (selectEntry.getPkValue().equals(preTask.getPkValue())) {
                taskSet.add(task.getPkValue());
                getPreTaskLinkSet(taskEntries, task, taskSet);
            }
        }
    }

    protected void downgradeOperation(int[] selRows) {
        if (selRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u964d\u7ea7\u7684\u884c\u3002", "PmSpecialPlanEditPlugin_71", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }
        // Only the first selected row is checked for a predecessor and used to adjust parent
        // times.
        int curIndex = selRows[0];
        DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
        DynamicObject task = (DynamicObject) entries.get(curIndex);
        DynamicObject preTask = task.getDynamicObject("pretask");
        if(preTask != null){
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u4efb\u52a1\u5b58\u5728\u524d\u7f6e\u4efb\u52a1\uff0c\u4e0d\u80fd\u964d\u7ea7\u3002", "PmSpecialPlanEditPlugin_27", "pmgt-pmpt-formplugin", new Object[0]));
        }
        // 降级
        TreeEntryUtils.downgradeRow(getView(), getModel(), selRows, MetaDataUtil.getEntityId(getAppId(), "specialplan"), getAppId());
        // Read the row again after downgradeRow so the dates come from the model after the move.
        // Each non-empty date is pushed up to the new parent.
        DynamicObject row = getModel().getEntryRowEntity("taskentity", curIndex);
        if (row.getDate("planstarttime") != null) {
            // 调整父级的计划开始时间
            settingParentPlanTime("planstarttime", curIndex);
        }
        if (row.getDate("planendtime") != null) {
            // 调整父级的计划结束时间
            settingParentPlanTime("planendtime", curIndex);
        }

        if (row.getDate("aimfinishtime") != null){
            this.settingParentPlanTime("aimfinishtime",curIndex);
        }
    }

    protected void upgradeOperation(int[] selRows) {
        if (selRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5347\u7ea7\u7684\u884c\u3002", "PmSpecialPlanEditPlugin_72", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }
        int curIndex = selRows[0];
        DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
        DynamicObject task = (DynamicObject) entries.get(curIndex);
        DynamicObject preTask = task.getDynamicObject("pretask");
        if(preTask != null){
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u4efb\u52a1\u5b58\u5728\u524d\u7f6e\u4efb\u52a1\uff0c\u65e0\u6cd5\u5347\u7ea7\u3002", "PmSpecialPlanEditPlugin_73", "pmgt-pmpt-formplugin", new Object[0]));
        }
        // Parents precede their children in the tree entry, so the parent is searched upward from
        // the row above. If no pid matches, parentIndex stays at curIndex - 1, which is -1 for the
        // first row.
        String parentPk = task.getString("pid");
        // 当前父级索引
        int parentIndex = curIndex - 1;
        for (int index = parentIndex; index >= 0; index--) {
            DynamicObject entry = (DynamicObject) entries.get(index);
            if (StringUtils.equals(entry.getPkValue().toString(), parentPk)) {
                parentIndex = index;
                break;
            }
        }
        // 上级节点已关联主项任务时不能升级
        DynamicObject relateMasterTask = (DynamicObject) getModel().getDataEntity().getDynamicObject("relatedmastertask");
        // The parentIndex >= 0 check keeps getValue from being called with a negative row when the
        // row is first.
        if (relateMasterTask != null && parentIndex >= 0) {
            // 转专项的情况
            Object value = getModel().getValue("relationtask", parentIndex);
            if(value != null){
                getView().showMessage(ResManager.loadKDStringExt("\u4e0a\u7ea7\u8282\u70b9\u5df2\u5173\u8054\u4e3b\u9879\u4efb\u52a1\uff0c\u4e0d\u5141\u8bb8\u5347\u7ea7\u3002", "PmSpecialPlanEditPlugin_30", "pmgt-pmpt-formplugin", new Object[0]));
                return;
            }
        }

        // 升级
        TreeEntryUtils.upgradeRow(getView(), getModel(), selRows, MetaDataUtil.getEntityId(getAppId(), "specialplan"), getAppId());
        // 根据子级任务设置父级计划时间
        settingTimeByChildren(parentIndex);


    }

    protected void viewTaskDetailOperation(TreeEntryGrid grid) {
        int[]  selRows = grid.getSelectRows();
        if (selRows.length== 0 ){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u4efb\u52a1\u884c\u3002","PmSpecialPlanEditPlugin_74", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }
        // Exactly one row must be selected, because only one detail page is opened.
        if(selRows.length>1){
            this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u652f\u6301\u6279\u91cf\u9009\u62e9\uff0c\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\u3002","PmSpecialPlanEditPlugin_75", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }
        int rowIndex= selRows[0];
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("taskentity");
        DynamicObject task = entryEntity.get(rowIndex);
        Map<String, Object> paramMap = new HashMap<>(16);

        if(task!=null){
            //判断是否保存
            boolean exists = QueryServiceHelper.exists(MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"), task.getPkValue());
            if(!exists){
                this.getView().showTipNotification(ResManager.loadKDString("\u4efb\u52a1\u5c1a\u672a\u4fdd\u5b58\u3002","PmSpecialPlanEditPlugin_60", "pmgt-pmpt-formplugin", new Object[0]));
                return;
            }


            paramMap.put("formId",MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"));
            // 判断是否关联计划,如果关联计划则展示源计划
            DynamicObject relationTask = task.getDynamicObject("relationtask");
            // A task imported from another plan shows its source task, not the local copy.
            if(relationTask==null){
                paramMap.put("pkId", task.getPkValue().toString());
            }else{
                paramMap.put("pkId", relationTask.getPkValue().toString());
            }
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
            showParameter.setAppId(this.getAppId());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);

        }
    }
}
