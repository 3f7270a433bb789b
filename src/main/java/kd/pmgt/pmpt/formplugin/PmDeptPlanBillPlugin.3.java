package kd.pmgt.pmpt.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PlanEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.enums.PlanningCycleEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

/**
 * <p>部门计划表单插件</p>
 */
public class PmDeptPlanBillPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(PmDeptPlanBillPlugin.class);
    @Override
    /**
     *绑定数据后初始化界面
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        autoName();
        // afterBindData can run again for the same page. Everything below runs once, and the flag
        // is only written at the end, so a step that throws leaves it unset.
        String isInit = this.getPageCache().get("isInit" );
        if (StringUtils.equals(isInit, "true" )) {
            return;
        }
        this.setBaseInfoCollapse();
        this.hideLevelNum();
        String key = (String) this.getView().getFormShowParameter().getCustomParam("invokeOper" );
        Object parentbill = this.getView().getFormShowParameter().getCustomParam("parentBillId" );
        BigDecimal version = (BigDecimal) this.getModel().getValue("version" );
        int intVsrsion = version.intValue();
        // A version above 1 is a revised plan. Org, cycle, time ranges and assigner stay fixed for
        // it.
        if (intVsrsion > 1 ) {
            this.getView().setEnable(false , new String[] {"org" , "planningcycle" , "timerange" , "plantimetange" , "assigner" });
            // Previous-plan data is carried over only when the page was opened by the copy
            // operation with a parent bill id.
            if (null != key && key.equalsIgnoreCase("copy" ) && null != parentbill) {
                this.adjustPlan(parentbill);
            }
        }
        String planningcycle = (String) this.getModel().getValue("planningcycle" );
        if (null != planningcycle && (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.MONTH.getValue()) || StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.WEEK.getValue()))) {
            // Month and week plans pull in tasks through updateImportTask, so the project task
            // import button is hidden for them.
            this.getView().setVisible(false , new String[] {"importprojecttask" });
        }
        updateImportTask();
        this.modifyTabName("totaltabpageap" , "taskentity" );
        lockEntry();
        setDateEditRange();
        this.setTransactionEntryEnable(0);
        this.getPageCache().put("isInit" , "true" );
    }

    protected void setBaseInfoCollapse() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        boolean isCopy = formShowParameter.getCustomParam("iscopy" ) != null;
        String billStatus = (String) this.getModel().getValue("billstatus" );
        // The base info group is expanded only for an editable, non-copied bill whose status
        // passes the "A" check; otherwise it is collapsed.
        if (!OperationStatus.VIEW.equals(status) && !isCopy && StringUtils.endsWithIgnoreCase("A" , billStatus)) {
            Container baseinfo = (Container) this.getControl("fs_baseinfo" );
            baseinfo.setCollapse(false );
        } else {
            Container baseinfo = (Container) this.getControl("fs_baseinfo" );
            baseinfo.setCollapse(true );
        }
    }

    /**
     * 上一计划调整
     *@param parentbill 上一计划id
     */
    protected void adjustPlan(Object parentbill) {
        //调整子任务
        this.adjustTasks(parentbill);
        //部门日历已修改时提示重新计算时间
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org" );
        if (null != org) {
            boolean isBefore = this.isBeforePlanAudit(org.getPkValue(), parentbill);
            if (isBefore) {
                // The "calmodify" callback id is what the confirm result is matched on.
                this.getView().showConfirm(ResManager.loadKDString("检测到部门日历已修改，是否需要重新计算时间？" , "PmDeptPlanBillPlugin_78" , "pmgt-pmpt-formplugin" , new Object[0] ), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("calmodify" ));
            }
        }
        //复制附件
        this.copyAttachments();
    }

    /**
     * 复制附件
     */
    protected void copyAttachments() {
        QFilter filter = new QFilter("finterid" , "=" , String.valueOf(this.getModel().getValue("prechangeplan" )));
        filter.and(new QFilter("fbilltype" , "=" , MetaDataUtil.getEntityId(this.getAppId(), "deptplan" )));
        filter.and(new QFilter("fattachmentpanel" , "=" , "attachmentpanel" ));
        DynamicObject[] attachments = BusinessDataServiceHelper.load("bos_attachment" , "ffileid,fattachmentname" , new QFilter[] {filter});
        // One id is generated per loaded attachment up front; index walks through them in the
        // loop.
        long[] newIds = ORM.create().genLongIds("bos_attachment" , attachments.length);
        int index = 0;
        for (DynamicObject attachment : attachments) {
            FileService service = FileServiceFactory.getAttachmentFileService();
            String attachmentName = attachment.getString("fattachmentname" );
            String attachmentUrl = attachment.getString("ffileid" );
            InputStream inputStream = service.getInputStream(attachmentUrl);
            String utf8Name = "";
            try {
                utf8Name = URLEncoder.encode(attachmentName, "utf-8" );
            } catch (UnsupportedEncodingException e) {
                logger.error(e);
            }
            // The millisecond timestamp puts each copy under its own folder. Together with
            // create-new-when-exists, an existing file is not reused.
            String path = "/deptplanattachment_" + System.currentTimeMillis() + '/' + attachmentName;
            int fileSize = 0;
            try {
                // The size recorded is what available() reports on the freshly opened stream, or 0
                // if it throws.
                fileSize = inputStream.available();
            } catch (IOException e) {
                logger.error(e);
            }

            FileItem fileItem = new FileItem(utf8Name, path, inputStream);
            fileItem.setCreateNewFileWhenExists(true );
            String copyUrl = service.upload(fileItem);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_attachment" );
            long id = newIds[index++];
            dynamicObject.set("id" , id);
            dynamicObject.set("fnumber" , UUID.randomUUID().toString());
            dynamicObject.set("fbilltype" , MetaDataUtil.getEntityId(this.getAppId(), "deptplan" ));
            dynamicObject.set("fattachmentpanel" , "attachmentpanel" );
            // The copies are attached to the current bill, not to the previous plan they were read
            // from.
            dynamicObject.set("finterid" , this.getModel().getDataEntity().getPkValue());
            dynamicObject.set("fmodifytime" , new Date());
            dynamicObject.set("fcreatetime" , new Date());
            dynamicObject.set("faliasfilename" , attachmentName);
            dynamicObject.set("fattachmentname" , attachmentName);
            // 46 is the char code of '.'. "plan.docx" gives "docx"; a name with no dot gives
            // lastIndexOf -1, so the whole name is used.
            dynamicObject.set("fextname" , attachmentName.substring(attachmentName.lastIndexOf(46 ) + 1));
            dynamicObject.set("fattachmentsize" , fileSize);
            dynamicObject.set("fcreatemen" , RequestContext.get().getUserId());
            dynamicObject.set("fdescription" , ResManager.loadKDString("部门任务附件" , "PmDeptPlanBillPlugin_8" , "pmgt-pmpt-formplugin" , new Object[0] ));
            dynamicObject.set("ffileid" , copyUrl);
            // Each copy is saved on its own, so a failure part way leaves the earlier copies
            // saved.
            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
        }
        this.getView().updateView("attachmentpanel" );
    }

    /**
     * 调整上一计划子任务
     * @param parentBillId 上一计划id
     */
    protected void adjustTasks(Object parentBillId) {
        IDataModel model = this.getModel();
        // 修订对象
        DynamicObject parentBill = BusinessDataServiceHelper.loadSingle(parentBillId, MetaDataUtil.getEntityId(this.getAppId(), "deptplan" ));
        DynamicObjectCollection parentTaskEntries = parentBill.getDynamicObjectCollection("taskentity" );
        int rowCount = model.getEntryRowCount("taskentity" );
        for (int i = 0; i < rowCount; i++) {
            // Current rows are matched to the previous plan's rows by index. The previous plan
            // must hold at least as many task rows as the current one.
            DynamicObject parentEntry = (DynamicObject) parentTaskEntries.get(i);
            // Only filled when empty, so a row keeps the first task it came from across several
            // revisions.
            if (model.getValue("sourcetask" , i ) == null) {
                model.setValue("sourcetask" , parentEntry.getPkValue(), i);
            }
            model.setValue("prechangetask" , parentEntry.getPkValue(), i);
            // Parent row version plus one; for example, a parent row at version 2 gives 3 here.
            model.setValue("taskversion" , parentEntry.getInt("taskversion" ) + 1, i);
            model.setValue("status" , StatusEnum.TEMPSAVE.getValue(), i);
            model.setValue("islatest" , DefaultEnum.NO.getValue(), i);
        }
    }


    /**
     * 设置计划时间的可选范围
     */
    protected void setDateEditRange() {
        DateEdit planStartTime = (DateEdit) this.getControl("taskstarttimetx" );
        DateEdit planEndTime = (DateEdit) this.getControl("taskendtimetx" );
        DateEdit aimFinishTime = (DateEdit) this.getControl("taskmubiaotx" );
        DynamicObject org = (DynamicObject) this.getModel().getValue("org" );
        // Without an org, the three date columns keep no min or max limit.
        if(null != org){
            Object taskResDeptId = org.getPkValue();
            Date firstDay = TaskUtil.getFirstDayByOrg(taskResDeptId,this.getAppId()).getTime();
            Date endDay = TaskUtil.getEndDayByOrg(taskResDeptId,this.getAppId()).getTime();
            planStartTime.setMinDate(firstDay);
            planStartTime.setMaxDate(endDay);
            planEndTime.setMinDate(firstDay);
            planEndTime.setMaxDate(endDay);
            aimFinishTime.setMinDate(firstDay);
            aimFinishTime.setMaxDate(endDay);
        }
    }

    /***
     * 锁定分录：已完成的任务及非部门计划来源的任务相关列置灰
     */
    protected void lockEntry(){
        int rowCount = this.getModel().getEntryRowCount("taskentity" );
        for (int i = 0 ; i <rowCount ; i++) {
            DynamicObject taskEntry = this.getModel().getEntryRowEntity("taskentity" , i);
            int percent = taskEntry.getInt("percent" );
            // Finished tasks (100 percent) get every editable column locked, including the people
            // and dept columns.
            if(percent == 100){
                this.getView().setEnable( false  ,i ,  new String[] {
                        "tasknumber" ,
                        "tasknametx" ,
                        "taskstarttimetx" ,
                        "taskendtimetx" ,
                        "taskmubiaotx" ,
                        "taskjdgqtx" ,
                        "respersontx" ,
                        "resdepttx" ,
                        "multicooperationperson" ,
                        "multicooperationdept" ,
                        "achievementnode",
                        "transactiontype"
                });
            }
            else{
                DynamicObject planType = taskEntry.getDynamicObject( "belongplantype" );
                // Java binds && tighter than ||, so a row is locked when its plan type is set and
                // is none of dept, private or dept-split plan, or whenever it has a relation task,
                // whatever its plan type.
                if (null != planType &&
                        !StringUtils.equalsIgnoreCase(planType.getString("plantype" ), PlanTypeEnum.DEPTPLAN.getValue()) &&
                        !StringUtils.equalsIgnoreCase(planType.getString("plantype" ), PlanTypeEnum.PRIVATEPLAN.getValue())&&
                        !StringUtils.equalsIgnoreCase(planType.getString("plantype" ), PlanTypeEnum.DEPTFENJIEPLAN.getValue()) || taskEntry.getDynamicObject("relationtask")!=null
                ) {
                    this.getView().setEnable( false  ,i ,  new String[] {
                            "tasknumber" ,
                            "tasknametx" ,
                            "taskstarttimetx" ,
                            "taskendtimetx" ,
                            "taskmubiaotx" ,
                            "taskjdgqtx" ,
                            "achievementnode" ,
                            "transactiontype",
                            "tasktype"
                    });
                }
                // This runs after the lock above, so dept-split rows get achievement node and
                // transaction type back even when a relation task locked them.
                if (null != planType &&PlanTypeEnum.DEPTFENJIEPLAN.getValue().equals(planType.getString("plantype" ))){
                    this.getView().setEnable( true  ,i ,  new String[] {"achievementnode"});
                    this.getView().setEnable( true  ,i ,  new String[] {"transactiontype"});
                }
                else if (null != planType &&PlanTypeEnum.DEPTPLAN.getValue().equals(planType.getString("plantype" ))){
                    this.getView().setEnable( false  ,i ,  new String[] {"achievementnode"});
                }
            }
        }
    }

    //更新引入任务
    protected void updateImportTask(){
        String billStatus = (String) this.getModel().getValue("billstatus" );
        //关联计划层任务调整
        Map<String, DynamicObject> relationNewTaskMap = checkRelationNewTasks();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity" );
        Set<Object> entryRelateTaskSet = getExcludeTaskSet(relationNewTaskMap,entryEntity);
        //获取可引入的任务增量
        DynamicObject[] increaseTasks = null;
        // The "not in" filter is only built when there is something to exclude.
        if (!entryRelateTaskSet.isEmpty()) {
            QFilter excludeTaskFilter = new QFilter("id" ,"not in" ,entryRelateTaskSet);
            increaseTasks = getMonthOrWeekTask(excludeTaskFilter);
        }
        else {
            increaseTasks = getMonthOrWeekTask(null);
        }
        // Nothing changed and nothing new to bring in, so no tip is shown.
        if (relationNewTaskMap.isEmpty() && (increaseTasks == null || increaseTasks.length == 0)) {
            //无可更新任务，直接返回
            return;
        }
        // Only temp-saved bills are rewritten in place. Audited or unaudited bills only get a tip,
        // and only when the plan is published.
        if (StringUtils.equals(billStatus,StatusEnum.TEMPSAVE.getValue())){
            //暂存状态：直接更新分录
            DynamicObjectCollection deptTaskEntries;
            if (increaseTasks != null && increaseTasks.length != 0) {
                // Existing rows go in first, so the imported tasks are appended after them.
                deptTaskEntries = new DynamicObjectCollection();
                //更新旧任务的关联任务
                if (entryEntity != null && !entryEntity.isEmpty()) {
                    //若页面无分录，无可更新的旧任务
                    updateDeptRelateTask(relationNewTaskMap, entryEntity);
                    for(DynamicObject task : entryEntity){
                        deptTaskEntries.add(task);
                    }
                }
                //引入新关联任务
                convertToDeptTaskEntry(deptTaskEntries, increaseTasks,relationNewTaskMap);
            } else {
                //无可引入新关联任务，仅更新旧任务的关联任务
                if (entryEntity != null && !entryEntity.isEmpty()) {
                    //若页面无分录，无可更新的旧任务
                    updateDeptRelateTask(relationNewTaskMap, entryEntity);
                }
            }

            // The cache is updated before the entry is redrawn, so the view shows the changed
            // rows.
            this.getModel().updateCache();
            this.getView().updateView("taskentity" );

            this.getView().showTipNotification(ResManager.loadKDString("引入的任务有调整，已更新到最新版本。" , "PmDeptPlanBillPlugin_9" , "pmgt-pmpt-formplugin" , new Object[0] ),3000);
        }else if(StringUtils.equals(billStatus,StatusEnum.CHECKED.getValue()) || StringUtils.equals(billStatus,StatusEnum.UNCHECKED.getValue())){
            //若单据在审核通过或反审核，提示用户去调整计划
            String planStatus = (String) this.getModel().getValue("planstatus" );
            if (PlanEnum.PUBLISHED.getValue().equalsIgnoreCase(planStatus)){
                List<Integer> linesOfChanging = getLinesOfChanging(relationNewTaskMap,entryEntity);
                if(linesOfChanging.size() > 0){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行任务引入时间已调整。如需同步，请选择最新的部门计划版本进行调整。" , "PmDeptPlanBillPlugin_79" , "pmgt-pmpt-formplugin" , new Object[0] ),linesOfChanging),3000);
                }
            }
        }
    }


    //获取时间调整过的行
    protected List<Integer> getLinesOfChanging(Map<String, DynamicObject> relationNewTaskMap,DynamicObjectCollection entryEntity){
        List<Integer> lines = new ArrayList<>();
        Set<String> keySet = relationNewTaskMap.keySet();
        for (int i=0;i<entryEntity.size();i++) {
            DynamicObject row = entryEntity.get(i);
            DynamicObject relationTask = row.getDynamicObject("relationtask" );
            if (relationTask!=null){
                String relationTaskId=relationTask.getPkValue().toString();
                if (keySet.contains(relationTaskId)){
                    Date rowStartTime = row.getDate("taskstarttimetx" );
                    Date rowEndTime = row.getDate("taskendtimetx" );
                    DynamicObject newTask = relationNewTaskMap.get(relationTaskId);
                    if (newTask!=null){
                        Date newStartTime = newTask.getDate("planstarttime" );
                        Date newEndTime = newTask.getDate("planendtime" );
                    // The end time is only compared when the start times match, so each row is
                    // added at most once.
                    if (newStartTime.compareTo(rowStartTime)!=0){
                        // Row numbers are 1-based for the user. Rows 2 and 5 give [2, 5], which
                        // the %s in the tip prints as "[2, 5]".
                        lines.add(i+1);
                    }
                    else if(newEndTime.compareTo(rowEndTime)!=0){
                        lines.add(i+1);
                    }
                    }
                }
            }
        }
        return lines;
    }

    //获取引入排除任务集
    protected Set<Object> getExcludeTaskSet(Map<String, DynamicObject> relationNewTaskMap, DynamicObjectCollection entryEntity){
        // Rows with a relation task contribute that task's id. Revised rows contribute both their
        // previous task and their own id. Other rows contribute their own id.
        Set<Object> excludeTaskSet = new HashSet<>(entryEntity.size());
        for (DynamicObject entryTask : entryEntity) {
            DynamicObject relateTask = entryTask.getDynamicObject("relationtask" );
            if (relateTask != null) {
                excludeTaskSet.add(relateTask.getPkValue());
            } else {
                DynamicObject preChangeTask = entryTask.getDynamicObject("prechangetask" );
                if (preChangeTask != null) {
                    excludeTaskSet.add(preChangeTask.getPkValue());
                    excludeTaskSet.add(entryTask.getPkValue());
                } else {
                    excludeTaskSet.add(entryTask.getPkValue());
                }
            }
        }
        Set<String> oldRelateTaskSet = new HashSet<>(relationNewTaskMap.size());
        for (Map.Entry<String, DynamicObject> entry : relationNewTaskMap.entrySet()) {
            oldRelateTaskSet.add(entry.getKey());
            excludeTaskSet.add(entry.getValue().getPkValue());
        }
        // The keys are the old relation task ids, taken out of the set that is used as a "not in"
        // filter; the new task ids added just above stay in it.
        excludeTaskSet.removeAll(oldRelateTaskSet);
        return excludeTaskSet;
    }

    /**
     *获取可引入的月/周计划任务
     * @param conditionFilter 任务过滤条件
     * @return 可引入的任务，计划周期不是月或周、或缺少组织与时间时为null
     */
    protected DynamicObject[] getMonthOrWeekTask(QFilter conditionFilter){
        Object planningcycle = this.getModel().getValue("planningcycle" );
        DynamicObject org = (DynamicObject) this.getModel().getValue("org" );
        Object startTime = this.getModel().getValue("STARTTIME" );
        Object endTime = this.getModel().getValue("ENDTIME" );
        // Returns null for a missing cycle, a cycle other than month or week, or a missing org,
        // start or end time. Callers must handle null as well as an empty array.
        if (null != planningcycle){
            String planCycle = planningcycle.toString();
            if (!planCycle.equalsIgnoreCase(PlanningCycleEnum.MONTH.getValue()) &&
                    !planCycle.equalsIgnoreCase(PlanningCycleEnum.WEEK.getValue()))
                return null;

            if (null != startTime && null != endTime && null != org){
                Object orgId = org.getPkValue();
                // A task belongs to the dept when it is the responsible dept or one of the
                // cooperating depts.
                QFilter deptFilter = new QFilter("responsibledept" ,"=" ,orgId)
                        .or("multicooperationdept.fbasedataid.id" , "=" ,orgId);
                QFilter time1 = new QFilter("planstarttime" ,">=" ,startTime)
                        .and(new QFilter("planstarttime" ,"<=" ,endTime));
                QFilter time2 = new QFilter("planendtime" ,">=" ,startTime)
                        .and(new QFilter("planendtime" ,"<=" ,endTime));
                QFilter time3 = new QFilter("planstarttime" ,"<=" ,startTime)
                        .and(new QFilter("planendtime" ,">=" ,endTime));
                // Covers every task that overlaps the plan range: it starts inside, ends inside,
                // or spans the whole range. Example: for a range of days 1 to 7, a task planned
                // for days 0 to 10 matches through time3.
                QFilter jJtime = time1.or(time2).or(time3);
                // Also takes tasks that ended on or before the range start. Together with the
                // completion status filter, this brings unfinished earlier tasks into the plan.
                QFilter beginTime = new QFilter("planendtime" ,"<=" ,startTime);
                QFilter timeFilter = jJtime.or(beginTime);
                // Tasks finished on time or overdue are never offered for import.
                QFilter completionStatus = new QFilter("completionstatus" ,"<>" ,CompletionStatusEnum.ONTIMECOMPLETE.getValue())
                        .and("completionstatus" ,"<>" ,CompletionStatusEnum.OVERDUECOMPLETE.getValue());
                // relationtask = 0 keeps only tasks that are not themselves linked to another
                // task.
                QFilter latestTaskFilter = new QFilter("islatest" , "=", "1").and("status" , "=", StatusEnum.CHECKED.getValue()).and("relationtask","=",0);//最新有效已审核
                QFilter projectTaskFilter = getProjectTaskFilter();
                QFilter[] filters;
                if (conditionFilter == null) {
                    filters = new QFilter[]{projectTaskFilter, completionStatus, timeFilter, deptFilter, latestTaskFilter};
                } else {
                    // The extra condition is only added when the caller passes one.
                    filters = new QFilter[]{projectTaskFilter, completionStatus, timeFilter, deptFilter, latestTaskFilter, conditionFilter};
                }
                DynamicObject[] importTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task" ),
                        "assigner,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,longnumber,"
                                + "level,fullname,isleaf, parent, controllevel, majortype, tasktype, achievementnode, pretask, logical, "
                                + "relativeduration, absoluteduration, planstarttime, planendtime, aimfinishtime, comptimedeviation, "
                                + "responsibleperson, responsibledept, cooperationperson, cooperationdept, comment, realendtime, resultdoc, "
                                + "prechangetask, version, realtimedeviation, belongplantype, sourcetask, completionstatus, percent, sharer, "
                                + "project, relationtask, islatest, taskseq, planid, riskcolor, responsiblepost, associatepost, templatetask, "
                                + "tasksource, expecttime, multicooperationperson, multicooperationdept, completedescription,taskresultdocentry,"
                                + "billstatus,meettask,attachtype,templatefile",
                        filters);
                return importTasks;
            }
        }
        return null;
    }
    }
