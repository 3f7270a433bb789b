package kd.pmgt.pmpt.formplugin;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.utils.task.TreeEntryUtils;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.common.enums.PlanningCycleEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

public class PmDeptPlanBillPlugin  extends AbstractPmptBillPlugin implements BeforeF7SelectListener, TabSelectListener,
    RowClickEventListener, HyperLinkClickListener {

  protected void settingEntryFieldTextColor(String entryEntity, String fieldName, int curIndex) {
    BigDecimal comTimeDeviation = (BigDecimal) this.getModel().getValue(fieldName, curIndex);
    EntryGrid grid = this.getView().getControl(entryEntity);
    List<CellStyle> statusStyles = new ArrayList<>();
    CellStyle statusStyle;
    // 如果实际完成与计划完成无偏差，字体为灰色普通字体，
    // 如果实际完成晚于计划完成，字体为红色普通字体，否则字体为绿色字体。
    statusStyle = new CellStyle();
    statusStyle.setRow(curIndex);
    statusStyle.setFieldKey(fieldName);
    // Positive deviation means finished late and is shown red. Negative is shown green, and zero
    // is shown gray.
    if(comTimeDeviation.compareTo(BigDecimal.ZERO) > 0) {
      statusStyle.setForeColor("#FF0000");
    } else if(comTimeDeviation.compareTo(BigDecimal.ZERO) < 0) {
      statusStyle.setForeColor("#00DD2C");
    } else {
      statusStyle.setForeColor("#666");
    }
    statusStyles.add(statusStyle);
    grid.setCellStyle(statusStyles);
  }

  protected void taskEndTimetxChange(int rowIndex, Object orgId) {
    // 任务计划开始时间
    Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
    Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
    Date taskStartTime = (Date) this.getModel().getValue("STARTTIME");
    Date taskEndTime = (Date) this.getModel().getValue("ENDTIME");
    if(planStartTime != null) {
      if(planEndTime != null) {
        // Dates are compared by day, so an end date on the start day is accepted.
        if(DateUtil.compareByDay(planEndTime, planStartTime) < 0) {
          this.getView().showMessage(ResManager
              .loadKDStringExt("任务计划完成时间应晚于或等于任务计划开始时间。", "PmDeptPlanBillPlugin_86",
                  "pmgt-pmpt-formplugin", new Object[] {}));
          // Clearing the field inside beginInit/endInit keeps it from firing another property
          // change. The explicit updateView is what pushes the cleared cell to the client.
          this.getModel().beginInit();
          this.getModel().setValue("taskendtimetx", null, rowIndex);
          this.getModel().endInit();
          this.getView().updateView("taskendtimetx", rowIndex);
          return;
        }
      }
    }

    if(null != taskStartTime && null != taskEndTime) {
      if((planStartTime != null) && (planEndTime != null)) {
        boolean isPlanTimeIncludeTaskTime = isPlanTimeIncludeTaskTime(rowIndex);
        // 添加校验，修改 的任务计划日期 需要在 任务的 起止时间范围内，否则给出提示
        if(!isPlanTimeIncludeTaskTime) {
          // The message gets a 1-based row number, so rowIndex 0 is shown as row 1.
          String msg = String.format(getTimeNotMatchTips(), rowIndex + 1);
          this.getView().showErrorNotification(msg);
          this.getModel().setValue("taskendtimetx", null, rowIndex);
          return;
        }
      }
    }
    // Decomposition and the deviation calculation run only once an end date is present.
    if(planEndTime != null) {
      calPlanTime("taskendtimetx", rowIndex);
      // 部门计划时间，每次变化，需要做部门分解逻辑
      deptFenjie("taskendtimetx", rowIndex);
      // 计划变更完成，需要计算计划完成偏差时间
      calCompTimeDeviation(rowIndex, orgId);
    }
  }

  protected void taskStartTimetxChange(int rowIndex) {
    Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
    Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
    Date taskStartTime = (Date) this.getModel().getValue("STARTTIME");
    Date taskEndTime = (Date) this.getModel().getValue("ENDTIME");
    if(null != taskStartTime && null != taskEndTime) {
      if((planStartTime != null) && (planEndTime != null)) {
        boolean isPlanTimeIncludeTaskTime = isPlanTimeIncludeTaskTime(rowIndex);
        // 添加校验，修改 的任务计划日期 需要在 任务的 起止时间范围内，否则给出提示
        if(!isPlanTimeIncludeTaskTime) {
          String msg = String.format(getTimeNotMatchTips(), rowIndex + 1);
          this.getView().showErrorNotification(msg);
          this.getModel().setValue("taskstarttimetx", null, rowIndex);
          return;
        }
      }
    }

    // Decomposition runs only when a start date is present.
    if(planStartTime != null) {
      calPlanTime("taskstarttimetx", rowIndex);
      // 部门计划时间，每次变化，需要做部门分解逻辑
      deptFenjie("taskstarttimetx", rowIndex);
    }
  }

  protected void timeRangeChange(ChangeData changeData) {

    // STARTTIME and ENDTIME must be derived before justOnePlan, because its overlap query reads
    // them.
    setStartEndTime();

    Date oldTimeRange = (Date) changeData.getOldValue();

    boolean isPlanConflict = justOnePlan("timerange", oldTimeRange);
    if(isPlanConflict) {
      this.getView().showMessage(getDeptPlanExistTips());
      return;
    }

    // A null old value means the range is set for the first time, so nothing needs clearing and
    // tasks are inserted at once. Otherwise the old value is cached before the confirm, because
    // the dialog answer arrives later under "switchTimerange".
    if(null != oldTimeRange) {
      this.getPageCache().put("oldTimeRange", DateUtil.formatShortDate(oldTimeRange));
      this.getView().showConfirm(ResManager
              .loadKDString("改变开始时间范围会清空分录所有任务，是否继续？", "PmDeptPlanBillPlugin_20",
                  "pmgt-pmpt-formplugin", new Object[] {}),
          MessageBoxOptions.OKCancel, new ConfirmCallBackListener("switchTimerange"));
    } else {
      monthOrWeekInsertTask();
      // 自动生成名称
      autoName();
    }
  }

  protected String getDeptPlanExistTips() {
    return ResManager
        .loadKDStringExt("该组织该时间段已存在部门计划，不允许重复制定。", "PmDeptPlanBillPlugin_21",
            "pmgt-pmpt-formplugin", new Object[] {});
  }

  protected void monthOrWeekInsertTask() {
    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
    Object planningcycle = this.getModel().getValue("planningcycle"); // 计划周期
    Object startTime = this.getModel().getValue("STARTTIME"); // 开始时间范围
    Object endTime = this.getModel().getValue("ENDTIME"); // 结束时间范围
    if(null != planningcycle) {
      String planCycle = planningcycle.toString();
      // Only MONTH and WEEK cycles pull tasks in automatically. Any other cycle shows the manual
      // import button instead.
      if(!planCycle.equalsIgnoreCase(PlanningCycleEnum.MONTH.getValue()) && !planCycle
          .equalsIgnoreCase(PlanningCycleEnum.WEEK.getValue())) {
        this.getView().setVisible(Boolean.TRUE, "importprojecttask");
      } else {
        if(null != startTime && null != endTime && null != org) {
          this.getView().setVisible(Boolean.FALSE, "importprojecttask");
          Object orgId = org.getPkValue();
          // A task qualifies when the org is its responsible dept or one of its cooperation depts.
          QFilter filterDept = new QFilter("responsibledept", "=", orgId)
              .or("multicooperationdept.fbasedataid.id", "=", orgId);
          // 错综层叠的日期过滤。
          // 开始在开始结束之间
          QFilter time1 = new QFilter("planstarttime", ">=", startTime)
              .and(new QFilter("planstarttime", "<=", endTime));
          // 完成在开始结束之间
          QFilter time2 = new QFilter("planendtime", ">=", startTime)
              .and(new QFilter("planendtime", "<=", endTime));
          // 开始在开始之前，结束在结束之后
          QFilter time3 = new QFilter("planstarttime", "<=", startTime)
              .and(new QFilter("planendtime", ">=", endTime));
          // 3者只要满足其一都算进去
          QFilter jJtime = time1.or(time2).or(time3);

          // 截至时间在开始时间之前，也算进去
          QFilter beginTime = new QFilter("planendtime", "<=", startTime);

          // 两者只要满足其一都算进去
          QFilter time = jJtime.or(beginTime);
          // 排除已完成的任务
          QFilter completionStatus = new QFilter("completionstatus", "<>",
              CompletionStatusEnum.ONTIMECOMPLETE.getValue())
              .and("completionstatus", "<>", CompletionStatusEnum.OVERDUECOMPLETE.getValue());
          // Only tasks with islatest set, audited status and relationtask equal to 0 are imported.
          QFilter latestTaskFilter =
              new QFilter("islatest", "=", "1").and("status", "=", StatusEnum.CHECKED.getValue())
                  .and("relationtask", "=", 0);
          QFilter projectTaskFilter = getProjectTaskFilter();
          QFilter[] filters =
              new QFilter[] {projectTaskFilter, completionStatus, time, filterDept, latestTaskFilter};
          getDeptTaskSource();
          DynamicObject[] importTasks = BusinessDataServiceHelper
              .load(MetaDataUtil.getEntityId(getAppId(), "task"),
                  "assigner,number,name," + "status,creator,modifier,"
                      + "enable,createtime,modifytime," + "masterid," + "longnumber,level,fullname,isleaf, "
                      + "parent, controllevel,"
                      + " majortype, tasktype, achievementnode, pretask, "
                      + "logical, relativeduration, absoluteduration, " + "planstarttime, "
                      + "planendtime,"
                      + " aimfinishtime, comptimedeviation, responsibleperson, responsibledept,"
                      + " cooperationperson, cooperationdept, comment, "
                      + "realendtime, resultdoc, prechangetask, version,"
                      + " realtimedeviation, belongplantype, sourcetask, completionstatus, "
                      + "percent, sharer, project, relationtask, islatest,"
                      + " taskseq, planid, riskcolor, responsiblepost, associatepost, templatetask, tasksource, expecttime,"
                      + " multicooperationperson, multicooperationdept, completedescription,taskresultdocentry,billstatus,"
                      + "meettask,attachtype,templatefile",
                  filters);
          fillEntryByRelationTask(importTasks);
          TreeEntryGrid treeEntryGrid =
              (TreeEntryGrid) (Object) this.getView().getControl("taskentity");
          modifyTabName("totaltabpageap", "taskentity");
          treeEntryGrid.setCollapse(false);
        }
      }
    } else {
      this.getView().setVisible(Boolean.TRUE, "importprojecttask");
      getModel().updateCache();
      modifyTabName("totaltabpageap", "taskentity");
    }
    // 锁定分录行
    lockEntry();
  }

  protected boolean justOnePlan(String fieldName, Object oldValue) {
    // 只有第一版才需要校验该属性
    BigDecimal version = (BigDecimal) this.getModel().getValue("version");
    // Only version 1 is checked. Any other version, or a missing org, cycle or time range, returns
    // false.
    int intVsrsion = version.intValue();
    if(1 == intVsrsion) {
      DynamicObject org = (DynamicObject) this.getModel().getValue("org");
      Object planningcycle = this.getModel().getValue("planningcycle"); // 计划周期
      Object startTime = this.getModel().getValue("STARTTIME"); // 开始时间范围
      Object endTime = this.getModel().getValue("ENDTIME"); // 结束时间范围
      if(null != planningcycle && null != org && null != startTime && null != endTime) {
        // 要求原先时间范围没有交叉的部门计划
        // 错综层叠的日期过滤。
        // 开始时间落在已有计划范围内
        QFilter time1 = new QFilter("STARTTIME", "<=", startTime)
            .and(new QFilter("ENDTIME", ">=", startTime));
        // 结束时间落在已有计划范围内
        QFilter time2 = new QFilter("STARTTIME", "<=", endTime)
            .and(new QFilter("ENDTIME", ">=", endTime));
        // 已有计划落在开始结束之间
        QFilter time3 = new QFilter("STARTTIME", ">=", startTime)
            .and(new QFilter("ENDTIME", "<=", endTime));
        // 3者只要满足其一都算进去
        QFilter timeFilter = time1.or(time2).or(time3);

        QFilter[] filters = new QFilter[] {new QFilter("org", "=", org.getPkValue()),
            new QFilter("planningcycle", "=", planningcycle), new QFilter("version", "=", version),
            timeFilter};
        DynamicObject[] plans = BusinessDataServiceHelper.load(
            MetaDataUtil.getEntityId(getAppId(), "deptplan"), "id", filters);
        // A conflict needs exactly one matching plan whose id differs from this bill. Finding the
        // bill itself, or none, returns false.
        if(null != plans && plans.length == 1 && !StringUtils
            .equalsIgnoreCase(plans[0].getPkValue().toString(),
                getModel().getDataEntity().get("id").toString())) {
          this.getModel().beginInit();
          this.getPageCache().put("isPropertyChanged", "true");
          // For an org change, oldValue is the old org's id string rather than the object. This
          // restore runs inside init mode, so it does not re-enter the change handlers.
          this.getModel().setValue(fieldName, oldValue);
          setDateEditRange();
          this.getModel().endInit();
          this.getView().updateView(fieldName);
          // This recomputes STARTTIME and ENDTIME from the restored value, so they match the old
          // field again.
          setStartEndTime();
          return true;
        }
      } else {
        return false;
      }
    } else {
      return false;
    }
    return false;
  }

  /**
   * 根据开始时间范围和计划周期计算开始时间、结束时间
   */
  protected void setStartEndTime() {
    String planningcycle = (String) this.getModel().getValue("planningcycle");// 计划周期
    Date timeRange = (Date) this.getModel().getValue("timerange");
    Date start = null;
    Date end = null;
    // A null time range or an unrecognised cycle leaves both dates null. For WEEK, a Wednesday
    // yields that week's Monday through Sunday.
    if(null != timeRange) {
      if(StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.YEAR.getValue())) {
        start = DateUtil.getYearFirst(timeRange);
        end = DateUtil.getYearLast(timeRange);
      } else if(StringUtils
          .equalsIgnoreCase(planningcycle, PlanningCycleEnum.HALFYEAR.getValue())) {
        start = DateUtil.getHalfYearStartTime(timeRange);
        end = DateUtil.getHalfYearEndTime(timeRange);
      } else if(StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.QUART.getValue())) {
        start = DateUtil.getQuarterStartTime(timeRange);
        end = DateUtil.getQuarterEndTime(timeRange);
      } else if(StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.MONTH.getValue())) {
        start = DateUtil.getFirstDayOfThisMonth(timeRange);
        end = DateUtil.getLastDayOfThisMonth(timeRange);
      } else if(StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.WEEK.getValue())) {
        start = DateUtil.getThisWeekMonday(timeRange);
        end = DateUtil.getThisWeekSunDay(timeRange);
      }
    }
    this.getModel().setValue("STARTTIME", start);
    this.getModel().setValue("ENDTIME", end);
  }

  protected void planningCycleChange(ChangeData changeData) {
    String oldPlanningcycle = (String) changeData.getOldValue();

    // Same order as timeRangeChange: derive the dates first, then run the conflict check.
    setStartEndTime();

    boolean isPlanConflict = justOnePlan("planningcycle", oldPlanningcycle);
    if(isPlanConflict) {
      this.getView().showMessage(getDeptPlanExistTips());
      return;
    }

    if(null != oldPlanningcycle) {
      this.getPageCache().put("oldPlanningcycle", oldPlanningcycle);
      this.getView().showConfirm(ResManager
              .loadKDString("改变计划周期会清空分录所有任务，是否继续？", "PmDeptPlanBillPlugin_22",
                  "pmgt-pmpt-formplugin", new Object[] {}),
          MessageBoxOptions.OKCancel, new ConfirmCallBackListener("switchPlanningcycle"));
    } else {
      monthOrWeekInsertTask();
      // 自动生成名称
      autoName();
    }
  }

  protected void orgValueChange(ChangeData changeData) {
    DynamicObject oldOrg = (DynamicObject) changeData.getOldValue();
    String oldOrgId = null;
    if(oldOrg != null) {
      oldOrgId = oldOrg.getPkValue().toString();
    }

    // On conflict, justOnePlan has already put the old org back.
    boolean isPlanConflict = justOnePlan("org", oldOrgId);
    if(isPlanConflict) {
      this.getView().showMessage(getDeptPlanExistTips());
      return;
    }

    if(oldOrg != null) {
      oldOrgId = oldOrg.getPkValue().toString();
      this.getPageCache().put("oldOrgId", oldOrgId);
      this.getView().showConfirm(ResManager
              .loadKDString("改变所属组织会清空分录所有任务，是否继续？", "PmDeptPlanBillPlugin_23",
                  "pmgt-pmpt-formplugin", new Object[] {}),
          MessageBoxOptions.OKCancel, new ConfirmCallBackListener("switchOrg"));
    } else {
      // Unlike the other two handlers, no name is generated here.
      monthOrWeekInsertTask();
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    FormOperate formOperate = (FormOperate) args.getSource();
    String key = formOperate.getOperateKey();
    TreeEntryGrid grid = (TreeEntryGrid) (Object) this.getControl("taskentity");
    // The selection is read once before dispatch and shared by every row operation.
    int[] selRows = grid.getSelectRows();
    if(StringUtils.equals("projecttask", key)) {
      importProjectTask(args);
    }
    else if(StringUtils.equals("updateentry", key)) {
      updateEntry(args, selRows);
    } else if(StringUtils.equals("save", key) || StringUtils.equals("submit", key)) {
      beforeDoSaveAndSubmit(args);
    } else if(StringUtils.equals("newentrytext", key)) { // 新增任务
      newEntryText(args, grid);
    } else if(StringUtils.equals("inserttaskentry", key)) { // 插入下级任务
      newLowerEntryText(args, grid, selRows);
      // The tip is shown after newLowerEntryText has already run.
      if(selRows.length <= 0) {
        this.getView().showTipNotification(ResManager
            .loadKDString("请先选择一行。", "PmDeptPlanBillPlugin_87", "pmgt-pmpt-formplugin",
                new Object[] {}));
      }
    } else if(StringUtils.equalsIgnoreCase("viewtaskdetail", key)) { // 查看任务详情
      doViewTaskDetail(selRows);
    } else if(StringUtils.equals("upgrade", key)) {
      doUpgrade(args, grid, selRows);
    } else if(StringUtils.equals("downgrade", key)) {
      doDowngrade(args, grid, selRows);
    } else if(StringUtils.equals("moveentryup", key)) {
      doMoveEntryUp(selRows);
    } else if(StringUtils.equals("moveentrydown", key)) {
      doMoveEntryDown(selRows);
    } else if(StringUtils.equals("deleteentry", key)) {
      beforeDeleteEntry(args);
    }

  }

  /**
   * 删除之前校验
   * 如果该任务已被个人计划引用，不允许删除。（根据资源库任务id找到同源的所有任务，判断是否被个人计划引用。）
   */
  protected void beforeDeleteEntry(BeforeDoOperationEventArgs args) {
    TreeEntryGrid grid = (TreeEntryGrid) (Object) this.getControl("taskentity");
    int[] selectRowsIndex = grid.getSelectRows();
    for(int selectRowIndex : selectRowsIndex) {
      
      DynamicObject entry = this.getModel().getEntryRowEntity("taskentity", selectRowIndex);
      DynamicObject prechangeTask = entry.getDynamicObject("prechangetask");
      // A row without prechangetask has no earlier task, so there is nothing to look up for it.
      if (prechangeTask == null){
        continue;
      }
      Set<Object> relationIds = getSameSourceTaskIds(prechangeTask.getPkValue());
      // If any task has relationtask pointing at one of these ids, the whole delete is cancelled
      // on the first such row.
      QFilter[] qFilters = new QFilter[] { new QFilter("relationtask", "in", relationIds) };
      DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"), "id", qFilters);
      if (tasks == null || tasks.length == 0) {
        continue;
      }
      else {
        this.getView().showTipNotification(ResManager.loadKDString("该任务已被个人计划引用，无法删除。", "PmDeptPlanBillPlugin_88", "pmgt-pmpt-formplugin", new Object[] {}));
        args.setCancel(true);
        return;
      }
    }
  }

  /**
   * Returns the given id, its source task, and every other task sharing that source. For example,
   * with A, B and C all from S, the result is {A, S, B, C}. With no source task, only the given id
   * is returned.
   */
  private Set<Object> getSameSourceTaskIds(Object pkValue) {
    Set<Object> idSet = new HashSet<Object>(10);
    idSet.add(pkValue);
    DynamicObject preTask = BusinessDataServiceHelper.loadSingle(pkValue, MetaDataUtil.getEntityId(getAppId(), "task"));
    DynamicObject sourceTask = preTask.getDynamicObject("sourcetask");

    if (sourceTask == null){
      return idSet;
    }
    else {
      idSet.add(sourceTask.getPkValue());
      QFilter filter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
      filter.and(new QFilter("id", "!=", pkValue));
      DynamicObject[] relationTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"), "id", new QFilter[] { filter });
      for(DynamicObject task : relationTasks){
        idSet.add(task.getPkValue());
      }
      return idSet;
    }
  }
  
  /**
   * 下移分录
   */
  protected void doMoveEntryDown(int[] selRows) {
    if(null == selRows || selRows.length == 0) {
      this.getView().showTipNotification(ResManager
          .loadKDString("请选择要移动的数据。", "PmDeptPlanBillPlugin_89", "pmgt-pmpt-formplugin",
              new Object[] {}));
      return;
    } else {
      // Only the first selected row's parent and next-sibling indexes are cached here. The move
      // itself is not done in this method.
      if(TreeEntryUtils.isAllowMoveDown(getModel(), selRows, "taskentity")) {
        // 被移动的分录所在的父分录的行索引
        int pIndex = getParentRowIndex(selRows[0]);
        // 被移动分录的下一个同级分录的索引
        int bIndex = getYoungerBrotherIndex(selRows[0]);
        this.getPageCache().put("parentIndex", String.valueOf(pIndex));
        this.getPageCache().put("brotherIndex", String.valueOf(bIndex));
      } else {
        return;
      }
    }
  }
}
