package kd.pmgt.pmpt.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

public class PmSpecialPlanEditPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener,
        RowClickEventListener, HyperLinkClickListener {
    protected void calculatePlanStartTimeByAbusoluteDuration(int rowIndex) {
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // Computing against the calendar needs the project, so the user is asked to pick one
        // first.
        if (project == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择项目。", "PmSpecialPlanEditPlugin_53",
                    "pmgt-pmpt-formplugin", new Object[0]));
        }

        Date planEndTime = (Date) getModel().getValue("planendtime", rowIndex);
        // Without a plan end there is nothing to count back from, so the start is left unchanged.
        if (planEndTime == null) {
            return;
        }

        BigDecimal absoluteDuration = (BigDecimal) getModel().getValue("absoluteduration", rowIndex);
        if (absoluteDuration.compareTo(BigDecimal.ZERO) != 0) {
            // Steps back from the plan end by the absolute duration on the project calendar. For
            // example, a duration of 5 sets the start 5 working days before the end. intValue
            // drops any fraction, so 5.7 also moves 5 days. A duration of zero leaves the start as
            // it is.
            Date newPlanStartTime = TaskUtil.getDateAfterAddDays(
                    project.getPkValue(), org.getPkValue(), planEndTime, absoluteDuration.intValue() * -1,  getAppId());
            getModel().setValue("planstarttime", newPlanStartTime, rowIndex);
        }
    }

    /**
     * 计算完成时间偏差
     */
    protected void calculateCompleteTimeDeviation(int curIndex) {
        Date aimFinishTime = (Date) getModel().getValue("aimfinishtime", curIndex);
        Date planEndTime = (Date) getModel().getValue("planendtime", curIndex);
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if ((aimFinishTime != null) && (planEndTime != null)) {
            BigDecimal days;
            if (project != null) {
                try {
                    days = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), org.getPkValue(),
                            planEndTime, aimFinishTime, getAppId());
                } catch (KDBizException e) {
                    // If the project calendar fails, the user sees its message and the deviation
                    // falls back to plain calendar days, so editing is not blocked.
                    getView().showMessage(e.getMessage());
                    days = new BigDecimal(DateUtil.getDaysBetweenTwoDate(planEndTime, aimFinishTime));
                }
            } else {
                days = new BigDecimal(DateUtil.getDaysBetweenTwoDate(planEndTime, aimFinishTime));
            }
            // The stored deviation is the day count minus one. A count of 3 stores 2. A count of 1
            // stores 0, which the colouring step shows in grey.
            days = days.subtract(BigDecimal.ONE);

            getModel().setValue("comptimedeviation", days, curIndex);
            settingEntryFieldTextColor("taskentity", "comptimedeviation", curIndex);
        } else {
            getModel().setValue("comptimedeviation", null, curIndex);
        }
    }

    /**
     * 获取同级最早计划开始时间
     */
    protected Date getBeginTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
        Date firstStartTime = currentTask.getDate("planstarttime");
        long pid = currentTask.getLong("pid");
        for (int i = 0; i < entries.size(); i++) {
            long entryPid = ((DynamicObject) entries.get(i)).getLong("pid");
            if (entryPid == pid) {
                Date planStartTime = ((DynamicObject) entries.get(i)).getDate("planstarttime");
                if (planStartTime != null) {
                    if (planStartTime.compareTo(firstStartTime) < 0) {
                        firstStartTime = planStartTime;
                    }
                }
            }
        }
        return firstStartTime;
    }

    /**
     * 获取同级最晚计划完成时间
     */
    protected Date getEndTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
        Date lastEndTime = currentTask.getDate("planendtime");
        long pid = currentTask.getLong("pid");
        for (int i = 0; i < entries.size(); i++) {
            long entryPid = ((DynamicObject) entries.get(i)).getLong("pid");
            if (entryPid == pid) {
                Date planEndTime = ((DynamicObject) entries.get(i)).getDate("planendtime");
                if (planEndTime != null) {
                    if (planEndTime.compareTo(lastEndTime) > 0) {
                        lastEndTime = planEndTime;
                    }
                }
            }
        }
        return lastEndTime;
    }

    protected Date getAimFinishTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
        Date lastAimFinishTime = currentTask.getDate("aimfinishtime");
        long pid = currentTask.getLong("pid");
        for (int i = 0; i < entries.size(); i++) {
            long entryPid = ((DynamicObject) entries.get(i)).getLong("pid");
            if (entryPid == pid) {
                Date aimFinishTime = ((DynamicObject) entries.get(i)).getDate("aimfinishtime");
                if (aimFinishTime != null) {
                    if (aimFinishTime.compareTo(lastAimFinishTime) > 0) {
                        lastAimFinishTime = aimFinishTime;
                    }
                }
            }
        }
        return lastAimFinishTime;
    }

    protected void settingEntryFieldTextColor(String entryEntity, String fieldName, int curIndex) {
        BigDecimal comTimeDeviation = (BigDecimal) getModel().getValue(fieldName, curIndex);
        final EntryGrid grid = (EntryGrid) getView().getControl(entryEntity);

        List<CellStyle> statusStyles = new ArrayList<>();
        final CellStyle statusStyle = new CellStyle();
        statusStyle.setRow(curIndex);
        statusStyle.setFieldKey(fieldName);
        // Positive deviation is shown in red, negative in green and zero in grey. Only the cell at
        // curIndex gets a style.
        if (comTimeDeviation.compareTo(BigDecimal.ZERO) > 0) {
            statusStyle.setForeColor("#FF0000");
        } else if (comTimeDeviation.compareTo(BigDecimal.ZERO) < 0) {
            statusStyle.setForeColor("#00DD2C");
        } else {
            statusStyle.setForeColor("#666");
        }
        statusStyles.add(statusStyle);
        grid.setCellStyle(statusStyles);
    }

    /**
     * Only the field just changed is checked. Equal dates pass because only a strictly later start
     * is rejected.
     */
    protected void checkInputTime(String changeField, int rowIndex) {
        Date planStartTime = (Date) getModel().getValue("planstarttime",rowIndex);
        Date planEndTime = (Date) getModel().getValue("planendtime",rowIndex);
        Date aimEndTime = (Date) getModel().getValue("aimfinishtime",rowIndex);
        if ("planstarttime".equals(changeField)) {
            if (planStartTime == null) {
                return;
            }

            if ((planEndTime != null) && (planStartTime.after(planEndTime))) {
                throw new KDBizException(ResManager.loadKDString("开始时间不能晚于完成时间。",
                        "PmSpecialPlanEditPlugin_54", "pmgt-pmpt-formplugin", new Object[0]));
            }
        } else if ("planendtime".equals(changeField)) {
            if (planEndTime == null) {
                return;
            }

            if ((planStartTime != null) && (planStartTime.after(planEndTime))) {
                throw new KDBizException(ResManager.loadKDString("完成时间不能早于开始时间。",
                        "PmSpecialPlanEditPlugin_55", "pmgt-pmpt-formplugin", new Object[0]));
            }
        } else if ("aimfinishtime".equals(changeField)){
            // Aim finish is checked against the plan start only, not against the plan end.
            if (aimEndTime == null) {
                return;
            }
            if ((planStartTime != null) && (planStartTime.after(aimEndTime))) {
                throw new KDBizException(ResManager.loadKDString("内控完成时间必须晚于开始时间。",
                        "PmSpecialPlanEditPlugin_79", "pmgt-pmpt-formplugin", new Object[0]));
            }

        }

    }

    protected void setAchievementEntryEnable(int rowIndex) {
        int count = getModel().getEntryRowCount("taskentity");
        // With no task rows, advconap1 is made visible and advconap2 is disabled.
        if (count == 0) {
            getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});
            getView().setEnable(Boolean.FALSE, new String[]{"advconap2"});

            return;
        }
        String achievementNode = (String) getModel().getValue("achievementnode", rowIndex);
        DynamicObject relationTask = (DynamicObject) (getModel().getEntryEntity("taskentity").get(rowIndex))
                .getDynamicObject("relationtask");
        if (relationTask != null) {
            // An achievement node value of "1" shows the result document tab. For imported rows it
            // stays read-only.
            if (StringUtils.equals("1", achievementNode)) {
                getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});
                getView().setEnable(Boolean.FALSE, new String[]{"taskresultdocentry"});

            } else {
                getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
            }

            getView().setEnable(Boolean.FALSE, new String[]{"advconap2"});
            getView().setEnable(Boolean.FALSE, new String[]{"taskreferdocentry"});


        } else {
            if (StringUtils.equals("1", achievementNode)) {
                getView().setEnable(Boolean.TRUE, new String[]{"advconap1"});
                getView().setEnable(Boolean.TRUE, new String[]{"taskresultdocentry"});
                getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});
            } else {
                getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});

            }

            getView().setEnable(Boolean.TRUE, new String[]{"taskreferdocentry"});
            getView().setEnable(Boolean.TRUE, new String[]{"advconap2"});


        }
    }

    /**
     * 设置"交付成果"页签启用/禁用
     *
     * @param rowIndex 行位置
     */
    protected void setTransactionEntryEnable(int rowIndex) {
        int count = getModel().getEntryRowCount("taskentity");
        // With no task rows, advconap1 is hidden and advconap2 is disabled.
        if (count == 0) {
            getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
            getView().setEnable(Boolean.FALSE, new String[]{"advconap2"});

            return;
        }
        boolean showResultDoc = false;
        final Object trans = getModel().getValue("transactiontype", rowIndex);
        if (null != trans) {
            final DynamicObjectCollection transactionType = (DynamicObjectCollection) trans;
            for (final DynamicObject tx : transactionType) {
                final Long baseDataId = tx.getLong("fbasedataid_id");
                final DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId,
                        MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                    showResultDoc = true;
                }
            }
        }
        DynamicObject relationTask = (DynamicObject) (getModel().getEntryEntity("taskentity").get(rowIndex))
                .getDynamicObject("relationtask");
        // For rows imported from the master plan, both document entries stay read-only. advconap1
        // is only shown or hidden.
        if (relationTask != null) {
            if (showResultDoc) {
                getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});
                getView().setEnable(Boolean.FALSE, new String[]{"taskresultdocentry"});
            } else {
                getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
            }
            getView().setEnable(Boolean.FALSE, new String[]{"advconap2"});
            getView().setEnable(Boolean.FALSE, new String[]{"taskreferdocentry"});
        } else {
            if (showResultDoc) {
                getView().setEnable(Boolean.TRUE, new String[]{"advconap1"});
                getView().setEnable(Boolean.TRUE, new String[]{"taskresultdocentry"});
                getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});
            } else {
                getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
            }
            getView().setEnable(Boolean.TRUE, new String[]{"taskreferdocentry"});
            getView().setEnable(Boolean.TRUE, new String[]{"advconap2"});
        }
    }

    /**
     * 任务分录删除后，更新前置任务分录
     *
     * @param deleteTasks 已删除任务的主键集合
     */
    protected void deletePreTask(Set<String> deleteTasks) {
        DynamicObjectCollection tasks = getModel().getEntryEntity("taskentity");
        // Keys are compared as strings, so deleteTasks must hold the string form of the primary
        // keys. Predecessor and logic are cleared together.
        for (DynamicObject task : tasks) {
            final DynamicObject preTask = (DynamicObject) task.getDynamicObject("pretask");
            if (null == preTask) {
                continue;
            }
            final String pretaskPk = preTask.getPkValue().toString();
            if (deleteTasks.contains(pretaskPk)) {
                task.set("pretask", null);
                task.set("logical", null);
            }
        }
        // The entry cache is updated before the grid is refreshed, so the grid shows the cleared
        // predecessors.
        getModel().updateEntryCache(tasks);
        getView().updateView("taskentity");
    }

    /**
     * 新增或删除任务后，重新设置树形结构
     */
    protected void rebuildTreeStructure() {
        DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
        if (entries.isEmpty()) {
            return;
        }
        Set<String> pidSet = new HashSet<>();
        for (DynamicObject entry : entries) {
            String pid = entry.getString("pid");
            if (pid != null) {
                pidSet.add(pid);
            }
        }
        for (int index = 0; index < entries.size(); index++) {
            DynamicObject entry = entries.get(index);
            String id = entry.getPkValue().toString();
            if (pidSet.contains(id)) {
                entry.set("isleaf", false);
            } else {
                entry.set("isleaf", true);
                entry.set("isGroupNode",false);
            }
        }
    }


    /**
     * A parent row takes the earliest start and the latest end and aim finish among its direct
     * children. Children with no date are ignored, and a field the children leave empty keeps its
     * current value.
     */
    private void settingTimeByChildren(int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        final DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
        final DynamicObject row = getModel().getEntryRowEntity("taskentity", rowIndex);
        long id = Long.parseLong(row.getPkValue().toString());
        // A row with id 0 can match no child, because children with pid 0 are excluded.
        if (id == 0) {
            return;
        }
        Date firstStartTime = null;
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            if (parentId != 0L && id == parentId) {
                Date planStartTime = entry.getDate("planstarttime");
                if (null == planStartTime) {
                    continue;
                }
                // The first non-null child date seeds the running value. The comparison on the
                // next line then keeps it or replaces it.
                if (null == firstStartTime) {
                    firstStartTime = planStartTime;
                }
                firstStartTime = planStartTime.compareTo(firstStartTime) < 0 ? planStartTime : firstStartTime;
            }
        }
        if (null != firstStartTime) {
            getModel().setValue("planstarttime", firstStartTime, rowIndex);
        }
        Date lastEndTime = null;
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            if (parentId != 0L && id == parentId) {
                Date planEndTime = entry.getDate("planendtime");
                if (null == planEndTime) {
                    continue;
                }
                if (null == lastEndTime) {
                    lastEndTime = planEndTime;
                }
                lastEndTime = planEndTime.compareTo(lastEndTime) > 0 ? planEndTime : lastEndTime;
            }
        }
        if (null != lastEndTime) {
            getModel().setValue("planendtime", lastEndTime, rowIndex);
        }

        Date lastAimfinishtime = null;
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            if (parentId != 0L && id == parentId) {
                Date planAimfinishTime = entry.getDate("aimfinishtime");
                if (null == planAimfinishTime) {
                    continue;
                }
                if (null == lastAimfinishtime) {
                    lastAimfinishtime = planAimfinishTime;
                }
                lastAimfinishtime = planAimfinishTime.compareTo(lastAimfinishtime) > 0 ? planAimfinishTime : lastAimfinishtime;
            }
        }
        if (null != lastAimfinishtime) {
            getModel().setValue("aimfinishtime", lastAimfinishtime, rowIndex);
        }
    }
    /**
     * 新增任务后，设置"树形结构"、"专业类型"
     */
    protected void settingTreeStructureAfterNew() {
        final TreeEntryGrid grid = getControl("taskentity");
        final int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            return;
        }
        // The new row is taken to be the first selected row, and its parent is the row whose key
        // equals its pid.
        final int index = selectRows[0];
        final DynamicObject entry = getModel().getEntryRowEntity("taskentity", index);
        final long pid = entry.getLong("pid");
        final int rows = getModel().getEntryRowCount("taskentity");
        if (pid != 0L) {
            for (int i = 0; i < rows; i++) {
                final DynamicObject row = getModel().getEntryRowEntity("taskentity", i);
                if (pid == Long.parseLong(row.getPkValue().toString())) {
                    final DynamicObject relationTask = row.getDynamicObject("relationtask");
                    // A parent not imported from the master plan loses its predecessor and logic.
                    // Its absolute duration is zeroed when either plan date is missing.
                    if (relationTask == null) {
                        getModel().setValue("pretask", null, i);
                        getModel().setValue("logical", null, i);
                        // 如果该任务的父任务的里面的开始时间或者完成时间为空，则绝对工期赋为0
                        if (getModel().getValue("planstarttime",i)==null || getModel().getValue("planendtime",i)==null){
                        	getModel().setValue("absoluteduration", 0, i);
                        }
                    }
                    getModel().setValue("isleaf", DefaultEnum.NO.getValue(), i);
                    getModel().setValue("level", row.getInt("level") + 1, index);
                    getModel().setValue("isleaf", DefaultEnum.YES.getValue(), index);
                    // Only the first row with a matching key is used. If no row matches, the new
                    // row gets neither level nor leaf flag.
                    break;
                }
            }
        } else {
            // A row with pid 0 is a root task at level 1.
            getModel().setValue("level", 1, index);
            getModel().setValue("isleaf", DefaultEnum.YES.getValue(), index);
        }

        final DynamicObject majorType = (DynamicObject) getModel().getValue("majortype");
        if (majorType != null) {
            getModel().setValue("specialtype", majorType, index);
        }
    }

    protected void switchMasterPlan(Object pk) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(pk,
                MetaDataUtil.getEntityId(getAppId(), "masterplan"));
        if (plan == null) {
            return;
        }
        getModel().setValue("masterplan", plan.getPkValue());
        // Task rows from the previously chosen master plan are cleared before the major type
        // filter is reset.
        getModel().deleteEntryData("taskentity");
        setMajorTypeFilter();
        // The new version is the master plan version plus 0.1, so 2.0 becomes 2.1. The divide is
        // exact because one tenth terminates.
        getModel().setValue("version", plan.getBigDecimal("version").add(BigDecimal.ONE.divide(BigDecimal.TEN)));
    }

    protected void deleteTaskCheck(int[] selectRowsIndex) {
        for (int selectRowIndex : selectRowsIndex) {
            final DynamicObject entry = getModel().getEntryRowEntity("taskentity", selectRowIndex);
            // Rows carrying a relation task came from the master plan. The exception stops at the
            // first such row.
            boolean isFromMaster = entry.getDynamicObject("relationtask") != null;
            if (isFromMaster) {
                throw new KDBizException(ResManager.loadKDString("导入的主项任务不允许在专项计划中被删除。",
                        "PmSpecialPlanEditPlugin_86", "pmgt-pmpt-formplugin", new Object[0]));

            }

            final DynamicObject prechangeTask = entry.getDynamicObject("prechangetask");
            // A row that replaces an earlier task is blocked from deletion while any task record
            // points at that task, its source, or any task sharing that source.
            if (prechangeTask != null) {
                final Set<Object> relationIds = getSameSourceTaskIds(prechangeTask.getPkValue());
                final QFilter[] qFilters = new QFilter[]{new QFilter("relationtask", "in", relationIds)};
                final DynamicObject[] tasks = BusinessDataServiceHelper
                        .load(MetaDataUtil.getEntityId(getAppId(), "task"), "id", qFilters);
                if (tasks != null && tasks.length != 0) {
                    throw new KDBizException(
                            ResManager.loadKDString("该项任务已被其他计划引用，不允许被删除。",
                                    "PmSpecialPlanEditPlugin_41", "pmgt-pmpt-formplugin", new Object[0]));
                }
            }

        }
    }

    /**
     * Returns the task itself, plus its source task and every other task with the same source.
     * When there is no source, only the given key is returned.
     */
    private Set<Object> getSameSourceTaskIds(Object pkValue) {
        Set<Object> idSet = new HashSet<>();
        idSet.add(pkValue);
        final DynamicObject preTask = BusinessDataServiceHelper.loadSingle(pkValue,
                MetaDataUtil.getEntityId(getAppId(), "task"));
        final DynamicObject sourceTask = preTask.getDynamicObject("sourcetask");
        if (sourceTask != null) {
            idSet.add(sourceTask.getPkValue());
            final QFilter filter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
            filter.and(new QFilter("id", "!=", pkValue));
            final DynamicObject[] relationTasks = BusinessDataServiceHelper
                    .load(MetaDataUtil.getEntityId(getAppId(), "task"), "id", new QFilter[]{filter});
            for (DynamicObject task : relationTasks) {
                idSet.add(task.getPkValue());
            }
        }
        return idSet;
    }

    protected void showMasterPlanList() {
        final ListShowParameter showListForm = ShowFormHelper
                .createShowListForm(MetaDataUtil.getEntityId(getAppId(), "masterplanf7"), false);
        setFilterToShowMasterPlanList(showListForm);
        getView().showForm(showListForm);
    }

}
