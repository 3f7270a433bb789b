/*
 * Drives the edit form of a special plan bill whose tasks form a tree in the entry taskentity.
 * Each row points to its parent row through pid and may point to a master plan task through
 * relationtask. Choosing a master plan sets the project. Choosing a major type or a related master
 * task then fills the entry, either from the master plan's tasks or from the previous published
 * special plan merged with newer master task versions. Field edits on a row go through
 * propertyChanged, which derives dates, durations and deviations from predecessor links and the
 * project calendar and pushes times up to parent rows. Entry operations open confirms or child
 * forms and finish in confirmCallBack or closedCallBack.
 */
package kd.pmgt.pmpt.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.utils.task.DealWithEntryDataUtils;
import kd.pccs.placs.business.utils.task.FileAttachmentHelper;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.business.utils.task.PlanEntryUtil;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.business.utils.task.TreeEntryUtils;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.helper.TreeEntryGridHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.LogicalEnum;
import kd.pmgt.pmbs.common.enums.PlanEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

import org.jetbrains.annotations.NotNull;

import pmgt.pmpt.business.PmPlanAchieveHelper;
import pmgt.pmpt.business.PmPlanTaskImpAndExpUtil;

/**
 * 专项计划编辑插件
 * <p>
 * Edit plugin for the special plan bill. It checks for duplicate plans, derives task dates from
 * predecessor links, and handles the confirm dialogs for the task tree.
 * <p>
 * Edit plugin for a special plan bill whose tasks sit in the tree entry "taskentity". It handles
 * task import, pre-task selection, tree level expansion and the entry operations.
 * <p>
 * Edit plugin for the special plan bill. It works on the tree entry "taskentity": predecessor
 * filtering, date derivation from predecessors, and row level changes.
 */
public class PmSpecialPlanEditPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {

    /**
     * Custom parameter key that holds the id of the plan this bill is adjusted from. isAdjust and
     * beforeBindData read it, and an adjustment counts only when the iscopy parameter is also
     * true.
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
     * Page cache key set to "true" while the related master task confirm or picker is pending.
     * beforeF7Select cancels any further select on relatedmastertask while it is set, and
     * confirmCallBack and closedCallBack remove it once the user has answered or the picker has
     * closed.
     */
    private static final String SHOWRELATEDTASKCLICK_CACHE = "showRelatedTaskCache";
    /**
     * Attachment panel key used as both source and target panel when beforeBindData copies the
     * parent plan's attachments onto an adjusted bill.
     */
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

    /**
     * Prefix of the level label controls, named level_1, level_2 and so on. levelLableAddListener
     * registers each one, hideLevelNum shows or hides them, and click reads the number after the
     * underscore to decide which tree to expand and how deep.
     */
    private static final String LEVEL = "level";


