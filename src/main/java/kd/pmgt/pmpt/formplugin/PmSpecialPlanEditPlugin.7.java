package kd.pmgt.pmpt.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pccs.placs.business.utils.task.DealWithEntryDataUtils;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.business.utils.task.PlanEntryUtil;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

public class PmSpecialPlanEditPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {

    /**
     * 组织主计划任务数据进入专项计划任务
     */
    protected void convertMasterEntryToSpecialEntry(DynamicObjectCollection masterTaskEntries) {
        if (masterTaskEntries == null || masterTaskEntries.isEmpty()) {
            return;
        }
        Object[] pks = masterTaskEntries.stream().map(DataEntityBase::getPkValue).toArray();
        if (pks.length == 0) {
            return;
        }
        Set<Object> masterTaskIdSet = masterTaskEntries.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        DynamicObject[] tasksFromMasterPlan = BusinessDataServiceHelper.load(pks, MetaDataUtil.getDT(getAppId(), "task"));
        DynamicObjectCollection taskEntries = getModel().getEntryEntity("taskentity");
        Map<Object, Object> refMap = new HashMap<>(4 << 2);
        // 填充专项计划数据
        fillTaskEntryFromMasterPlan(taskEntries, tasksFromMasterPlan, refMap, masterTaskIdSet);
        for (DynamicObject taskEntry : taskEntries) {
            // 父任务
            Object pid = taskEntry.get("pid");
            // Only parents that were copied in are remapped; any other pid keeps its original
            // value.
            if (pid == null || !refMap.containsKey(pid)) {
                continue;
            }
            taskEntry.set("pid", refMap.get(pid));
        }
        //更新层级相关数据
        DealWithEntryDataUtils.updateEntryLevelData(taskEntries);
        TreeEntryGrid entryTree = this.getView().getControl("taskentity");
        entryTree.setCollapse(false);
        getModel().updateEntryCache(taskEntries);
        getView().updateView("taskentity");
    }

