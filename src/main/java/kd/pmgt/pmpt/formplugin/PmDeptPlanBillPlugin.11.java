package kd.pmgt.pmpt.formplugin;

import java.util.Date;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

/**
 * Department plan bill form plugin: entry-row enabling and visibility rules for task results and
 * references, F7 filtering of task types, and propagation of start, end and aim times between
 * parent and child task rows.
 */
public class PmDeptPlanBillPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {


    protected void setTransactionEntryEnable(int rowIndex) {

        int count = this.getModel().getEntryRowCount("taskentity");
        // With no task rows, the advanced tab is hidden and related documents disabled before any
        // row is read, because get(rowIndex) would fail on an empty entry.
        if (count == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});//高级页签
            this.getView().setEnable(Boolean.FALSE, new String[]{"advconap2"});//相关单据
            return;
        }
        boolean showResultDoc = false;
        Object trans = this.getModel().getValue("transactiontype", rowIndex);
        if (null != trans) {
            DynamicObjectCollection transactionType = (DynamicObjectCollection) trans;
            // Each selected transaction type is loaded by id to read its number, one load per
            // type. The result tab is shown if any of them is RESULT.
            for (DynamicObject tx : transactionType) {
                Long baseDataId = tx.getLong("fbasedataid_id");
                DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId,
                        MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                    showResultDoc = true;
                }
            }
        }

        DynamicObject relationTask = ((DynamicObject) this.getModel().getEntryEntity("taskentity").get(rowIndex)).getDynamicObject("relationtask");
        // A row with a relation task shows its result files read-only and locks related documents.
        // Only rows without one may edit them.
        if (relationTask != null) {
            if (showResultDoc) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});//设置高级页签->任务成果文件
                this.getView().setEnable(Boolean.FALSE, new String[]{"taskresultdocentry"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});//设置高级页签->任务成果文件
            }
            this.getView().setEnable(Boolean.FALSE, new String[]{"advconap2"});//设置高级页签->相关单据
            this.getView().setEnable(Boolean.FALSE, new String[]{"taskreferdocentry"});//相关单据
        } else {
            if (showResultDoc) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"advconap1"});//启用高级页签->任务成果文件
                this.getView().setEnable(Boolean.TRUE, new String[]{"taskresultdocentry"});//任务成果文件
                this.getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});//设置高级页签->任务成果文件
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});//设置高级页签->任务成果文件
            }
            this.getView().setEnable(Boolean.TRUE, new String[]{"taskreferdocentry"});//启用相关单据
            this.getView().setEnable(Boolean.TRUE, new String[]{"advconap2"});//启用高级页签->相关单据
        }
    }

    /**
     * 根据成果节点设置高级页签、任务成果文件及相关单据的可用性与可见性
     */
    protected void setAchievementEntryEnable(int rowIndex) {

        int count = this.getModel().getEntryRowCount("taskentity");
        if (count == 0) {
            // Unlike setTransactionEntryEnable, an empty entry leaves tab state unchanged here.
            return;
        }

        String achievementNode = (String) this.getModel().getValue("achievementnode", rowIndex);
        DynamicObject relationTask = ((DynamicObject) this.getModel().getEntryEntity("taskentity").get(rowIndex)).getDynamicObject("relationtask");
        if (relationTask != null) {
            // The same visibility rules as setTransactionEntryEnable, driven by the achievement
            // node flag instead of the transaction types.
            if (StringUtils.equals(DefaultEnum.YES.getValue(), achievementNode)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});//设置高级页签->任务成果文件
                this.getView().setEnable(Boolean.FALSE, new String[]{"taskresultdocentry"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});//设置高级页签->任务成果文件
            }
            this.getView().setEnable(Boolean.FALSE, new String[]{"advconap2"});//设置高级页签->相关单据
            this.getView().setEnable(Boolean.FALSE, new String[]{"taskreferdocentry"});//相关单据
        } else {
            if (StringUtils.equals(DefaultEnum.YES.getValue(), achievementNode)) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"advconap1"});//启用高级页签->任务成果文件
                this.getView().setEnable(Boolean.TRUE, new String[]{"taskresultdocentry"});//任务成果文件
                this.getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});//设置高级页签->任务成果文件
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});//设置高级页签->任务成果文件
            }
            this.getView().setEnable(Boolean.TRUE, new String[]{"taskreferdocentry"});//启用相关单据
            this.getView().setEnable(Boolean.TRUE, new String[]{"advconap2"});//启用高级页签->相关单据

        }
    }

    protected void beforeTaskTypeSelected(BeforeF7SelectEvent event, int row) {
        DynamicObject plantype = (DynamicObject) getModel().getValue("belongplantype", row);
        if (null != plantype) {
            // The reference holds too few fields to read plantype, so the full majortype record is
            // loaded.
            plantype = BusinessDataServiceHelper.loadSingle(plantype.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "majortype"));
        }
        if (null != plantype && StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTPLAN.getValue())) {
            // For department plans, the F7 list offers only task types whose project-task checkbox
            // is "0".
            QFilter qFilter = new QFilter("checkboxisprojecttask", "=", "0");
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    protected void settingParentPlanTime(String changeField, int rowIndex) {
        /**
         * 部门任务计划 编辑后子级改变，父级变化影响->同级当中多个子级的最早或最晚时间为父级时间
         */
        DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
        if ("taskstarttimetx".equalsIgnoreCase(changeField)) {

            DynamicObject row = getModel().getEntryRowEntity("taskentity", rowIndex);
            Date planStartTime = row.getDate("taskstarttimetx");

            long pid = row.getLong("pid");
            // pid 0 marks a top-level row with no parent to update. A cleared date is not
            // propagated upward.
            if (pid == 0 || planStartTime == null) {
                return;
            }

            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                // The parent row is found by matching its primary key to the child's pid; rowSeq
                // counts rows up to that match, so it is the parent's index for the setValue
                // below.
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    DynamicObject relationTask = entry.getDynamicObject("relationtask");
                    // A parent with a relation task keeps its own dates and is never recalculated;
                    // instead the child's start must fall within the parent's start and end, or
                    // the edit is rejected with an exception.
                    if (relationTask != null) {
                        if (planStartTime.before(entry.getDate("taskstarttimetx"))) {
                            throw new KDBizException(ResManager.loadKDString("子级的任务时间不能早于引入任务的完成时间,请重新调整。", "PmDeptPlanBillPlugin_53", "pmgt-pmpt-formplugin", new Object[0]));
                        } else if (planStartTime.after(entry.getDate("taskendtimetx"))) {
                            throw new KDBizException(ResManager.loadKDString("子级的任务时间不能晚于引入任务的完成时间。", "PmDeptPlanBillPlugin_102", "pmgt-pmpt-formplugin", new Object[0]));
                        }
                        return;
                    }
                    // Otherwise the parent takes the earliest start among all rows sharing this
                    // pid, including the edited row. For example, sibling starts on the 3rd, 5th
                    // and 1st give the parent the 1st.
                    Date firstPlanStartTime = getBeginTimeBySameLevelTask(entries, row);
                    getModel().setValue("taskstarttimetx", firstPlanStartTime, rowSeq);
                    return;
                }
                rowSeq++;
            }
        } else if ("taskendtimetx".equalsIgnoreCase(changeField)) {

            DynamicObject row = getModel().getEntryRowEntity("taskentity", rowIndex);
            Date planEndTime = row.getDate("taskendtimetx");

            long pid = row.getLong("pid");
            if (pid == 0 || planEndTime == null) {
                return;
            }

            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    DynamicObject relationTask = entry.getDynamicObject("relationtask");
                    if (relationTask != null) {
                        if (planEndTime.after(entry.getDate("taskendtimetx"))) {
                            throw new KDBizException(ResManager.loadKDString("子级的任务时间不能晚于引入任务的完成时间。", "PmDeptPlanBillPlugin_102", "pmgt-pmpt-formplugin", new Object[0]));
                        }
                        return;
                    }
                    Date lastPlanEndTime = getEndTimeBySameLevelTask(entries, row);
                    getModel().setValue("taskendtimetx", lastPlanEndTime, rowSeq);
                    return;
                }
                rowSeq++;
            }
        } else if ("taskmubiaotx".equalsIgnoreCase(changeField)) {

            DynamicObject row = getModel().getEntryRowEntity("taskentity", rowIndex);
            Date planAimTime = row.getDate("taskmubiaotx");

            long pid = row.getLong("pid");
            if (pid == 0 || planAimTime == null) {
                return;
            }

            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    DynamicObject relationTask = entry.getDynamicObject("relationtask");
                    // The window check applies only when the imported parent has an aim time; with
                    // a null aim time, the parent is recalculated like an ordinary row.
                    if (relationTask != null && entry.getDate("taskmubiaotx") != null) {
                        if (planAimTime.after(entry.getDate("taskmubiaotx"))) {
                            throw new KDBizException(ResManager.loadKDString("子级任务时间不能晚于引入任务的内控完成时间，请重新调整。", "PmDeptPlanBillPlugin_55", "pmgt-pmpt-formplugin", new Object[0]));
                        }
                        return;
                    }
                    Date parentPlanAimTime = getAimFinishTimeBySameLevelTask(entries, row);
                    getModel().setValue("taskmubiaotx", parentPlanAimTime, rowSeq);
                    return;
                }
                rowSeq++;
            }
        }
    }

    protected Date getBeginTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
        // Seeded with the edited row's own date, which the caller has already checked is non-null;
        // Date.compareTo throws on a null argument. Siblings with a null date are skipped.
        Date firstStartTime = currentTask.getDate("taskstarttimetx");
        long pid = currentTask.getLong("pid");
        //同级当中多个子级的最早时间为父级时间
        for (DynamicObject entry : entries) {
            long entryPid = entry.getLong("pid");//父级id
            if (entryPid == pid) {
                Date planStartTime = entry.getDate("taskstarttimetx");
                firstStartTime = planStartTime != null && planStartTime.compareTo(firstStartTime) < 0 ? planStartTime : firstStartTime;
            }
        }
        return firstStartTime;
    }

    /**
     * 同级当中多个子级的最晚时间为父级时间
     */
    protected Date getEndTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
        // Latest end time among rows sharing the current task's pid. The current task's own end
        // time must be non-null.
        Date lastEndTime = currentTask.getDate("taskendtimetx");
        long pid = currentTask.getLong("pid");
        for (DynamicObject entry : entries) {
            long entryPid = entry.getLong("pid");//父级id
            if (entryPid == pid) {
                Date planEndTime = entry.getDate("taskendtimetx");
                lastEndTime = planEndTime != null && planEndTime.compareTo(lastEndTime) > 0 ? planEndTime : lastEndTime;
            }
        }
        return lastEndTime;
    }

    protected void settingTimeByChildren(int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
        DynamicObject row = getModel().getEntryRowEntity("taskentity", rowIndex);
        long id = Long.parseLong(row.getPkValue().toString());
        // Rows with pid 0 are top-level, so a row whose key is 0 would otherwise collect every
        // top-level row as its children.
        if (id == 0) {
            return;
        }
        Date firstStartTime = null;
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            // The parentId != 0 check keeps top-level rows from ever counting as children.
            if (parentId != 0 && id == parentId) {
                Date planStartTime = entry.getDate("taskstarttimetx");
                if (null == planStartTime) {
                    continue;
                }
                // Seeds the minimum with the first non-null child date, so the comparison below
                // never sees null.
                if (null == firstStartTime) {
                    firstStartTime = planStartTime;
                }
                firstStartTime = planStartTime.compareTo(firstStartTime) < 0 ? planStartTime : firstStartTime;
            }
        }
        // The parent keeps its current value when no child has a start time. The same holds for
        // end and aim times below.
        if (null != firstStartTime) {
            getModel().setValue("taskstarttimetx", firstStartTime, rowIndex);
        }

        Date lastEndTime = null;
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            if (parentId != 0 && id == parentId) {
                Date planEndTime = entry.getDate("taskendtimetx");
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
            getModel().setValue("taskendtimetx", lastEndTime, rowIndex);
        }

        Date lastAimfinishtime = null;
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            if (parentId != 0 && id == parentId) {
                Date planAimfinishTime = entry.getDate("taskmubiaotx");
                if (null == planAimfinishTime) {
                    continue;
                }
                if (null == lastAimfinishtime) {
                    lastAimfinishtime = planAimfinishTime;
                }
                // Aim finish time rolls up as the latest child value, like the end time.
                lastAimfinishtime = planAimfinishTime.compareTo(lastAimfinishtime) > 0 ? planAimfinishTime : lastAimfinishtime;
            }
        }
        if (null != lastAimfinishtime) {
            getModel().setValue("taskmubiaotx", lastAimfinishtime, rowIndex);
        }
    }

    /**
     * 同级当中多个子级的最晚内控完成时间为父级时间
     */
    protected Date getAimFinishTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
        Date lastAimFinishTime = currentTask.getDate("taskmubiaotx");
        // Siblings are the rows with the same pid, including the current task itself.
        long pid = currentTask.getLong("pid");
        for (int i = 0; i < entries.size(); i++) {
            long entryPid = entries.get(i).getLong("pid");//父级id
            if (entryPid == pid) {
                Date aimFinishTime = entries.get(i).getDate("taskmubiaotx");
                lastAimFinishTime = aimFinishTime != null && aimFinishTime.compareTo(lastAimFinishTime) > 0 ? aimFinishTime : lastAimFinishTime;
            }
        }
        return lastAimFinishTime;
    }
}
