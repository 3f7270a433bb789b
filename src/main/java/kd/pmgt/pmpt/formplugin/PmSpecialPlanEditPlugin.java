package kd.pmgt.pmpt.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.utils.task.FileAttachmentHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PlanEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

import pmgt.pmpt.business.PmPlanAchieveHelper;

/**
 * 专项计划编辑插件
 */
public class PmSpecialPlanEditPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {

    /**
     * Custom parameter key holding the parent plan id when the bill is opened as an adjustment.
     */
    private static final String PARENTID = "parentBillId";
    // 删除任务提示框标识key
    private static final String DELETE_TASK_CONFIRM = "deleteTaskConfirm";
    // 进度为100
    public static final int PERCENT_OK = 100;
    // 创建任务提示框标识key
    private static final String NEW_TASK_CONFIRM = "newTaskConfirm";

    /* 重难点ID */
    private static final Long MAJORPLANID = 1102888764654624768L;
    /**
     * Page cache key for the flag that blocks reopening the related master task selection.
     */
    private static final String SHOWRELATEDTASKCLICK_CACHE = "showRelatedTaskCache";
    private static final String ATTACHMENTPANEL = "attachmentpanel";


    /**
     * taskId和对应的层级level映射
     */
    protected Map<String, Integer> taskLevelMap = new HashMap<>();
    /**
     * 最大层级
     */
    private static final int MAX_LEVEL = 6;
    /**
     * 左移时占位长度
     */
    private static final int TAB_SIZE = 2;