    /**
     * 维护相同专业内容的数据
     */
    protected void settingTaskEntryData(DynamicObject majorTypeF7) {
        DynamicObject relatedMasterTask = getModel().getDataEntity().getDynamicObject("relatedmastertask");
        DynamicObject planF7 = (DynamicObject) getModel().getValue("masterplan");
        if (planF7 == null) {
            return;
        }
        boolean isAdjust = isAdjust(null);
        DynamicObject preChangePlan = (DynamicObject) this.getModel().getValue("prechangeplan");
        //如果不是调整单据，组织专项计划填充的任务
        if (!isAdjust && preChangePlan != null) {
            DynamicObject specPlan = BusinessDataServiceHelper.loadSingle(preChangePlan.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "specialplan"));
            DynamicObjectCollection taskEntries = specPlan.getDynamicObjectCollection("taskentity");
            //当前专项
            DynamicObjectCollection specTaskEntries = new DynamicObjectCollection();
            if (taskEntries != null && !taskEntries.isEmpty()) {
                for (DynamicObject task : taskEntries) {
                    specTaskEntries.add(task);
                }
            }
            DynamicObjectCollection masterTaskEntries = new DynamicObjectCollection();
            // With a related master task set, only the previous special plan's own tasks are
            // carried over and no master tasks are added.
            if (relatedMasterTask == null) {
                masterTaskEntries = getMasterPanEntry(majorTypeF7, planF7, specPlan, specTaskEntries);
            }
            convertToSpecialEntry(specTaskEntries, masterTaskEntries);
        } else {
            DynamicObject materPlan = BusinessDataServiceHelper.loadSingle(planF7.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "masterplan"));
            DynamicObjectCollection taskEntries = materPlan.getDynamicObjectCollection("taskentity");
            if (taskEntries == null || taskEntries.isEmpty()) {
                return;
            }
            DynamicObjectCollection masterTaskEntries = new DynamicObjectCollection();
            // 填充关联的主计划任务
            if (relatedMasterTask != null) {
                for (DynamicObject task : taskEntries) {
                    // Pks are compared as strings so the match does not depend on the boxed type
                    // of either pk.
                    if (StringUtils.equals(task.getPkValue().toString(), relatedMasterTask.getPkValue().toString())) {
                        masterTaskEntries.add(task);
                        break;
                    }
                }
            } else {
                // Without a chosen specialty no master tasks are collected, and
                // convertMasterEntryToSpecialEntry returns at once on the empty collection.
                if (majorTypeF7 != null) {
                    // 根据专业进行过滤
                    for (DynamicObject task : taskEntries) {
                        DynamicObject major = task.getDynamicObject("specialtype");
                        if (major == null) {
                            continue;
                        }
                        // Only sourcetask is loaded; the result is used for its id and source, and
                        // later reloaded by pk in convertMasterEntryToSpecialEntry.
                        DynamicObject sourceTask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "task"), "sourcetask", new QFilter[]{new QFilter("id", "=", task.getPkValue())});
                        DynamicObject sourceTaskInfo = sourceTask.getDynamicObject("sourcetask");
                        Set<Long> taskIdSet = new HashSet<>(4 << 2);
                        if (sourceTaskInfo != null) {
                            // All tasks sharing the same source are gathered so a link from a
                            // special plan to any version of the task counts.
                            DynamicObjectCollection sameSourceTaskCol = QueryServiceHelper.query(MetaDataUtil.getEntityId(getAppId(), "task"), "id", new QFilter[]{new QFilter("sourcetask", "=", sourceTaskInfo.getPkValue())});
                            for (DynamicObject sameSourceTask : sameSourceTaskCol) {
                                taskIdSet.add(sameSourceTask.getLong("id"));
                            }
                        }
                        taskIdSet.add(sourceTask.getLong("id"));
                        DynamicObjectCollection specialPlanCol = QueryServiceHelper.query(MetaDataUtil.getEntityId(getAppId(), "specialplan"), "relatedmastertask", new QFilter[]{new QFilter("relatedmastertask", "in", taskIdSet)});
                        // 判断任务是否已被专项计划关联
                        if (!specialPlanCol.isEmpty()) {
                            continue;
                        }
                        if (major.getPkValue().toString().equals(majorTypeF7.getPkValue().toString())) {
                            masterTaskEntries.add(sourceTask);
                        }
                    }
                }
            }
            //组织数据
            convertMasterEntryToSpecialEntry(masterTaskEntries);
        }
        //更新时间偏差style
        PlanEntryUtil.updateTaskEntryComTimeDeviationColor(getView(), getModel());
    }

    protected DynamicObjectCollection getMasterPanEntry(DynamicObject majorTypeF7, DynamicObject planF7, DynamicObject specPlan, DynamicObjectCollection specTaskEntries) {
        DynamicObjectCollection masterTaskEntries = new DynamicObjectCollection();
        DynamicObject masterPlan = BusinessDataServiceHelper.loadSingle(planF7.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "masterplan"));
        // 计算版本差值
        BigDecimal speVersion = specPlan.getBigDecimal("version");
        BigDecimal masterVersion = masterPlan.getBigDecimal("version");
        // intValue drops the fraction before subtracting, e.g. master 3.9 and special 2.0 give 3 -
        // 2 = 1, which still takes this branch. When the master plan is at most one version ahead,
        // every task of the chosen specialty is taken, except changed copies.
        if (masterVersion.intValue() - speVersion.intValue() <= 1) {
            DynamicObjectCollection taskEntries = masterPlan.getDynamicObjectCollection("taskentity");
            if (taskEntries != null && !taskEntries.isEmpty()) {
                for (DynamicObject task : taskEntries) {
                    DynamicObject major = task.getDynamicObject("specialtype");
                    if (major == null) {
                        continue;
                    }
                    // 判断是否变更的任务
                    if (task.get("prechangetask") != null) {
                        continue;
                    }
                    // 筛选专业
                    if (major.getPkValue().toString().equals(majorTypeF7.getPkValue().toString())) {
                        masterTaskEntries.add(task);
                    }
                }
            }
        } else {
            // 进行排除已经生成了相关专项任务 并且 没有专项任务与主任务关联的
            Set<Object> excludeTaskSet = getExcludeTask(majorTypeF7, specPlan, specTaskEntries);
            DynamicObjectCollection taskEntries = masterPlan.getDynamicObjectCollection("taskentity");
            if (taskEntries != null && !taskEntries.isEmpty()) {
                for (DynamicObject task : taskEntries) {
                    DynamicObject major = task.getDynamicObject("specialtype");
                    if (major == null) {
                        continue;
                    }
                    if (major.getPkValue().toString().equals(majorTypeF7.getPkValue().toString())) {
                        if (!excludeTaskSet.contains(task.getPkValue())) {
                            masterTaskEntries.add(task);
                        }
                    }
                }
            }
        }
        return masterTaskEntries;
    }

    protected Set<Object> getExcludeTask(DynamicObject majorTypeF7, DynamicObject oldSpecPlan, DynamicObjectCollection specTaskEntries) {
        Set<Object> oldRelateTaskIdSet = new HashSet<>(specTaskEntries.size());
        for (DynamicObject specTask : specTaskEntries) {
            DynamicObject relateTask = specTask.getDynamicObject("relationtask");
            if (relateTask != null) {
                oldRelateTaskIdSet.add(relateTask.getPkValue());
            }
        }
        // 同计划id
        DynamicObject oldMasterPlan = oldSpecPlan.getDynamicObject("masterplan");
        oldMasterPlan = BusinessDataServiceHelper.loadSingle(oldMasterPlan.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "masterplan"));
        // 存在的被删除的数据，需要继续唯一性
        DynamicObjectCollection taskEntries = oldMasterPlan.getDynamicObjectCollection("taskentity");
        Set<Object> deleteTaskFromSpec = new HashSet<>();
        if (taskEntries != null && !taskEntries.isEmpty()) {
            for (DynamicObject task : taskEntries) {
                DynamicObject major = task.getDynamicObject("specialtype");
                if (major == null) {
                    continue;
                }
                if (major.getPkValue().toString().equals(majorTypeF7.getPkValue().toString())) {
                    if (!oldRelateTaskIdSet.contains(task.getPkValue())) {
                        deleteTaskFromSpec.add(task.getPkValue());
                    }
                }
            }
        }
        // 去重之前相同的数据
        oldRelateTaskIdSet.addAll(deleteTaskFromSpec);

        // 保存当前旧主任务id到原始任务id对比
        Set<Object> sourceTaskSet = new HashSet<>(10);
        Set<Object> excludeTaskSet = new HashSet<>(10);
        if (!oldRelateTaskIdSet.isEmpty()) {
            DynamicObject[] oldTasks = BusinessDataServiceHelper.load(oldRelateTaskIdSet.toArray(), MetaDataUtil.getDT(getAppId(), "task"));
            for (DynamicObject oldTask : oldTasks) {
                DynamicObject sourceTask = oldTask.getDynamicObject("sourcetask");
                // Every old related task is expected to carry a source task; its source id is what
                // ties later changed copies of that task together.
                sourceTaskSet.add(sourceTask.getPkValue());
            }
        }
        // 判断专项是否有最新的变更的主任务
        QFilter filter = new QFilter("sourcetask", "in", sourceTaskSet);
        filter.and(new QFilter("islatest", "=", EnableEnum.ENABLE.getValue()));
        filter.and(new QFilter("status", "=", StatusEnum.CHECKED.getValue()));

        DynamicObject[] latestTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
                "assigner,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,"
                        + "longnumber,level,fullname,isleaf, parent, controllevel, majortype, tasktype, achievementnode, pretask, logical,"
                        + " relativeduration, absoluteduration, planstarttime, planendtime, aimfinishtime, comptimedeviation, "
                        + "responsibleperson, responsibledept, cooperationperson, cooperationdept, comment, realendtime,"
                        + " resultdoc, prechangetask, version, realtimedeviation, belongplantype, sourcetask, completionstatus,"
                        + " percent, sharer, project, relationtask, islatest, taskseq, planid, riskcolor, responsiblepost, associatepost,"
                        + " templatetask, tasksource, expecttime, multicooperationperson, multicooperationdept, completedescription,"
                        + "taskresultdocentry,billstatus,meettask,attachtype,templatefile",
                new QFilter[]{filter});
        // Only the pk of each latest task is used from the loaded objects.
        for (DynamicObject latestTask : latestTasks) {
            excludeTaskSet.add(latestTask.getPkValue());
        }
        return excludeTaskSet;
    }

    /**
     * 组织当前计划和主计划的任务到专项任务录入
     */
    protected void convertToSpecialEntry(DynamicObjectCollection specTaskEntries, DynamicObjectCollection masterTaskEntries) {
        if ((specTaskEntries == null || specTaskEntries.isEmpty()) && (masterTaskEntries == null || masterTaskEntries.isEmpty())) {
            return;
        }
        Object[] specPks = new Object[]{};
        Set<Object> specTaskIdSet = new HashSet<>(0);
        if (specTaskEntries != null && !specTaskEntries.isEmpty()) {
            specPks = specTaskEntries.stream().map(DataEntityBase::getPkValue).toArray();
            specTaskIdSet = specTaskEntries.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        }
        Object[] masterPks = new Object[]{};
        Set<Object> masterTaskIdSet = new HashSet<>(0);
        // Master pks are only collected when the special entries are non-null as well, so a null
        // special collection leaves masterPks empty.
        if (specTaskEntries != null && masterTaskEntries != null && !masterTaskEntries.isEmpty()) {
            masterPks = masterTaskEntries.stream().map(DataEntityBase::getPkValue).toArray();
            masterTaskIdSet = masterTaskEntries.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        }
        if (specPks.length == 0 && masterPks.length == 0) {
            return;
        }
        Map<String, DynamicObject> relationNewTaskMap = checkRelationNewTasks(specTaskEntries);
        Map<Object, String> newToOldRelateTaskMap = new HashMap<>(relationNewTaskMap.size());
        for (Map.Entry<String, DynamicObject> entry : relationNewTaskMap.entrySet()) {
            // Replacement task ids join the id set handed to the master fill without being loaded
            // as master tasks; the reverse map lets a row pointing at a new task find its old
            // relation id.
            masterTaskIdSet.add(entry.getValue().getPkValue());
            newToOldRelateTaskMap.put(entry.getValue().getPkValue(), entry.getKey());
        }
        Map<Object, Object> oldRelateToSpecTaskMap = new HashMap<>(relationNewTaskMap.size());
        for (DynamicObject oldSpecTask : specTaskEntries) {
            DynamicObject relateTask = oldSpecTask.getDynamicObject("relationtask");
            if (relateTask != null) {
                oldRelateToSpecTaskMap.put(relateTask.getPkValue().toString(), oldSpecTask.getPkValue());
            }
        }
        DynamicObject[] tasksFromSpecPlan = BusinessDataServiceHelper.load(specPks, MetaDataUtil.getDT(getAppId(), "task"));
        DynamicObject[] tasksFromMasterPlan = BusinessDataServiceHelper.load(masterPks, MetaDataUtil.getDT(getAppId(), "task"));
        Map<Object, Object> refMap = new HashMap<>(4 << 2);
        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentity");
        // 组织当前专项数据 并填入taskEntries，这样父级id可以直接获取
        fillTaskEntryFromSpecPlan(taskEntries, tasksFromSpecPlan, refMap, specTaskIdSet);
        // 填充专项计划数据
        fillTaskEntryFromMasterPlan(taskEntries, tasksFromMasterPlan, refMap, masterTaskIdSet);
        for (DynamicObject taskEntry : taskEntries) {
            // 父任务
            Object pid = taskEntry.get("pid");
            // pid must arrive as a boxed Long for this cast; 0 marks a root row, so such rows keep
            // their pid untouched.
            if (pid == null || (long) pid == 0) {
                continue;
            }
            // 当前主任务父任务id在填充专项主任务里面  这里一般就是填充是专项的未去除，导致pid没有改变，需要重新赋值
            if (refMap.containsKey(pid)) {
                taskEntry.set("pid", refMap.get(pid));
                continue;
            }
            // 填充无父级，或者填充父级之前没有在里面
            // 这里需要进行比对，如果关联任务一样，则专项父级为当前专项task的对应任务pid
            DynamicObject relateTask = taskEntry.getDynamicObject("relationtask");
            if (relateTask != null) {
                // 获取原来旧的主计划id
                String oldRelationTaskId = newToOldRelateTaskMap.get(pid);
                // 从旧专项主任务id找到最初的原任务
                Object oldSpecTask = oldRelateToSpecTaskMap.get(oldRelationTaskId);
                // The parent becomes the row that the old special task with the same relation task
                // was copied into, as recorded in refMap by the fills above.
                taskEntry.set("pid", refMap.get(oldSpecTask));
            }
        }
        updateSpecRelateTask(relationNewTaskMap, taskEntries);
        //更新层级相关数据
        updateEntryLevelData(taskEntries);
    }

    /**
     * 更新层级相关数据
     */
    private void updateEntryLevelData(DynamicObjectCollection taskEntries) {
        Map<Object, List<DynamicObject>> parentToChildMap = new HashMap<>();
        for (DynamicObject taskEntry : taskEntries) {
            Object parentId = taskEntry.getPkValue();
            List<DynamicObject> childList = parentToChildMap.get(parentId);
            // Children are matched by comparing the pid string with the parent pk string; each
            // row's child list is built once by a full scan.
            if (childList == null || childList.isEmpty()) {
                childList = new ArrayList<>();
                for (DynamicObject sonTask : taskEntries) {
                    if (StringUtils.equals(sonTask.getString("pid"), parentId.toString())) {
                        childList.add(sonTask);
                    }
                }
                parentToChildMap.put(parentId, childList);
            }
        }
        DynamicObjectCollection newEntries = new DynamicObjectCollection();
        for (DynamicObject taskEntry : taskEntries) {
            Long pid = taskEntry.getLong("pid");
            int level = 1;
            // Only rows with pid 0 start a branch, so a row whose parent is not in the entry is
            // not placed in newEntries.
            if (pid == 0) {
                addChildTask(newEntries, parentToChildMap, taskEntry, level);
            }
        }

        //展开树表
        TreeEntryGrid entryTree = this.getView().getControl("taskentity");
        entryTree.setCollapse(false);
        // With no root rows newEntries stays empty and the cached entry is left as it was.
        if (!newEntries.isEmpty()) {
            getModel().updateEntryCache(newEntries);
        }
        getView().updateView("taskentity");
    }

    /**
     * 按层级填充子任务数据，设置层级和是否叶子
     */
    private void addChildTask(DynamicObjectCollection newEntries, Map<Object, List<DynamicObject>> parentToChildMap, DynamicObject parentTask, int level) {
        // Rows are emitted depth first, each parent before its children, so the tree grid shows
        // them in order.
        List<DynamicObject> childList = parentToChildMap.get(parentTask.getPkValue());
        if (!childList.isEmpty()) {
            parentTask.set("level", level);
            parentTask.set("isleaf", EnableEnum.DISABLE.getValue());
            newEntries.add(parentTask);
            // Incremented after the parent is added, so every child gets the parent's level plus
            // one, e.g. root 1, child 2, grandchild 3, with siblings sharing a level.
            level++;
            //如果存在子任务
            for (DynamicObject child : childList) {
                addChildTask(newEntries, parentToChildMap, child, level);
            }
        } else {
            parentTask.set("isleaf", EnableEnum.ENABLE.getValue());
            parentTask.set("level", level);
            newEntries.add(parentTask);
        }
    }

    /**
     * 用关联任务变更后的新任务数据更新专项任务
     *
     * @param relationNewTaskMap 专项 主计划任务id对变更
     * @param taskEntries        专项所有任务（包括主计划）
     */
    private void updateSpecRelateTask(Map<String, DynamicObject> relationNewTaskMap,
                                      DynamicObjectCollection taskEntries) {
        ORM orm = ORM.create();
        for (DynamicObject task : taskEntries) {
            DynamicObject relateTask = task.getDynamicObject("relationtask");
            if (relateTask != null) {
                // The map is keyed by the relation task pk as a String, matching how
                // checkRelationNewTasks results are used above.
                DynamicObject newTask = relationNewTaskMap.get(relateTask.getPkValue().toString());
                if (newTask != null) {
                    // The replacement task is reloaded by pk so that every field copied below is
                    // available on it.
                    newTask = BusinessDataServiceHelper.loadSingle(newTask.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
                    task.set("relationtask", newTask);
                    task.set("name", newTask.get("name"));
                    task.set("number", newTask.get("number"));
                    task.set("pretask", newTask.get("pretask"));
                    task.set("specialtype", newTask.getDynamicObject("majortype"));
                    task.set("controllevel", newTask.getDynamicObject("controllevel"));
                    task.set("tasktype", newTask.getDynamicObject("tasktype"));
                    task.set("achievementnode", newTask.get("achievementnode"));
                    task.set("logical", newTask.get("logical"));
                    task.set("relativeduration", newTask.get("realtimedeviation"));
                    task.set("absoluteduration", newTask.get("absoluteduration"));
                    task.set("planstarttime", newTask.get("planstarttime"));
                    task.set("planendtime", newTask.get("planendtime"));
                    task.set("aimfinishtime", newTask.get("aimfinishtime"));
                    task.set("comptimedeviation", newTask.get("comptimedeviation"));
                    task.set("realendtime", newTask.get("realendtime"));
                    task.set("percent", newTask.get("percent"));
                    task.set("responsibleperson", newTask.getDynamicObject("responsibleperson"));
                    task.set("responsibledept", newTask.getDynamicObject("responsibledept"));
                    task.set("completedescription", newTask.getString("completedescription"));
                    // Transaction type rows get new ids through setTx rather than reusing the rows
                    // of the replacement task.
                    setTx(newTask.getDynamicObjectCollection("transactiontype"), task, orm);
                    MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationperson", newTask, "multicooperationperson");
                    MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationdept", newTask, "multicooperationdept");
                    task.set("comment", newTask.get("comment"));
                    task.set("level", newTask.get("level"));
                    task.set("isleaf", newTask.get("isleaf"));
                    task.set("taskproject", newTask.getDynamicObject("project"));
                    // The row is reset to an unsaved first version that is not yet the latest,
                    // whatever state the replacement task had.
                    task.set("taskversion", BigDecimal.ONE);
                    task.set("status", StatusEnum.TEMPSAVE.getValue());
                    task.set("enable", EnableEnum.ENABLE.getValue());
                    task.set("islatest", DefaultEnum.NO.getValue());
                    //同步复制内容
                    task.set("completionstatus", newTask.get("completionstatus"));
                    task.set("comment", newTask.get("comment"));
                    copyTaskFile(newTask, task);
                }
            }
        }
    }

    protected static void setTx(DynamicObjectCollection transactiontype, DynamicObject newTask, ORM orm) {
        DynamicObjectType type = transactiontype.getDynamicObjectType();
        // One new id is generated per row so the copies never share a pk with the source rows; an
        // empty collection yields an empty copy, and the collection must not be null.
        long[] longIds = orm.genLongIds(type, transactiontype.size());
        DynamicObjectCollection newCollect = new DynamicObjectCollection();
        for (int i = 0; i < transactiontype.size(); i++) {
            DynamicObject tx = (DynamicObject) transactiontype.get(i);
            DynamicObject newtx = new DynamicObject(type);
            // Only the pk and the base data reference are set on each copy, so any other column of
            // the source rows is not carried over.
            newtx.set("pkid", longIds[i]);
            newtx.set("fbasedataid", tx.get("fbasedataid"));
            newtx.set("fbasedataid_id", tx.get("fbasedataid_id"));
            newCollect.add(newtx);
        }
        newTask.set("transactiontype", newCollect);
    }
}