    /**
     * Wires this plugin into the form's F7 lookups, the hyperlink columns, the row clicks and the
     * level labels. The handlers beforeF7Select, hyperLinkClick, entryRowClick and click then
     * route on the field or control key. Every control except relatedmastertask is fetched without
     * a null check, so each one must be on the form layout.
     */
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
            // The platform's own detail view is cancelled. viewDetail loads the chosen master plan
            // and opens it in view status in a new main tab instead.
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(
                    viewDetail(MetaDataUtil.getEntityId(getAppId(), "masterplan"), beforeF7ViewDetailEvent.getPkId()));
        });
        // 任务行点击事件
        EntryGrid taskEntryGrid = this.getControl("taskentity");
        taskEntryGrid.addRowClickListener(this);
        // 项目上级主计划的重点任务
        BasedataEdit relatedmastertask = this.getControl("relatedmastertask");
        // Only this control is guarded, so the related master task lookup is wired only when the
        // form actually carries the field.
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
        // The task tree also gets the hyperlink listener, so hyperLinkClick receives clicks from
        // the taskentity columns, such as meetassigncount, as well as from taskresultdocentry.
        taskEntityGrid.addHyperClickListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        super.beforeF7Select(arg);
        ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
        String propName = arg.getProperty().getName();
        switch (propName) {
            // assigner and responsibleperson have no statements of their own. Together with
            // multicooperationperson, all three fall through to the same list style 3 and the same
            // user org range filter.
            case "assigner":
                // 任务分析人
            case "responsibleperson":
                // 责任人
            case "multicooperationperson":
                param.setF7Style(3);
                List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
                long currUserId = RequestContext.get().getCurrUserId();
                // projectId stays 0 when no project is set, and loadUserOrgRanges is then called
                // with 0 as the project.
                long projectId = 0;
                Object projectObj = this.getModel().getValue("project");
                if (projectObj!=null) {
                    DynamicObject project = (DynamicObject) projectObj;
                    projectId = Long.parseLong(project.getPkValue().toString());
                }
                QFilter qFilter = UserOrgRangeHelper.loadUserOrgRanges(currUserId, projectId);
                // A null filter from loadUserOrgRanges adds nothing, which leaves the person list
                // limited only by what the list already carried.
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
                // The department filter is the union of the departments of every cooperation
                // person on the current row. Each entry of the multi-basedata collection holds the
                // user id in fbasedataid_id. With no persons, only the org range filter applies.
                if (cooperationpersons!=null&&cooperationpersons.size()>0) {
                    List<Long> deptList = new ArrayList<Long>();
                    cooperationpersons.forEach(o -> deptList.addAll(UserServiceHelper.getUserDepartment(o.getLong("fbasedataid_id"), false)));
                    param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", deptList));
                }
                getOrgFilter(param);
                break;
            case "masterplan":
                // 切换项目主计划
                Object masterPlan = this.getModel().getValue("masterplan");
                // Choosing another master plan clears the task entry, so the user must confirm
                // first when one is already set. The answer comes back to confirmCallBack under
                // showMasterPlanListCallBack. With no current plan the list opens at once, and in
                // both cases the default F7 is cancelled.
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
                // Each predecessor lookup first saves the bill and refreshes the model cache. Only
                // then is either the inline filter or the custom list built, and both work on the
                // row ids of the task entry.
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
                DynamicObject plan = this.getModel().getDataEntity().getDynamicObject("masterplan");
                // The related master task must come from the chosen master plan, so selection
                // stops with a message until one is set.
                if (plan == null) {
                    arg.setCancel(true);
                    this.getView().showMessage(ResManager.loadKDStringExt("请先选择主项计划。", "PmSpecialPlanEditPlugin_4", "pmgt-pmpt-formplugin", new Object[0]));
                    return;
                }
                String wasClick = this.getPageCache().get(SHOWRELATEDTASKCLICK_CACHE);
                // When the flag is already "true", a picker or confirm is still open, and this
                // repeated select is cancelled without doing anything else.
                if (null != wasClick) {
                    if (StringUtils.equals("true", wasClick)) {
                        arg.setCancel(true);
                        return;
                    }
                }
                Object majorType = this.getModel().getValue("majortype");
                // A set major type means the entry was already filled, and picking a task reloads
                // it, so the user is asked first under showSelectRelatedMasterTaskCallBack.
                // Otherwise the picker opens directly. The flag is set in both cases before the
                // default F7 is cancelled.
                if (majorType != null) {
                    this.getView().showConfirm(ResManager.loadKDString(
                                    "是否重新加载专项计划任务的分录清单？", "PmSpecialPlanEditPlugin_59",
                                    "pmgt-pmpt-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showSelectRelatedMasterTaskCallBack"));
                } else {
                    this.showSelectRelatedMasterTaskList(plan);
                }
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
        // Starts from the current user's org ranges and expands them to every sub org unit under
        // the pattern set for orgseparate on the current org. It then allows the parents of those
        // units. When no sub units come back, no filter is added and the list stays as given.
        long userId = RequestContext.get().getCurrUserId();
        List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(userId);
        String pattern = ProjectPermissionHelper.getPatternIdByParam(RequestContext.get().getOrgId(), "orgseparate");
        List<Long> allSubOrgUnits = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(pattern, userOrgRanges, "01");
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
        // Hook for subclasses. setMajorTypeFilter and checkExistMajortype load the project from
        // this form id together with the field named by getProjectKind.
        return "bd_project";
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if (StringUtils.equalsIgnoreCase(fieldName, "meetassigncount")) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
            DynamicObject task = entryEntity.get(rowIndex);
            // A row that has not been saved yet is not found under reporttaskview, so its report
            // view cannot open and the user gets a tip instead.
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
            // The report view opens in view status in a new main tab, and the activedTab parameter
            // asks it to show the meetresolution tab first.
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
        // The method returns true only when iscopy is Boolean true and a parent id is known,
        // either from the argument or, when that is null, from the parentBillId custom parameter.
        // A missing iscopy, a false iscopy or no parent id all give false.
        if (parentBillId == null) {
            parentBillId = getView().getFormShowParameter().getCustomParam(PARENTID);
        }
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
        // In an adjusted copy the plan identity fields are locked and generating from a template
        // is hidden, because the copy must stay tied to the same master plan, type and related
        // task as its parent.
        if (isAdjust) {
            // 主项计划不允许修改
            getView().setEnable(Boolean.FALSE, new String[]{"masterplan"});
            // 调整时候专项计划类型不允许修改
            getView().setEnable(Boolean.FALSE, new String[]{"majortype"});
            // 重难点任务归属不允许修改
            getView().setEnable(Boolean.FALSE, new String[]{"relatedmastertask"});
            getView().setEnable(Boolean.FALSE, new String[]{"billname"});
            getView().setVisible(Boolean.FALSE, new String[]{"generatefromtpl"});
            // The version in the model is raised by 0.1, so 2.0 becomes 2.1. The bill name is
            // built after this, so it carries the new version rounded to one decimal.
            BigDecimal version = (BigDecimal) this.getModel().getValue("version");
            //获取子计划的版本号 ：父计划+0.1
            BigDecimal newVersion = version.add(BigDecimal.ONE.divide(BigDecimal.TEN));
            //设置子计划的版本号
            this.getModel().setValue("version", newVersion);
            this.getModel().setValue("billname", createSpecialPlanName());
            this.getModel().setValue("prechangeplan", parentBillId);
            // 重新赋值原计划
            DynamicObject parentPlan = BusinessDataServiceHelper.loadSingle(parentBillId, MetaDataUtil.getEntityId(getAppId(), "specialplan"));
            // sourceplan always points at the first plan of the line. When the parent has no
            // sourceplan, the parent is that first plan. Otherwise its sourceplan is carried
            // forward, so every adjusted version shares one root.
            DynamicObject sourcePlan = parentPlan.getDynamicObject("sourceplan");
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
            Object targetBillId = this.getModel().getDataEntity().getPkValue();
            FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, pkValue, filePageId, formId, targetBillId, filePageId);

            DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
            // An empty task entry ends beforeBindData here. The steps after the adjust block, such
            // as the selectedPlan switch, the org default and the expanded tree, then do not run.
            if (entries == null || entries.isEmpty()) {
                return;
            }
            // 父计划分录
            DynamicObjectCollection parentPlanEntries = parentPlan.getDynamicObjectCollection("taskentity");
            // Maps each parent row id to its position. The loop below pairs copied rows with
            // parent rows by the same position. For example, if a copied row's pretask_id is the
            // id of the parent's second row, that copied row gets the copy's second row as its
            // predecessor.
            Map<Long, Integer> idSeqMap = new HashMap<>(16);
            for (int i = 0; i < parentPlanEntries.size(); i++) {
                idSeqMap.put((Long) parentPlanEntries.get(i).getPkValue(), i);
            }
            int seq = 0;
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

                // seq is advanced before the predecessor remap, because the pairing above has
                // already used it for this row.
                seq++;
                // After the copy, pretask_id still holds the parent plan's row id. It is repointed
                // to the copy's row at the same position. A predecessor that is not among the
                // parent rows keeps its old reference.
                long preTaskId = entry.getLong("pretask_id");
                if (preTaskId != 0) {
                    Integer curSeq = idSeqMap.get(preTaskId);
                    if (curSeq == null) {
                        continue;
                    }
                    DynamicObject newTask = entries.get(curSeq);
                    if (newTask == null) {
                        continue;
                    }
                    // 赋值新的版本上级任务
                    entry.set("pretask", newTask);

                }
            }
            // The rewired adjusted copy is saved at once, and the model cache is refreshed to
            // match.
            this.getView().invokeOperation("save");
            this.getModel().updateCache();
        }
        // The selectedPlan parameter lets a caller open the form with a master plan already
        // chosen. switchMasterPlan sets it, clears the task entry and sets the version.
        Object selectedPlan = getView().getFormShowParameter().getCustomParam("selectedPlan");
        if (selectedPlan!=null){
            switchMasterPlan(selectedPlan);
        }
        if (this.getModel().getValue("org") == null){
            // The default org is written inside beginInit and endInit, so setting it does not run
            // the change handlers.
            getModel().beginInit();
            this.getModel().setValue("org", RequestContext.get().getOrgId());
            getModel().endInit();
        }

        // A related master task passed by the caller is set through the model like a user choice.
        Object relatedmastertaskid = getView().getFormShowParameter().getCustomParam("relatedmastertaskid");
        if (relatedmastertaskid!=null){
            this.getModel().setValue("relatedmastertask",relatedmastertaskid);
        }
        Object majortypeId = getView().getFormShowParameter().getCustomParam("majortypeId");
        if (majortypeId!=null){
            // The id and the name that the bill name uses are loaded.
            this.getModel().setValue("majortype",
                    BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"),"id,plantypename",
                            new QFilter[]{new QFilter("id","=",majortypeId)}));
        }
        // The task tree opens fully expanded.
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
        // Registers click listeners on level_1 up to level_(maxLevel*tabSize). For example, 6 and
        // 2 give twelve labels.
        for (int i=1;i<=maxLevel*tabSize;i++){
            Label level = this.getControl(LEVEL+"_"+i);
            level.addClickListener(this);
        }
    }

    /**
     * 判断待办任务是否有更新
     */
    protected void updateImportTask() {
        // billstatus must be set, because its toString is taken before anything else.
        String billStatus = getModel().getValue("billstatus").toString();

        // 获取待办任务最新版本
        Map<String, DynamicObject> relationNewTaskMap = checkRelationNewTasks();
        if (relationNewTaskMap.isEmpty()) {
            return;
        }

        // 如果专项计划为暂存或是已提交，直接使用最新版本
        if (StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue()) || StringUtils.equals(billStatus,
                StatusEnum.UNCHECKED.getValue())) {
            int rowCount = getModel().getEntryRowCount("taskentity");
            for (int i = 0; i < rowCount; i++) {
                DynamicObject relationTask = (DynamicObject) getModel().getValue("relationtask", i);
                if (relationTask == null) {
                    continue;
                }
                // The lookup is keyed by the row's old relationtask id as a string, which matches
                // how checkRelationNewTasks builds the map.
                DynamicObject newTask = relationNewTaskMap.get(relationTask.getPkValue().toString());
                if (newTask != null) {
                    this.updateEntryByRelationTask(newTask, i);
                }
            }
            getModel().updateCache();
            getView().updateView("taskentity");
            getView().updateView("taskresultdocentry");
            getView().updateView("taskreferdocentry");
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("导入的任务有调整，已更新到最新版本。", "PmSpecialPlanEditPlugin_83", "pmgt-pmpt-formplugin"),
                    3000);
        } else if (StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())) {
            // Once the special plan is approved and published, rows are not changed. The user is
            // only told about differences, and only after the master plan itself has become a
            // history version.
            String planStatus = getModel().getValue("planstatus").toString();
            if (PlanEnum.PUBLISHED.getValue().equalsIgnoreCase(planStatus)) {
                DynamicObject masterPlan = (DynamicObject) getModel().getValue("masterplan");
                masterPlan = BusinessDataServiceHelper.loadSingle(masterPlan.getPkValue(),
                        MetaDataUtil.getEntityId(getAppId(), "masterplan"), "planstatus");
                String masterPlanStatus = masterPlan.getString("planstatus");
                // 主项计划已成为历史版本时，提示导入任务的调整
                if (StringUtils.equals(masterPlanStatus, PlanEnum.HISTORY.getValue())) {
                    List<Integer> changeRowIndexList = new ArrayList<>(10);
                    int rowCount = getModel().getEntryRowCount("taskentity");
                    for (int i = 0; i < rowCount; i++) {
                        DynamicObject entryRowEntity = getModel().getEntryRowEntity("taskentity", i);
                        Date entryRowStartTime = entryRowEntity.getDate("planstarttime");
                        Date entryRowEndTime = entryRowEntity.getDate("planendtime");
                        DynamicObject relationTask = entryRowEntity.getDynamicObject("relationtask");
                        if (relationTask == null) {
                            continue;
                        }
                        DynamicObject newTask = relationNewTaskMap.get(relationTask.getPkValue().toString());
                        if (newTask != null) {
                            Date planstarttime = newTask.getDate("planstarttime");
                            Date planendtime = newTask.getDate("planendtime");
                            // A row is listed at most once, when either its start or its end
                            // differs from the newest version. The number shown counts from one,
                            // so entry index 2 appears as 3.
                            if (planstarttime.compareTo(entryRowStartTime) != 0) {
                                changeRowIndexList.add(i + 1);
                            } else if (planendtime.compareTo(entryRowEndTime) != 0) {
                                changeRowIndexList.add(i + 1);
                            }
                        }
                    }
                    // When no dates differ, the general notice about an adjusted master plan is
                    // shown instead of the row list.
                    if (!changeRowIndexList.isEmpty()) {
                        getView().showTipNotification(String.format(
                                ResManager.loadKDString("第 %s 行导入任务的时间已做调整，"
                                        + "如需同步，请选择最新的专项计划版本进行调整。",
                                        "PmSpecialPlanEditPlugin_84", "pmgt-pmpt-formplugin"),
                                changeRowIndexList.toString()));
                        return;
                    }
                    getView().showTipNotification(
                            ResManager.loadKDString("主项计划已做调整，如需同步，需手动调整专项计划。",
                                    "PmSpecialPlanEditPlugin_9", "pmgt-pmpt-formplugin"));
                }
            }
        }
    }

    /**
     * 获取最新的待办任务，更新到当前专项计划
     *
     * @param newTask  最新的待办任务
     * @param rowIndex 更新行
     */
    protected void updateEntryByRelationTask(DynamicObject newTask, int rowIndex) {
        // 重新加载关联任务的最新数据
        DynamicObject relationTask = BusinessDataServiceHelper.loadSingle(newTask.getPkValue(),
                MetaDataUtil.getDT(getAppId(), "task"));
        // Reloads the full newest task and overwrites the row field by field through the model,
        // including predecessor, durations, dates, progress and people.
        getModel().setValue("name", relationTask.getString("name"), rowIndex);
        getModel().setValue("number", relationTask.getString("number"), rowIndex);
        getModel().setValue("controllevel", relationTask.getDynamicObject("controllevel"), rowIndex);
        getModel().setValue("tasktype", relationTask.getDynamicObject("tasktype"), rowIndex);
        getModel().setValue("achievementnode", relationTask.getString("achievementnode"), rowIndex);
        getModel().setValue("pretask", relationTask.getDynamicObject("pretask"), rowIndex);
        getModel().setValue("logical", relationTask.getString("logical"), rowIndex);
        getModel().setValue("absoluteduration", relationTask.getBigDecimal("absoluteduration"), rowIndex);
        getModel().setValue("relativeduration", relationTask.getBigDecimal("relativeduration"), rowIndex);
        getModel().setValue("planstarttime", relationTask.getDate("planstarttime"), rowIndex);
        getModel().setValue("planendtime", relationTask.getDate("planendtime"), rowIndex);
        getModel().setValue("aimfinishtime", relationTask.getDate("aimfinishtime"), rowIndex);
        getModel().setValue("comptimedeviation", relationTask.getBigDecimal("comptimedeviation"), rowIndex);
        getModel().setValue("realendtime", relationTask.getDate("realendtime"), rowIndex);
        getModel().setValue("percent", relationTask.getBigDecimal("percent"), rowIndex);
        getModel().setValue("responsibleperson", relationTask.getDynamicObject("responsibleperson"), rowIndex);
        getModel().setValue("responsibledept", relationTask.getDynamicObject("responsibledept"), rowIndex);
        getModel().setValue("completedescription", relationTask.getString("completedescription"), rowIndex);

        // 处理事务类型
        ORM orm = ORM.create();
        DynamicObject newEntry = getModel().getEntryRowEntity("taskentity", rowIndex);

        setTx(relationTask.getDynamicObjectCollection("transactiontype"), newEntry, orm);

        // 复制多人协作人员和部门
        MultiCooperationPersonUtils.importMultiCooPersonOrDepts(
                newEntry,
                "multicooperationperson", relationTask, "multicooperationperson");
        MultiCooperationPersonUtils.importMultiCooPersonOrDepts(
                newEntry,
                "multicooperationdept", relationTask, "multicooperationdept");

        getModel().setValue("comment", relationTask.getString("comment"), rowIndex);
        // relationtask is repointed to the newest version, so a later run of checkRelationNewTasks
        // compares against this version.
        getModel().setValue("relationtask", relationTask.getPkValue(), rowIndex);
        DynamicObject task = getModel().getEntryEntity("taskentity").get(rowIndex);
        // Result and reference documents of the newest version are copied onto the row as new
        // sub-entry rows.
        copyTaskFile(relationTask, task);
    }

    /**
     * 根据事务类型显示成果物面板
     **/
    private void hideResultdocapByTransactionType(Object transactionType) {
        // The result document panel advconap1 is shown when any transaction type on the row has
        // the RESULT number, and hidden otherwise, including when the value is null. Each
        // transaction type costs one basedata load.
        boolean showResultDoc = false;
        if (null != transactionType) {
            DynamicObjectCollection txCollect = (DynamicObjectCollection) transactionType;
            for (DynamicObject tx : txCollect) {
                Long baseDataId = tx.getLong("fbasedataid_id");
                DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId,
                        MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                    showResultDoc = true;
                }
            }
        }
        if (showResultDoc) {
            getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
        }
    }

    /**
     * 根据任务等级隐藏 等级
     *
     * @param entityKey 任务分录标识
     */
    protected void hideLevelNum(String entityKey) {
        // 获取任务子表所有数据
        Map<String, Long> map = new HashMap<>();

        // Builds an id to parent id map from the tree on the current tab. On tabpageap that is
        // entityKey. On adjusttab it is treeentryentity, keyed by each row's task id. On any other
        // tab the map stays empty, so the maximum level is 0 and every level label is hidden.
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        if (StringUtils.equals("tabpageap", currentTab)) {
            DynamicObjectCollection taskEntries = getModel().getEntryEntity(entityKey);
            for (DynamicObject taskEnetity : taskEntries) {
                map.put(taskEnetity.getString("id"), taskEnetity.getLong("pid"));
            }
        }
        if (StringUtils.equals("adjusttab", currentTab)) {
            DynamicObjectCollection taskEntries = getModel().getEntryEntity("treeentryentity");
            for (DynamicObject taskEnetity : taskEntries) {
                map.put(taskEnetity.getDynamicObject("task").getString("id"), taskEnetity.getLong("pid"));
            }
        }

        // 按照等级设置
        Set<String> taskIds = new HashSet<>(map.keySet());
        // Levels are recomputed from scratch on every call, so rows that were deleted leave no
        // stale level behind.
        taskLevelMap.clear();
        // 计算每个任务的等级
        setTaskLevel(map, taskIds);
        // 取最大等级
        Collection<Integer> values = taskLevelMap.values();
        Optional<Integer> max = values.stream().max(Comparator.comparingInt(o -> o));
        int maxLevel = max.isPresent() ? max.get() : 0;

        // 缓存页面任务id对应的任务等级
        taskLevelMap.entrySet().stream()
                .forEach(entry -> getPageCache().put(entry.getKey() + "@taskId", String.valueOf(entry.getValue())));

        // 按照等级隐藏列
        for (int i = 1; i <= MAX_LEVEL; i++) {
            for (int j = 0; j < 1; j++) {
                if (maxLevel < i) {
                    this.getView().setVisible(false, new String[]{"level_" + (i + MAX_LEVEL * j)});
                } else {
                    this.getView().setVisible(true, new String[]{"level_" + (i + MAX_LEVEL * j)});
                }
            }
        }
    }

    /**
     * 设置等级
     *
     * @param map     任务id与父任务id
     * @param taskIds 所有任务id
     */
    protected void setTaskLevel(Map<String, Long> map, Set<String> taskIds) {
        // Assigns levels in passes and calls itself again until the map is empty. In each pass, a
        // task with pid 0 or a pid outside taskIds gets level 1, and a task whose parent already
        // has a level gets that level plus 1. Tasks whose parent has no level yet wait for the
        // next pass. The pid links must therefore reach a root for the recursion to end.
        if (null == map || map.size() == 0) {
            return;
        }
        Iterator<Map.Entry<String, Long>> iterator = map.entrySet().iterator();
        // keys is a live view of taskLevelMap, so a parent levelled earlier in the same pass
        // already counts for its children.
        Set<String> keys = taskLevelMap.keySet();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> next = iterator.next();
            if (next.getValue() == 0) {
                taskLevelMap.put(next.getKey(), 1);
                iterator.remove();
            } else if (taskIds.contains(String.valueOf(next.getValue()))) {
                // 有父节点
                if (keys.contains(String.valueOf(next.getValue()))) {
                    Integer level = taskLevelMap.get(String.valueOf(next.getValue()));
                    if (null != level) {
                        taskLevelMap.put(next.getKey(), level + 1);
                        iterator.remove();
                    }
                }
            } else {
                taskLevelMap.put(next.getKey(), 1);
                iterator.remove();
            }
        }
        setTaskLevel(map, taskIds);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after the data is bound. It collapses or expands the base info, colours deviations,
        // hides unused level labels, sets the result panel from row 0, locks the assigner on
        // adjusted plans, reports changes to imported tasks and master limits, and narrows the
        // major type lookups.
        super.afterBindData(e);
        setBaseInfoCollapse();
        // 更新完成时间偏差的颜色显示
        PlanEntryUtil.updateTaskEntryComTimeDeviationColor(this.getView(), getModel());
        // 根据任务等级动态隐藏等级列
        hideLevelNum("taskentity");

        // 先默认单据第一行的tx
        Object transactionType = getModel().getValue("transactiontype", 0);

        hideResultdocapByTransactionType(transactionType);

        DynamicObject preChangePlan = (DynamicObject) getModel().getValue("prechangeplan");
        // A plan with a prechangeplan keeps the assigner of the earlier version, so the field is
        // locked.
        if (preChangePlan != null) {
            this.getView().setEnable(false, "assigner");
        }
        // 判断待办任务是否有更新
        updateImportTask();
        // 判断是否超过主项工期
        checkExceedMaster();
        // Row 0 drives the deliverables panels. With no rows, setTransactionEntryEnable hides
        // them.
        setTransactionEntryEnable(0);

        setMajorTypeFilter();
    }

    /**
     * 基本信息面板是否收起
     */
    protected void setBaseInfoCollapse() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        boolean isCopy = formShowParameter.getCustomParam("iscopy") != null;
        String billStatus = (String) getModel().getValue("billstatus");
        // 查看、复制或非暂存状态时收起基本信息
        Container baseinfo;
        // Base info is collapsed in view status, for a copy, or when the bill status fails the
        // endsWithIgnoreCase check against "A". Only an editable, non-copied bill whose status
        // passes that check opens expanded.
        if (OperationStatus.VIEW.equals(status) || isCopy
                || !StringUtils.endsWithIgnoreCase("A", billStatus)) {
            baseinfo = this.getControl("fs_baseinfo");
            baseinfo.setCollapse(true);
        } else {
            baseinfo = this.getControl("fs_baseinfo");
            baseinfo.setCollapse(false);
        }
    }

    /**
     * 判断专项任务是否超过主项任务限制
     **/
    private void checkExceedMaster() {
        // Checks each self-made row against its direct parent when that parent is an imported
        // master task. A row is listed when it starts before the parent's start or ends after the
        // parent's end. For example, a parent spanning day 1 to day 30 flags a child that ends on
        // day 31. Parents must come before their children in the entry, because only rows already
        // seen are in masterTaskRef.
        DynamicObjectCollection tasks = getModel().getEntryEntity("taskentity");
        Map<String, DynamicObject> masterTaskRef = new HashMap<>(16);
        List<Integer> outOfRangeRowList = new ArrayList<>(10);
        for (int i = 0; i < tasks.size(); i++) {
            DynamicObject task = tasks.get(i);
            if (task.getDynamicObject("relationtask") != null) {
                masterTaskRef.put(task.getPkValue().toString(), task);
            } else {
                long pid = task.getLong("pid");
                if (pid != 0 && masterTaskRef.containsKey(Long.toString(pid))) {
                    DynamicObject masterParent = masterTaskRef.get(Long.toString(pid));
                    Date planstarttime = task.getDate("planstarttime");
                    Date planendtime = task.getDate("planendtime");
                    if (planstarttime != null && planstarttime.before(masterParent.getDate("planstarttime"))) {
                        outOfRangeRowList.add(i + 1);
                        continue;
                    }
                    if (planendtime != null && planendtime.after(masterParent.getDate("planendtime"))) {
                        outOfRangeRowList.add(i + 1);
                    }
                }
            }
        }
        if (outOfRangeRowList.size() > 0) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("第 %s 行专项任务时间超出对应主项任务时间，请调整。",
                                    "PmSpecialPlanEditPlugin_46", "pmgt-pmpt-formplugin"),
                            outOfRangeRowList.toString()));
        }
    }


    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        // Warns when a field other than masterplan changes while no master plan is chosen. It only
        // shows a message and does not stop the change.
        String key = e.getProperty().getName();

        DynamicObject masterPlan = (DynamicObject) getModel().getValue("masterplan");

        if (masterPlan == null && !key.equals("masterplan")) {
            this.getView().showMessage(ResManager.loadKDStringExt("请先选择主项计划。",
                    "PmSpecialPlanEditPlugin_4", "pmgt-pmpt-formplugin"));
            return;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        // Only the first change set is read, so curIndex and newValue always come from it. Each
        // case updates dependent fields of the same row and, through the helper methods, its
        // parent and successor rows.
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        ChangeData changeSet =e.getChangeSet()[0];
        String key = e.getProperty().getName();
        int curIndex = changeSet.getRowIndex();
        Object newValue = changeSet.getNewValue();
        switch (key) {
            case "masterplan":
                DynamicObject masterPlan = (DynamicObject) changeSet.getNewValue();
                // A cleared master plan clears the fields below without their change events, which
                // all need a master plan.
                if (masterPlan == null) {
                    model.beginInit();
                }
                // A cleared master plan also clears the project. A new plan brings its own project
                // and a check that the project has usable major types.
                DynamicObject project = masterPlan == null ? null : masterPlan.getDynamicObject("project");
                model.setValue("project", project);
                if (masterPlan != null) {
                    checkExistMajortype();
                }
                model.setValue("majortype", null);
                model.setValue("billname", null);
                model.setValue("relatedmastertask",null);
                if (masterPlan == null) {
                    model.endInit();
                    this.getView().updateView();
                }
                // The result panel is hidden and the date pickers are limited to the project
                // calendar of the newly chosen plan.
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
                setDateEditRange();

                break;
            case "majortype":
                // When checkExistSamePlan reports a duplicate, the new major type stays, but the
                // bill name and task entry are left as they were.
                if(checkExistSamePlan()) return;

                model.setValue("billname", createSpecialPlanName());
                // All task rows are removed before the entry is refilled for the new major type.
                model.deleteEntryData("taskentity");
                DynamicObject majorType = (DynamicObject) changeSet.getNewValue();
                //判断是否因调整而进入的专项计划单据
                boolean isAdjust = isAdjust(null);
                // Outside an adjustment, the previous version is the published special plan with
                // the same project, major type and related task. When it exists it becomes
                // prechangeplan, and generating from a template is hidden, because the entry will
                // come from that plan.
                if (!isAdjust) {
                    List<QFilter> qFilters = getPreChangePlanFilters(model);
                    DynamicObject specialObj = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "specialplan"), "", qFilters.toArray(new QFilter[qFilters.size()]));
                    // 如果变更前专项计划存在
                    if (specialObj != null) {
                        model.setValue("prechangeplan", specialObj);
                        this.getView().setVisible(Boolean.FALSE, "generatefromtpl");
                    } else {
                        model.setValue("prechangeplan", null);
                        this.getView().setVisible(Boolean.TRUE, "generatefromtpl");
                    }
                } else {
                    this.getView().setVisible(Boolean.FALSE, "generatefromtpl");
                }
                if (majorType != null) {
                    settingTaskEntryData(majorType);
                }
                break;
            case "pretask":
                // Changing the predecessor recomputes this row's dates from it. Clearing the
                // predecessor also clears the link type.
                calculatePlanStartTimeByPreTaskAndLogical(curIndex);
                if(newValue == null){
                    this.getModel().setValue("logical",null, curIndex);
                }
                break;
            case "logical":
                // The link type is first normalised from its display label to the enum value, and
                // the row's dates are then recomputed from the predecessor.
                ctrlV2Enum(curIndex);
                calculatePlanStartTimeByPreTaskAndLogical(curIndex);
                break;
            case "aimfinishtime":
                // A target finish before the start is refused by restoring the old value and
                // showing the reason. Deviation and the parent's target finish are computed in
                // either case.
                try{
                    checkInputTime("aimfinishtime", curIndex);
                }catch(Exception e1){
                    Date oldValue = (Date)changeSet.getOldValue();
                    model.setValue("aimfinishtime", oldValue, curIndex);
                    this.getView().showTipNotification(e1.getMessage());
                }
                calculateCompleteTimeDeviation(curIndex);
                settingParentPlanTime("aimfinishtime",curIndex);
                break;
            case "planstarttime":
                try{
                    // Under a start-finish or finish-finish link the end is fixed by the
                    // predecessor, so a new start is validated, pushed to the parent and turned
                    // into a new duration. With no link, or with a start-start or finish-start
                    // link, the start is pushed to the parent and the end follows from the
                    // duration.
                    String startLogical = (String) model.getValue("logical", curIndex);
                    if(startLogical != null && !startLogical.isEmpty() &&
                            !StringUtils.equals(LogicalEnum.START_START.getValue(), startLogical)
                            && !StringUtils.equals(LogicalEnum.FINISH_START.getValue(), startLogical)){
                        checkInputTime("planstarttime",curIndex);
                        settingParentPlanTime("planstarttime",curIndex);
                        calculateAbusoluteDuration(curIndex);
                    }else{
                        settingParentPlanTime("planstarttime",curIndex);
                        calculatePlanEndTimeByAbusoluteDuration(curIndex);
                    }
                }catch(Exception e1){
                    Date oldValue = (Date)changeSet.getOldValue();
                    // 如果上一个值不为null，可以给回退成上一个值
                    if(oldValue != null){
                        if(checkMainPlanTaskTime(curIndex,oldValue)){
                            model.setValue("planstarttime", oldValue, curIndex);
                        }
                    }else{
                        // 上一个值为null时，在初始化状态下回退，再刷新界面
                        model.beginInit();
                        model.setValue("planstarttime", oldValue, curIndex);
                        model.endInit();
                        this.getView().updateView("planstarttime",curIndex);
                    }
                    this.getView().showTipNotification(e1.getMessage());
                }
                // Successors are recomputed from this row's start even when the new value was
                // refused and restored.
                calculateOtherTaskTime(curIndex);
                break;
            case "planendtime":
                String endLogical = (String) model.getValue("logical", curIndex);
                // Under a start-finish or finish-finish link the end is fixed by the predecessor,
                // so the start moves back by the duration. Otherwise the end is validated and
                // pushed to the parent, and the duration and then the end are recomputed.
                // Deviation, successors and a default target finish follow in every case.
                if(endLogical != null && !endLogical.isEmpty()
                         && !StringUtils.equals(LogicalEnum.START_START.getValue(), endLogical)
                         && !StringUtils.equals(LogicalEnum.FINISH_START.getValue(), endLogical)){
                    calculatePlanStartTimeByAbusoluteDuration(curIndex);
                }else{
                    try{
                        checkInputTime("planendtime", curIndex);
                        settingParentPlanTime("planendtime",curIndex);
                    }catch(Exception e1){
                        Date oldValue = (Date)changeSet.getOldValue();
                        if(oldValue != null){
                            if(checkMainPlanTaskTime(curIndex,oldValue))
                                model.setValue("planendtime", oldValue, curIndex);
                        }else{
                            model.beginInit();
                            model.setValue("planendtime", oldValue, curIndex);
                            model.endInit();
                            this.getView().updateView("planendtime",curIndex);
                        }
                        this.getView().showTipNotification(e1.getMessage());
                    }
                    calculateAbusoluteDuration(curIndex);
                    calculatePlanEndTimeByAbusoluteDuration(curIndex);
                }
                calculateCompleteTimeDeviation(curIndex);
                calculateOtherTaskTime(curIndex);
                calculateAimFinishTime(curIndex);
                break;
            case "absoluteduration":
                // A new duration moves the start back from a fixed end under start-finish or
                // finish-finish links, and moves the end forward from the start otherwise. Any
                // error restores the old duration.
                String absLogical = (String) model.getValue("logical", curIndex);
                try{
                    if(absLogical != null && !absLogical.isEmpty()
                             && !StringUtils.equals(LogicalEnum.START_START.getValue(), absLogical)
                             && !StringUtils.equals(LogicalEnum.FINISH_START.getValue(), absLogical)){
                        calculatePlanStartTimeByAbusoluteDuration(curIndex);
                    }else{
                        calculatePlanEndTimeByAbusoluteDuration(curIndex);
                    }
                }catch(Exception e1){
                    Object oldValue = changeSet.getOldValue();
                    if(oldValue != null){
                        model.setValue("absoluteduration",oldValue, curIndex);
                    }else{
                        model.beginInit();
                        model.setValue("absoluteduration", oldValue, curIndex);
                        model.endInit();
                        this.getView().updateView("absoluteduration",curIndex);
                    }
                    this.getView().showTipNotification(e1.getMessage());
                }
                break;
            case "relativeduration":
                // A new lag recomputes this row's dates from its predecessor.
                calculatePlanStartTimeByPreTaskAndLogical(curIndex);
                break;

            case "multicooperationperson":
                // Both person fields check that the responsible person is not also a cooperation
                // person, and each fills its own department field.
                checkResponsiblePerson("multicooperationperson",curIndex);
                break;
            case "responsibleperson":
                checkResponsiblePerson("responsibleperson",curIndex);
                break;
            case "transactiontype":
                // The current row is read from the entry's current row index rather than from the
                // change set. When none of its transaction types has the RESULT number, the row's
                // result document rows are deleted before the panels are refreshed.
                int entryCurrentRowIndex = model.getEntryCurrentRowIndex("taskentity");
                Object trans = model.getValue("transactiontype", entryCurrentRowIndex);
                boolean deleteEntry = true;
                if (null!=trans){
                    DynamicObjectCollection transactionType = (DynamicObjectCollection) trans;
                    for(DynamicObject tx :transactionType){
                        Long baseDataId = tx.getLong("fbasedataid_id");
                        DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId,MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                        if (Objects.equals(TransactionTypeEnum.RESULT.getValue(),txType.get("number"))) {
                            deleteEntry = false;
                        }
                    }
                }
                if(deleteEntry) {
                    //如果不存在成果类的事务类型，则清除成果文档分录的数据
                    model.deleteEntryData("taskresultdocentry");
                }
                setTransactionEntryEnable(entryCurrentRowIndex);
                break;
            case "relatedmastertask":
                // A related task that would duplicate an existing plan is rolled back to the old
                // value. Otherwise the major type is replaced by the task's own major type, or by
                // the record with id MAJORPLANID when the task has none, and the bill name is
                // rebuilt.
                Object relatedmastertaskId = this.getModel().getValue("relatedmastertask_id");
                if(checkExistSamePlan()) {
                    this.getModel().setValue("relatedmastertask",changeSet.getOldValue() );
                    return;
                }
                DynamicObject relatedmastertask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "task"),
                        "majortype",new QFilter[]{new QFilter("id", "=", relatedmastertaskId)});
                //清空专业类型字段
                this.getModel().setValue("majortype",null);
                //通过选择的关联主项任务来更新专业类型字段，任务无专业类型时取默认专业类型
                if (relatedmastertask!=null) {
                    Object majortype = relatedmastertask.get("majortype");
                    if (majortype == null) {
                        // Only the id is loaded for the fallback major type record.
                        majortype = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype")
                                , "id", new QFilter[]{new QFilter("id", "=", MAJORPLANID)});
                    }
                    this.getModel().setValue("majortype",majortype);
                }
                model.setValue("billname", createSpecialPlanName());
                break;
            case "name": {
                if(newValue==null)return;
                // Reads the name in the current user's locale from the multi-language collection.
                // When that locale has no entry, or its value is blank, no duplicate check is
                // made.
                IDataEntityProperty localeIdProperty=((LocaleDynamicObjectCollection)newValue).getLocaleIdProperty();
                String localeValue= (String) ((LocaleDynamicObjectCollection)newValue).getCurrentLocaleValue(localeIdProperty);
                //查找当前语言对应的名称
                Optional<String> newOptional = ((LocaleDynamicObjectCollection)newValue).stream().
                        filter(dyn -> dyn.getString("localeid").equals(localeValue)).map(dyn -> {
                    return dyn.getString("name");
                }).findFirst();
                //不存在当前语言的名称，不进行任务名称是否重复校验
                if (!newOptional.isPresent()) return;
                //返回当前语言的名称
                String newName = newOptional.get();
                if (StringUtils.isBlank(newName)) {
                    return;
                }
                // The first other row whose locale value equals the new name stops the loop. The
                // detail names the current row and the other row counting from one, and the new
                // name is cleared on the current row.
                DynamicObjectCollection entryEntity =   this.getModel().getEntryEntity("taskentity");
                for(int i=0;i<entryEntity.size();i++){
                    DynamicObject dyn= entryEntity.get(i);
                    ILocaleString localeString=dyn.getLocaleString("name");
                    //返回的是当前用户登录语言下的值，不是中文值
                    String entryLocaleValue=localeString.getLocaleValue();
                    if(newName.equals(entryLocaleValue) && i!=curIndex){
                        String detail = String.format(ResManager.loadKDString("“任务名称”(%1$s)已存在，请输入其他值。\n第%2$s行与第%3$s行的任务名称重复，请修改。",
                                "PmSpecialPlanEditPlugin_2", "pmgt-pmpt-formplugin", new Object[0]), newName, curIndex + 1, i + 1);
                        String text = ResManager.loadKDString("任务名称已存在。", "PmSpecialPlanEditPlugin_61", "pmgt-pmpt-formplugin", new Object[0]);
                        this.getView().showConfirm(text, detail, MessageBoxOptions.OK, ConfirmTypes.Default,
                                new ConfirmCallBackListener("name", this));

                        this.getModel().setValue("name",null,curIndex);
                        break;
                    }
                }

                break;
            }
            case "attachtype":
                // Picking an attachment type fills the row's template file and result name from
                // that type.
                PmPlanAchieveHelper.setTemplateFile(this.getView(), curIndex,"templatefile",(DynamicObject) newValue,
                        "resultname", "taskresultdocentry");
                break;
            case "number":
                // Compares the new number, ignoring case, only with other rows that have no
                // relationtask. On the first match the current row's number is cleared. For
                // example, "t-01" typed on the third row against "T-01" on the first row reports
                // rows 3 and 1.
                if (newValue != null){
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
                    int i=0;
                    for(DynamicObject obj : entryEntity){
                        if(obj.get("number") != null && obj.getString("number")
                                .equalsIgnoreCase((String)newValue) && curIndex != i && obj.get("relationtask")==null){
                            String detail = String.format(ResManager.loadKDString("第%2$s行与第%3$s行的任务编码重复，任务编码均为“%1$s”。",
                                    "PmSpecialPlanEditPlugin_47", "pmgt-pmpt-formplugin", new Object[0]), newValue, curIndex + 1, i + 1);
                            this.getView().showTipNotification(detail);
                            this.getModel().setValue("number", null, curIndex);
                            break;
                        }
                        i++;
                    }
                }
                break ;

            default:
                break;
        }
    }

    @NotNull
    protected List<QFilter> getPreChangePlanFilters(IDataModel model) {
        // Builds the lookup for the previous published special plan. The filters are the same
        // project, the same major type (null when none is set), PUBLISHED status, and a related
        // task condition. The project must be set.
        List<QFilter> qFilters = new ArrayList<>(10);
        DynamicObject majorType = getModel().getDataEntity().getDynamicObject("majortype");
        DynamicObject project = (DynamicObject) model.getValue("project");
        QFilter filter1 = new QFilter("project", "=", project.getPkValue());
        QFilter filter2 = new QFilter("majortype", "=", majorType!=null?majorType.getPkValue():null);
        QFilter filter3 = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
        QFilter filter4 = null;
        DynamicObject relatedMasterTask = getModel().getDataEntity().getDynamicObject("relatedmastertask");
        // With a related task, plans tied to any version of that task match. The versions are
        // found through the shared sourcetask, or through the task's own id when it has none.
        // Without a related task, only plans with relatedmastertask 0 match.
        if (relatedMasterTask != null) {
            relatedMasterTask = BusinessDataServiceHelper.loadSingle
                    (MetaDataUtil.getEntityId(getAppId(), "task"),
                            "prechangetask,sourcetask", new QFilter[]{new QFilter("id", "=", relatedMasterTask.getLong("id"))});
            // When the related task record cannot be loaded, filter4 stays null and is still added
            // to the list.
            if (relatedMasterTask != null) {
                // 优先查sourceTask
                DynamicObject sourceTask = relatedMasterTask.getDynamicObject("sourcetask");
                if (sourceTask != null) {
                    Set<Long> taskIdSet = new HashSet<>(16);
                    DynamicObjectCollection sameSourceTaskCol = QueryServiceHelper.
                            query(MetaDataUtil.getEntityId(getAppId(), "task"),
                                    "id", new QFilter[]{new QFilter("sourcetask", "=", sourceTask.getPkValue())});
                    for (DynamicObject sameSourceTask : sameSourceTaskCol) {
                        taskIdSet.add(sameSourceTask.getLong("id"));
                    }
                    filter4 = new QFilter("relatedmastertask", "in", taskIdSet);
                } else {
                    filter4 = new QFilter("relatedmastertask", "=", relatedMasterTask.getPkValue());
                }
            }
        } else {
            filter4 = new QFilter("relatedmastertask", "=", 0L);
        }
        qFilters.add(filter1);
        qFilters.add(filter2);
        qFilters.add(filter3);
        qFilters.add(filter4);
        return qFilters;
    }

    /**
     * 校验当前专项计划是否已存在
     *
     * @return boolean
     */
    protected boolean checkExistSamePlan() {
        // Returns true when a duplicate blocks the plan, after showing the reason. It also returns
        // true, with a message, when no master plan is chosen. It returns false when no major type
        // is set.
        DynamicObject masterPlanObj = (DynamicObject) getModel().getValue("masterplan");
        if (masterPlanObj == null) {
            getView().showMessage(ResManager.loadKDStringExt("请先选择主项计划。", "PmSpecialPlanEditPlugin_4", "pmgt-pmpt-formplugin", new Object[0]));
            return true;
        }
        Long majorTypeId = this.getModel().getDataEntity().getLong("majortype_id");
        if (majorTypeId == 0L) {
            return false;
        }
        QFilter masterPlanFilter;
        DynamicObject masterPlan = BusinessDataServiceHelper.loadSingle(masterPlanObj.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "masterplan"));
        DynamicObject masterPreChangePlan = masterPlan.getDynamicObject("prechangeplan");
        QFilter majorTypeFilter = new QFilter("majortype", "=", majorTypeId);
        // When the master plan is itself an adjusted version, the user must first finish any
        // special plan of the same type that is still in CREATEING or CHECKING under the previous
        // master version. That plan is matched through the related task's prechangetask, or
        // through a null filter when there is no related task.
        if (masterPreChangePlan != null) {
            masterPlanFilter = new QFilter("masterplan", "=", masterPreChangePlan.getPkValue());
            String[] planStatusArr = {PlanEnum.CREATEING.getValue(), PlanEnum.CHECKING.getValue()};
            QFilter planStatusFilter = new QFilter("planstatus", "in", planStatusArr);
            DynamicObject relatedMasterTask = this.getModel().getDataEntity().getDynamicObject("relatedmastertask");
            QFilter preRelatedMasterTaskFilter = null;
            if (relatedMasterTask != null) {
                Long relatedMasterTaskId = relatedMasterTask.getLong("id");
                DynamicObject preRelatedMasterTask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "task"), "prechangetask", new QFilter[]{(new QFilter("id", "=", relatedMasterTaskId))});
                if (preRelatedMasterTask != null) {
                    preRelatedMasterTaskFilter = new QFilter("relatedmastertask", "=", preRelatedMasterTask.get("prechangetask_id"));
                }
            }
            List<QFilter> unPublishedFilterList = new ArrayList<>(10);
            unPublishedFilterList.add(masterPlanFilter);
            unPublishedFilterList.add(majorTypeFilter);
            unPublishedFilterList.add(planStatusFilter);
            unPublishedFilterList.add(preRelatedMasterTaskFilter);
            /*子类重写*/
            modifyUnPublishedFilterList(unPublishedFilterList);
            DynamicObject specialObj = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "specialplan"), "billname", unPublishedFilterList.toArray(new QFilter[unPublishedFilterList.size()]));
            if (specialObj != null) {
                getView().showTipNotification(String.format(ResManager.loadKDString("请先审核旧版本下的专项计划“%s”，然后在新版本下创建该专业类型的专项计划。", "PmSpecialPlanEditPlugin_62", "pmgt-pmpt-formplugin", new Object[0]), specialObj.getString("billname")));
                return true;
            }
        }
        // Special plans on this master plan with the same major type and related task count as
        // duplicates. A single match other than this bill blocks. Several matches block unless
        // this bill is among them.
        masterPlanFilter = new QFilter("masterplan", "=", masterPlan.getPkValue());
        Long relatedMasterTaskId = (Long) this.getModel().getValue("relatedmastertask_id");
        QFilter relatedMasterTaskFilter = new QFilter("relatedmastertask", "=", relatedMasterTaskId);

        List<QFilter> oldPlanFilterList = new ArrayList<>(10);
        oldPlanFilterList.add(majorTypeFilter);
        oldPlanFilterList.add(masterPlanFilter);
        oldPlanFilterList.add(relatedMasterTaskFilter);
        /*子类重写*/
        modifyOldPlanFilterList(oldPlanFilterList);

        DynamicObject[] existedObj = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "specialplan"), "version", oldPlanFilterList.toArray(new QFilter[oldPlanFilterList.size()]));
        if (existedObj != null && existedObj.length == 1) {
            if (!StringUtils.equals(existedObj[0].getPkValue().toString(), this.getModel().getDataEntity().getPkValue().toString())) {
                getView().showTipNotification(ResManager.loadKDString("该主项计划下的专项类型计划已存在。请勿重复创建。", "PmSpecialPlanEditPlugin_63", "pmgt-pmpt-formplugin", new Object[0]));
                return true;
            }
        } else if (existedObj != null && existedObj.length > 1) {
            String curPk = getModel().getDataEntity().getPkValue().toString();
            boolean isHasSelf = false;
            for (DynamicObject obj : existedObj) {
                if (StringUtils.equals(obj.getPkValue().toString(), curPk)){
                    isHasSelf = true;
                }
            }
            if (!isHasSelf){
                getView().showTipNotification(ResManager.loadKDString("该主项计划下的专项类型计划已存在。请勿重复创建。", "PmSpecialPlanEditPlugin_63", "pmgt-pmpt-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * 校验 当前专项计划是否已存在 第三步 校验旧业务数据 过滤条件
     *
     * @param oldPlanFilterList
     */
    protected void modifyOldPlanFilterList(List oldPlanFilterList) {
    }

    /**
     * 校验 当前专项计划是否已存在 第二步 校验 未发布业务数据 过滤条件
     *
     * @param unPublishedFilterList
     */
    protected void modifyUnPublishedFilterList(List unPublishedFilterList) {

    }

    /**
     * 计算目标完成时间
     *
     * @param curIndex
     */
    protected void calculateAimFinishTime(int curIndex) {
        // The target finish defaults to the plan end only while the target is empty. It is never
        // overwritten once set.
        Date aimFinishTime = (Date) this.getModel().getValue("aimfinishtime", curIndex);
        Date planEndTime = (Date) this.getModel().getValue("planendtime", curIndex);
        if (aimFinishTime == null && planEndTime != null) {
            this.getModel().setValue("aimfinishtime", planEndTime, curIndex);
        }
    }

    protected void ctrlV2Enum(int row) {
        // Normalises the four display labels to START_FINISH, FINISH_FINISH, START_START and
        // FINISH_START in the order shown, after trimming. Any other value, including one already
        // in enum form, is left unchanged.
        String logical = (String) this.getModel().getValue("logical", row);
        if (logical == null) {
            return;
        }
        switch (logical.trim()) {
            case "开始-完成":
                this.getModel().setValue("logical", LogicalEnum.START_FINISH.getValue(), row);
                break;
            case "完成-完成":
                this.getModel().setValue("logical", LogicalEnum.FINISH_FINISH.getValue(), row);
                break;
            case "开始-开始":
                this.getModel().setValue("logical", LogicalEnum.START_START.getValue(), row);
                break;
            case "完成-开始":
                this.getModel().setValue("logical", LogicalEnum.FINISH_START.getValue(), row);
                break;
            default:
        }
    }

    /**
     * 计算其他行时间
     *
     * @param curIndex
     */
    protected void calculateOtherTaskTime(int curIndex) {
        // Recomputes every direct successor of this row. A start-start link sets the successor's
        // start to this start plus its lag, finish-start uses this end, start-finish sets the
        // successor's end from this start, and finish-finish sets it from this end. Without a
        // project the days are plain calendar days, and with a project they are counted on the
        // project calendar. For example, finish-start with this end on day 10 and a lag of 2 gives
        // a start on day 12. Unlike calculatePlanStartTimeByPreTaskAndLogical, no master task
        // limit is checked here.
        DynamicObject curTask = this.getModel().getEntryRowEntity("taskentity", curIndex);
        DynamicObjectCollection tasks = this.getModel().getEntryEntity("taskentity");
        IDataModel model = this.getModel();
        Object curPk = curTask.getPkValue();
        // A row without a pk cannot be anyone's predecessor, so nothing is done.
        if (curPk == null) {
            return;
        }
        Date preTaskPlanStartTime = curTask.getDate("planstarttime");
        Date preTaskPlanEndTime = curTask.getDate("planendtime");
        for (int rowIndex = 0; rowIndex < tasks.size(); rowIndex++) {
            DynamicObject task = tasks.get(rowIndex);
            DynamicObject preTask = task.getDynamicObject("pretask");
            if (preTask != null && curPk.equals(preTask.getPkValue())) {
                String logical = (String) model.getValue("logical", rowIndex);
                if (logical == null) {
                    continue;
                }
                DynamicObject project = (DynamicObject) model.getValue("project");
                DynamicObject org = (DynamicObject) model.getValue("org");
                BigDecimal relativeDuration = (BigDecimal) model.getValue("relativeduration", rowIndex);
                if (StringUtils.equals(LogicalEnum.START_START.getValue(), logical)) {
                    if (preTaskPlanStartTime != null) {
                        if (project == null) {
                            Date planStartTime = DateUtil.getDateAfterAddDays(preTaskPlanStartTime, relativeDuration.intValue());
                            model.setValue("planstarttime", planStartTime, rowIndex);
                        } else {
                            Date planStartTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), org.getPkValue(), preTaskPlanStartTime, relativeDuration.intValue(), getAppId());
                            model.setValue("planstarttime", planStartTime, rowIndex);
                        }
                    }
                } else if (StringUtils.equals(LogicalEnum.FINISH_START.getValue(), logical)) {
                    if (preTaskPlanEndTime != null) {
                        if (project == null) {
                            Date planStartTime = DateUtil.getDateAfterAddDays(preTaskPlanEndTime, relativeDuration.intValue());
                            model.setValue("planstarttime", planStartTime, rowIndex);
                        } else {
                            Date planStartTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), org.getPkValue(), preTaskPlanEndTime, relativeDuration.intValue(), getAppId());
                            model.setValue("planstarttime", planStartTime, rowIndex);
                        }
                    }
                } else if (StringUtils.equals(LogicalEnum.START_FINISH.getValue(), logical)) {
                    if (preTaskPlanStartTime != null) {
                        if (project == null) {
                            Date planEndTime = DateUtil.getDateAfterAddDays(preTaskPlanStartTime, relativeDuration.intValue());
                            model.setValue("planendtime", planEndTime, rowIndex);
                        } else {
                            Date planEndTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), org.getPkValue(), preTaskPlanStartTime, relativeDuration.intValue(), getAppId());
                            model.setValue("planendtime", planEndTime, rowIndex);
                        }
                    }
                } else if (StringUtils.equals(LogicalEnum.FINISH_FINISH.getValue(), logical) && preTaskPlanEndTime != null) {
                    if (project == null) {
                        Date planEndTime = DateUtil.getDateAfterAddDays(preTaskPlanEndTime, relativeDuration.intValue());
                        model.setValue("planendtime", planEndTime, rowIndex);
                    } else {
                        Date planEndTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), org.getPkValue(), preTaskPlanEndTime, relativeDuration.intValue(), getAppId());
                        model.setValue("planendtime", planEndTime, rowIndex);
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Routes each confirm answer by its callback id. Only a Yes answer acts, except for
        // NEW_TASK_CONFIRM, where any other answer removes the rows just inserted.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("showMasterPlanListCallBack".equalsIgnoreCase(callBackId)) {
            // Declining re-sets the current master plan so the field shows its old value again.
            if (MessageBoxResult.Yes.equals(result)) {
                showMasterPlanList();
            } else {
                /*刷新视图*/
                DynamicObject masterPlan = (DynamicObject)this.getModel().getValue("masterplan");
                this.getModel().setValue("masterplan",masterPlan);
                this.getView().updateView("masterplan");
            }
        } else if (callBackId.equals(DELETE_TASK_CONFIRM)) {
            // Yes extends the selection with every descendant through selectChildren.
            // deleteTaskCheck may throw and stop everything before rows change. The deleted ids
            // are cleared from predecessor links, the rows are removed, and leaf flags are
            // rebuilt.
            if (MessageBoxResult.Yes.equals(result)) {
                TreeEntryGrid grid = (TreeEntryGrid) this.getControl("taskentity");
                int[] selRows = grid.getSelectRows();
                Set<Integer> selectRows = new HashSet<>(10);
                for (int row : selRows) {
                    selectRows.add(row);
                    selectChildren(row, selectRows);
                }
                // The set makes the row list unique, and it becomes an array in no set order
                // before deletion.
                selRows = selectRows.stream().mapToInt(Integer::valueOf).toArray();
                deleteTaskCheck(selRows);
                Set<String> deletepks = new HashSet<>(10);
                for (int selectRow : selRows) {
                    DynamicObject entry = this.getModel().getEntryRowEntity("taskentity", selectRow);
                    String pkvalue = entry.getPkValue().toString();
                    deletepks.add(pkvalue);
                }
                deletePreTask(deletepks);
                this.getModel().deleteEntryRows("taskentity", selRows);
                this.getModel().updateCache();
                rebuildTreeStructure();
                this.getView().updateView("taskentity");
            }
        } else if ("importtask".equalsIgnoreCase(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                importTaskOperation();
            }
        } else if (NEW_TASK_CONFIRM.equalsIgnoreCase(callBackId)) {
            // Yes keeps the inserted rows and clears every predecessor link that points at a
            // selected row's parent, the task that has just gained a child. Any other answer
            // deletes the selected rows instead.
            TreeEntryGrid grid = (TreeEntryGrid) this.getControl("taskentity");
            int[] selRows = grid.getSelectRows();
            if (MessageBoxResult.Yes.equals(result)) {
                Set<String> deletepks = new HashSet<>(selRows.length);
                for (int selectRow : selRows) {
                    DynamicObject entry = this.getModel().getEntryRowEntity("taskentity", selectRow);
                    String pidPkValue = entry.getString("pid");
                    deletepks.add(pidPkValue);
                }
                deletePreTask(deletepks);
            } else {
                this.getModel().deleteEntryRows("taskentity", selRows);
            }
            this.getModel().updateCache();
            rebuildTreeStructure();
            this.getView().updateView("taskentity");
        } else if (StringUtils.equals("showSelectRelatedMasterTaskCallBack", callBackId)) {
            // Yes clears the related task and opens the picker. Any other answer re-sets the old
            // task to refresh the field. The pending flag is removed either way.
            if (MessageBoxResult.Yes.equals(result)) {
                this.getModel().setValue("relatedmastertask", null);
                this.getView().updateView("relatedmastertask");
                DynamicObject masterPlan = this.getModel().getDataEntity().getDynamicObject("masterplan");
                this.showSelectRelatedMasterTaskList(masterPlan);
            } else {
                /*刷新视图*/
                DynamicObject relatedMasterTask = (DynamicObject) this.getModel().getValue("relatedmastertask");
                this.getModel().setValue("relatedmastertask", relatedMasterTask);
                this.getView().updateView("relatedmastertask");
            }
            this.getPageCache().remove(SHOWRELATEDTASKCLICK_CACHE);
        }
    }

    protected void showSelectRelatedMasterTaskList(DynamicObject masterPlan) {
        // Opens the task picker for the master plan in a modal window and passes this plan's id.
        // The chosen task returns to closedCallBack under relatedmastertask, addressed to the
        // plugin named by getCloseCallBackPluginName.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("masterPlanId", masterPlan.getString("id"));
        showParameter.setCustomParam("specialPlanId", getModel().getDataEntity().getString("id"));
        showParameter.setFormId(MetaDataUtil.getEntityId(getAppId(), "taskentryf7"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("任务列表", "PmSpecialPlanEditPlugin_13", "pmgt-pmpt-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this.getCloseCallBackPluginName("thisplugin"), "relatedmastertask"));
        getView().showForm(showParameter);
    }

    //task 导入
    protected void importTaskOperation() {
        // The import dialog's close callback uses the dialog's entity id as its action id, which
        // closedCallBack matches in order to apply the imported tasks.
        FormShowParameter importExcelFormParameter = new FormShowParameter();
        importExcelFormParameter.setFormId(MetaDataUtil.getEntityId(getAppId(), "taskimpdialog"));
        //设置弹出页面打开方式
        importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
        importExcelFormParameter.setCloseCallBack(new CloseCallBack(this, MetaDataUtil.getEntityId(getAppId(), "taskimpdialog")));
        getView().showForm(importExcelFormParameter);
    }

    private void selectChildren(int row, Set<Integer> selectRows) {
        // Scans only the rows after row and adds each row whose pid is row's id, then recurses
        // into it. Children must therefore come after their parent in the entry. For example, rows
        // A, B (child of A) and C (child of B) selected from A give A, B and C.
        int count = this.getModel().getEntryRowCount("taskentity");
        String pid = this.getModel().getEntryRowEntity("taskentity", row).getPkValue().toString();
        for (int index = row + 1; index < count; index++) {
            DynamicObject task = this.getModel().getEntryRowEntity("taskentity", index);
            if (task.getString("pid").equals(pid)) {
                selectRows.add(index);
                selectChildren(index, selectRows);
            }
        }
    }

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
		// Handles results of the forms this plugin opened, keyed by action id. The keys are the
		// master plan list, batch modify, the predecessor list, the task import dialog and the
		// related task picker.
		String key = closedCallBackEvent.getActionId();
		if("switchMasterPlanCallBack".equalsIgnoreCase(key)) {
			ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
			// Closing the master plan list without a choice re-sets the current plan to refresh
			// the field.
			if(listSelectedRowCollection==null||listSelectedRowCollection.isEmpty()) {
				DynamicObject masterPlan = (DynamicObject)getModel().getValue("masterplan");
				getModel().setValue("masterplan", masterPlan);
				getView().updateView("masterplan");
				return;
			}else {
				ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
				// Only the first selected plan is used.
				switchMasterPlan(listSelectedRow.getPrimaryKeyValue());
			}
		}else if("batchmodify".equalsIgnoreCase(key)){
			//批量修改
			@SuppressWarnings("unchecked")
			Map<String,Object> dataMap = (Map<String,Object>)closedCallBackEvent.getReturnData();
			// The batch modify dialog returns a field to value map, which is applied to the
			// selected rows by MultiCooperationPersonUtils.
			MultiCooperationPersonUtils.dealBatchModifyPersons(this.getView(), dataMap);
		}else if("showTaskF7".equalsIgnoreCase(key)){
			ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
			if(rows!=null){
				// The first chosen task becomes the predecessor of the entry's current row, and
				// setting it runs the pretask change handling.
				int curRow = getModel().getEntryCurrentRowIndex("taskentity");
				getModel().setValue("pretask",rows.get(0).getPrimaryKeyValue(),curRow);
			}
		}else if (MetaDataUtil.getEntityId(getAppId(), "taskimpdialog").equalsIgnoreCase(key)) {//任务清单导入回传
			Object returnData = closedCallBackEvent.getReturnData();
			if(StringUtils.isNotBlank(returnData)){
				DynamicObjectCollection tasks = (DynamicObjectCollection) returnData;
				boolean showResultDoc = false;
				// Rejects the whole import before the entry changes when a task carries result
				// documents but has either no transaction type collection or a single transaction
				// type other than RESULT. Tasks with two or more transaction types are not
				// flagged.
				for (DynamicObject task : tasks) {
					DynamicObjectCollection transactionType = task.getDynamicObjectCollection("transactiontype");
					if(null != transactionType){
						for (DynamicObject tx : transactionType) {
							Long baseDataId = tx.getLong("fbasedataid_id");
							DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId,MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
							if((transactionType.size() < 2) && !Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))){
								if (task.getDynamicObjectCollection("taskresultdocentry") != null && task.getDynamicObjectCollection("taskresultdocentry").size() > 0) {
									showResultDoc = true;
								}
							}
						}
					} else {
						if (transactionType == null) { //业务类型为空时添加成果文档也算错误
							if(task.getDynamicObjectCollection("taskresultdocentry") != null && task.getDynamicObjectCollection("taskresultdocentry").size() > 0){
								showResultDoc = true;
							}
						}
					}
				}
				if(showResultDoc){
					throw new KDBizException(ResManager.loadKDString("\u53ea\u6709\u201c\u4e1a\u52a1\u7c7b\u578b\u201d\u4e3a\u201c\u6210\u679c\u201d\u7684\u4efb\u52a1\uff0c\u624d\u80fd\u4e0a\u4f20\u201c\u6210\u679c\u6587\u6863\u201d\u7684\u76f8\u5173\u4fe1\u606f\u3002", "PmSpecialPlanEditPlugin_64", "pmgt-pmpt-formplugin", new Object[0]));
				}

				DealWithEntryDataUtils.updateEntryLevelData(tasks);
				taskNumberValidate(tasks);
				// The order matters: level data and number de-duplication run on the imported
				// collection first, then the old rows are dropped and replaced, and the bill is
				// saved before per-row values are set and again after.
				getModel().deleteEntryData("taskentity");
				getModel().updateCache();
				getModel().updateEntryCache(tasks);
				getView().updateView("taskentity");
				getView().invokeOperation("save");
				//导入任务清单后，设置对应的专项类型和前置任务
				DynamicObject relatedmastertask = getView().getModel().getDataEntity().getDynamicObject("relatedmastertask");
				String relatedmastertaskName = null;
				if(relatedmastertask != null){
					relatedmastertaskName = relatedmastertask.getString("name");
				}
				DynamicObject specialtype = getModel().getDataEntity().getDynamicObject("majortype");
				for (int i = 0; i < tasks.size(); i++) {
					getView().getModel().setValue("specialtype",specialtype,i);
					for (DynamicObject task:tasks) {
						if(tasks.get(i).get("pretask") != null && tasks.get(i).get("pretask").equals(task.getString("name"))
								&& tasks.get(i).getBoolean("isleaf")){
							getView().getModel().setValue("pretask",task,i);
						}
					}
					//添加是否关联主项 条件
					if(tasks.get(i).get("pretask") == null || (! tasks.get(i).getBoolean("isleaf")
							&& !tasks.get(i).getString("name").equals(relatedmastertaskName))){
						getModel().setValue("logical",null,i);
						getModel().setValue("relativeduration",null,i);
					}
				}
				// Dates are recomputed in a second pass, after every predecessor link has been set
				// in the first one, and the bill is then saved again.
				for (int i = 0; i < tasks.size(); i++) {
					if(tasks.get(i).get("pretask") != null){
						calculatePlanStartTimeByPreTaskAndLogical(i);
					}
				}
				getView().invokeOperation("save");
				TreeEntryGrid entryTree = getView().getControl("taskentity");
				entryTree.setCollapse(false);
			}


		}else if(StringUtils.equals("relatedmastertask",key)){
			// A closed picker with no choice leaves the related task as it was. The pending flag
			// is cleared either way.
			Object returnData = closedCallBackEvent.getReturnData();
			if(returnData!=null){
				getModel().setValue("relatedmastertask",returnData);
			}
			getPageCache().remove(SHOWRELATEDTASKCLICK_CACHE);
		}



	}


	/**
	 * 导入的任务编码不能重复，重复时清空编码并提示
	 */
	protected void taskNumberValidate(DynamicObjectCollection tasks) {
		// Keeps the first row index of each number, but only from rows without relationtask. A
		// later row with a number already recorded has its number cleared, and a line naming both
		// rows, counted from one, is added to one combined message. For example, "A" on rows one
		// and three clears the number of the third row.
		Map<String,Integer> map = new HashMap<>();
		StringBuilder errorStr = new StringBuilder();
		//获取任务清单导入数据的任务编码
		int index = 0;
		for (DynamicObject obj:tasks) {
			if(null != obj.get("number")){
				String taskNumber = obj.getString("number");
				if(map.containsKey(taskNumber)){
					String detail = String.format(ResManager.loadKDString("\u7b2c%2$s\u884c\u4e0e\u7b2c%3$s\u884c\u7684\u4efb\u52a1\u7f16\u7801\u91cd\u590d\uff0c\u4efb\u52a1\u7f16\u7801\u5747\u4e3a\u201c%1$s\u201d\u3002", "PmSpecialPlanEditPlugin_47", "pmgt-pmpt-formplugin", new Object[0]),taskNumber, index + 1, map.get(taskNumber) + 1);
					errorStr.append(detail);
					obj.set("number",null);
				} else if(obj.get("relationtask") == null){
					map.put(taskNumber,index);
				}
			}
			index++;
		}
		if(errorStr.length()>0){
			getView().showMessage(errorStr.toString());
		}
	}

	// 设置建设专项计划模板过滤条件
	protected void setSpecialTypeFilter(ListShowParameter param) {
		// The project must be set. The list is limited to major plan types in the project's
		// category, read from group_id.
		List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
		DynamicObject projectObj = getModel().getDataEntity().getDynamicObject("project");
		Object projectKindId = projectObj.get("group_id");//项目分类
		QFilter kindFilter = new QFilter("group","=",projectKindId);
		QFilter specialFilter = new QFilter("plantype","=",PlanTypeEnum.MAJORPLAN.getValue());
		qFilters.add(specialFilter);
		qFilters.add(kindFilter);


	}

	protected String getCloseCallBackPluginName(String closeCallBackAction) {
		// Only the action "thisplugin" gives a name, the plugin's own. Any other action gives an
		// empty string.
		String pluginName = "";
		if (StringUtils.equals("thisplugin", closeCallBackAction)) {
			pluginName = getPluginName();
		}
		return pluginName;
	}

	private void showTaskF7(BeforeF7SelectEvent arg){

		// Replaces the default predecessor F7 with a task list filtered and ordered by
		// settingPreTaskFilter. Its close callback id is showTaskF7.
		arg.setCancel(true);
		String billFormId = getAppId()+"_"+"task";
		ListShowParameter parameter = ShowFormHelper.createShowListForm(billFormId, false, 2);
		settingPreTaskFilter(parameter);
		parameter.setCloseCallBack(new CloseCallBack(this, "showTaskF7"));
		getView().showForm(parameter);
	}

	protected int getOriginLevel(int level){
		// Maps a label number back to a depth within one tree by subtracting MAX_LEVEL until it is
		// at most 6. For example, 9 gives 3, 12 gives 6 and 13 gives 1.
		while (level > MAX_LEVEL){
			level = level -MAX_LEVEL ;
		}
		return level;
	}
	//==================树形分录点击事件触发的方法     click   ==========

	@Override
	public void click(EventObject evt) {
		// A click on a level label expands the tree to that depth. The label number picks the
		// tree, and the current tab picks the id field used to match levels.
		super.click(evt);

		Control control = (Control)evt.getSource();
		//获取树形分录点击的列key
		String key = control.getKey();
		String treeEntityKey = "";
		if(key.contains("level")){
			//获取树形分录点击的列level值
			int level = Integer.parseInt(key.split("_")[1]);
			//计划树封装在taskentity 中 ，调整树封装在treeentryentity中
			if(level <= MAX_LEVEL && level >0){
				// Labels 1 to 6 belong to the plan tree in taskentity, and labels 7 to 12 belong
				// to the adjustment tree in treeentryentity.
				treeEntityKey = "taskentity";
			}
			if(level <= 12 && level > MAX_LEVEL){
				treeEntityKey = "treeentryentity";
			}
			Tab tab = this.getView().getControl("tabap");
			String currentTab = tab.getCurrentTab();
			//获取表格实体
			TreeEntryGrid treeEntryGrid = this.getView().getControl(treeEntityKey);
			level = getOriginLevel(level);

			// taskLevelMap is refilled from the "@taskId" entries that hideLevelNum stored in the
			// page cache, since expandNodes matches rows against these levels.
			Map<String, String> all = getPageCache().getAll();

			all.entrySet().stream().filter(entry -> entry.getKey().endsWith("@taskId"))   //获取key 的末尾包含 @taskId
			.forEach(entry ->{
				taskLevelMap.put(entry.getKey().substring(0, entry.getKey().indexOf("@taskId")), Integer.valueOf(entry.getValue()));
			});

			if(StringUtils.equals("tabpageap",currentTab)) {       //tabpageap  树形计划分录

				TreeEntryGridHelper.expandNodes(treeEntryGrid, "id", level, taskLevelMap);
			}
			if(StringUtils.equals("adjusttab",currentTab)){//adjusttab 树形调整分录
				TreeEntryGridHelper.expandNodes(treeEntryGrid, "task", level, taskLevelMap);
			}
		}
	}


	/**
	 * 构建以查看状态打开单据的显示参数
	 */
	protected BillShowParameter viewDetail(String formBillId,Object pkId){
		// Loads the bill first and uses its stored pk, then sets up a view-status opening in a new
		// main tab.
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, formBillId);
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setPkId(bill.getPkValue());
		showParameter.setFormId(formBillId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		return showParameter;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Turns off the platform's unsaved-changes prompt on close.
		super.beforeClosed(e);
		//关闭页面时，取消“页面数据已修改，是否保存”弹出框
		e.setCheckDataChange(false);
	}

	protected void setEntryTaskBelongTypeAndTaskSource(){
		// Copies the bill's major type id, or null, into belongplantype, tasksource and
		// specialtype on every task row. save and submit call this before the operation runs.
		DynamicObjectCollection taskEntrys = getModel().getEntryEntity("taskentity");
		for (int i = 0; i < taskEntrys.size(); i++) {
			DynamicObject majorType = (DynamicObject)getModel().getValue("majortype");
			getModel().setValue("belongplantype",majorType != null ? majorType.getPkValue() : null,i);
			getModel().setValue("tasksource",majorType != null ? majorType.getPkValue() : null,i);
			getModel().setValue("specialtype",majorType != null ? majorType.getPkValue() : null,i);
		}
	}

	/**
	 * 根据按钮标识，做出不同的行为
	 * @param args	事件对象	beforeDoOperationEventArgs
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Runs checks and entry-level work before standard operations. Row upgrades and downgrades
		// happen here, through TreeEntryUtils, before the operation itself.
		super.beforeDoOperation(args);
		//获取触发事件的操作
		FormOperate operate = (FormOperate)args.getSource();
		//获取操作标识
		String key = operate.getOperateKey();
		TreeEntryGrid grid = getControl("taskentity");
		int[] selectRows = grid.getSelectRows();

		switch (key){
			//保存时，给任务分录的业务类型和任务来源赋值
			case "save":
                setEntryTaskBelongTypeAndTaskSource();
				break;
			//新增任务 下级任务
			case "newtaskentry":
				// A new top-level task is refused when a related master task is set and when no
				// master plan is chosen. Both checks run, so both messages can show for one click.
				Object relatedMasterTask = getModel().getValue("relatedmastertask");
				if(relatedMasterTask!=null){
					getView().showMessage(ResManager.loadKDStringExt("\u5df2\u5173\u8054\u4e3b\u9879\u8ba1\u5212\uff0c\u4ec5\u53ef\u65b0\u589e\u4e0b\u7ea7\u3002","PmSpecialPlanEditPlugin_65","pmgt-pmpt-formplugin",new Object[0]));
					args.setCancel(true);
				}

				//未选主项计划时不可新增任务
				Object masterPlan = getModel().getValue("masterplan");
				if (masterPlan == null){
					getView().showMessage(ResManager.loadKDStringExt("\u8bf7\u5148\u9009\u62e9\u4e3b\u9879\u8ba1\u5212\u3002","PmSpecialPlanEditPlugin_4","pmgt-pmpt-formplugin",new Object[0]));
					args.setCancel(true);
				}
				break;
			case "deletetaskentry": //删除任务
				deleteTaskEntry(args);
				break;
			case "upgrade":
				// Both level moves act on the selection read above, then expand the tree and
				// rebuild the leaf flags.
				upgradeOperation(selectRows);
				grid.setCollapse(false);
				rebuildTreeStructure();
				break;
			case "downgrade":
				downgradeOperation(selectRows);
				grid.setCollapse(false);
				rebuildTreeStructure();
				break;
			case "inserttaskentry":
				// verifyTaskIsPre runs only when the insert has not already been cancelled.
				checkCanInsertTaskEntry(selectRows, args);
				if (!args.isCancel()) {
					verifyTaskIsPre(args);
				}
				break;
			case "submit":
				//提交时，给任务分录的业务类型和任务来源赋值
				setEntryTaskBelongTypeAndTaskSource();
				// Submit needs a bill that has already been saved, which means its data entity
				// came from the database.
				boolean isFromDb = getModel().getDataEntity().getDataEntityState().getFromDatabase();
				if(!isFromDb){
					throw new KDBizException(ResManager.loadKDString("\u5355\u636e\u5c1a\u672a\u4fdd\u5b58\uff0c\u8bf7\u5148\u4fdd\u5b58\u5355\u636e\u3002","PmSpecialPlanEditPlugin_16","pmgt-pmpt-formplugin",new Object[0]));
				}
				break;
		}
	}


	private void deleteTaskEntry(BeforeDoOperationEventArgs args) {
		// The standard delete is always cancelled. Deletion happens only in confirmCallBack under
		// DELETE_TASK_CONFIRM. The wording of the confirm warns about child tasks when any
		// selected row is not a leaf, and with no selection a message is shown instead.
		args.setCancel(true);
		TreeEntryGrid grid = getControl("taskentity");

		int[] selRows = grid.getSelectRows();
		if(null != selRows && selRows.length>0){
			boolean hasSub = false;
			for (int i = 0; i < selRows.length; i++) {
				boolean isLeaf = (Boolean)getModel().getValue("isleaf",selRows[i]);
				if(!isLeaf){
					hasSub = true;
					break;
				}
			}
			if(!hasSub){
				getView().showConfirm(ResManager.loadKDString("\u786e\u8ba4\u5220\u9664\uff1f","PmSpecialPlanEditPlugin_18","pmgt-pmpt-formplugin",new Object[0]),MessageBoxOptions.OKCancel
						, new ConfirmCallBackListener(DELETE_TASK_CONFIRM));
			}else {
				getView().showConfirm(ResManager.loadKDString("\u5220\u9664\u8be5\u4efb\u52a1\u7684\u540c\u65f6\u5c06\u5220\u9664\u5b50\u4efb\u52a1\uff0c\u662f\u5426\u7ee7\u7eed\uff1f","PmSpecialPlanEditPlugin_67",
						"pmgt-pmpt-formplugin",new Object[0]),MessageBoxOptions.OKCancel
						, new ConfirmCallBackListener(DELETE_TASK_CONFIRM));
			}

		}else {
			getView().showMessage(ResManager.loadKDStringExt("\u8bf7\u9009\u62e9\u8981\u5220\u9664\u7684\u884c\u3002","PmSpecialPlanEditPlugin_66","pmgt-pmpt-formplugin",new Object[0]));
		}
	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// Finishes operations after they run. New and inserted rows get their level and leaf
		// flags, and import, batch modify and detail view open their forms. Audit drops the copy
		// flag.
		super.afterDoOperation(afterDoOperationEventArgs);
		//获取触发事件的操作
		FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
		//获取操作标识
		String key = operate.getOperateKey();
		TreeEntryGrid grid = getControl("taskentity");
		switch (key){

			case "newtaskentry":
				settingTreeStructureAfterNew();
				rebuildTreeStructure();
				break;
			case "inserttaskentry":
				settingTreeStructureAfterNew();
				rebuildTreeStructure();
				break;
			case "viewtaskdetail":
				viewTaskDetailOperation(grid);
				break;
			case "batchmodify": //批量修改
				batchModifyOperation(grid);
				rebuildTreeStructure();
				break;
			case "upgrade":
				rebuildTreeStructure();
				getView().updateView("taskentity");
				break;

			//导出导入任务信息，可以任务清单进行信息的批量变更

			case "exportmodel":
				//下载标准模板
				PmPlanTaskImpAndExpUtil util = this.getUtil();
				util.exportCommonModel(getView(),true);
				break;
			case  "importtask":{
				// An id of 0 means the bill has not been saved, and import needs both a saved bill
				// and a master plan before the confirm is shown.
				Long id = ((Long)getModel().getDataEntity().get("id"));
				if (id == 0){
					throw new KDBizException(ResManager.loadKDString("\u5355\u636e\u5c1a\u672a\u4fdd\u5b58\uff0c\u8bf7\u5148\u4fdd\u5b58\u5355\u636e\u3002","PmSpecialPlanEditPlugin_16",
							"pmgt-pmpt-formplugin",new Object[0]));
				}
				Object masterPlan = getModel().getValue("masterplan");
				if (masterPlan == null){
					throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4e3b\u9879\u8ba1\u5212\u3002","PmSpecialPlanEditPlugin_4",
							"pmgt-pmpt-formplugin",new Object[0]));
				}
				getView().showConfirm(ResManager.loadKDString("\u5bfc\u5165\u4efb\u52a1\u6e05\u5355\u540e\uff0c\u5c06\u66f4\u65b0\u73b0\u6709\u4e13\u9879\u4efb\u52a1\u3002\u662f\u5426\u7ee7\u7eed\uff1f","PmSpecialPlanEditPlugin_68",
								"pmgt-pmpt-formplugin",new Object[0]),MessageBoxOptions.OKCancel
						, new ConfirmCallBackListener("importtask"));
				break;
			}
			case "audit":
				// After audit the iscopy parameter is removed, so isAdjust and setBaseInfoCollapse
				// no longer treat the bill as a copy.
				getView().getFormShowParameter().getCustomParams().remove("iscopy");
                getView().updateView("assigner");
				break;
			case "proimptask":
				break;
		}
	}

	protected PmPlanTaskImpAndExpUtil getUtil(){
		// Factory for the import and export helper, which subclasses may override.
		return new PmPlanTaskImpAndExpUtil(getView());
	}

	/**
	 * 验证行的责任人与协作人是否重复，
	 * 并按改动的字段带出责任部门或协作部门
	 */
	protected void checkResponsiblePerson(String operateKey, int rowIndex) {
		// Runs on either person field. First the responsible person and cooperation persons must
		// differ. Then the responsible person's main org is filled as the responsible department,
		// or the cooperation departments are written from the cooperation persons.
		DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
		DynamicObject responsiblePerson = row.getDynamicObject("responsibleperson");
		DynamicObjectCollection cooperationPerson = row.getDynamicObjectCollection("multicooperationperson");

		//检查责任人与协作人不能相同
		MultiCooperationPersonUtils.hostAndCoMustBeDiffer(responsiblePerson, cooperationPerson);

		// 负责人填写与改动后，需要带出责任部门
		if(responsiblePerson != null && "responsibleperson".equalsIgnoreCase(operateKey)){
			long orgId =UserServiceHelper.getUserMainOrgId(Long.parseLong(responsiblePerson.getPkValue().toString()));
			getModel().setValue("responsibledept",orgId,rowIndex);
		}else if(cooperationPerson != null && "multicooperationperson".equalsIgnoreCase(operateKey)){
			MultiCooperationPersonUtils.writeCodeptsByCoPersons(cooperationPerson, getModel(), rowIndex);
		}
	}

    protected void batchModifyOperation(TreeEntryGrid grid) {
        int[] selRows = grid.getSelectRows();
        if (selRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u4e2d\u884c\u3002", "PmSpecialPlanEditPlugin_21", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }
        // Any selected row that came in through relationtask blocks the whole batch. The numbers
        // shown are entry rows, counted from one.
        List<Integer> relationIndexList = new ArrayList<>(10);
        for (int i = 0; i < selRows.length; i++) {
            Object value = getModel().getValue("relationtask", selRows[i]);
            if (value != null) {
                relationIndexList.add(selRows[i] + 1);
            }
        }
        if (!relationIndexList.isEmpty()) {
            getView().showTipNotification(String.format(ResManager.loadKDString("\u7b2c %s \u884c\u5c5e\u4e8e\u5bfc\u5165\u7684\u5185\u5bb9\uff0c\u4e0d\u80fd\u4fee\u6539\u3002", "PmSpecialPlanEditPlugin_85", "pmgt-pmpt-formplugin", new Object[0]), relationIndexList.toString()));
            return;
        }
        // Opens the batch modify form in a modal window. Its answer returns to closedCallBack
        // under batchmodify.
        Map<String,Object> map = new HashMap<>(16);
        map.put("formId", MetaDataUtil.getEntityId(getAppId(), "batchmodify"));
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.setAppId(getAppId());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "batchmodify"));
        getView().showForm(parameter);
    }


    /**
     * 根据前置任务及逻辑计算自己的计划时间
     */
    protected void calculatePlanStartTimeByPreTaskAndLogical(int rowIndex) {
        // Derives this row's start or end from its predecessor and link type. Start-start sets the
        // start from the predecessor's start plus the lag, finish-start uses the predecessor's
        // end, start-finish sets the end from the predecessor's start, and finish-finish sets it
        // from the predecessor's end. For example, start-start with the predecessor starting on
        // day 5 and a lag of 3 gives a start on day 8. Nothing happens without a predecessor, a
        // link type or the needed predecessor date.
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
        // The predecessor is looked up in the entry, so that dates still being edited on the form
        // are used instead of the stored reference.
        for (int row = 0; row < tasks.size(); row++) {
            DynamicObject task = tasks.get(row);
            if (task.getPkValue().equals(preTask.getPkValue())) {
                preTask = task;
                break;
            }
        }
        DynamicObject project = (DynamicObject) model.getValue("project");
        DynamicObject org = (DynamicObject) model.getValue("org");
        // relativeduration is the row's lag, truncated by intValue. For example, 2.7 becomes 2 days.
        BigDecimal relativeDuration = (BigDecimal) model.getValue("relativeduration", rowIndex);
        if (StringUtils.equals(LogicalEnum.START_START.getValue(), logical)) {
            // 前置任务开始时间
            Date preTaskPlanStartTime = preTask.getDate("planstarttime");
            if (preTaskPlanStartTime == null) {
                return;
            }
            if(project == null){
                Date planStartTime = DateUtil.getDateAfterAddDays(preTaskPlanStartTime, relativeDuration.intValue());
                model.setValue("planstarttime", planStartTime, rowIndex);
            } else {
                // With a project, the date is counted on the project calendar and written only
                // after checkMainPlanTaskTime accepts it. Without a project, plain days are added
                // and no check is made.
                Date planStartTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), org.getPkValue(), preTaskPlanStartTime, relativeDuration.intValue(), getAppId());
                if (checkMainPlanTaskTime(rowIndex, planStartTime)) {
                    model.setValue("planstarttime", planStartTime, rowIndex);
                }
            }
        } else if (StringUtils.equals(LogicalEnum.FINISH_START.getValue(), logical)) {
            // 前置任务结束时间
            Date preTaskPlanEndTime = preTask.getDate("planendtime");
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
            Date preTaskPlanStartTime = preTask.getDate("planstarttime");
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
            Date preTaskPlanEndTime = preTask.getDate("planendtime");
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

    protected boolean checkMainPlanTaskTime(int curIndex, Date planStartTime){
        // Accepts a start or end date for the row, or throws when it falls outside the nearest
        // master parent task. The master parent is checked only when the row's major type is a
        // major plan type and that parent has a relationtask. The method returns false only for a
        // null date.
        if (planStartTime == null){
            return false;
        }

        String appId = this.getAppId();

        DynamicObject task = getModel().getEntryRowEntity("taskentity",curIndex);
        Object taskId = task.getPkValue();

        // When the row's id is not yet among the task records, the row is saved first so the
        // reload below finds its major type.
        if(!QueryServiceHelper.exists(MetaDataUtil.getEntityId(appId ,"task") ,taskId)){
            SaveServiceHelper.save(new DynamicObject[]{task});
        }

        task = BusinessDataServiceHelper.loadSingle(taskId ,MetaDataUtil.getEntityId(appId ,"task") ,"majortype");

        // Without a major type, the plan type cannot be decided, so the date is refused with a
        // message asking for it.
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
     * Builds the predecessor candidates for the current row. Candidates are named leaf rows other
     * than the row itself whose own predecessor is not this row. The whole chain of rows that
     * already follow this row, and imported rows that have children, are then removed. For
     * example, with A before B and B before C, editing A's predecessor excludes both B and C,
     * which keeps the chain from looping back to A.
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
     * Same candidates as the event overload. The filter replaces the list's filter, and the list
     * is ordered by taskseq.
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
        if (count == 0) {
            return;
        }
        for (DynamicObject task : taskEntries) {
            // 排除自身
            if (selectEntry.getPkValue().equals(task.getPkValue())) {
                continue;
            }
            DynamicObject preTask = task.getDynamicObject("pretask");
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
        // Moves the selection one level down through TreeEntryUtils. Only the first selected row
        // is checked for a predecessor, and a predecessor stops the move with an error. The row's
        // dates are then pushed to its new parent.
        if (selRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u964d\u7ea7\u7684\u884c\u3002", "PmSpecialPlanEditPlugin_71", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }
        int curIndex = selRows[0];
        DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
        DynamicObject task = entries.get(curIndex);
        DynamicObject preTask = task.getDynamicObject("pretask");
        if(preTask != null){
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u4efb\u52a1\u5b58\u5728\u524d\u7f6e\u4efb\u52a1\uff0c\u4e0d\u80fd\u964d\u7ea7\u3002", "PmSpecialPlanEditPlugin_27", "pmgt-pmpt-formplugin", new Object[0]));
        }
        // 降级
        TreeEntryUtils.downgradeRow(getView(), getModel(), selRows, MetaDataUtil.getEntityId(getAppId(), "specialplan"), getAppId());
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
        // Moves the selection one level up. A predecessor on the first selected row stops it, and
        // so does an old parent that is an imported master task when a related master task is set.
        // Afterwards the old parent's dates are recomputed from its remaining children.
        if (selRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5347\u7ea7\u7684\u884c\u3002", "PmSpecialPlanEditPlugin_72", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }
        int curIndex = selRows[0];
        DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
        DynamicObject task = entries.get(curIndex);
        DynamicObject preTask = task.getDynamicObject("pretask");
        if(preTask != null){
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u4efb\u52a1\u5b58\u5728\u524d\u7f6e\u4efb\u52a1\uff0c\u65e0\u6cd5\u5347\u7ea7\u3002", "PmSpecialPlanEditPlugin_73", "pmgt-pmpt-formplugin", new Object[0]));
        }
        String parentPk = task.getString("pid");
        // 当前父级索引
        int parentIndex = curIndex - 1;
        // Searches upward for the row whose id is this row's pid. When none is found, parentIndex
        // stays at the row just above, or at -1 for the first row, which settingTimeByChildren
        // then ignores.
        for (int index = parentIndex; index >= 0; index--) {
            DynamicObject entry = entries.get(index);
            if (StringUtils.equals(entry.getPkValue().toString(), parentPk)) {
                parentIndex = index;
                break;
            }
        }
        // 上级节点已关联主项任务时不能升级
        DynamicObject relateMasterTask = getModel().getDataEntity().getDynamicObject("relatedmastertask");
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
        // Needs exactly one selected, saved row. The report view opens for the imported master
        // task when the row has a relationtask, and for the row itself otherwise.
        int[]  selRows = grid.getSelectRows();
        if (selRows.length== 0 ){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u4efb\u52a1\u884c\u3002","PmSpecialPlanEditPlugin_74", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }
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

    /**
     * 组织主计划任务数据进入专项计划任务
     */
    protected void convertMasterEntryToSpecialEntry(DynamicObjectCollection masterTaskEntries) {
        // Loads the full master tasks, appends them to the entry as new rows with new ids, and
        // rewrites each pid from a master id to the new row id through refMap. Rows whose pid is
        // not in refMap keep it. Level data is then recomputed and the tree refreshed.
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
        // Fills the entry for a chosen major type. Outside an adjustment, with an earlier
        // published special plan, it merges that plan's tasks with master tasks not yet handled.
        // Otherwise it takes master tasks straight from the master plan: only the related task
        // when one is set, or else every task of the chosen major type not yet tied to a special
        // plan.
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
            // When a related task is set, no extra master tasks are added, and only the earlier
            // plan's tasks are carried over.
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
                // Only the related master task itself is taken from the master plan, matched by
                // pk.
                for (DynamicObject task : taskEntries) {
                    if (StringUtils.equals(task.getPkValue().toString(), relatedMasterTask.getPkValue().toString())) {
                        masterTaskEntries.add(task);
                        break;
                    }
                }
            } else {
                if (majorTypeF7 != null) {
                    // 根据专业进行过滤
                    for (DynamicObject task : taskEntries) {
                        DynamicObject major = task.getDynamicObject("specialtype");
                        if (major == null) {
                            continue;
                        }
                        // Each candidate costs several queries. The task's sourcetask is loaded,
                        // every version sharing that source is collected, and the task is skipped
                        // when any special plan already relates to one of those versions.
                        DynamicObject sourceTask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "task"), "sourcetask", new QFilter[]{new QFilter("id", "=", task.getPkValue())});
                        DynamicObject sourceTaskInfo = sourceTask.getDynamicObject("sourcetask");
                        Set<Long> taskIdSet = new HashSet<>(4 << 2);
                        if (sourceTaskInfo != null) {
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
                            // The added object was loaded with only the sourcetask field. Only its
                            // pk is used later, when convertMasterEntryToSpecialEntry loads the
                            // full task.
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

    /**
     * Chooses which master tasks join the new version. The integer parts of the two versions are
     * compared. For example, master 3.2 against special 2.1 gives 1, so only tasks of the major
     * type without a prechangetask are taken. Master 4.0 against 2.1 gives 2, so every task of the
     * type not in getExcludeTask's set is taken.
     */
    protected DynamicObjectCollection getMasterPanEntry(DynamicObject majorTypeF7, DynamicObject planF7, DynamicObject specPlan, DynamicObjectCollection specTaskEntries) {
        DynamicObjectCollection masterTaskEntries = new DynamicObjectCollection();
        DynamicObject masterPlan = BusinessDataServiceHelper.loadSingle(planF7.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "masterplan"));
        // 计算版本差值
        BigDecimal speVersion = specPlan.getBigDecimal("version");
        BigDecimal masterVersion = masterPlan.getBigDecimal("version");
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
        // Gathers the master tasks the old special plan already covered. These are the ones it
        // related to, plus those of the same major type in its master plan that it did not relate
        // to. It then maps them to their source ids and returns the ids of their newest approved
        // versions, which getMasterPanEntry leaves out.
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
                // The source id ties later changed copies of that task together; a first version
                // has no source task and is the source of its copies.
                sourceTaskSet.add(sourceTask == null ? oldTask.getPkValue() : sourceTask.getPkValue());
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
        for (DynamicObject latestTask : latestTasks) {
            excludeTaskSet.add(latestTask.getPkValue());
        }
        return excludeTaskSet;
    }

    /**
     * 组织当前计划和主计划的任务到专项任务录入
     */
    protected void convertToSpecialEntry(DynamicObjectCollection specTaskEntries, DynamicObjectCollection masterTaskEntries) {
        // Rebuilds the entry from the earlier special plan's rows and from master tasks. Both sets
        // are loaded in full and appended with new ids, and each pid is remapped to a new row id.
        // Imported rows whose master task has a newer version are updated to it, and level data is
        // rebuilt last. Nothing happens when both inputs are empty.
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
        // Master ids are taken only when specTaskEntries is non-null, and the loop further down
        // also reads specTaskEntries unguarded.
        if (specTaskEntries != null && masterTaskEntries != null && !masterTaskEntries.isEmpty()) {
            masterPks = masterTaskEntries.stream().map(DataEntityBase::getPkValue).toArray();
            masterTaskIdSet = masterTaskEntries.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        }
        if (specPks.length == 0 && masterPks.length == 0) {
            return;
        }
        // Newer versions of imported master tasks are added to masterTaskIdSet, so their parents
        // can be resolved. newToOldRelateTaskMap maps each new version id back to the old
        // relationtask id.
        Map<String, DynamicObject> relationNewTaskMap = checkRelationNewTasks(specTaskEntries);
        Map<Object, String> newToOldRelateTaskMap = new HashMap<>(relationNewTaskMap.size());
        for (Map.Entry<String, DynamicObject> entry : relationNewTaskMap.entrySet()) {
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
        // Reorders the entry depth first from the rows with pid 0, setting level and isleaf on the
        // way. Parent and child are matched by comparing pid text with id text. Rows that cannot
        // be reached from a pid 0 row are left out of the rebuilt list. When the list is empty,
        // the model cache is not replaced, but the view is still refreshed.
        Map<Object, List<DynamicObject>> parentToChildMap = new HashMap<>();
        for (DynamicObject taskEntry : taskEntries) {
            Object parentId = taskEntry.getPkValue();
            List<DynamicObject> childList = parentToChildMap.get(parentId);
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
            if (pid == 0) {
                addChildTask(newEntries, parentToChildMap, taskEntry, level);
            }
        }

        //展开树表
        TreeEntryGrid entryTree = this.getView().getControl("taskentity");
        entryTree.setCollapse(false);
        if (!newEntries.isEmpty()) {
            getModel().updateEntryCache(newEntries);
        }
        getView().updateView("taskentity");
    }

    /**
     * 按层级填充子任务数据，设置层级和是否叶子
     */
    private void addChildTask(DynamicObjectCollection newEntries, Map<Object, List<DynamicObject>> parentToChildMap, DynamicObject parentTask, int level) {
        // Adds the parent and then each child subtree in turn, raising the level by one per step.
        // For example, a root with children X and Y, where X has child Z, yields root at 1, X at
        // 2, Z at 3 and Y at 2.
        List<DynamicObject> childList = parentToChildMap.get(parentTask.getPkValue());
        if (!childList.isEmpty()) {
            parentTask.set("level", level);
            parentTask.set("isleaf", EnableEnum.DISABLE.getValue());
            newEntries.add(parentTask);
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
        // For each row whose relationtask has a newer version in the map, loads the full version,
        // repoints relationtask to it, and copies its fields, transaction types, cooperation
        // people and departments, and documents. Version, status, enable and islatest are reset to
        // the values of a new draft row.
        ORM orm = ORM.create();
        for (DynamicObject task : taskEntries) {
            DynamicObject relateTask = task.getDynamicObject("relationtask");
            if (relateTask != null) {
                DynamicObject newTask = relationNewTaskMap.get(relateTask.getPkValue().toString());
                if (newTask != null) {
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
                    task.set("relativeduration", newTask.get("relativeduration"));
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
                    setTx(newTask.getDynamicObjectCollection("transactiontype"), task, orm);
                    MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationperson", newTask, "multicooperationperson");
                    MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationdept", newTask, "multicooperationdept");
                    task.set("comment", newTask.get("comment"));
                    task.set("level", newTask.get("level"));
                    task.set("isleaf", newTask.get("isleaf"));
                    task.set("taskproject", newTask.getDynamicObject("project"));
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
        // Builds a new transaction type collection of the same type with fresh pkid values from
        // one ORM batch. Each new row keeps the basedata reference of its source row, and the
        // collection replaces the target's transactiontype. The source collection must not be
        // null.
        DynamicObjectType type = transactiontype.getDynamicObjectType();
        long[] longIds = orm.genLongIds(type, transactiontype.size());
        DynamicObjectCollection newCollect = new DynamicObjectCollection();
        for (int i = 0; i < transactiontype.size(); i++) {
            DynamicObject tx = transactiontype.get(i);
            DynamicObject newtx = new DynamicObject(type);
            newtx.set("pkid", longIds[i]);
            newtx.set("fbasedataid", tx.get("fbasedataid"));
            newtx.set("fbasedataid_id", tx.get("fbasedataid_id"));
            newCollect.add(newtx);
        }
        newTask.set("transactiontype", newCollect);
    }

	/**
	 * 复制主项计划生成专项计划
	 * 
	 * @param taskEntries 专项计划任务dy集合
	 * @param tasksFromMasterPlan 主项计划任务从
	 */
	protected void fillTaskEntryFromMasterPlan(DynamicObjectCollection taskEntries, DynamicObject[] tasksFromMasterPlan, 
			Map<Object, Object> refMap, Set<Object> masterTaskIdSet) {
		// Uses the bill's major type as the plan type. When none is set or it cannot be loaded, it
		// uses the first major plan type record found.
		long majorTypeId = getModel().getDataEntity().getLong("majortype_id");
		DynamicObject planType = null;
		if(majorTypeId != 0L) {
			QFilter filter = new QFilter("id", "=", majorTypeId);
			planType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"), "", new QFilter[] {filter});
		}
		if(planType == null) {
			QFilter filter = new QFilter("plantype", "=", PlanTypeEnum.MAJORPLAN.getValue());
			planType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"), "", new QFilter[] {filter});
		}
		DynamicObjectType taskEntryDT = MetaDataUtil.getEntryDT(getAppId(), "specialplan","taskentity");
		ORM orm = ORM.create();
		// Ids come from one ORM batch sized to the task count, and the tasks are sorted by
		// taskseq, which must parse as an integer. The sort reorders the caller's array.
		long[] newEntryIds = orm.genLongIds(taskEntryDT, tasksFromMasterPlan.length);
		Arrays.sort(tasksFromMasterPlan, (task1, task2)-> Integer.compare(Integer.parseInt(task1.get("taskseq").toString()),
				Integer.parseInt(task2.get("taskseq").toString())));
		int index = 0;
		for(DynamicObject masterTask : tasksFromMasterPlan) {
			DynamicObject newEntry = new DynamicObject(taskEntryDT);
			Object pk = newEntryIds[index++];
			refMap.put(masterTask.getPkValue(), pk);
			newEntry.set("relationtask", masterTask); //关联任务
			newEntry.set("id", pk);
			newEntry.set("name", masterTask.get("name")); //任务名称
			newEntry.set("number", masterTask.get("number")); //任务编号
			newEntry.set("pretask", masterTask.get("pretask")); //前置任务
			newEntry.set("specialtype", masterTask.getDynamicObject("majortype")); //专项类型
			newEntry.set("controllevel", masterTask.getDynamicObject("controllevel"));//管控级别
			newEntry.set("tasktype", masterTask.getDynamicObject("tasktype")); //任务类型
			newEntry.set("achievementnode", masterTask.get("achievementnode"));//成果性节点
			setTx(masterTask.getDynamicObjectCollection("transactiontype"), newEntry, orm);
			// Master task copies start a new lineage, so sourcetask and prechangetask are left
			// empty.
			newEntry.set("sourcetask", null);//源头任务
			newEntry.set("prechangetask", null);//变更前任务
			newEntry.set("logical", masterTask.get("logical")); //任务逻辑
			newEntry.set("relativeduration", masterTask.get("relativeduration"));//相对工期
			newEntry.set("absoluteduration", masterTask.get("absoluteduration"));//绝对工期
			newEntry.set("planstarttime", masterTask.get("planstarttime")); //计划开始时间
			newEntry.set("planendtime", masterTask.get("planendtime")); //计划结束时间
			newEntry.set("aimfinishtime", masterTask.get("aimfinishtime")); //目标完成时间
			newEntry.set("comptimedeviation", masterTask.get("comptimedeviation")); ////计划时间偏差
			newEntry.set("realendtime", masterTask.get("realendtime"));
			newEntry.set("percent", masterTask.get("percent")); //完成百分比
			newEntry.set("responsibleperson", masterTask.getDynamicObject("responsibleperson"));//主责人
			newEntry.set("responsibledept", masterTask.getDynamicObject("responsibledept")); //主责部门
			newEntry.set("completedescription", masterTask.getString("completedescription"));//完成描述
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson", masterTask, "multicooperationperson");
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationdept", masterTask, "multicooperationdept");
			newEntry.set("comment", masterTask.get("comment"));   //说明  
			newEntry.set("level", masterTask.get("level")); //层级
			newEntry.set("isleaf", masterTask.get("isleaf")); //叶子节点
			newEntry.set("taskproject", masterTask.getDynamicObject("project")); //任务所属项目
			newEntry.set("taskversion", BigDecimal.ONE); //任务版本
			newEntry.set("status", StatusEnum.TEMPSAVE.getValue()); //数据状态
			newEntry.set("enable", EnableEnum.ENABLE.getValue()); //启用状态
			newEntry.set("islatest", DefaultEnum.NO.getValue()); //最新版本
			newEntry.set("belongplantype", planType); //所属计划类型   
			newEntry.set("tasksource", planType);
			newEntry.set("completionstatus", masterTask.get("completionstatus"));
			newEntry.set("comment", masterTask.get("comment"));
			DynamicObject parent = masterTask.getDynamicObject("parent");
			// Walks up the parent chain until an ancestor is among the chosen master tasks. pid
			// holds that ancestor's master id, which callers later remap through refMap, or 0 when
			// none is found. For example, with P above Q above R and only P and R chosen, R's pid
			// becomes P's id.
			while(parent != null && !masterTaskIdSet.contains(parent.getPkValue())) {
				parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(), MetaDataUtil.getDT(this.getAppId(), "task"));
				parent = parent.getDynamicObject("parent");
			}
			long pid = parent == null ? 0 : (long) parent.getPkValue();
			newEntry.set("pid", pid); //上级任务
			
			// dealTaskEntryExtField is a hook, empty here, that lets subclasses copy extra fields
			// before the row is added.
			dealTaskEntryExtField(newEntry, masterTask, orm);	//处理动态属性
			
			taskEntries.add(newEntry);
			this.copyTaskFile(masterTask, newEntry);
		}
	}

	
	/**
	 * 处理动态属性
	 * 
	 * @param newEntry 新增子实体
	 * @param masterTask 主项计划子实体任务
	 * @param orm
	 */
	protected void dealTaskEntryExtField(DynamicObject newEntry, DynamicObject masterTask, ORM orm) {
		
	}
	

	/**
	 * 复制专项计划生成专项计划（修订）
	 * 
	 * @param taskEntries 专项计划任务dy集合
	 * @param tasksFromSpecPlan 专项计划任务任务从
	 */
	protected void fillTaskEntryFromSpecPlan(DynamicObjectCollection taskEntries, DynamicObject[] tasksFromSpecPlan,
	                                         Map<Object, Object> refMap, Set<Object> specTaskIdSet) {
		// Every row copied from the earlier special plan gets the first major plan type record
		// found, whatever the bill's own major type is.
		QFilter filter = new QFilter("plantype", "=", PlanTypeEnum.MAJORPLAN.getValue());
		DynamicObject planType =  BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"), "", new QFilter[] {filter});

		DynamicObjectType taskEntryDT = MetaDataUtil.getEntryDT(getAppId(), "specialplan","taskentity");
		Arrays.sort(tasksFromSpecPlan, (task1, task2)-> Integer.compare(Integer.parseInt(task1.get("taskseq").toString()),
				Integer.parseInt(task2.get("taskseq").toString())));
		ORM orm = ORM.create();
		long[] newEntryIds = orm.genLongIds(taskEntryDT, tasksFromSpecPlan.length);
		int index = 0;
		for(DynamicObject oldSpecTask : tasksFromSpecPlan) {
			DynamicObject newEntry = new DynamicObject(taskEntryDT);
			Object pk = newEntryIds[index++];
			refMap.put(oldSpecTask.getPkValue(), pk);
			newEntry.set("relationtask", oldSpecTask.getDynamicObject("relationtask")); //关联任务
			newEntry.set("id", pk);
			newEntry.set("name", oldSpecTask.get("name")); //任务名称
			newEntry.set("number", oldSpecTask.get("number")); //任务编号
			newEntry.set("pretask", oldSpecTask.get("pretask")); //前置任务
			newEntry.set("specialtype", oldSpecTask.getDynamicObject("majortype")); //专项类型
			newEntry.set("controllevel", oldSpecTask.getDynamicObject("controllevel"));//管控级别
			newEntry.set("tasktype", oldSpecTask.getDynamicObject("tasktype")); //任务类型
			newEntry.set("achievementnode", oldSpecTask.get("achievementnode"));//成果性节点
			newEntry.set("sourcetask", oldSpecTask.get("sourcetask"));//源头任务
			// prechangetask points at the row being revised, and sourcetask is carried over, so
			// the new row stays in the same version line.
			newEntry.set("prechangetask", oldSpecTask);//变更前任务
			newEntry.set("logical", oldSpecTask.get("logical")); //任务逻辑
			newEntry.set("relativeduration", oldSpecTask.get("relativeduration"));//相对工期
			newEntry.set("absoluteduration", oldSpecTask.get("absoluteduration"));//绝对工期
			newEntry.set("planstarttime", oldSpecTask.get("planstarttime")); //计划开始时间
			newEntry.set("planendtime", oldSpecTask.get("planendtime")); //计划结束时间
			newEntry.set("aimfinishtime", oldSpecTask.get("aimfinishtime")); //目标完成时间
			newEntry.set("comptimedeviation", oldSpecTask.get("comptimedeviation")); ////计划时间偏差
			newEntry.set("realendtime", oldSpecTask.get("realendtime"));
			newEntry.set("percent", oldSpecTask.get("percent")); //完成百分比

			newEntry.set("responsibleperson", oldSpecTask.getDynamicObject("responsibleperson"));//主责人
			newEntry.set("responsibledept", oldSpecTask.getDynamicObject("responsibledept")); //主责部门
			newEntry.set("completedescription", oldSpecTask.getString("completedescription"));//完成描述

			// 涉及事项
			setTx(oldSpecTask.getDynamicObjectCollection("transactiontype"), newEntry, orm);

			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson", oldSpecTask, "multicooperationperson");
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationdept", oldSpecTask, "multicooperationdept");


			newEntry.set("comment", oldSpecTask.get("comment"));   //说明
			newEntry.set("level", oldSpecTask.get("level")); //层级
			newEntry.set("isleaf", oldSpecTask.get("isleaf")); //叶子节点
			newEntry.set("taskproject", oldSpecTask.getDynamicObject("project")); //任务所属项目
			newEntry.set("taskversion", BigDecimal.ONE); //任务版本
			newEntry.set("status", StatusEnum.TEMPSAVE.getValue()); //数据状态
			newEntry.set("enable", EnableEnum.ENABLE.getValue()); //启用状态
			newEntry.set("islatest", DefaultEnum.NO.getValue()); //最新版本
			newEntry.set("belongplantype", planType); //所属计划类型  
			newEntry.set("tasksource", planType);
			newEntry.set("completionstatus", oldSpecTask.get("completionstatus"));
			newEntry.set("comment", oldSpecTask.get("comment"));
			DynamicObject parent = oldSpecTask.getDynamicObject("parent");
			// Same parent walk as the master copy, limited to ids in specTaskIdSet.
			while(parent != null && !specTaskIdSet.contains(parent.getPkValue())) {
				parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(), MetaDataUtil.getDT(this.getAppId(), "task"));
				parent = parent.getDynamicObject("parent");
			}
			long pid = parent == null ? 0 : (long) parent.getPkValue();
			newEntry.set("pid", pid);
			this.dealTaskEntryExtField(newEntry, oldSpecTask, orm);
			taskEntries.add(newEntry);
			this.copyTaskFile(oldSpecTask, newEntry);
		}
		
	}

	/**
	 * 检查关联变更生成的新版本任务
	 * 
	 * @param entryEntity 专项计划任务分录
	 * @return 新版本任务映射
	 */
	protected Map<String, DynamicObject> checkRelationNewTasks(DynamicObjectCollection entryEntity) {
		// Finds newer approved versions of imported tasks. Rows count only when their own percent
		// is not 100 and the loaded relationtask is not the latest. The result maps the old
		// relationtask id to the full newest task. When two rows share a sourcetask, the map keeps
		// the relationtask id of the later row.
		Map<String, DynamicObject> relationNewTaskMap = new HashMap<String, DynamicObject>(16);
		Map<String, String> sourceTaskIdMap = new HashMap<String, String>(16);
		for(DynamicObject entry : entryEntity) {
			DynamicObject relationTask = entry.getDynamicObject("relationtask");
			if(relationTask == null) {
				continue;
			}
			String relationTaskId = relationTask.getPkValue().toString();
			relationTask = BusinessDataServiceHelper.loadSingle(relationTaskId, MetaDataUtil.getDT(this.getAppId(), "task"));
			int percent = entry.getInt("percent");
			if(percent != PERCENT_OK && !relationTask.getBoolean("islatest")) {
				DynamicObject sourceTask = relationTask.getDynamicObject("sourcetask");
				if(sourceTask != null) {
					sourceTaskIdMap.put(sourceTask.getPkValue().toString(), relationTaskId);
				}
			}
		}
		List<Long> sourceTaskIdList = sourceTaskIdMap.keySet().stream().map((o1) -> {
			return Long.parseLong(o1);
		}).collect(Collectors.toList());
		QFilter filter = new QFilter("sourcetask", "in", sourceTaskIdList);
		filter.and(new QFilter("islatest", "=", DefaultEnum.YES.getValue()));
		filter.and(new QFilter("status", "=", StatusEnum.CHECKED.getValue()));
		// The newest versions are loaded with all the task fields that updateSpecRelateTask later
		// copies onto the rows.
		DynamicObject[] latestTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), 
				"assigner,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,longnumber,level,"
				+ "fullname,isleaf, parent, controllevel, majortype, tasktype, achievementnode, pretask, logical, relativeduration, "
				+ "absoluteduration, planstarttime, planendtime, aimfinishtime, comptimedeviation, responsibleperson, "
				+ "responsibledept, cooperationperson, cooperationdept, comment, realendtime, resultdoc, prechangetask, "
				+ "version, realtimedeviation, belongplantype, sourcetask, completionstatus, percent, sharer, project, "
				+ "relationtask, islatest, taskseq, planid, riskcolor, responsiblepost, associatepost, templatetask, "
				+ "tasksource, expecttime, multicooperationperson, multicooperationdept, completedescription,taskresultdocentry,billstatus,meettask,attachtype,templatefile", 
				new QFilter[] {filter});
		for(DynamicObject latestTask : latestTasks) {
			String latestSourceId = latestTask.getDynamicObject("sourcetask").getPkValue().toString();
			relationNewTaskMap.put(sourceTaskIdMap.get(latestSourceId), latestTask);
		}
		return relationNewTaskMap;
	}


	/**
	 * 根据计划开始和结束时间计算绝对工期
	 * 
	 * @param rowIndex 分录行索引
	 */
	protected void calculateAbusoluteDuration(int rowIndex) {
		// Needs both dates, and throws when no project is set. The duration is the count that
		// TaskUtil returns between the two dates on the project calendar.
		Date planStartTime = (Date)this.getModel().getValue("planstarttime", rowIndex);
		Date planEndTime = (Date)this.getModel().getValue("planendtime", rowIndex);
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if(planStartTime == null || planEndTime == null) {
			return;
		}
		DynamicObject project = (DynamicObject)this.getModel().getValue("project");
		if(project == null) {
			throw new KDBizException(ResManager.loadKDString("请先选择项目。",
					"PmSpecialPlanEditPlugin_53", "pmgt-pmpt-formplugin", new Object[0]));
		}
		BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), org.getPkValue(), planStartTime, planEndTime, this.getAppId());
		this.getModel().setValue("absoluteduration", newAbsoluteDuration, rowIndex);
	}
	

	/**
	 * 动态调整父项计划时间
	 * 
	 * @param changeField 调整时间字段
	 * @param rowIndex 分录行索引
	 */
	protected void settingParentPlanTime(String changeField, int rowIndex) {
		// Pushes one child date to its parent row. When the parent is an imported master task, the
		// child date must fit within the parent's range, or the method throws. Otherwise the
		// parent start becomes the earliest start among the siblings, including this row, and the
		// parent end or target finish becomes the latest. For example, sibling starts on days 3, 5
		// and 8 give the parent a start on day 3.
		DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
		// 计划开始时间
		if("planstarttime".equalsIgnoreCase(changeField)) {
			DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
			Date planStartTime = row.getDate("planstarttime"); //当前子任务开始时间
			long pid = row.getLong("pid");
			if(pid == 0L || planStartTime == null) {
				return;
			}
			// rowSeq counts the rows before the parent, so it ends up as the parent's index for
			// setValue.
			int rowSeq = 0;
			for(DynamicObject entry : entries) {
				if(pid != Long.parseLong(entry.getPkValue().toString())) {
					rowSeq ++;
					continue;
				}
				DynamicObject relationTask = entry.getDynamicObject("relationtask");
				if(relationTask != null) {
					if(planStartTime.before(entry.getDate("planstarttime"))) {
						throw new KDBizException(ResManager.loadKDString("专项的任务时间不能早于主项的任务的开始时间,请重新调整。",
								"PmSpecialPlanEditPlugin_24", "pmgt-pmpt-formplugin", new Object[0]));
					}
					if(planStartTime.after(entry.getDate("planendtime"))) {
						throw new KDBizException(ResManager.loadKDString("请重新调整专项任务的时间，不能晚于主项任务的完成时间。",
								"PmSpecialPlanEditPlugin_76", "pmgt-pmpt-formplugin", new Object[0]));
					}
					return;
				}
				// 自己创建的任务按照第一个同级任务的时间
				Date firstPlanStartTime = this.getBeginTimeBySameLevelTask(entries, row);
				this.getModel().setValue("planstarttime", firstPlanStartTime, rowSeq);
				return;
			}
		} else if("planendtime".equalsIgnoreCase(changeField)) {
			DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
			Date planEndTime = row.getDate("planendtime"); //当前子任务计划结束时间
			long pid = row.getLong("pid");
			if(pid == 0L || planEndTime == null) {
				return;
			}
			int rowSeq = 0;
			for(DynamicObject entry : entries) {
				if(pid != Long.parseLong(entry.getPkValue().toString())) {
					rowSeq ++;
					continue;
				}
				DynamicObject relationTask = entry.getDynamicObject("relationtask");
				if(relationTask != null) {
					if(planEndTime.after(entry.getDate("planendtime"))) {
						throw new KDBizException(ResManager.loadKDString("专项的任务时间不能晚于主项的任务的完成时间。",
								"PmSpecialPlanEditPlugin_77", "pmgt-pmpt-formplugin", new Object[0]));
					}
					return;
				}
				Date lastPlanEndTime = this.getEndTimeBySameLevelTask(entries, row);
				this.getModel().setValue("planendtime", lastPlanEndTime, rowSeq);
				return;
			}
		} else if("aimfinishtime".equalsIgnoreCase(changeField)) {
			DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
			Date planAimTime = row.getDate("aimfinishtime"); //当前子任务目标完成时间
			long pid = row.getLong("pid");
			if(pid == 0L || planAimTime == null) {
				return;
			}
			int rowSeq = 0;
			for(DynamicObject entry : entries) {
				if(pid != Long.parseLong(entry.getPkValue().toString())) {
					rowSeq ++;
					continue;
				}
				// The target finish has no imported-parent check and always takes the latest
				// target among the siblings.
				Date parentPlanAimTime = this.getAimFinishTimeBySameLevelTask(entries, row);
				this.getModel().setValue("aimfinishtime", parentPlanAimTime, rowSeq);
				return;
			}
		}
	}



	/**
	 * 根据绝对工期计算计划结束时间
	 * 
	 * @param rowIndex 分录行索引
	 */
	protected void calculatePlanEndTimeByAbusoluteDuration(int rowIndex) {
		// Sets the end from the start and the duration on the project calendar, counting the start
		// day as the first day. For example, a duration of 5 gives an end 4 working days after the
		// start. A duration of zero changes nothing, and a missing project throws. When the parent
		// row is an imported master task, the new end may not pass the parent's end.
		DynamicObject project = (DynamicObject)this.getModel().getValue("project");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if(project == null) {
			throw new KDBizException(ResManager.loadKDString("请先选择项目。",
					"PmSpecialPlanEditPlugin_53", "pmgt-pmpt-formplugin", new Object[0]));
		}
		Date planStartTime = (Date)this.getModel().getValue("planstarttime", rowIndex);
		if(planStartTime == null) {
			return;
		}
		BigDecimal absoluteDuration = (BigDecimal)this.getModel().getValue("absoluteduration", rowIndex);
		if(absoluteDuration.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		Date newPlanEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), org.getPkValue(), planStartTime, absoluteDuration.intValue() - 1, this.getAppId());
		DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
		DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
		long pid = row.getLong("pid");
		for(int rowSeq = 0; rowSeq < entries.size(); rowSeq++) {
			DynamicObject entry = entries.get(rowSeq);
			if(pid != Long.parseLong(entry.getPkValue().toString())) {
				continue;
			}
			DynamicObject relationTask = entry.getDynamicObject("relationtask");
			if(relationTask != null) {
				// 如果有关联的主项任务
				if(newPlanEndTime.after(entry.getDate("planendtime"))) {
					throw new KDBizException(ResManager.loadKDString("请重新调整专项任务的完成时间不能晚于主项任务的完成时间。",
							"PmSpecialPlanEditPlugin_78", "pmgt-pmpt-formplugin", new Object[0]));
				}
			}
			// The loop stops at the first row whose id equals pid, whether or not that row is
			// imported.
			break;
		}
		this.getModel().setValue("planendtime", newPlanEndTime, rowIndex);
	}

    protected void calculatePlanStartTimeByAbusoluteDuration(int rowIndex) {
        // Mirror of calculatePlanEndTimeByAbusoluteDuration for rows whose end is fixed, but
        // without the master parent check.
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (project == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择项目。", "PmSpecialPlanEditPlugin_53",
                    "pmgt-pmpt-formplugin", new Object[0]));
        }

        Date planEndTime = (Date) getModel().getValue("planendtime", rowIndex);
        if (planEndTime == null) {
            return;
        }

        BigDecimal absoluteDuration = (BigDecimal) getModel().getValue("absoluteduration", rowIndex);
        if (absoluteDuration.compareTo(BigDecimal.ZERO) != 0) {
            // Steps back from the plan end by the absolute duration on the project calendar, the
            // end day counting as the first. For example, a duration of 5 sets the start 4 working
            // days before the end. intValue drops any fraction, so 5.7 counts as 5. A duration of
            // zero leaves the start as it is.
            Date newPlanStartTime = TaskUtil.getDateAfterAddDays(
                    project.getPkValue(), org.getPkValue(), planEndTime, 1 - absoluteDuration.intValue(),  getAppId());
            getModel().setValue("planstarttime", newPlanStartTime, rowIndex);
        }
    }

    /**
     * 计算完成时间偏差
     */
    protected void calculateCompleteTimeDeviation(int curIndex) {
        // Stores the day count between plan end and target finish minus one, so a count of 4 is
        // stored as 3. With a project the count uses the project calendar, and a calendar error
        // falls back to plain days with a message. When either date is missing, the deviation is
        // cleared.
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
                    getView().showMessage(e.getMessage());
                    days = new BigDecimal(DateUtil.getDaysBetweenTwoDate(planEndTime, aimFinishTime));
                }
            } else {
                days = new BigDecimal(DateUtil.getDaysBetweenTwoDate(planEndTime, aimFinishTime));
            }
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
        // Earliest non-null start among the rows that share currentTask's pid, including
        // currentTask itself. When no row has a start, the result is null.
        Date firstStartTime = currentTask.getDate("planstarttime");
        long pid = currentTask.getLong("pid");
        for (int i = 0; i < entries.size(); i++) {
            long entryPid = entries.get(i).getLong("pid");
            if (entryPid == pid) {
                Date planStartTime = entries.get(i).getDate("planstarttime");
                if (planStartTime != null) {
                    if (firstStartTime == null || planStartTime.compareTo(firstStartTime) < 0) {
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
        // Latest non-null end among the rows that share currentTask's pid, including currentTask
        // itself.
        Date lastEndTime = currentTask.getDate("planendtime");
        long pid = currentTask.getLong("pid");
        for (int i = 0; i < entries.size(); i++) {
            long entryPid = entries.get(i).getLong("pid");
            if (entryPid == pid) {
                Date planEndTime = entries.get(i).getDate("planendtime");
                if (planEndTime != null) {
                    if (lastEndTime == null || planEndTime.compareTo(lastEndTime) > 0) {
                        lastEndTime = planEndTime;
                    }
                }
            }
        }
        return lastEndTime;
    }

    protected Date getAimFinishTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
        // Latest non-null target finish among the rows that share currentTask's pid, including
        // currentTask itself.
        Date lastAimFinishTime = currentTask.getDate("aimfinishtime");
        long pid = currentTask.getLong("pid");
        for (int i = 0; i < entries.size(); i++) {
            long entryPid = entries.get(i).getLong("pid");
            if (entryPid == pid) {
                Date aimFinishTime = entries.get(i).getDate("aimfinishtime");
                if (aimFinishTime != null) {
                    if (lastAimFinishTime == null || aimFinishTime.compareTo(lastAimFinishTime) > 0) {
                        lastAimFinishTime = aimFinishTime;
                    }
                }
            }
        }
        return lastAimFinishTime;
    }

    protected void settingEntryFieldTextColor(String entryEntity, String fieldName, int curIndex) {
        // Colours the cell by sign, with one colour for a positive deviation, another for a
        // negative one and a third for zero. The value must be set, because its sign is read
        // without a null check.
        BigDecimal comTimeDeviation = (BigDecimal) getModel().getValue(fieldName, curIndex);
        final EntryGrid grid = (EntryGrid) getView().getControl(entryEntity);

        List<CellStyle> statusStyles = new ArrayList<>();
        final CellStyle statusStyle = new CellStyle();
        statusStyle.setRow(curIndex);
        statusStyle.setFieldKey(fieldName);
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
     * Checks only the field that changed. A start after the end, or an end before the start,
     * throws, and so does a target finish before the start. Equal dates pass. When the changed
     * value is null, nothing is checked.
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
            if (aimEndTime == null) {
                return;
            }
            if ((planStartTime != null) && (planStartTime.after(aimEndTime))) {
                throw new KDBizException(ResManager.loadKDString("内控完成时间必须晚于开始时间。",
                        "PmSpecialPlanEditPlugin_79", "pmgt-pmpt-formplugin", new Object[0]));
            }

        }

    }

    /**
     * Sets up the deliverables panels from the row's achievementnode flag. "1" shows the result
     * panel. On imported rows every panel is read-only, while own rows can edit result and
     * reference documents. With no rows both panels are turned off.
     */
    protected void setAchievementEntryEnable(int rowIndex) {
        int count = getModel().getEntryRowCount("taskentity");
        if (count == 0) {
            getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
            getView().setEnable(Boolean.FALSE, new String[]{"advconap2"});

            return;
        }
        String achievementNode = (String) getModel().getValue("achievementnode", rowIndex);
        DynamicObject relationTask = getModel().getEntryEntity("taskentity").get(rowIndex)
                .getDynamicObject("relationtask");
        if (relationTask != null) {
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
        // Same panel rules as setAchievementEntryEnable, but the result panel is shown when any of
        // the row's transaction types has the RESULT number.
        int count = getModel().getEntryRowCount("taskentity");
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
        DynamicObject relationTask = getModel().getEntryEntity("taskentity").get(rowIndex)
                .getDynamicObject("relationtask");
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
        // Clears the predecessor and link type of every row whose predecessor is in the set. The
        // rows are changed directly and then written back through updateEntryCache.
        DynamicObjectCollection tasks = getModel().getEntryEntity("taskentity");
        for (DynamicObject task : tasks) {
            final DynamicObject preTask = task.getDynamicObject("pretask");
            if (null == preTask) {
                continue;
            }
            final String pretaskPk = preTask.getPkValue().toString();
            if (deleteTasks.contains(pretaskPk)) {
                task.set("pretask", null);
                task.set("logical", null);
            }
        }
        getModel().updateEntryCache(tasks);
        getView().updateView("taskentity");
    }

    /**
     * 新增或删除任务后，重新设置树形结构
     */
    protected void rebuildTreeStructure() {
        // Marks a row as non-leaf when some row's pid equals its id, and as a leaf otherwise,
        // turning off its group flag. Levels are left as they are.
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
     * Sets a parent row's start to its children's earliest start and its end and target finish to
     * their latest values. A date stays unchanged when no child has it. Row index -1 and a row
     * with id 0 are ignored.
     */
    private void settingTimeByChildren(int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        final DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
        final DynamicObject row = getModel().getEntryRowEntity("taskentity", rowIndex);
        long id = Long.parseLong(row.getPkValue().toString());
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
        // Sets up a newly added row, taken as the first selected row. Under a parent, the row is
        // placed one level below it and marked as a leaf, and the parent becomes non-leaf. A
        // parent without a relationtask also loses its predecessor and link type. A top-level row
        // gets level 1. The row then takes the bill's major type.
        final TreeEntryGrid grid = getControl("taskentity");
        final int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            return;
        }
        final int index = selectRows[0];
        final DynamicObject entry = getModel().getEntryRowEntity("taskentity", index);
        final long pid = entry.getLong("pid");
        final int rows = getModel().getEntryRowCount("taskentity");
        if (pid != 0L) {
            for (int i = 0; i < rows; i++) {
                final DynamicObject row = getModel().getEntryRowEntity("taskentity", i);
                if (pid == Long.parseLong(row.getPkValue().toString())) {
                    final DynamicObject relationTask = row.getDynamicObject("relationtask");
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
                    break;
                }
            }
        } else {
            getModel().setValue("level", 1, index);
            getModel().setValue("isleaf", DefaultEnum.YES.getValue(), index);
        }

        final DynamicObject majorType = (DynamicObject) getModel().getValue("majortype");
        if (majorType != null) {
            getModel().setValue("specialtype", majorType, index);
        }
    }

    /**
     * Sets the chosen master plan, clears the task entry, narrows the major type lookups and sets
     * this version to the plan's version plus 0.1. For example, 3.0 gives 3.1. An id that loads
     * nothing leaves everything unchanged.
     */
    protected void switchMasterPlan(Object pk) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(pk,
                MetaDataUtil.getEntityId(getAppId(), "masterplan"));
        if (plan == null) {
            return;
        }
        getModel().setValue("masterplan", plan.getPkValue());
        getModel().deleteEntryData("taskentity");
        setMajorTypeFilter();
        getModel().setValue("version", plan.getBigDecimal("version").add(BigDecimal.ONE.divide(BigDecimal.TEN)));
    }

    /**
     * Throws at the first selected row that may not be deleted. Imported master rows cannot be
     * deleted. A row with a prechangetask cannot be deleted while any task relates to that
     * previous version or to any other version sharing its source.
     */
    protected void deleteTaskCheck(int[] selectRowsIndex) {
        for (int selectRowIndex : selectRowsIndex) {
            final DynamicObject entry = getModel().getEntryRowEntity("taskentity", selectRowIndex);
            boolean isFromMaster = entry.getDynamicObject("relationtask") != null;
            if (isFromMaster) {
                throw new KDBizException(ResManager.loadKDString("导入的主项任务不允许在专项计划中被删除。",
                        "PmSpecialPlanEditPlugin_86", "pmgt-pmpt-formplugin", new Object[0]));

            }

            final DynamicObject prechangeTask = entry.getDynamicObject("prechangetask");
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
     * Returns the given id, its source task id and the ids of every other task with the same
     * source. When the task has no source, only the given id is returned.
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

    /**
     * Opens the master plan list filtered by setFilterToShowMasterPlanList. The choice returns to
     * closedCallBack under switchMasterPlanCallBack.
     */
    protected void showMasterPlanList() {
        final ListShowParameter showListForm = ShowFormHelper
                .createShowListForm(MetaDataUtil.getEntityId(getAppId(), "masterplanf7"), false);
        setFilterToShowMasterPlanList(showListForm);
        getView().showForm(showListForm);
    }

    /**
     * Limits the list to published plans of the bill's org, when one is set. The plans must also
     * carry the major type record whose plan type is MAINPLAN and belong to projects the user may
     * see through any permitted org. The newest plans are listed first.
     */
    protected void setFilterToShowMasterPlanList(ListShowParameter showListForm) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
            showListForm.getListFilterParameter().getQFilters().add(orgFilter);
        }

        QFilter planStatusFilter = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
        showListForm.getListFilterParameter().getQFilters().add(planStatusFilter);

        QFilter filter = new QFilter("plantype", "=", PlanTypeEnum.MAINPLAN.getValue());
        DynamicObject planType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "",
                new QFilter[] { filter });
        QFilter majorTypeFilter = new QFilter("majortype", "=", planType.getPkValue());
        showListForm.getListFilterParameter().getQFilters().add(majorTypeFilter);
        showListForm.getListFilterParameter().setOrderBy("createtime desc");

        CloseCallBack closeCallBack = new CloseCallBack(this, "switchMasterPlanCallBack");
        showListForm.setCloseCallBack(closeCallBack);

        List<QFilter> qFilters = showListForm.getListFilterParameter().getQFilters();
        Set<Long> projectPks = ProjectF7FilterHelper.getProjectF7QFilterByAllPermOrgList(this.getView());
        qFilters.add(new QFilter("project", "in", projectPks));
    }

    /**
     * 根据专项计划中携带的属性动态生成专项计划名称
     */
    protected String createSpecialPlanName() {
        // Builds the bill name from the master plan's project name, the related task name, the
        // major type name and the version rounded half up to one decimal. For example, project
        // "Alpha", no related task, type "Pipes" and version 1.15 give "AlphaPipes1.2". A name
        // longer than the billname field's limit is cut to that limit with a tip. The master plan
        // must be set.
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
            int limitLength = ((TextProp) billNameProperty).getMaxLenth();

            String BillName = String.format("%s%s%s%s", projectName, relatedMasterTaskName, majorTypeName,
                    version.setScale(1, RoundingMode.HALF_UP));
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
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        // Reloads the project with its category field. Both lookups allow types with group 0 or
        // the project's category, when it has one, and only enabled types.
        if (project != null) {
            project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), this.getProjectFormId(), this.getProjectKind());
            DynamicObject projectKind = project.getDynamicObject(getProjectKind());
            QFilter groupFilter = new QFilter("group", "=", 0L);
            if (projectKind != null) {
                groupFilter.or(new QFilter("group", "=", projectKind.getPkValue()));
            }
            QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
            QFilter notDefaultSpecialPlanFilter = new QFilter("id", "!=", MAJORPLANID);

            BasedataEdit majorTypeCtrl = (BasedataEdit) this.getControl("majortype");
            // majortype gets group, enable and the MAJORPLANID exclusion; the entry's specialtype
            // is built from group and enable. As and changes the filter it is called on,
            // majortype's filter is built on the exclusion, which specialtype does not take.
            majorTypeCtrl.setQFilter(notDefaultSpecialPlanFilter.and(groupFilter).and(enableFilter));
            BasedataEdit entrySpecType = (BasedataEdit) this.getControl("specialtype");
            entrySpecType.setQFilter(groupFilter.and(enableFilter));
        }
    }

    /**
     * 项目所属分类字段
     */
    protected String getProjectKind() {
        // Hook for subclasses. It names the project field that holds the category used by the
        // major type filters.
        return "group";
    }

    /**
     * 校验项目下是否拥有专业类型
     */
    protected void checkExistMajortype() {
        // Only warns when the project's category has no enabled major plan type, in group 0 or in
        // the category itself. It does not block the plan. A project without a category is not
        // checked.
        DynamicObject projectPlanObj = (DynamicObject) this.getModel().getValue("masterplan");
        DynamicObject project = projectPlanObj.getDynamicObject("project");
        project = BusinessDataServiceHelper.loadSingle(project.getString("id"), this.getProjectFormId(), this.getProjectKind());
        DynamicObject projectKind = project.getDynamicObject(this.getProjectKind());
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
        // Refuses to add a child under an imported master task that is not a leaf. It also refuses
        // when any later row that is a child of the selected row is imported. Without a selection
        // or rows nothing is checked.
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
        if (relateTask != null && !relateTask.getBoolean("isleaf")) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前节点为非明细节点，无法新增下级任务。", "PmSpecialPlanEditPlugin_81", "pmgt-pmpt-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        for (int i = index + 1; i < taskEntries.size(); i++) {
            // Children are looked for only after the selected row, and each row's pid is read as
            // text without a null check.
            String parentId = taskEntries.get(i).get("pid").toString();
            if (parentId != null && entryId.equals(parentId)) {
                if (taskEntries.get(i).getDynamicObject("relationtask") != null) {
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
        // Copies result and reference documents as new sub-entry rows with new ids and with
        // currentTask as their parent. Attachment rows get new ids but keep the same file
        // reference. An empty source collection leaves the target's collection as it was rather
        // than clearing it.
        DynamicObjectType resultDocEntryDT = MetaDataUtil.getSubEntryDT(this.getAppId(), "specialplan", "taskentity", "taskresultdocentry");
        DynamicObjectType referDocEntryDT = MetaDataUtil.getSubEntryDT(this.getAppId(), "specialplan", "taskentity", "taskreferdocentry");

        ORM orm = ORM.create();

        DynamicObjectCollection taskResultDocEntries = relationTask.getDynamicObjectCollection("taskresultdocentry");
        if (!taskResultDocEntries.isEmpty()) {
            DynamicObjectCollection resultDocEntries = new DynamicObjectCollection();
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
                    for (DynamicObject doc : doces) {
                        DynamicObject newDoc = new DynamicObject(docDT);
                        docDT.getPrimaryKey().setValueFast(newDoc, orm.genLongId(docDT));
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
        // Uses the master plan's sourceplan as the root, or the plan itself when it has none, and
        // loads every plan whose sourceplan is that root. The result is true only when the first
        // published one found is the chosen master plan. No master plan gives false.
        DynamicObject masterplanF7 = (DynamicObject) this.getModel().getValue("masterplan");
        if (masterplanF7 == null) {
            return false;
        }
        DynamicObject sourcePlan = masterplanF7.getDynamicObject("sourceplan");
        if (sourcePlan == null) {
            sourcePlan = masterplanF7;
        }
        QFilter qFilter = new QFilter("sourceplan", "=", sourcePlan.getPkValue());
        DynamicObject[] allPlanBasedOn = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "masterplan"), "planstatus",
                new QFilter[] { qFilter });
        DynamicObject newestMasterPlan = null;
        // Returns true when the published plan that has this root as its sourceplan is the
        // chosen plan.
        if (allPlanBasedOn.length > 0) {
            for (DynamicObject editionPlan : allPlanBasedOn) {
                if (PlanEnum.PUBLISHED.getValue().equals(editionPlan.getString("planstatus"))) {
                    newestMasterPlan = editionPlan;
                    break;
                }
            }
            return newestMasterPlan != null && Objects.equals(newestMasterPlan.getPkValue(), masterplanF7.getPkValue());
        }
        return false;
    }

    /**
     * 校验引入的任务(且任务完成进度不为100%)中是否存在有新版本
     */
    protected Map<String, DynamicObject> checkRelationNewTasks() {
        // 获取到专项计划中引入的任务，任务完成百分比不为100
        Map<String, DynamicObject> relationNewTaskMap = new HashMap<>(16);
        // Lighter version of the entry-based overload, used by updateImportTask. It skips rows
        // whose relationtask cannot be loaded and blank source ids, does not require approved
        // status, and loads only sourcetask, taskseq and the two plan dates. The map goes from old
        // relationtask id to newest version.
        Map<String, String> sourceTaskIdMap = new HashMap<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
        for(DynamicObject entry : entryEntity) {
            if (entry.getDynamicObject("relationtask") == null) {
                continue;
            }
            String relationTaskId = entry.getDynamicObject("relationtask").getPkValue().toString();
            DynamicObject relationTask = BusinessDataServiceHelper.loadSingle(relationTaskId, MetaDataUtil.getDT(this.getAppId(), "task"));
            int percent = entry.getInt("percent");
            if (percent != PERCENT_OK && relationTask != null && !relationTask.getBoolean("islatest")) {
                DynamicObject sourceTask = relationTask.getDynamicObject("sourcetask");
                if (sourceTask != null) {
                    sourceTaskIdMap.put(sourceTask.getPkValue().toString(), relationTask.getPkValue().toString());
                }
            }
        }
        // 校验获取的任务是否有新版本
        QFilter filter = new QFilter("sourcetask", "in", sourceTaskIdMap.keySet().stream().filter(StringUtils::isNotBlank).map(Long::valueOf).collect(Collectors.toList()));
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
        // Adds to taskSet the id of each imported row that has at least one child row. Those rows
        // may then not be chosen as predecessors.
        HashSet<Object> introduceTask = new HashSet<>();
        DynamicObjectCollection allTask = this.getModel().getEntryEntity("taskentity");
        for (DynamicObject task : allTask) {
            if (null != task.get("relationtask")) {
                introduceTask.add(task.getPkValue());
            }
        }
        for (DynamicObject task : allTask) {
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
        // Warns before adding a child under a task that other tasks use as their predecessor. The
        // insert is not cancelled here, and the answer is handled afterwards in confirmCallBack
        // under NEW_TASK_CONFIRM. No selection cancels the insert, and imported rows are not
        // checked.
        TreeEntryGrid grid = (TreeEntryGrid) this.getControl("taskentity");
        int[] selRows = grid.getSelectRows();
        if (null == selRows || selRows.length == 0) {
            args.setCancel(true);
            return;
        }
        DynamicObject currentEntry = this.getModel().getEntryRowEntity("taskentity", selRows[0]);
        if (currentEntry.getDynamicObject("relationtask") != null) {
            return;
        }
        DynamicObjectCollection taskEntrys = this.getModel().getEntryEntity("taskentity");
        Set<String> preTaskId = taskEntrys.stream().filter(task -> task.get("pretask") != null)
            .map(task -> task.getDynamicObject("pretask").getPkValue().toString()).collect(Collectors.toSet());
        if (preTaskId.isEmpty()) {
            return;
        }
        if (preTaskId.contains(currentEntry.getPkValue().toString())) {
            this.getView().showConfirm(
                ResManager.loadKDString("此任务为其他任务的前置任务，若新增子级，将清除后续任务的前置任务关系。是否继续？",
                    "PmSpecialPlanEditPlugin_82", "pmgt-pmpt-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(NEW_TASK_CONFIRM));
        }
    }

    /**
     * 设置时间编辑控件的范围
     */
    protected void setDateEditRange() {
        // Limits the three date pickers to the first and last days of the project calendar for
        // this project and org. Without a project or an org, the limits are left as they were.
        DateEdit planStartTime = (DateEdit) this.getControl("planstarttime");
        DateEdit planEndTime = (DateEdit) this.getControl("planendtime");
        DateEdit aimFinishTime = (DateEdit) this.getControl("aimfinishtime");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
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