    private static final String LEVEL = "level";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 任务分配人
        BasedataEdit assigner = getControl("assigner");
        assigner.addBeforeF7SelectListener(this);
        // 责任人
        BasedataEdit responsibleperson = getControl("responsibleperson");
        responsibleperson.addBeforeF7SelectListener(this);
        // 分管领导
        BasedataEdit multiCooperationPerson = getControl("multicooperationperson");
        multiCooperationPerson.addBeforeF7SelectListener(this);
        // 承担部门
        BasedataEdit responsibleDept = getControl("responsibledept");
        responsibleDept.addBeforeF7SelectListener(this);
        // 成果源文件附件锚点
        EntryGrid entryGrid = this.getControl("taskresultdocentry");
        entryGrid.addHyperClickListener(this);
        //前置任务
        BasedataEdit preTask = this.getControl("pretask");
        preTask.addBeforeF7SelectListener(this);
        // 分管部门
        MulBasedataEdit cooperationDept = getControl("multicooperationdept");
        cooperationDept.addBeforeF7SelectListener(this);
        // 分级维度
        BasedataEdit taskType = getControl("tasktype");
        taskType.addBeforeF7SelectListener(this);
        // 上级项目主计划
        BasedataEdit masterPlan = getControl("masterplan");
        masterPlan.addBeforeF7SelectListener(this);
        // 上级项目主计划查看
        masterPlan.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(
                    viewDetail(MetaDataUtil.getEntityId(getAppId(), "masterplan"), beforeF7ViewDetailEvent.getPkId()));
        });
        // 任务行点击事件
        EntryGrid taskEntryGrid = this.getControl("taskentity");
        taskEntryGrid.addRowClickListener(this);
        // 项目上级主计划的重点任务
        BasedataEdit relatedmastertask = this.getControl("relatedmastertask");
        // This control is optional on the form, so the listener is added only when it exists.
        if (relatedmastertask!=null){
            relatedmastertask.addBeforeF7SelectListener(this);
        }
        //分录多选特殊任务类型
        BasedataEdit specialTypeEdit = this.getControl("specialtype");
        specialTypeEdit.addBeforeF7SelectListener(this);

        // 点击事件
        this.levelLableAddListener(MAX_LEVEL,TAB_SIZE);

        // 锚点树形分录任务
        TreeEntryGrid taskEntityGrid = (TreeEntryGrid) this.getControl("taskentity");
        taskEntityGrid.addHyperClickListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        super.beforeF7Select(arg);
        ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
        String propName = arg.getProperty().getName();
        switch (propName) {
            // The three person fields fall through to one shared branch: a list style plus an
            // org-range filter for the current user and project.
            case "assigner":
                // 任务分析人
            case "responsibleperson":
                // 责任人
            case "multicooperationperson":
                param.setF7Style(3);
                List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
                long currUserId = RequestContext.get().getCurrUserId();
                // Stays 0 when no project is chosen, and 0 is then passed to the range lookup.
                long projectId = 0;
                Object projectObj = this.getModel().getValue("project");
                if (projectObj!=null) {
                    DynamicObject project = (DynamicObject) projectObj;
                    projectId = Long.parseLong(project.getPkValue().toString());
                }
                QFilter qFilter = UserOrgRangeHelper.loadUserOrgRanges(currUserId, projectId);
                // When no range filter comes back, none is added and the list is not narrowed by
                // org.
                if (qFilter != null) {
                    qFilterList.add(qFilter);
                }
                break;
            // 承担部门
            case "responsibledept":
                // ②承担部门：同任务列表中选择责任人的所属组织部门
                DynamicObjectCollection orgEntryEntity = this.getModel().getEntryEntity("taskentity");
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("taskentity");
                DynamicObject taskRow = orgEntryEntity.get(entryCurrentRowIndex);
                DynamicObject responsibleperson = taskRow.getDynamicObject("responsibleperson");
                if (responsibleperson!=null) {
                    // The responsible person's departments narrow the list. The org filter below
                    // is still added, so both must match. With no responsible person, only the org
                    // filter applies.
                    List<Long> deptList = UserServiceHelper.getUserDepartment(Long.parseLong(responsibleperson.getPkValue().toString()), false);
                    param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", deptList));
                }
                getOrgFilter(param);
                break;
            // 分管部门
            case "multicooperationdept":
                // ③分管部门：同任务列表中选择分管领导的所属组织部门
                DynamicObjectCollection deptOrgEntryEntity = this.getModel().getEntryEntity("taskentity");
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("taskentity");
                DynamicObject row = deptOrgEntryEntity.get(currentRowIndex);
                DynamicObjectCollection cooperationpersons = row.getDynamicObjectCollection("multicooperationperson");
                if (cooperationpersons!=null&&cooperationpersons.size()>0) {
                    List<Long> deptList = new ArrayList<Long>();
                    // "fbasedataid_id" holds the person id of each row in the multi-select field.
                    // The departments of all selected persons are merged, duplicates included.
                    cooperationpersons.forEach(o -> deptList.addAll(UserServiceHelper.getUserDepartment(o.getLong("fbasedataid_id"), false)));
                    param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", deptList));
                }
                getOrgFilter(param);
                break;
            case "masterplan":
                // 切换项目主计划
                Object masterPlan = this.getModel().getValue("masterplan");
                // An existing master plan needs a confirm first, because switching it clears every
                // task row. The default F7 is always cancelled so the plugin's own list opens
                // instead.
                if (masterPlan != null) {
                    this.getView().showConfirm(ResManager.loadKDString(
                                    "切换项目会清空分录所有任务，是否继续？", "PmSpecialPlanEditPlugin_3",
                                    "pmgt-pmpt-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showMasterPlanListCallBack"));
                } else {
                    showMasterPlanList();
                }
                arg.setCancel(true);
                break;
            //上级任务
            case "pretask":
                // Every pre-task selection saves the bill and refreshes the cache first, both for
                // a typed lookup and for a click.
                this.getView().invokeOperation("save");
                this.getModel().updateCache();
                // 非F7点击事件
                if (!arg.getSourceMethod().equals("click")) {
                    this.settingPreTaskFilter(arg);
                    return;
                }
                showTaskF7(arg);
                break;
            // 重难点归属上级主计划任务
            case "relatedmastertask":
                DynamicObject plan = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("masterplan");
                if (plan == null) {
                    arg.setCancel(true);
                    this.getView().showMessage(ResManager.loadKDStringExt("请先选择主项计划。", "PmSpecialPlanEditPlugin_4", "pmgt-pmpt-formplugin", new Object[0]));
                    return;
                }
                String wasClick = this.getPageCache().get(SHOWRELATEDTASKCLICK_CACHE);
                // Once this flag is "true", later selections on this field are cancelled and open
                // nothing, until something else in the page resets the flag.
                if (null != wasClick) {
                    if (StringUtils.equals("true", wasClick)) {
                        arg.setCancel(true);
                        return;
                    }
                }
                Object majorType = this.getModel().getValue("majortype");
                if (majorType != null) {
                    this.getView().showConfirm(ResManager.loadKDString(
                                    "是否重新加载专项计划任务的分录清单？", "PmSpecialPlanEditPlugin_59",
                                    "pmgt-pmpt-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showSelectRelatedMasterTaskCallBack"));
                } else {
                    this.showSelectRelatedMasterTaskList(plan);
                }
                // The flag is set whether the confirm box or the list was shown. The default list
                // is always cancelled because the plugin opens its own.
                this.getPageCache().put(SHOWRELATEDTASKCLICK_CACHE, "true");
                arg.setCancel(true);
                break;
            // 专项任务分类
            case "specialtype":
                this.setSpecialTypeFilter(param);
                break;
            default:
                break;
        }
    }

    /**
     * 获取组织的过滤条件：
     * ①过滤：获取当前用户有权限执行项目管理的组织；
     * ②向上查询：获取这些组织的上级组织，作为可选组织范围；
     */
    private static void getOrgFilter(ListShowParameter param) {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(userId);
        String pattern = ProjectPermissionHelper.getPatternIdByParam(RequestContext.get().getOrgId(), "orgseparate");
        List<Long> allSubOrgUnits = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(pattern, userOrgRanges, "01");
        // With no sub-org units for the user, no filter is added and the list stays unrestricted.
        if (allSubOrgUnits.size() > 0) {
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            List<Long> parentByOrgIds = OrgTreeUtils.getParentByOrgIds(allSubOrgUnits, "01");
            qFilters.add(new QFilter("id", "in", parentByOrgIds));
        }
    }

    /**
     * 获取项目单据标识
     */
    protected String getProjectFormId() {
        return "bd_project";
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if (StringUtils.equalsIgnoreCase(fieldName, "meetassigncount")) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
            DynamicObject task = entryEntity.get(rowIndex);
            // A row that is not yet saved has no record in the report task view, so the detail
            // form is not opened for it.
            boolean exists = QueryServiceHelper.exists(MetaDataUtil.getEntityId(getAppId(), "reporttaskview"), task.getPkValue());
            // 判断现在是否是保存状态
            if (!exists) {
                this.getView().showTipNotification(ResManager.loadKDString("任务尚未保存。", "PmSpecialPlanEditPlugin_60",
                        "pmgt-pmpt-formplugin", new Object[0]));
                return;
            }
            // 获取任务id
            Object taskId = this.getModel().getEntryRowEntity("taskentity", rowIndex).getPkValue();
            // 打开汇报任务详情-解决决议卡片新开
            HashMap<String, Object> map = new HashMap<>();
            map.put("formId", MetaDataUtil.getEntityId(getAppId(), "reporttaskview"));
            map.put("pkId", taskId.toString());
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.setAppId(this.getAppId());
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType( ShowType.MainNewTabPage);
            parameter.setCustomParam("activedTab", "meetresolution");
            this.getView().showForm(parameter);
        }
        // 模板文件
        if ("templatefile".equals(fieldName)){
            PmPlanAchieveHelper.downLoadTemplateFile(this.getView(),"taskresultdocentry","attachtype");
        }
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        if (StringUtils.equals("taskentity", entryProp.getName())) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (int i = 0; i < rowDataEntities.length; i++) {
                int rowIndex = rowDataEntities[i].getRowIndex();
                // Only the first row of a batch updates the enabled state of the achievement
                // entry.
                if (i == 0){
                    this.setAchievementEntryEnable(rowIndex);
                }
                // 所属主项计划类型和专项类型带入到专项分录中
                DynamicObject majorType = (DynamicObject) this.getModel().getValue("majortype");
                this.getModel().setValue("belongplantype",majorType==null?null:majorType.getPkValue(),rowIndex);
                this.getModel().setValue("tasksource",majorType==null?null:majorType.getPkValue(),rowIndex);
                this.getModel().setValue("specialtype",majorType==null?null:majorType.getPkValue(),rowIndex);
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        if (StringUtils.equals("taskentity", entryKey)) {
            // Uses the model's current row index, not the clicked row carried by the event.
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("taskentity");
            this.setTransactionEntryEnable(entryCurrentRowIndex);
        }
    }
    /**
     * @Description: 判断当前是否是调整计划
     * @Param: [parentBillId父id]
     */
    protected boolean isAdjust(Object parentBillId) {
        // 复制打开且存在父ID 说明为调整
        Boolean isCopy = (Boolean) getView().getFormShowParameter().getCustomParam("iscopy");
        // When no parent id is passed in, the parent id from the show parameters is used.
        if (parentBillId == null) {
            parentBillId = getView().getFormShowParameter().getCustomParam(PARENTID);
        }
        // Only an explicit true for "iscopy" together with a parent id counts as an adjustment. A
        // missing flag counts as a normal edit.
        if (isCopy != null) {
            if (isCopy && null != parentBillId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取变更前的计划ID
        Object parentBillId = getView().getFormShowParameter().getCustomParam(PARENTID);
        // 以复制方式打开且存在父计划时为调整
        boolean isAdjust = this.isAdjust(parentBillId);
        if (isAdjust) {
            // 主项计划不允许修改
            getView().setEnable(Boolean.FALSE, new String[]{"masterplan"});
            // 调整时候专项计划类型不允许修改
            getView().setEnable(Boolean.FALSE, new String[]{"majortype"});
            // 重难点任务归属不允许修改
            getView().setEnable(Boolean.FALSE, new String[]{"relatedmastertask"});
            getView().setEnable(Boolean.FALSE, new String[]{"billname"});
            getView().setVisible(Boolean.FALSE, new String[]{"generatefromtpl"});
            BigDecimal version = (BigDecimal) this.getModel().getValue("version");
            //获取子计划的版本号 ：父计划+0.1
            BigDecimal newVersion = version.add(BigDecimal.ONE.divide(BigDecimal.TEN));
            //设置子计划的版本号
            this.getModel().setValue("version", newVersion);
            this.getModel().setValue("billname", createSpecialPlanName());
            this.getModel().setValue("prechangeplan", parentBillId);
            // 重新赋值原计划
            DynamicObject parentPlan = BusinessDataServiceHelper.loadSingle(parentBillId, MetaDataUtil.getEntityId(getAppId(), "specialplan"));
            DynamicObject sourcePlan = parentPlan.getDynamicObject("sourceplan");
            // The source plan always points at the first plan of an adjustment chain. If the
            // parent has no source plan of its own, the parent is that first plan.
            if (null == sourcePlan) {
                this.getModel().setValue("sourceplan", parentPlan);
            } else {
                this.getModel().setValue("sourceplan", sourcePlan);
            }
            // 设置计划状态为 编制中
            this.getModel().setValue("planstatus", PlanEnum.CREATEING.getValue());

            //赋值附件//源单id
            String sourceBillFormId = parentPlan.getDynamicObjectType().toString();
            Object pkValue = parentBillId;
            String filePageId = ATTACHMENTPANEL;
            String formId = this.getView().getFormShowParameter().getFormId();
            Object dataEntity = this.getModel().getDataEntity().getPkValue();
            // Copies the parent's attachment panel files into the same panel of this bill. The
            // parent's entity type name is used as the source form id.
            FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, pkValue, filePageId, formId, dataEntity, filePageId);

            DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
            if (entries == null || entries.isEmpty()) {
                return;
            }
            // 父计划分录
            DynamicObjectCollection parentPlanEntries = parentPlan.getDynamicObjectCollection("taskentity");
            // Maps each parent task id to its row position. A pre-task on a copied row still
            // points at a parent row, and this lets it be moved to the row at the same position in
            // this bill. For example, a pre-task that is parent row 2 becomes row 2 here.
            Map<Long, Integer> idSeqMap = new HashMap<>(16);
            for (int i = 0; i < parentPlanEntries.size(); i++) {
                idSeqMap.put((Long) parentPlanEntries.get(i).getPkValue(), i);
            }
            int seq = 0;
            // Rows are paired with the parent's rows by position, so this bill's task entry must
            // keep the parent's row order and have no more rows than the parent.
            for (DynamicObject entry : entries) {
                // 将该任务赋值给【原版本任务】字段
                DynamicObject oldTask = parentPlanEntries.get(seq);
                entry.set("prechangetask", oldTask);
                //判断旧任务中的【溯源任务】是否为空。旧任务溯源任务为空就把旧任务赋值给自己，不为空就直接赋值
                DynamicObject sourceTask = oldTask.getDynamicObject("sourcetask");
                if (sourceTask == null) {
                    entry.set("sourcetask", oldTask);
                } else {
                    entry.set("sourcetask", sourceTask);
                }
                // 重新赋状态，变为编制中
                entry.set("status", StatusEnum.TEMPSAVE.getValue());
                //任务版本为原版本号+0.1
                entry.set("taskversion", BigDecimal.ONE.divide(BigDecimal.TEN).add(oldTask.getBigDecimal("taskversion")));
                entry.set("islatest", DefaultEnum.NO.getValue());

                // The counter advances before either continue below, so rows whose pre-task cannot
                // be remapped still keep the next row paired with the next parent row.
                seq++;
                long preTaskId = entry.getLong("pretask_id");
                // A pre-task id of 0 means no pre-task. Ids not found among the parent's rows keep
                // their current pre-task.
                if (preTaskId != 0) {
                    Integer curSeq = idSeqMap.get(preTaskId);
                    if (curSeq == null) {
                        continue;
                    }
                    DynamicObject newTask = (DynamicObject) entries.get(curSeq);
                    if (newTask == null) {
                        continue;
                    }
                    // 赋值新的版本上级任务
                    entry.set("pretask", newTask);

                }
            }
            // Saves the bill once the pre-tasks are remapped, then refreshes the cache so the view
            // shows the saved data.
            this.getView().invokeOperation("save");
            this.getModel().updateCache();
        }
        Object selectedPlan = getView().getFormShowParameter().getCustomParam("selectedPlan");
        if (selectedPlan!=null){
            switchMasterPlan(selectedPlan);
        }
        if (this.getModel().getValue("org") == null){
            // The default org is set inside init, so value-change events are not raised for it.
            getModel().beginInit();
            this.getModel().setValue("org", RequestContext.get().getOrgId());
            getModel().endInit();
        }

        Object relatedmastertaskid = getView().getFormShowParameter().getCustomParam("relatedmastertaskid");
        if (relatedmastertaskid!=null){
            this.getModel().setValue("relatedmastertask",relatedmastertaskid);
        }
        Object majortypeId = getView().getFormShowParameter().getCustomParam("majortypeId");
        if (majortypeId!=null){
            // Only the id field is loaded. That is enough to set the reference.
            this.getModel().setValue("majortype",
                    BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"),"id",
                            new QFilter[]{new QFilter("id","=",majortypeId)}));
        }
        TreeEntryGrid entryTree = (TreeEntryGrid)this.getView().getControl("taskentity");
        // 默认不折叠
        entryTree.setCollapse(false);
    }

    /**
     * 为层级标签添加点击事件
     * @param maxLevel 最大层级
     * @param tabSize 左移的长度
     */
    protected void levelLableAddListener(int maxLevel,int tabSize) {
        // Registers labels level_1 to level_(maxLevel*tabSize). With 6 and 2, that is level_1 to
        // level_12.
        for (int i=1;i<=maxLevel*tabSize;i++){
            Label level = this.getControl(LEVEL+"_"+i);
            level.addClickListener(this);
        }
    }


}
