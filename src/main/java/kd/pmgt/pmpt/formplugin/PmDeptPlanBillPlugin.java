/*
 * Drives the department plan bill form, whose core is the "taskentity" tree of tasks. On bind it
 * handles opening a copy as a new version, builds the bill name, counts tree levels for the level
 * labels, pulls in newer versions of imported tasks and locks rows that must not be edited.
 * Changing org, planning cycle or time range recomputes STARTTIME and ENDTIME, rejects overlapping
 * plans, and after a confirm clears the entries and re-imports month or week tasks. Date, duration
 * and aim edits on a row go through the org or project work calendar and push the earliest or
 * latest child dates up into the parent row. Operations are checked in beforeDoOperation and
 * finished in afterDoOperation, confirmCallBack and closedCallBack, and page-cache keys such as
 * isInit, isPropertyChanged, parentIndex and brotherIndex carry state between these events.
 */
package kd.pmgt.pmpt.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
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
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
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
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.utils.task.DealWithEntryDataUtils;
import kd.pccs.placs.business.utils.task.DeptTaskUtil;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.business.utils.task.PlanTaskImpAndExpUtil;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.business.utils.task.TreeEntryUtils;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.TaskTypeEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.helper.TreeEntryGridHelper;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.business.helper.SerializeHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.PlanEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.enums.PlanningCycleEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;
import kd.pmgt.pmpt.formplugin.planexec.PmDeptPlanTaskImpAndExpUtil;
import pmgt.pmpt.business.PmPlanAchieveHelper;

/**
 * Form plugin for the department plan bill. It limits person and organisation selectors to the
 * user's organisation range, handles level-label expansion of the task tree, and fills the
 * main-duty and assisting tabs from the task entry.
 *
 * <p>部门计划表单插件</p>
 *
 * Form plugin for the department plan bill. It builds task rows from imported tasks and looks up
 * newer task versions and work calendars.
 *
 * 部门计划编制单据
 *
 * Department plan bill form plugin: entry-row enabling and visibility rules for task results and
 * references, F7 filtering of task types, and propagation of start, end and aim times between
 * parent and child task rows.
 */
public class PmDeptPlanBillPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {

    /**
     * Shared logger for the attachment copy in copyAttachments, which logs encoding, size and
     * stream-close failures and then carries on with the next step.
     */
    private static final Log logger = LogFactory.getLog(PmDeptPlanBillPlugin.class);
    private static final String TREEENTRY_PID = "pid";
    private static final String BOS_ATTACHMENT = "bos_attachment";
    private static final String ATTACHMENTPANEL = "attachmentpanel";
    private static final String FORM_ID = "formId";
    private static final String XIEBANTABPAGEAP = "xiebantabpageap";
    private static final String ID_PLANTYPE_PLANTYPENAME = "id,plantype,plantypename";
    private static final String TOTALTABPAGEAP = "totaltabpageap";
    private static final String VERSION = "version";
    private static final String IMPORTPROJECTTASK = "importprojecttask";
    private static final String SWITCH_PLANNINGCYCLE = "switchPlanningcycle";
    private static final String BROTHER_INDEX = "brotherIndex";
    private static final String PARENT_INDEX = "parentIndex";
    private static final String SWITCH_ORG = "switchOrg";
    private static final String SWITCH_TIMERANGE = "switchTimerange";
    private static final String ZHUZETABPAGEAP = "zhuzetabpageap";
    private static final String UPDATEENTRY = "updateentry";
    private static final String PARENTID = "parentBillId";
    private static final String INVOKEOPER = "invokeOper";
    /**
     * Page-cache key for a one-shot flag. justOnePlan sets it to true just before it writes an old
     * value back, and propertyChanged returns early on the next change event and resets it to
     * false.
     */
    private static final String ISPROPERTYCHANGED = "isPropertyChanged";
    /**
     * Field-key prefix for the main-duty tab entry; setTaskTabByEntry joins it to a task field
     * name, so "tasknametx" becomes "matasknametx" on entryentity1.
     */
    private static final String MAIN = "ma";
    /**
     * Field-key prefix for the assisting tab entry; with it "tasknametx" becomes "asstasknametx"
     * on entryentity2.
     */
    private static final String ASS = "ass";
    /**
     * Count of level labels per tab. Labels are keyed level_1 up to level_(MAX_LEVEL*TAB_SIZE),
     * and getOriginLevel folds a larger label number back into 1..MAX_LEVEL before the tree is
     * expanded.
     */
    private static final int MAX_LEVEL = 6;
    /**
     * Number of label groups. With 1 there is a single run of labels, so levelLableAddListener and
     * hideLevelNum touch level_1 to level_6 only.
     */
    private static final int TAB_SIZE = 1;
    /**
     * Substring that click looks for in a control key to tell a level label from other clickable
     * controls.
     */
    private static final String LEVEL = "level";
    /**
     * Maps a task id to its tree level. It is filled from the page cache on each level-label
     * click.
     * Task id to tree level, rebuilt by hideLevelNum.
     */
    protected Map<String, Integer> taskLevelMap = new HashMap<>();
    protected static final String OPERATION_PMINSERTTASKENTRY = "pminserttaskentry";
    /**
     * Task-number field key, also used as the suffix in setTaskTabByEntry so the tab entries get
     * "matasknumber" and "asstasknumber".
     */
    protected static final String Taskentity_tasknumber = "tasknumber";

    @Override
    public String getAppId() {
        // App id used everywhere as the prefix for entity ids, for example in getProCalendar,
        // which loads from getAppId() plus "_projworkcalendarset", and in importProjectTask, which
        // opens getAppId() plus "_taskimportf7".
        return "pmpt";
    }
    //region 交互事件
    @Override
    public void registerListener(EventObject e) {
        //注册单据监听
        super.registerListener(e);
        //签发人
        BasedataEdit assigner = this.getControl("assigner");
        // Every person and organization picker registered here ends up in beforeF7Select, which
        // picks the filter by the field name of the picker.
        assigner.addBeforeF7SelectListener(this);
        //责任人
        BasedataEdit resPersonTx = this.getControl("respersontx");
        resPersonTx.addBeforeF7SelectListener(this);
        //责任部门
        BasedataEdit resDepTx = this.getControl("resdepttx");
        resDepTx.addBeforeF7SelectListener(this);
        //协办部门
        BasedataEdit multiCooperationDept = this.getControl("multicooperationdept");
        multiCooperationDept.addBeforeF7SelectListener(this);
        //组织
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        //tab标签
        Tab tab = this.getControl("tabap");
        // Tab switches go to tabSelected, which rebuilds the main-duty or assisting entry from
        // taskentity each time its tab is opened.
        tab.addTabSelectListener(this);
        //协办人
        MulBasedataEdit cooperationPerson = this.getControl("multicooperationperson");
        cooperationPerson.addBeforeF7SelectListener(this);
        EntryGrid taskEntryGrid = this.getControl("taskentity");
        // Row clicks drive entryRowClick, which updates the advanced result and reference panels
        // for the clicked task. Hyperlink clicks drive hyperLinkClick for the "meetassigncount"
        // column.
        taskEntryGrid.addRowClickListener(this);
        taskEntryGrid.addHyperClickListener(this);
        //任务类型
        BasedataEdit tasktype = this.getControl("tasktype");
        tasktype.addBeforeF7SelectListener(this);
        //层级点击
        levelLableAddListener(MAX_LEVEL, TAB_SIZE);
        //任务成果明细
        EntryGrid entryGrid = this.getControl("taskresultdocentry");
        // Hyperlinks in the result-document entry reach hyperLinkClick as field "templatefile" and
        // start the template download.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 获取行号
        int row = event.getRow();
        // 获取字段
        String propName = event.getProperty().getName();
        // The header org is read once here and handed to the row handlers for the responsible
        // person and the responsible department, which limit choices to that org's subtree.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        // Person pickers first get the org-range filter from setPersonFilter, then a row-specific
        // rule. The row handlers write through setFilter, while the range rules are appended to
        // the QFilters list, so they use different slots of the list filter parameter.
        switch (propName) {
            case "assigner":
                //签发人
                // 获取过滤参数
                setPersonFilter(param);
                break;
            case "respersontx"://责任人
                setPersonFilter(param);
                beforeRespersontxSelected(event, row, org);
                break;
            case "multicooperationperson"://协办人
                setPersonFilter(param);
                beforeCooperontxSelected(event, row);
                break;
            case "resdepttx"://责任部门
                // For the responsible department the row rule is set before setOrgFilter adds the
                // org-range filter. For the collaborating department the range filter is added
                // first. Neither order overwrites the other, because they write to different
                // slots.
                beforeResdepttxSelected(event, row, org);
                setOrgFilter(param);
                break;
            case "multicooperationdept"://协办部门
                setOrgFilter(param);
                beforeCoodepttxSelected(event, row);
                break;
            case "tasktype":
                beforeTaskTypeSelected(event, row);
                break;
        }
    }

    /**
     * 过滤组织单位范围
     */
    private static void setOrgFilter(ListShowParameter param) {
        // Narrows an organization picker to the parents of the org units the current user may
        // reach. The chain is: user org ranges, then the separation pattern of the current org,
        // then all sub units under that pattern, then their parent orgs.
        long userId = RequestContext.get().getCurrUserId();
        List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(userId);
        String pattern = ProjectPermissionHelper.getPatternIdByParam(RequestContext.get().getOrgId(), "orgseparate");
        List<Long> allSubOrgUnits = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(pattern, userOrgRanges, "01");
        // When no sub units are found the picker gets no extra filter and shows its normal list.
        if (allSubOrgUnits.size() > 0) {
            List<Long> parentByOrgIds = OrgTreeUtils.getParentByOrgIds(allSubOrgUnits, "01");
            // Adds "id in" the resolved parent org ids to the list filters already present instead
            // of replacing them.
            param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", parentByOrgIds));
            param.setF7ClickByFilter(true);
        }
    }

    /**
     * 过滤人员范围
     */
    private static void setPersonFilter(ListShowParameter param) {
        //第三种方式
        param.setF7Style(3);
        // The list is changed in place, so the filter added below joins whatever filters the
        // picker already holds.
        List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
        long currUserId = RequestContext.get().getCurrUserId();
        List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(currUserId);
        // An empty org range adds no filter. Otherwise a person matches when any row of their
        // department entry ("entryentity.dpt.id") lies in one of the user's ranges.
        if (userOrgRanges.size() > 0) {
            qFilterList.add(new QFilter("entryentity.dpt.id", "in", userOrgRanges));
        }
    }

    //endregion

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // For a new bill the modifier and modify time start equal to creator and create time.
        // beforeBindData also calls modifyPerson when a copy is opened as a new version.
        modifyPerson();
    }

    protected void modifyPerson() {
        // Each pair is copied only when the source value is set, so a missing creator or create
        // time leaves the target field as it was.
        if (null != this.getModel().getValue("creator")) {
            this.getModel().setValue("modifier", this.getModel().getValue("creator"));
        }
        if (null != this.getModel().getValue("createtime")) {
            this.getModel().setValue("modifytime", this.getModel().getValue("createtime"));
        }
    }

    //超链接点击
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // The meet-assign count link opens the task's report view in read-only mode on a new main
        // tab, with its "meetresolution" tab active.
        if (StringUtils.equalsIgnoreCase(fieldName, "meetassigncount")) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
            DynamicObject task = entryEntity.get(rowIndex);
            // A row that has not been saved has no record in the report-view entity, so a tip is
            // shown instead of opening an empty form.
            boolean exists = QueryServiceHelper.exists(MetaDataUtil.getEntityId(getAppId(), "reporttaskview"), task.getPkValue());
            if (!exists) {
                this.getView().showTipNotification(ResManager.loadKDString("任务尚未保存。", "PmDeptPlanBillPlugin_77", "pmgt-pmpt-formplugin", new Object[0]));
                return;
            }
            Object taskId = this.getModel().getEntryRowEntity("taskentity", rowIndex).getPkValue();
            HashMap<String, Object> map = new HashMap<>();
            map.put(FORM_ID, MetaDataUtil.getEntityId(getAppId(), "reporttaskview"));
            map.put("pkId", taskId.toString());
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.setAppId(getAppId());
            parameter.setStatus(OperationStatus.VIEW);
            // setCustomParam "activedTab" is read by the opened form to choose the tab it opens
            // on.
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("activedTab", "meetresolution");
            this.getView().showForm(parameter);
        } else if ("templatefile".equals(fieldName)) {
            //下载成果模板文件
            PmPlanAchieveHelper.downLoadTemplateFile(this.getView(), "taskresultdocentry", "attachtype");
        }
    }

    //层级标签添加点击监听
    protected void levelLableAddListener(int maxLevel, int tabSize) {
        // Registers click listeners on labels level_1 through level_(maxLevel*tabSize). With the
        // constants 6 and 1 that is level_1..level_6, and each of these labels must exist on the
        // form.
        for (int i = 1; i <= maxLevel * tabSize; i++) {
            Label level = this.getControl("level_" + i);
            level.addClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        String treeEntityKey = "";
        // Any control whose key contains "level" is treated as a level label of the form level_N.
        // The number after the underscore is the level clicked.
        if (key.contains(LEVEL)) {
            int level = Integer.parseInt(key.split("_")[1]);
            // Only levels 1 to MAX_LEVEL map to the task tree. Any other value leaves
            // treeEntityKey empty.
            if (level <= MAX_LEVEL && level > 0) {
                treeEntityKey = "taskentity";
            }
            TreeEntryGrid treeEntryGrid = this.getView().getControl(treeEntityKey);
            //从页面缓存中读取任务层级
            Map<String, String> all = this.getPageCache().getAll();
            all.entrySet().stream().filter(entry -> entry.getKey().endsWith("@taskId")).forEach(entry -> {
                taskLevelMap.put(entry.getKey().substring(0, entry.getKey().indexOf("@taskId")), Integer.valueOf(entry.getValue()));
            });
            // Label numbers above MAX_LEVEL are folded back. For example, label 8 gives level 2.
            level = getOriginLevel(level);
            // expandNodes opens the tree down to the chosen level, using taskLevelMap to look up
            // the level of each row id.
            TreeEntryGridHelper.expandNodes(treeEntryGrid, "id", level, taskLevelMap);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Both tab views compare tasks with the header org, so without an org the tab content is
        // left unchanged and a message is shown.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (null == org) {
            this.getView().showMessage(ResManager.loadKDStringExt("请选择所属组织。", "PmDeptPlanBillPlugin_0", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }
        String key = tabSelectEvent.getTabKey();
        // Only the main-duty and assisting tabs are rebuilt here. The total tab shows taskentity
        // directly, and modifyTabName keeps its title.
        if (StringUtils.equals(key, ZHUZETABPAGEAP)) {
            mainDutyTabSelected(org);
        } else if (StringUtils.equals(key, XIEBANTABPAGEAP)) {
            assistantTaskTabSelected(org);
        }
    }

    //协办页签
    protected void assistantTaskTabSelected(DynamicObject org) {
        // The assisting entry is cleared and rebuilt on every selection, so it always reflects the
        // current taskentity and never keeps rows from an earlier build.
        this.getModel().deleteEntryData("entryentity2");
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        for (DynamicObject taskEntry : entries) {
            DynamicObjectCollection coopDepts = taskEntry.getDynamicObjectCollection("multicooperationdept");
            List<Long> coopDeptIds = new ArrayList<>();
            // Collects the ids of the collaborating departments of the row from the multi-select
            // field's "fbasedataid_id" column.
            coopDepts.forEach(o -> coopDeptIds.add(Long.valueOf(o.getLong("fbasedataid_id"))));
            // A task goes to the assisting tab when the header org is one of its collaborating
            // departments.
            if (coopDepts.size() > 0 && coopDeptIds.contains(org.getPkValue())) {
                int rowIndex = this.getModel().createNewEntryRow("entryentity2");
                // The row is filled with the "ass" prefix, so field keys such as "asstasknametx"
                // and "asstasktimepctx" are used.
                setTaskTabByEntry(taskEntry, rowIndex, ASS);
                // Colours the deviation cell of the new row using the variant that takes a cell
                // name: positive is red and negative is green.
                updateTimeDeviationColor("asstasktimepctx", "entryentity2", rowIndex);
            }
        }
        // The tab title shows the number of rows just built.
        modifyTabName(XIEBANTABPAGEAP, "entryentity2");
    }

    //主责页签
    protected void mainDutyTabSelected(DynamicObject org) {
        // The main-duty entry is cleared and rebuilt each time its tab is selected.
        this.getModel().deleteEntryData("entryentity1");
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        for (DynamicObject taskEntry : entries) {
            DynamicObject resDept = taskEntry.getDynamicObject("resdepttx");
            // A task goes to the main-duty tab when its responsible department is the header org.
            // The keys are compared as strings ignoring case, so ids of different numeric types
            // still match.
            if (resDept != null && org.getPkValue().toString().equalsIgnoreCase(resDept.getPkValue().toString())) {
                int rowIndex = this.getModel().createNewEntryRow("entryentity1");
                setTaskTabByEntry(taskEntry, rowIndex, MAIN);
                updateTimeDeviationColor("matasktimepctx", "entryentity1", rowIndex);
            }
        }
        modifyTabName(ZHUZETABPAGEAP, "entryentity1");
    }

    //任务责任部门页签
    protected void setTaskTabByEntry(DynamicObject taskEntry, int rowIndex, String prefix) {
        // The task source is written into the prefixed "belongplantype" field of the tab row.
        // Reference fields are copied by primary key, and only when set, so an empty reference
        // leaves the tab cell blank.
        if (taskEntry.getDynamicObject("tasksource") != null) {
            this.getModel().setValue(prefix + "belongplantype", taskEntry.getDynamicObject("tasksource").getPkValue(), rowIndex);
        }
        if (taskEntry.getDynamicObject("taskprojecttx") != null) {
            this.getModel().setValue(prefix + "taskprojecttx", taskEntry.getDynamicObject("taskprojecttx").getPkValue(), rowIndex);
        }
        if (taskEntry.getDynamicObject("taskcontrolleveltx") != null) {
            this.getModel().setValue(prefix + "taskcontrolleveltx", taskEntry.getDynamicObject("taskcontrolleveltx").getPkValue(), rowIndex);
        }
        if (taskEntry.getDynamicObject("respersontx") != null) {
            this.getModel().setValue(prefix + "respersontx", taskEntry.getDynamicObject("respersontx").getPkValue(), rowIndex);
        }
        if (taskEntry.getDynamicObject("resdepttx") != null) {
            this.getModel().setValue(prefix + "resdepttx", taskEntry.getDynamicObject("resdepttx").getPkValue(), rowIndex);
        }
        // The two multi-select fields are copied as whole collections, and only when they have at
        // least one entry.
        DynamicObjectCollection cooPerson = taskEntry.getDynamicObjectCollection("multicooperationperson");
        if (cooPerson != null && cooPerson.size() > 0) {
            this.getModel().setValue(prefix + "multicooperationperson", cooPerson, rowIndex);
        }
        DynamicObjectCollection cooDept = taskEntry.getDynamicObjectCollection("multicooperationdept");
        if (cooDept != null && cooDept.size() > 0) {
            this.getModel().setValue(prefix + "multicooperationdept", cooDept, rowIndex);
        }
        //编号
        this.getModel().setValue(prefix + Taskentity_tasknumber, taskEntry.get(Taskentity_tasknumber), rowIndex);
        //任务名称
        this.getModel().setValue(prefix + "tasknametx", taskEntry.get("tasknametx"), rowIndex);
        //开始时间
        this.getModel().setValue(prefix + "taskstarttimetx", taskEntry.get("taskstarttimetx"), rowIndex);
        //结束时间
        this.getModel().setValue(prefix + "taskendtimetx", taskEntry.get("taskendtimetx"), rowIndex);
        //目标
        this.getModel().setValue(prefix + "taskmubiaotx", taskEntry.get("taskmubiaotx"), rowIndex);
        //时间偏离度
        this.getModel().setValue(prefix + "tasktimepctx", taskEntry.get("tasktimepctx"), rowIndex);
        // The plain fields just above (number, name, dates, aim, deviation and the field written
        // here) are copied even when null, so a tab row mirrors empty task values too.
        this.getModel().setValue(prefix + "taskjdgqtx", taskEntry.get("taskjdgqtx"), rowIndex);
    }

    //修改标签页名称
    protected void modifyTabName(String tabName, String entryName) {
        // Builds the title from the row count of the entry given. For zero rows the title is bare;
        // for n rows the count is added in brackets, so 3 main-duty rows show the main-duty title
        // followed by "[3]".
        int rowCount = this.getModel().getEntryRowCount(entryName);
        TabPage tabPage = this.getView().getControl(tabName);
        // Only the three known tab keys are handled. Any other tab name leaves the title
        // unchanged.
        if (StringUtils.equalsIgnoreCase(tabName, ZHUZETABPAGEAP)) {
            if (rowCount == 0) {
                LocaleString text = new LocaleString(ResManager.loadKDString("主责", "PmDeptPlanBillPlugin_1", "pmgt-pmpt-formplugin", new Object[0]));
                tabPage.setText(text);
            } else {
                LocaleString text = new LocaleString(String.format(ResManager.loadKDString("主责[%s]", "PmDeptPlanBillPlugin_2", "pmgt-pmpt-formplugin", new Object[0]), rowCount));
                tabPage.setText(text);
            }
        } else if (StringUtils.equalsIgnoreCase(tabName, XIEBANTABPAGEAP)) {
            if (rowCount == 0) {
                LocaleString text = new LocaleString(ResManager.loadKDString("协办", "PmDeptPlanBillPlugin_3", "pmgt-pmpt-formplugin", new Object[0]));
                tabPage.setText(text);
            } else {
                LocaleString text = new LocaleString(String.format(ResManager.loadKDString("协办[%s]", "PmDeptPlanBillPlugin_4", "pmgt-pmpt-formplugin", new Object[0]), rowCount));
                tabPage.setText(text);
            }
        } else if (StringUtils.equalsIgnoreCase(tabName, TOTALTABPAGEAP)) {
            if (rowCount == 0) {
                LocaleString text = new LocaleString(ResManager.loadKDString("全部", "PmDeptPlanBillPlugin_5", "pmgt-pmpt-formplugin", new Object[0]));
                tabPage.setText(text);
            } else {
                LocaleString text = new LocaleString(String.format(ResManager.loadKDString("全部[%s]", "PmDeptPlanBillPlugin_6", "pmgt-pmpt-formplugin", new Object[0]), rowCount));
                tabPage.setText(text);
            }
        }
    }

    /**
     * treeEntry更新颜色
     */
    protected void updateTimeDeviationColor(int rowIndex) {
        //时间偏离度着色
        BigDecimal comTimeDeviation = (BigDecimal) this.getModel().getValue("tasktimepctx", rowIndex);
        // Colours the tasktimepctx cell of one taskentity row. A positive deviation is green and a
        // negative one red, and zero adds a style with no fore colour.
        List<CellStyle> list = new ArrayList<>(10);
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(rowIndex);
        //绑定字段
        cellStyle.setFieldKey("tasktimepctx");
        //大于0字体为绿色，颜色#00DD2C
        if (comTimeDeviation.compareTo(BigDecimal.ZERO) > 0) {
            cellStyle.setForeColor("#00DD2C");
        } else if (comTimeDeviation.compareTo(BigDecimal.ZERO) < 0) {
            //小于0字体为红色，颜色#FF0000
            cellStyle.setForeColor("#FF0000");
        }
        list.add(cellStyle);
        TreeEntryGrid treeEntryGrid = this.getView().getControl("taskentity");
        // The style list holds only this row's cell, so the other rows keep the styles they
        // already have.
        treeEntryGrid.setCellStyle(list);
    }

    /**
     * Variant for the main-duty and assisting entries. The colours are the reverse of the tree
     * variant above: positive is red and negative green. Zero gets no fore colour.
     */
    protected void updateTimeDeviationColor(String cellName, String entryName, int rowIndex) {
        //时间偏离度着色
        BigDecimal comTimeDeviation = (BigDecimal) this.getModel().getValue(cellName, rowIndex);
        List<CellStyle> list = new ArrayList<>(10);
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(rowIndex);
        //绑定字段
        cellStyle.setFieldKey(cellName);
        //大于0字体为红色，颜色#FF0000
        if (comTimeDeviation.compareTo(BigDecimal.ZERO) > 0) {
            cellStyle.setForeColor("#FF0000");
        } else if (comTimeDeviation.compareTo(BigDecimal.ZERO) < 0) {
            //小于0字体为绿色，颜色#00DD2C
            cellStyle.setForeColor("#00DD2C");
        }
        list.add(cellStyle);
        EntryGrid entryGrid = this.getView().getControl(entryName);
        entryGrid.setCellStyle(list);
    }



	/**
	 * Builds the collaborating-department picker from the row's collaborating persons. Without
	 * collaborators no filter is set and the default list applies.
	 */
	protected void beforeCoodepttxSelected(BeforeF7SelectEvent args, int row) {
		DynamicObjectCollection taskCooperson = (DynamicObjectCollection) getModel().getValue("multicooperationperson",
				row);
		// The plan type on the row is reloaded by its primary key as a "majortype" entity, so that
		// its "plantype" value can be read.
		DynamicObject plantype = (DynamicObject) this.getModel().getValue("belongplantype", row);
		if (null != plantype) {
			plantype = BusinessDataServiceHelper.loadSingle(plantype.getPkValue(),
					MetaDataUtil.getEntityId(getAppId(), "majortype"));
		}
		// Dept, private and dept-split plan types widen the choice to departments under the ones
		// each collaborator is in charge of. Other plan types use only the collaborators' own
		// departments.
		if (null != plantype
				&& (StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTPLAN.getValue())
						|| StringUtils.equalsIgnoreCase(plantype.getString("plantype"),
								PlanTypeEnum.PRIVATEPLAN.getValue())
						|| StringUtils.equalsIgnoreCase(plantype.getString("plantype"),
								PlanTypeEnum.DEPTFENJIEPLAN.getValue()))) {
			if (taskCooperson != null && taskCooperson.size() > 0) {
				List<Long> allDeptIds = new ArrayList<>();
				for (DynamicObject taskCoper : taskCooperson) {
					String userId = taskCoper.get("fbasedataid_id").toString();
					// For each collaborator, the departments returned with the true flag are
					// expanded to all subordinate org units. Those units are then merged with the
					// departments returned with the false flag.
					List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
					List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(
							OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);
					List<Long> deptIds = UserServiceHelper.getUserDepartment(Long.parseLong(userId), false);
					// removeAll followed by addAll merges the two lists without repeating shared
					// ids. For example, a false-flag list [A, B] and subordinates [B, C] give [A,
					// B, C].
					deptIds.removeAll(subordinateOrgs);
					deptIds.addAll(subordinateOrgs);
					// Ids from different collaborators are appended one after another, so the same
					// department may appear more than once in the "in" list.
					allDeptIds.addAll(deptIds);
				}
				QFilter orgFilter = new QFilter("id", "in", allDeptIds);
				ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
				// setFilter replaces any earlier row filter. The org-range filter from
				// setOrgFilter stays in the separate QFilters list.
				showParameter.getListFilterParameter().setFilter(orgFilter);
			}
		} else {
			// For other plan types the filter is the union of the departments of all
			// collaborators, read with the false flag.
			if (taskCooperson != null && taskCooperson.size() > 0) {
				List<Long> deptIds = new ArrayList<>();
				// 所有协作人员所在部门集合
				taskCooperson.stream()
						.forEach(o -> deptIds
								.addAll(UserServiceHelper.getUserDepartment(o.getLong("fbasedataid_id"), false)));
				QFilter orgFilter = new QFilter("id", "in", deptIds);
				ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(orgFilter);
			}
		}

	}

	/**
	 * Builds the collaborating-person picker. The responsible person of the row is always excluded
	 * when one is set; with collaborating departments the choice is also limited to their users.
	 */
	protected void beforeCooperontxSelected(BeforeF7SelectEvent args, int row) {
		DynamicObjectCollection taskCoodept = (DynamicObjectCollection) getModel().getValue("multicooperationdept", row);
		DynamicObject responsiblePerson = (DynamicObject) this.getModel().getValue("respersontx", row);
		// Stays null when the row has no responsible person, and is then passed on as the filter
		// or as the argument to and.
		QFilter notSamePeopleFilter = null;
		if (responsiblePerson != null) {
			notSamePeopleFilter = new QFilter("id", "!=", responsiblePerson.getPkValue());
		}
		if (taskCoodept != null && taskCoodept.size() > 0) {
			List<Long> taskCoodeptIds = new ArrayList<>();
			// 所有协作部门的id集合
			taskCoodept.stream().forEach(o -> taskCoodeptIds.add(o.getLong("fbasedataid_id")));
			// 所有协作部门的员工id集合
			List<Long> userIds = UserServiceHelper.getAllUsersOfOrg(taskCoodeptIds);
			// userIds holds every user of the collaborating departments, fetched in one call for
			// all of them.
			QFilter userFilter = new QFilter("id", "in", userIds);
			ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
			// With collaborating departments, a candidate must be one of their users and must not
			// be the responsible person.
			showParameter.getListFilterParameter().setFilter(userFilter.and(notSamePeopleFilter));
		} else {
			ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
			// Without collaborating departments, only the exclusion of the responsible person is
			// applied.
			showParameter.getListFilterParameter().setFilter(notSamePeopleFilter);
		}
	}

	/**
	 * Builds the single-select responsible-department picker for a row. For dept, private and
	 * dept-split plan types the choice is bounded by the header org's subtree.
	 */
	protected void beforeResdepttxSelected(BeforeF7SelectEvent args, int row, DynamicObject org) {
		DynamicObject taskResperson = (DynamicObject) this.getModel().getValue("respersontx", row);
		DynamicObject plantype = (DynamicObject) this.getModel().getValue("belongplantype", row);
		if (null != plantype) {
			plantype = BusinessDataServiceHelper.loadSingle(plantype.getPkValue(),
					MetaDataUtil.getEntityId(getAppId(), "majortype"));
		}
		if (null != plantype
				&& (StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTPLAN.getValue())
						|| StringUtils.equalsIgnoreCase(plantype.getString("plantype"),
								PlanTypeEnum.PRIVATEPLAN.getValue())
						|| StringUtils.equalsIgnoreCase(plantype.getString("plantype"),
								PlanTypeEnum.DEPTFENJIEPLAN.getValue()))) {
			// For these plan types no filter is set while the header org is empty.
			if (null != org) {
				Long orgId = Long.valueOf(org.getPkValue().toString());
				List<Long> orgIds = new ArrayList<>(10);
				orgIds.add(orgId);
				// orgIdList is the header org together with all its subordinate org units.
				List<Long> orgIdList = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
						orgIds, true);

				// The person who decides the rule is the current user, or the row's responsible
				// person when one is set.
				String userId = RequestContext.get().getUserId();
				if (taskResperson != null) {
					userId = taskResperson.getPkValue().toString();
				}
				// The departments returned with the true flag, expanded to all their subordinates,
				// decide whether the person may pick from the whole subtree.
				List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
				List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(
						OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);

				QFilter orgFilter = null;
				// If that expanded set contains the header org, any org under it may be picked.
				// Otherwise only the person's own departments that also lie under the header org
				// may be picked.
				if (null != subordinateOrgs && subordinateOrgs.contains(orgId)) {
					orgFilter = new QFilter("id", "in", orgIdList);
				} else {
					List<Long> allDeptList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), false);
					// retainAll keeps the intersection. For example, own departments [D1, D9] and
					// subtree [ORG, D1, D2] leave [D1].
					allDeptList.retainAll(orgIdList);
					orgFilter = new QFilter("id", "in", allDeptList);
				}

				ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(orgFilter);
				// A task has one responsible department, so multi-select is switched off in every
				// branch that sets a filter.
				showParameter.setMultiSelect(false);
			}
		} else {
			// For other plan types the list is the responsible person's departments. Without a
			// responsible person no filter is set.
			if (taskResperson != null) {
				// 任务负责人的部门
				List<Long> deptIds = UserServiceHelper
						.getUserDepartment(Long.parseLong(taskResperson.getPkValue().toString()), false);
				QFilter orgFilter = new QFilter("id", "in", deptIds);
				ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(orgFilter);
				showParameter.setMultiSelect(false);
			}
		}
	}

	/**
	 * Builds the single-select responsible-person picker. The row's collaborators are always
	 * excluded, and the allowed users depend on plan type and department.
	 */
	protected void beforeRespersontxSelected(BeforeF7SelectEvent args, int row, DynamicObject org) {
		DynamicObject taskDept = (DynamicObject) this.getModel().getValue("resdepttx", row);
		DynamicObjectCollection cooperationPresons = (DynamicObjectCollection) getModel()
				.getValue("multicooperationperson", row);
		QFilter notSameCooperationPresonFilter = null;
		if (cooperationPresons != null && cooperationPresons.size() > 0) {
			List<Long> coperIds = new ArrayList<>();
			// 所有协作人员集合
			cooperationPresons.stream().forEach(o -> coperIds.add(o.getLong("fbasedataid_id")));
			// "not in" the collaborator ids keeps one person from being both the responsible
			// person and a collaborator.
			notSameCooperationPresonFilter = new QFilter("id", "not in", coperIds);
		}

		DynamicObject plantype = (DynamicObject) this.getModel().getValue("belongplantype", row);
		// The plan type is reloaded as "majortype" unless its number equals the assign-task value.
		// In that case the loaded row object is used as it stands.
		if (null != plantype && !plantype.get("number").equals(TaskTypeEnum.ASSIGNTASK.getValue())) {
			plantype = BusinessDataServiceHelper.loadSingle(plantype.getPkValue(),
					MetaDataUtil.getEntityId(getAppId(), "majortype"));
		}

		if (null != plantype &&
				(StringUtils.equalsIgnoreCase(plantype.getString("plantype"),
								PlanTypeEnum.DEPTPLAN.getValue())
								|| StringUtils.equalsIgnoreCase(plantype.getString("plantype"),
								PlanTypeEnum.PRIVATEPLAN.getValue())
						|| StringUtils.equalsIgnoreCase(plantype.getString("plantype"),
								PlanTypeEnum.DEPTFENJIEPLAN.getValue()))) {
			if (null != org) {
				// The org is the header org, replaced by the row's responsible department when
				// that is set.
				Long orgId = Long.valueOf(org.getPkValue().toString());
				if (null != taskDept) {
					orgId = Long.valueOf(taskDept.getPkValue().toString());
				}

				List<Long> orgIds = new ArrayList<>(10);
				orgIds.add(orgId);
				// The rule depends on the current user, not on the row, so it can differ between
				// users who open the same bill.
				String userId = RequestContext.get().getUserId();
				List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
				List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(
						OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);
				List<Long> userIds = null;
				// When the current user's expanded charged departments include the org, the users
				// of the org are fetched with the true flag; otherwise with the false flag.
				if (null != subordinateOrgs && subordinateOrgs.contains(orgId)) {
					userIds = UserServiceHelper.getAllUsersOfOrg(orgIds, true);
				} else {
					userIds = UserServiceHelper.getAllUsersOfOrg(orgIds, false);
				}
				QFilter userFilter = new QFilter("id", "in", userIds);
				ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
				// userFilter.and is given the collaborator exclusion, which is null when the row
				// has no collaborators.
				showParameter.getListFilterParameter().setFilter(userFilter.and(notSameCooperationPresonFilter));
				showParameter.setMultiSelect(false);
			}
		} else {
			// For other plan types the users of the row's department are offered. Without a
			// department only the collaborator exclusion applies.
			if (taskDept != null) {
				List<Long> userIds = UserServiceHelper.getAllUsersOfOrg(Long.parseLong(taskDept.getPkValue().toString()));
				QFilter userFilter = new QFilter("id", "in", userIds);
				ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(userFilter.and(notSameCooperationPresonFilter));
				showParameter.setMultiSelect(false);
			} else {
				ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(notSameCooperationPresonFilter);
				showParameter.setMultiSelect(false);
			}
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// afterBindData writes isInit as "true" at its end, so on later binds of the same page the
		// setup below is not run again.
		String isInit = getPageCache().get("isInit");
		if (StringUtils.equals(isInit, "true")) {
			return;
		}
		// invokeOper "copy" together with parentBillId marks this bill as a new version of the
		// parent bill.
		String key = (String) this.getView().getFormShowParameter().getCustomParam("invokeOper");

		Object parentbill = this.getView().getFormShowParameter().getCustomParam("parentBillId");
		if (null != key && key.equalsIgnoreCase("copy") && null != parentbill) {
			BigDecimal version = (BigDecimal) this.getModel().getValue("version");
			// The version goes up by one. For example, copying version 2 gives version 3.
			BigDecimal newVersion = version.add(new BigDecimal(1));
			this.getModel().setValue("version", newVersion);
			// Importing department tasks is hidden for a new version, which takes its tasks from
			// the parent bill.
			this.getView().setVisible(Boolean.FALSE, new String[] { "importdepttask" });
			// 对于前一版变更计划赋值
			String billId = String.valueOf(parentbill);
			// A blank parent id is stored as 0 in prechangeplan rather than failing in parseLong.
			this.getModel().setValue("prechangeplan",
					StringUtils.isNotBlank(billId) ? Long.parseLong(billId) : Long.valueOf(0L));

			int intnewVersion = newVersion.intValue();
			// For the second version the parent bill is the source plan. Later versions take over
			// the parent's sourceplan, so every version points at the first one. For example,
			// copying version 2 with source X into version 3 sets sourceplan X.
			if (intnewVersion == 2) {
				this.getModel().setValue("sourceplan", String.valueOf(parentbill));
			} else {
				// Only id and sourceplan are loaded. If the parent bill is not found, sourceplan
				// is left as it is.
				DynamicObject parentBill = BusinessDataServiceHelper.loadSingle(parentbill,
						MetaDataUtil.getEntityId(getAppId(), "deptplan"), "id, sourceplan");
				if (null != parentBill)
					this.getModel().setValue("sourceplan", parentBill.getString("sourceplan"));
			}
			modifyPerson();
			// The fields that define the plan period cannot change across versions, so they are
			// disabled on the copy.
			this.getView().setEnable(Boolean.FALSE,
					new String[] { "org", "planningcycle", "timerange", "plantimetange" });
			// 强制刷新修改人等字段
			this.getView().updateView("modifier");
			// These refreshes push the values set during bind onto the view.
			this.getView().updateView("modifytime");
			this.getView().updateView("version");
			this.getView().updateView("prechangeplan");

			String sourceBillFormId = this.getView().getFormShowParameter().getFormId();
			Object sourceBillId = parentbill;
			String destinationFormId = this.getView().getFormShowParameter().getFormId();
			// Source and destination share this form id and differ only in bill id. The parent's
			// files on "attachmentpanel" are copied to the new bill's panel of the same name.
			Object destinationBillId = this.getModel().getDataEntity().getPkValue();
			// 文件从一处copy到另一处
			FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, "attachmentpanel", destinationFormId,
					destinationBillId, "attachmentpanel");
		}
		// The task tree opens fully expanded, and the task number column is marked as mandatory.
		TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl("taskentity");
		treeEntryGrid.setCollapse(false);
		TextEdit taskNumberEdit = (TextEdit) this.getControl("tasknumber");
		taskNumberEdit.setMustInput(true);
	}

	protected void autoName() {
		// The name is the org name, then a period label from the planning cycle and the start
		// date, then the version and ".0". Without a cycle, a start time or an org, the name is
		// left unchanged.
		String planningcycle = (String) this.getModel().getValue("planningcycle");
		Date startTime = (Date) this.getModel().getValue("STARTTIME");
		// Without a cycle, a start time or an org, no name is generated.
		if (planningcycle == null || startTime == null || getModel().getValue("org") == null) {
			return;
		}
		// The deprecated Date getters are used. getYear counts from 1900, so % 100 gives two
		// digits: 2024 gives 124 % 100 = 24.
		int year = startTime.getYear() % 100;
		// getMonth is 0-based, which is why the half-year test uses < 6 and the month label adds
		// 1.
		int month = startTime.getMonth();
		// getDate is the day of the month, from 1 to 31. It feeds the week number below.
		int date = startTime.getDate();
		String periodName = null;
		switch (planningcycle) {
		case "YEAR":
			periodName = String.format(ResManager.loadKDString("%s年度计划", "PmDeptPlanBillPlugin_56",
					"pmgt-pmpt-formplugin", new Object[0]), year);// 年度计划
			break;
		case "HALFYEAR":
			// Months 0 to 5 (January to June) give the first-half label, and the rest give the
			// second-half label.
			if (month < 6) {
				periodName = String.format(ResManager.loadKDString("%s年上半年度计划", "PmDeptPlanBillPlugin_57",
						"pmgt-pmpt-formplugin", new Object[0]), year);// 半年度计划
			} else {
				periodName = String.format(ResManager.loadKDString("%s年下半年度计划", "PmDeptPlanBillPlugin_58",
						"pmgt-pmpt-formplugin", new Object[0]), year);
			}
			break;
		case "QUART":
			// The quarter is month / 3 + 1. For example, September is month 8, so 8 / 3 + 1 = 3.
			int quart = (month / 3) + 1;
			switch (quart) {
			case 1:
				periodName = String.format(ResManager.loadKDString("%s年第一季度计划", "PmDeptPlanBillPlugin_59",
						"pmgt-pmpt-formplugin", new Object[0]), year);
				break;
			case 2:
				periodName = String.format(ResManager.loadKDString("%s年第二季度计划", "PmDeptPlanBillPlugin_60",
						"pmgt-pmpt-formplugin", new Object[0]), year);
				break;
			case 3:
				periodName = String.format(ResManager.loadKDString("%s年第三季度计划", "PmDeptPlanBillPlugin_61",
						"pmgt-pmpt-formplugin", new Object[0]), year);
				break;
			case 4:
				periodName = String.format(ResManager.loadKDString("%s年第四季度计划", "PmDeptPlanBillPlugin_62",
						"pmgt-pmpt-formplugin", new Object[0]), year);
				break;
			default:
				break;
			}
			break;
		case "MONTH":
			// The month is shown 1-based. For example, a start in March 2024 gives the year 24 and
			// the month 3 in the label.
			periodName = String.format(ResManager.loadKDString("%1$s年%2$s月度计划", "PmDeptPlanBillPlugin_71",
					"pmgt-pmpt-formplugin", new Object[0]), year, month + 1);// 月度计划
			break;
		case "WEEK":
			// Week number: date / 7, plus 1 when date % 7 is at most 1, otherwise plus 2. Day 1
			// gives 1, day 8 gives 1 + 1 = 2, day 9 gives 1 + 2 = 3, and day 15 gives 2 + 1 = 3.
			int week = (date / 7) + (date % 7 <= 1 ? 1 : 2);
			periodName = String.format(ResManager.loadKDString("%1$s年%2$s月度第%3$s周计划", "PmDeptPlanBillPlugin_72",
					"pmgt-pmpt-formplugin", new Object[0]), year, month + 1, week);// 周计划
			break;
		default:
			break;
		}
		// 名称由组织名、期间名和版本号组成
		BigDecimal version = (BigDecimal) this.getModel().getValue("version");
		// The version is cut to an int. For example, org name "Dept A", a month label and version
		// 2 give "Dept A", then the label, then "2.0".
		int intVsrsion = version.intValue();
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		String name = org.getString("name") + periodName + intVsrsion + ".0";
		getModel().setValue("name", name);
	}

	protected int getOriginLevel(int level) {
		// Subtracts MAX_LEVEL until the value is at most 6. For example, 13 gives 7 and then 1.
		// Values of 6 or less, including zero and negative values, come back unchanged.
		while (level > MAX_LEVEL) {
			level -= MAX_LEVEL;
		}
		return level;
	}

	protected void setTaskLevel(Map<String, Long> map, Set<String> taskIds) {
		// Gives each entry in map (row id to parent id) a level in taskLevelMap. Entries are
		// removed as they get a level, and the method calls itself again until map is empty.
		if (null == map || map.size() == 0) {
			return;
		}
		Iterator<Map.Entry<String, Long>> iterator = map.entrySet().iterator();
		// keys is a live view of taskLevelMap, so a parent that gets its level earlier in the same
		// pass is seen by its children later in that pass.
		Set<String> keys = this.taskLevelMap.keySet();
		while (iterator.hasNext()) {
			Map.Entry<String, Long> next = iterator.next();
			// 父id为0,是一级任务
			if (next.getValue().longValue() == 0) {
				// A parent id of 0 marks a top-level task, which gets level 1.
				this.taskLevelMap.put(next.getKey(), 1);
				iterator.remove();
				continue;// 当前层级处理完毕
			}
			// 父id存在,且是子任务
			if (taskIds.contains(String.valueOf(next.getValue()))) {
				// A child gets its parent's level plus one once the parent has one. Otherwise it
				// stays in map for the next pass. For example, for A (root), B under A and C under
				// B, the order of iteration decides whether C gets level 3 in the first pass or a
				// later one.
				if (keys.contains(String.valueOf(next.getValue()))) {
					Integer level = this.taskLevelMap.get(String.valueOf(next.getValue()));
					// Entries whose parent has no level yet are kept, so the recursion repeats
					// only over the rows still waiting.
					if (null != level) {
						this.taskLevelMap.put(next.getKey(), level + 1);
						iterator.remove();
					}
				}
				continue;// 当前层级处理完毕
			}
			// 父id存在,但变更后的任务集合中不存在该父id
			// 说明更改后,任务变成一级任务了
			else {
				// A parent id that is not among the current rows is treated as a root, for example
				// after the parent row was deleted.
				this.taskLevelMap.put(next.getKey(), 1);
				iterator.remove();
				continue;
			}
		}
		// 递归遍历下一层级
		setTaskLevel(map, taskIds);
	}

	protected void hideLevelNum() {
		// Rebuilds taskLevelMap from the current rows and shows only the level labels up to the
		// deepest level found.
		DynamicObjectCollection taskEntries = getModel().getEntryEntity("taskentity");
		Map<String, Long> map = new HashMap<>();
		int maxLevel = 0;

		for (DynamicObject taskEnetity : taskEntries) {
			// The map of row id to parent id is the input to setTaskLevel. taskIds keeps a
			// separate copy of the ids, because setTaskLevel removes entries from map as it goes.
			map.put(taskEnetity.getString("id"), taskEnetity.getLong("pid"));
		}
		Set<String> taskIds = new HashSet<>(map.keySet());
		// The map is cleared first, so levels of removed rows are not kept in the field. Cache
		// entries written earlier are not removed here.
		this.taskLevelMap.clear();
		setTaskLevel(map, taskIds);
		
		Collection<Integer> values = this.taskLevelMap.values();
		// maxLevel is 0 for an empty entry, and then every level label is hidden.
		Optional<Integer> max = values.stream().max(Comparator.comparingInt(o -> o));
		maxLevel = max.isPresent() ? max.get() : 0;
		// Each level is stored as "<id>@taskId" so that click can rebuild taskLevelMap on a later
		// request.
		this.taskLevelMap.entrySet().stream()
				.forEach(entry -> getPageCache().put(entry.getKey() + "@taskId", String.valueOf(entry.getValue())));

		// Labels up to the deepest level are shown and the rest hidden. For example, a maximum of
		// 3 shows level_1 to level_3 and hides level_4 to level_6.
		for (int i = 1; i <= MAX_LEVEL; i++) {
			for (int j = 0; j < TAB_SIZE; j++) {
				if (maxLevel < i) {
					// The label index i + MAX_LEVEL * j addresses group j. With TAB_SIZE 1 only
					// the first group exists.
					this.getView().setVisible(false, new String[] { "level_" + (i + MAX_LEVEL * j) });
				} else {
					this.getView().setVisible(true, new String[] { "level_" + (i + MAX_LEVEL * j) });
				}
			}
		}
	}

    @Override
    /**
     *绑定数据后初始化界面
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // autoName runs before the isInit check, so the name is recomputed on every bind, not only
        // the first one.
        autoName();
        String isInit = this.getPageCache().get("isInit" );
        if (StringUtils.equals(isInit, "true" )) {
            return;
        }
        // The steps below run once per page. They depend on the model already holding the bound
        // bill.
        this.setBaseInfoCollapse();
        this.hideLevelNum();
        String key = (String) this.getView().getFormShowParameter().getCustomParam("invokeOper" );
        Object parentbill = this.getView().getFormShowParameter().getCustomParam("parentBillId" );
        BigDecimal version = (BigDecimal) this.getModel().getValue("version" );
        int intVsrsion = version.intValue();
        // Versions after the first lock the period fields and the assigner. adjustPlan runs only
        // when this bind comes from a copy.
        if (intVsrsion > 1 ) {
            this.getView().setEnable(false , new String[] {"org" , "planningcycle" , "timerange" , "plantimetange" , "assigner" });
            if (null != key && key.equalsIgnoreCase("copy" ) && null != parentbill) {
                this.adjustPlan(parentbill);
            }
        }
        String planningcycle = (String) this.getModel().getValue("planningcycle" );
        // For month and week cycles the project-task import button is hidden, because
        // monthOrWeekInsertTask brings those tasks in by itself.
        if (null != planningcycle && (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.MONTH.getValue()) || StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.WEEK.getValue()))) {
            this.getView().setVisible(false , new String[] {"importprojecttask" });
        }
        // Runs before lockEntry so that rows refreshed by updateImportTask are locked as well.
        updateImportTask();
        this.modifyTabName("totaltabpageap" , "taskentity" );
        lockEntry();
        // Date pickers are bounded by the org calendar. Row 0's result and reference panels are
        // then set up to match that row.
        setDateEditRange();
        this.setTransactionEntryEnable(0);
        // Set last, so a failure in the steps above lets them run again on the next bind.
        this.getPageCache().put("isInit" , "true" );
    }

    protected void setBaseInfoCollapse() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Base info is expanded only when all three hold: the form is not in view status, there is
        // no "iscopy" parameter, and the bill status passes the check below.
        OperationStatus status = formShowParameter.getStatus();
        boolean isCopy = formShowParameter.getCustomParam("iscopy" ) != null;
        String billStatus = (String) this.getModel().getValue("billstatus" );
        // endsWithIgnoreCase is called with "A" first, so it tests whether "A" ends with the
        // status. A status of "A" passes.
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
        // The calendar check needs the org. adjustTasks runs before it and copyAttachments after
        // it, whether or not there is an org.
        if (null != org) {
            // When the org's work calendar changed after the parent plan's audit date, the user is
            // asked to recalculate. Confirming reaches afterRecalTimeConfirm through the
            // "calmodify" callback.
            boolean isBefore = this.isBeforePlanAudit(org.getPkValue(), parentbill);
            if (isBefore) {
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
        // Selects the attachment records of the previous plan (prechangeplan) on this form's
        // "attachmentpanel".
        QFilter filter = new QFilter("finterid" , "=" , String.valueOf(this.getModel().getValue("prechangeplan" )));
        // The return values of and are not used, so the filter itself is expected to collect the
        // extra conditions.
        filter.and(new QFilter("fbilltype" , "=" , MetaDataUtil.getEntityId(this.getAppId(), "deptplan" )));
        filter.and(new QFilter("fattachmentpanel" , "=" , "attachmentpanel" ));
        DynamicObject[] attachments = BusinessDataServiceHelper.load("bos_attachment" , "ffileid,fattachmentname" , new QFilter[] {filter});
        // One new id is reserved for each attachment, and index takes them in order in the loop
        // below.
        long[] newIds = ORM.create().genLongIds("bos_attachment" , attachments.length);
        int index = 0;
        for (DynamicObject attachment : attachments) {
            FileService service = FileServiceFactory.getAttachmentFileService();
            String attachmentName = attachment.getString("fattachmentname" );
            String attachmentUrl = attachment.getString("ffileid" );
            // Each file is read from the attachment file service and uploaded again, so the new
            // record points to its own copy of the file.
            InputStream inputStream = service.getInputStream(attachmentUrl);
            String utf8Name = "";
            try {
                // The file item gets the UTF-8 URL-encoded name. If encoding fails, the error is
                // logged and the name stays "".
                utf8Name = URLEncoder.encode(attachmentName, "utf-8" );
            } catch (UnsupportedEncodingException e) {
                logger.error(e);
            }
            // The path holds the current time in milliseconds, so uploads of the same name at
            // different times go to different folders.
            String path = "/deptplanattachment_" + System.currentTimeMillis() + '/' + attachmentName;
            int fileSize = 0;
            try {
                // The recorded size is whatever available() reports for the stream. An IOException
                // leaves it 0.
                fileSize = inputStream.available();
            } catch (IOException e) {
                logger.error(e);
            }

            FileItem fileItem = new FileItem(utf8Name, path, inputStream);
            // The file item is set to create a new file when one already exists at the path.
            fileItem.setCreateNewFileWhenExists(true );
            String copyUrl;
            try {
                // The stream is closed in finally, so it is released even when upload throws. The
                // exception itself still leaves the method.
                copyUrl = service.upload(fileItem);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_attachment" );
            long id = newIds[index++];
            dynamicObject.set("id" , id);
            dynamicObject.set("fnumber" , UUID.randomUUID().toString());
            dynamicObject.set("fbilltype" , MetaDataUtil.getEntityId(this.getAppId(), "deptplan" ));
            dynamicObject.set("fattachmentpanel" , "attachmentpanel" );
            // The new record is bound to this bill's primary key, with the same bill type and
            // panel as the source.
            dynamicObject.set("finterid" , this.getModel().getDataEntity().getPkValue());
            dynamicObject.set("fmodifytime" , new Date());
            dynamicObject.set("fcreatetime" , new Date());
            dynamicObject.set("faliasfilename" , attachmentName);
            dynamicObject.set("fattachmentname" , attachmentName);
            // The extension is the text after the last occurrence of character code 46. A name
            // without it gives the whole name, because lastIndexOf returns -1 and substring(0)
            // follows.
            dynamicObject.set("fextname" , attachmentName.substring(attachmentName.lastIndexOf(46 ) + 1));
            dynamicObject.set("fattachmentsize" , fileSize);
            dynamicObject.set("fcreatemen" , RequestContext.get().getUserId());
            dynamicObject.set("fdescription" , ResManager.loadKDString("部门任务附件" , "PmDeptPlanBillPlugin_8" , "pmgt-pmpt-formplugin" , new Object[0] ));
            dynamicObject.set("ffileid" , copyUrl);
            // Each record is saved on its own, right after its file is uploaded.
            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
        }
        // Refreshes the panel so the copied files show without reloading.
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
        // The parent bill's task rows are matched with this bill's rows by position, so both must
        // have the same rows in the same order.
        DynamicObjectCollection parentTaskEntries = parentBill.getDynamicObjectCollection("taskentity" );
        int rowCount = model.getEntryRowCount("taskentity" );
        for (int i = 0; i < rowCount; i++) {
            // get(i) on the parent collection assumes this bill has no more rows than the parent.
            DynamicObject parentEntry = parentTaskEntries.get(i);
            // sourcetask is filled only when empty, so a task keeps pointing at its first version
            // across later copies.
            if (model.getValue("sourcetask" , i ) == null) {
                model.setValue("sourcetask" , parentEntry.getPkValue(), i);
            }
            // prechangetask always links the row to the same row of the previous version.
            model.setValue("prechangetask" , parentEntry.getPkValue(), i);
            // The task version is one more than the parent row's. For example, version 2 in the
            // parent becomes 3 here.
            model.setValue("taskversion" , parentEntry.getInt("taskversion" ) + 1, i);
            // A copied task starts as temp-saved and not latest until the new plan goes through
            // approval.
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
        // Without an org the pickers keep their current bounds. With one, all three date fields
        // are bounded by the org calendar's first and last day.
        if(null != org){
            Object taskResDeptId = org.getPkValue();
            // getTime takes Date values from the values the helpers return.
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
        // Goes through every task row and disables the columns that must not be edited, based on
        // completion, plan type and import.
        for (int i = 0 ; i <rowCount ; i++) {
            DynamicObject taskEntry = this.getModel().getEntryRowEntity("taskentity" , i);
            int percent = taskEntry.getInt("percent" );
            // A task at 100 percent has its editable columns disabled, including people,
            // departments and transaction type.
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
                // && binds tighter than ||, so a row is locked when its plan type is set and is
                // none of dept, private or dept-split, or when the row has a relation task,
                // whatever its plan type.
                if (null != planType &&
                        !StringUtils.equalsIgnoreCase(planType.getString("plantype" ), PlanTypeEnum.DEPTPLAN.getValue()) &&
                        !StringUtils.equalsIgnoreCase(planType.getString("plantype" ), PlanTypeEnum.PRIVATEPLAN.getValue())&&
                        !StringUtils.equalsIgnoreCase(planType.getString("plantype" ), PlanTypeEnum.DEPTFENJIEPLAN.getValue()) || taskEntry.getDynamicObject("relationtask")!=null
                ) {
                    // Locked rows keep people and departments editable but not number, name,
                    // dates, aim, duration, achievement node, transaction type or task type.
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
                // Dept-split rows always get the achievement node and transaction type back, even
                // when the block above disabled them.
                if (null != planType &&PlanTypeEnum.DEPTFENJIEPLAN.getValue().equals(planType.getString("plantype" ))){
                    this.getView().setEnable( true  ,i ,  new String[] {"achievementnode"});
                    this.getView().setEnable( true  ,i ,  new String[] {"transactiontype"});
                }
                else if (null != planType &&PlanTypeEnum.DEPTPLAN.getValue().equals(planType.getString("plantype" ))){
                    // Dept-plan rows always have the achievement node disabled.
                    this.getView().setEnable( false  ,i ,  new String[] {"achievementnode"});
                }
            }
        }
    }

    //更新引入任务
    protected void updateImportTask(){
        // Brings imported rows up to date with newer task versions and adds newly matching month
        // or week tasks. A temp-saved bill is changed in place; an audited and published bill only
        // gets a tip.
        String billStatus = (String) this.getModel().getValue("billstatus" );
        //关联计划层任务调整
        Map<String, DynamicObject> relationNewTaskMap = checkRelationNewTasks();
        // The rows of taskentity are needed both to build the exclusion set and to update rows in
        // place.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity" );
        // The ids of tasks already in the plan are excluded so they are not imported twice.
        Set<Object> entryRelateTaskSet = getExcludeTaskSet(relationNewTaskMap,entryEntity);
        //获取可引入的任务增量
        DynamicObject[] increaseTasks = null;
        // The "not in" filter is added only when there is something to exclude.
        if (!entryRelateTaskSet.isEmpty()) {
            QFilter excludeTaskFilter = new QFilter("id" ,"not in" ,entryRelateTaskSet);
            increaseTasks = getMonthOrWeekTask(excludeTaskFilter);
        }
        else {
            // getMonthOrWeekTask returns null for cycles other than month and week, or when org,
            // start or end is missing.
            increaseTasks = getMonthOrWeekTask(null);
        }
        // With no newer versions and nothing new to import, the bill is left as it is.
        if (relationNewTaskMap.isEmpty() && (increaseTasks == null || increaseTasks.length == 0)) {
            //无可更新任务，直接返回
            return;
        }
        // Only a temp-saved bill is changed. Other statuses are handled by the audited branch or
        // not at all.
        if (StringUtils.equals(billStatus,StatusEnum.TEMPSAVE.getValue())){
            //暂存状态：直接更新分录
            DynamicObjectCollection deptTaskEntries;
            // When new tasks exist, the existing rows are refreshed and handed to
            // convertToDeptTaskEntry together with the new tasks, so the tree can be rebuilt
            // around both.
            if (increaseTasks != null && increaseTasks.length != 0) {
                deptTaskEntries = new DynamicObjectCollection();
                //更新旧任务的关联任务
                if (entryEntity != null && !entryEntity.isEmpty()) {
                    //若页面无分录，无可更新的旧任务
                    updateDeptRelateTask(relationNewTaskMap, entryEntity);
                    // deptTaskEntries is a separate collection holding the same row objects as
                    // taskentity.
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

            // The cache update and the view update make the changed rows visible. The tip below
            // shows for 3000 ms.
            this.getModel().updateCache();
            this.getView().updateView("taskentity" );

            // The tip is shown whenever this branch runs, even when only newer versions were
            // applied and nothing was imported.
            this.getView().showTipNotification(ResManager.loadKDString("引入的任务有调整，已更新到最新版本。" , "PmDeptPlanBillPlugin_9" , "pmgt-pmpt-formplugin" , new Object[0] ),3000);
        }else if(StringUtils.equals(billStatus,StatusEnum.CHECKED.getValue()) || StringUtils.equals(billStatus,StatusEnum.UNCHECKED.getValue())){
            //若单据在审核通过或反审核，提示用户去调整计划
            String planStatus = (String) this.getModel().getValue("planstatus" );
            // For audited or unaudited bills the tip shows only when the plan is published and
            // some row's dates differ from the newer version.
            if (PlanEnum.PUBLISHED.getValue().equalsIgnoreCase(planStatus)){
                // Rows are listed 1-based.
                List<Integer> linesOfChanging = getLinesOfChanging(relationNewTaskMap,entryEntity);
                if(linesOfChanging.size() > 0){
                    // The list is inserted through %s using List.toString. For example, rows 2 and
                    // 5 give "[2, 5]".
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行任务引入时间已调整。如需同步，请选择最新的部门计划版本进行调整。" , "PmDeptPlanBillPlugin_79" , "pmgt-pmpt-formplugin" , new Object[0] ),linesOfChanging),3000);
                }
            }
        }
    }


    //获取时间调整过的行
    protected List<Integer> getLinesOfChanging(Map<String, DynamicObject> relationNewTaskMap,DynamicObjectCollection entryEntity){
        // Returns the 1-based numbers of rows whose relation task has a newer version with a
        // different planned start or end date.
        List<Integer> lines = new ArrayList<>();
        Set<String> keySet = relationNewTaskMap.keySet();
        // The loop index becomes the row number by adding 1, so the first row is reported as 1.
        for (int i=0;i<entryEntity.size();i++) {
            DynamicObject row = entryEntity.get(i);
            DynamicObject relationTask = row.getDynamicObject("relationtask" );
            if (relationTask!=null){
                String relationTaskId=relationTask.getPkValue().toString();
                // Only rows whose relation task is a key of the map, meaning an old version with a
                // newer one, are compared.
                if (keySet.contains(relationTaskId)){
                    Date rowStartTime = row.getDate("taskstarttimetx" );
                    Date rowEndTime = row.getDate("taskendtimetx" );
                    DynamicObject newTask = relationNewTaskMap.get(relationTaskId);
                    if (newTask!=null){
                        Date newStartTime = newTask.getDate("planstarttime" );
                        Date newEndTime = newTask.getDate("planendtime" );
                    // A row is added once: either because the start differs or, failing that,
                    // because the end differs.
                    if (newStartTime.compareTo(rowStartTime)!=0){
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
        // Collects the task ids that must not be imported again: each row's relation task, its
        // previous-change task and the row's own id.
        Set<Object> excludeTaskSet = new HashSet<>(entryEntity.size());
        for (DynamicObject entryTask : entryEntity) {
            DynamicObject relateTask = entryTask.getDynamicObject("relationtask" );
            // An imported row excludes its relation task only. Its own row id is not added.
            if (relateTask != null) {
                excludeTaskSet.add(relateTask.getPkValue());
            } else {
                // A row carried over from an earlier version excludes both its previous task and
                // its own id.
                DynamicObject preChangeTask = entryTask.getDynamicObject("prechangetask" );
                if (preChangeTask != null) {
                    excludeTaskSet.add(preChangeTask.getPkValue());
                    excludeTaskSet.add(entryTask.getPkValue());
                } else {
                    excludeTaskSet.add(entryTask.getPkValue());
                }
            }
        }
        // Each latest version is excluded because updateImportTask takes it in through the row
        // update instead of a new import.
        Set<String> oldRelateTaskSet = new HashSet<>(relationNewTaskMap.size());
        for (Map.Entry<String, DynamicObject> entry : relationNewTaskMap.entrySet()) {
            oldRelateTaskSet.add(entry.getKey());
            excludeTaskSet.add(entry.getValue().getPkValue());
        }
        // Old relation ids are removed again, comparing as strings because the map keys are
        // strings. For example, a key "T2" removes id T2.
        excludeTaskSet.removeIf(id -> oldRelateTaskSet.contains(String.valueOf(id)));
        return excludeTaskSet;
    }

    /**
     *获取可引入的月/周计划任务
     * @param conditionFilter 任务过滤条件
     * @return 可引入的任务，计划周期不是月或周、或缺少组织与时间时为null
     */
    protected DynamicObject[] getMonthOrWeekTask(QFilter conditionFilter){
        // Queries importable tasks for a month or week plan: latest, audited, not completed,
        // overlapping the plan range, and belonging to or shared with the header org.
        Object planningcycle = this.getModel().getValue("planningcycle" );
        DynamicObject org = (DynamicObject) this.getModel().getValue("org" );
        Object startTime = this.getModel().getValue("STARTTIME" );
        Object endTime = this.getModel().getValue("ENDTIME" );
        if (null != planningcycle){
            String planCycle = planningcycle.toString();
            // Other cycles return null, and so does a missing org, start or end.
            if (!planCycle.equalsIgnoreCase(PlanningCycleEnum.MONTH.getValue()) &&
                    !planCycle.equalsIgnoreCase(PlanningCycleEnum.WEEK.getValue()))
                return null;

            if (null != startTime && null != endTime && null != org){
                Object orgId = org.getPkValue();
                // A task matches when the org is its responsible department or one of its
                // collaborating departments.
                QFilter deptFilter = new QFilter("responsibledept" ,"=" ,orgId)
                        .or("multicooperationdept.fbasedataid.id" , "=" ,orgId);
                // The three time tests cover a task that starts in the range, ends in the range,
                // or spans the whole range.
                QFilter time1 = new QFilter("planstarttime" ,">=" ,startTime)
                        .and(new QFilter("planstarttime" ,"<=" ,endTime));
                QFilter time2 = new QFilter("planendtime" ,">=" ,startTime)
                        .and(new QFilter("planendtime" ,"<=" ,endTime));
                QFilter time3 = new QFilter("planstarttime" ,"<=" ,startTime)
                        .and(new QFilter("planendtime" ,">=" ,endTime));
                QFilter jJtime = time1.or(time2).or(time3);
                // Tasks that ended on or before the range start are also taken. For example, with
                // a March range, a task running 1 to 20 February is included and one running 1 to
                // 10 April is not.
                QFilter beginTime = new QFilter("planendtime" ,"<=" ,startTime);
                QFilter timeFilter = jJtime.or(beginTime);
                // Tasks completed on time or overdue-completed are left out.
                QFilter completionStatus = new QFilter("completionstatus" ,"<>" ,CompletionStatusEnum.ONTIMECOMPLETE.getValue())
                        .and("completionstatus" ,"<>" ,CompletionStatusEnum.OVERDUECOMPLETE.getValue());
                // Only latest, audited tasks that are not themselves imports of another task
                // (relationtask = 0) qualify.
                QFilter latestTaskFilter = new QFilter("islatest" , "=", "1").and("status" , "=", StatusEnum.CHECKED.getValue()).and("relationtask","=",0);//最新有效已审核
                // The filter from getProjectTaskFilter is part of every query built here.
                QFilter projectTaskFilter = getProjectTaskFilter();
                QFilter[] filters;
                // conditionFilter is the exclusion built in updateImportTask, and it is added only
                // when it was given.
                if (conditionFilter == null) {
                    filters = new QFilter[]{projectTaskFilter, completionStatus, timeFilter, deptFilter, latestTaskFilter};
                } else {
                    filters = new QFilter[]{projectTaskFilter, completionStatus, timeFilter, deptFilter, latestTaskFilter, conditionFilter};
                }
                // The field list is loaded for every matching task, but convertToDeptTaskEntry
                // reloads the tasks in full by id before building rows.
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


	/**
	 * 填值
	 * 
	 * @param deptTaskEntries
	 *            部门任务
	 * @param increaseTaskes
	 *            增加的任务
	 * @param relationNewTaskMap
	 *            关联任务-最新任务
	 */
	protected void convertToDeptTaskEntry(DynamicObjectCollection deptTaskEntries,
			DynamicObject[] increaseTaskes, Map<String, DynamicObject> relationNewTaskMap) {
		// With neither existing rows nor new tasks there is no tree to rebuild.
		if ((deptTaskEntries == null || deptTaskEntries.isEmpty())
				&& (increaseTaskes == null || increaseTaskes.length == 0)) {
			return;
		}

		// 部门任务计划原有任务的id
		Object[] deptPks = new Object[] {};
		// deptPks holds the primary keys of the existing rows and is used only in the empty check
		// below.
		if (deptTaskEntries != null && !deptTaskEntries.isEmpty()) {
			deptPks = deptTaskEntries.stream().map(DynamicObject::getPkValue).toArray();
		}

		Object[] increTaskPks = new Object[] {};
		Set<Object> taskIdSet = new HashSet<>(0);
		// taskIdSet starts with the new tasks' ids. fillTaskEntryFromOtherPlan stops its ancestor
		// walk at any id in this set.
		if (increaseTaskes != null && increaseTaskes.length > 0) {
			// 从增加任务中获得的id
			increTaskPks = Arrays.stream(increaseTaskes).map(DynamicObject::getPkValue).toArray();
			// The same ids are kept as a set for the ancestor search and as an array for the load
			// below.
			taskIdSet = Arrays.stream(increaseTaskes).map(DynamicObject::getPkValue)
					.collect(Collectors.toSet());
		}

		// Same test as the guard at the top, now applied to the collected key arrays.
		if (!(deptPks.length != 0 || increTaskPks.length != 0)) {
			return;
		}
		
		
		// Latest versions of imported tasks also count as present, so a new task whose ancestor is
		// one of them hangs under that row.
		for(Map.Entry<String, DynamicObject> entry: relationNewTaskMap.entrySet()) {
			taskIdSet.add(entry.getValue().getPkValue());
		}

		// 最新关联任务-部门任务Map
		Map<Object, Object> latestRelateToDeptTaskMap = new HashMap<>(relationNewTaskMap.size());
		// 非最新关联任务-部门任务Map
		Map<Object, Object> preChangeToDeptTaskMap = new HashMap<>(relationNewTaskMap.size());
		// Records for each existing row which task it imports or replaced. The two maps turn a
		// parent's task id into the row that stands for it.
		for (DynamicObject deptTask : deptTaskEntries) {
			DynamicObject newRelateTask = deptTask.getDynamicObject("relationtask");
			if (newRelateTask != null) {
				// A related task already in the plan is a parent the ancestor search may stop at.
				taskIdSet.add(newRelateTask.getPkValue());
				// Maps a latest relation task id to the row that imports it.
				latestRelateToDeptTaskMap.put(newRelateTask.getPkValue(), deptTask.getPkValue());
			} else {
				DynamicObject preChangeTask = deptTask.getDynamicObject("prechangetask");
				if (preChangeTask != null) {
					//非最新的关联任务也要加到taskIdSet中，保证该任务的上级任务也能被添加
					taskIdSet.add(preChangeTask.getPkValue());
					// Maps a previous-version task id to the row that replaced it.
					preChangeToDeptTaskMap.put(preChangeTask.getPkValue(), deptTask.getPkValue());
				}
			}
		}
		
		// 需要加入部门任务的任务
		DynamicObject[] tasksFromOtherPlan = BusinessDataServiceHelper
				.load(increTaskPks, MetaDataUtil.getDT(getAppId(), "task"));

		// refMap turns a task id or row id into a row id. Existing rows map to themselves; new
		// tasks map to their freshly generated row ids.
		Map<Object, Object> refMap = new HashMap<>(16);
		// 部门任务的任务集合
		DynamicObjectCollection taskEntries = this.getModel()
				.getEntryEntity("taskentity");
		// The identity entries come first, so a pid that already names an existing row survives
		// the remap below.
		addRefMapFromTaskEntry(taskEntries, refMap);
		// Appends one new row per source task. Each new row's pid is still a source task id, to be
		// resolved through refMap.
		fillTaskEntryFromOtherPlan(taskEntries, tasksFromOtherPlan, refMap,taskIdSet);

		// Rewrites every pid to a row id of this bill.
		for (DynamicObject taskEntry : taskEntries) {
			Object pid = taskEntry.get("pid");
			// The cast assumes pid is stored as a long. A pid of 0 marks a root and is left as it
			// is.
			if (pid != null && (long) pid != 0L) {
				// Direct hit: the pid is either an existing row id or a source task imported in
				// this call.
				if (refMap.containsKey(pid)) {
					taskEntry.set("pid", refMap.get(pid));
				} else {
					// Otherwise an imported row is tried through the latest-relation map and then
					// the previous-change map. When both miss, refMap.get(null) gives a null pid.
					DynamicObject relateTask = taskEntry.getDynamicObject("relationtask");
					if (relateTask != null) {
						//上级的最新关联任务和前任务都不在部门任务中时，pid取不到对应的部门任务，其级次由后面的addChildTask方法重新计算
						Object deptTaskId = latestRelateToDeptTaskMap.get(pid);
						if (deptTaskId == null) {
							deptTaskId = preChangeToDeptTaskMap.get(pid);
						}
						taskEntry.set("pid", refMap.get(deptTaskId));
					}
				}
			}
		}

		// For each row, collects the rows whose pid string equals its id. This scans all rows once
		// per row.
		Map<Object, List<DynamicObject>> parentToChildMap = new HashMap<>();
		for (DynamicObject taskEntry : taskEntries) {
			// 父级
			Object parentId = taskEntry.getPkValue();
			List<DynamicObject> childList = parentToChildMap.get(parentId);
			// A row whose child list is already filled is not scanned again.
			if (childList != null && !childList.isEmpty()) {
				continue;
			}

			childList = new ArrayList<>();
			for (DynamicObject sonTask : taskEntries) {
				// Compares as strings, so the numeric type of pid and of the id does not matter.
				if (StringUtils.equals(sonTask.getString("pid"), parentId.toString())) {
					childList.add(sonTask);
				}
			}
			parentToChildMap.put(parentId, childList);
		}

		// 重新TaskEntry
		DynamicObjectCollection newEntries = new DynamicObjectCollection();
		// Rows with pid 0 start depth-first walks that rebuild the order and levels. Children come
		// from parentToChildMap.
		for (DynamicObject taskEntry : taskEntries) {
			Long pid = taskEntry.getLong("pid");
			int level = 1; // 记录当前层次
			// pid is unboxed from Long here and compared with 0.
			if (pid == 0L) {
				addChildTask(newEntries, parentToChildMap, taskEntry, level);
			}
		}

		TreeEntryGrid entryTree = (TreeEntryGrid) this.getView().getControl("taskentity");
		// The tree is shown expanded, and the rebuilt order replaces the entry cache.
		entryTree.setCollapse(false);
		// newEntries holds the same row objects as taskEntries, now in parent-before-children
		// order with fresh level and isleaf values.
		this.getModel().updateEntryCache(newEntries);
		this.getView().updateView("taskentity");
	}

	/**
	 * 树形排序
	 * 
	 * @param newEntries
	 * @param parentToChildMap
	 * @param parentTask
	 * @param level
	 */
	private void addChildTask(DynamicObjectCollection newEntries,
			Map<Object, List<DynamicObject>> parentToChildMap, DynamicObject parentTask, int level) {
		// Writes parentTask and then each of its children's subtrees into newEntries, in
		// pre-order. For example, A with children B (which has child D) and C gives A(1), B(2),
		// D(3), C(2).
		List<DynamicObject> childList = parentToChildMap
				.get(parentTask.getPkValue());
		// Every row has an entry in the map, because the map was built over all rows, so childList
		// is never missing for a row from the same list.
		if (!childList.isEmpty()) {
			// A node with children gets the DISABLE value for isleaf and a leaf the ENABLE value.
			// level is the depth counted from the root, which is 1.
			parentTask.set("level", level);// 设置层级
			parentTask.set("isleaf", EnableEnum.DISABLE.getValue());// 设置叶子节点标识
			newEntries.add(parentTask);
			// Children are one level below, and level is a local copy, so siblings share the same
			// value.
			level++;
			for (DynamicObject child : childList) {
				addChildTask(newEntries, parentToChildMap, child, level);
			}
		} else {
			// A node without children is a leaf and gets the ENABLE value.
			parentTask.set("isleaf", EnableEnum.ENABLE.getValue());
			parentTask.set("level", level);
			newEntries.add(parentTask);
		}
	}

	/**
	 * 获取部门任务的关联任务字段获取最新一版任务
	 * 
	 * @param relationNewTaskMap
	 * @param taskEntries
	 */
	private void updateDeptRelateTask(Map<String, DynamicObject> relationNewTaskMap,
			DynamicObjectCollection taskEntries) {

		// Replaces the values of rows whose relation task has a newer version. Rows not in the map
		// are left as they are.
		if (relationNewTaskMap == null || relationNewTaskMap.isEmpty()) {
			return;
		}

		// Only rows with a relation task can have a newer version.
		for (DynamicObject task : taskEntries) {
			DynamicObject relateTask = task.getDynamicObject("relationtask");

			if (relateTask != null) {
				// Looks up by string id, matching how checkRelationNewTasks builds its keys.
				DynamicObject newTask = relationNewTaskMap
						.get(relateTask.getPkValue().toString());

				if (newTask != null) {
					// The map holds only id, sourcetask and the dates, so the full task is
					// reloaded before its fields are copied.
					newTask = BusinessDataServiceHelper.loadSingle(newTask.getPkValue(),
							MetaDataUtil.getDT(getAppId(), "task"));
					// 1.部门任务字段赋值
					task.set("tasknametx", newTask.get("name"));
					task.set("taskprojecttx", newTask.getDynamicObject("project"));
					task.set("taskcontrolleveltx", newTask.get("controllevel"));
					task.set("achievementnode", newTask.get("achievementnode"));
					// 交付物成果
					setTx(newTask.getDynamicObjectCollection("transactiontype"),
							task, ORM.create());

					task.set("taskstarttimetx", newTask.get("planstarttime"));
					task.set("taskendtimetx", newTask.get("planendtime"));
					task.set("taskmubiaotx", newTask.get("aimfinishtime"));
					task.set("tasktimepctx", newTask.get("comptimedeviation"));
					task.set("taskjdgqtx", newTask.get("absoluteduration"));
					task.set("respersontx", newTask.getDynamicObject("responsibleperson"));
					task.set("resdepttx", newTask.getDynamicObject("responsibledept"));
					// 合作
					MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationperson",
							newTask, "multicooperationperson");
					MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationdept",
							newTask, "multicooperationdept");
					task.set("majortype", newTask.getDynamicObject("majortype"));// 专业分类
					task.set("tasksource", newTask.getDynamicObject("tasksource"));
					task.set("belongplantype", newTask.getDynamicObject("belongplantype"));

					// 赋值关联任务
					task.set("relationtask", newTask);
					// The row points at the newer version from now on, and goes back to
					// temp-saved.
					task.set("status", StatusEnum.TEMPSAVE.getValue());
					task.set("percent", newTask.get("percent"));
					task.set("completionstatus", newTask.get("completionstatus"));
					// taskversion follows the bill version, not the task's version.
					task.set("taskversion", getModel().getValue("version"));

					// 任务类型
					task.set("tasktype", newTask.getDynamicObject("tasktype"));
					// 任务级次
					task.set("level", newTask.get("level"));
					task.set("isleaf", newTask.get("isleaf"));
					// islatest is set to NO for an imported row whatever the source task's flag.
					task.set("islatest", DefaultEnum.NO.getValue());

					// Replaces the row's result and reference sub-entries with copies from the
					// newer version. If the newer version has none, the old ones stay.
					copyTaskFile(newTask, task);
				}
			}
		}
	}

	/**
	 * 给部门任务赋值
	 * 
	 * @param task
	 *            部门任务或任务
	 * @param newTask
	 *            最新版源任务
	 */
	private void fillTaskEntry(DynamicObject task, DynamicObject newTask) {
		// Used by closedCallBack to refresh a row after its task was edited in the task form.
		// Unlike the import paths, it keeps relationtask as it was and takes status, version and
		// islatest from the task.
		task.set("tasknametx", newTask.get("name"));
		task.set("taskprojecttx", newTask.getDynamicObject("project"));
		task.set("taskcontrolleveltx", newTask.get("controllevel"));
		task.set("achievementnode", newTask.get("achievementnode"));
		// 交付物成果
		setTx(newTask.getDynamicObjectCollection("transactiontype"),
				task, ORM.create());
		task.set("taskstarttimetx", newTask.get("planstarttime"));
		task.set("taskendtimetx", newTask.get("planendtime"));
		task.set("taskmubiaotx", newTask.get("aimfinishtime"));
		task.set("tasktimepctx", newTask.get("comptimedeviation"));
		task.set("taskjdgqtx", newTask.get("absoluteduration"));
		task.set("respersontx", newTask.getDynamicObject("responsibleperson"));
		task.set("resdepttx", newTask.getDynamicObject("responsibledept"));
		// 合作
		MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationperson", newTask,
				"multicooperationperson");
		MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationdept", newTask,
				"multicooperationdept");
		task.set("majortype", newTask.getDynamicObject("majortype"));// 专业分类
		task.set("tasksource", newTask.getDynamicObject("tasksource"));
		task.set("belongplantype", newTask.getDynamicObject("belongplantype"));

		// Status comes from the saved task, so a row can show audited here while imported rows are
		// temp-saved.
		task.set("status", newTask.getString("status"));
		task.set("percent", newTask.get("percent"));
		task.set("completionstatus", newTask.get("completionstatus"));
		// taskversion takes the task's own version as a string, not the bill version.
		task.set("taskversion", newTask.getString("version"));

		// 任务类型
		task.set("tasktype", newTask.getDynamicObject("tasktype"));
		// 任务级次
		task.set("level", newTask.get("level"));
		task.set("isleaf", newTask.get("isleaf"));
		// islatest mirrors the task's flag.
		task.set("islatest", newTask.getString("islatest"));
	}

	/**
	 * 将其他计划的任务填充为本计划的任务分录。
	 * 
	 * @param taskEntries
	 * @param tasksFromOtherPlan
	 * @param refMap 源任务id-本计划任务分录id
	 * @param taskIdSet
	 */
	protected void fillTaskEntryFromOtherPlan(DynamicObjectCollection taskEntries, DynamicObject[] tasksFromOtherPlan,
			Map<Object, Object> refMap, Set<Object> taskIdSet) {
		// Appends one new row per source task, with new ids, copied fields and a pid set to the
		// nearest ancestor already in the plan.
		IDataModel model = getModel();
		// The row type comes from the deptplan taskentity metadata, so the new rows fit the
		// entry's schema.
		DynamicObjectType taskEntryDT = MetaDataUtil.getEntryDT(getAppId(), "deptplan", "taskentity");

		ORM orm = ORM.create();
		// One id per source task, taken in order by index.
		long[] newEntryIds = orm.genLongIds(taskEntryDT, tasksFromOtherPlan.length);

		int index = 0;
		// Latest-version lookups below accept only audited tasks.
		QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
		for (DynamicObject otherTask : tasksFromOtherPlan) {
			// 需要填充本计划的任务字段
			DynamicObject newEntry = new DynamicObject(taskEntryDT);

			Object pk = newEntryIds[index++];
			// The mapping from source task id to new row id is recorded in refMap for the caller's
			// pid remap.
			refMap.put(otherTask.getPkValue(), pk);
			newEntry.set("id", pk);

			// 1.部门任务字段赋值
			newEntry.set("tasknametx", otherTask.get("name"));
			newEntry.set("tasknumber", otherTask.get("number"));
			newEntry.set("taskprojecttx", otherTask.getDynamicObject("project"));
			newEntry.set("taskcontrolleveltx", otherTask.get("controllevel"));
			newEntry.set("achievementnode", otherTask.get("achievementnode"));
			// 交付物成果
			setTx(otherTask.getDynamicObjectCollection("transactiontype"),
					newEntry, orm);
			newEntry.set("taskstarttimetx", otherTask.get("planstarttime"));
			newEntry.set("taskendtimetx", otherTask.get("planendtime"));
			newEntry.set("taskmubiaotx", otherTask.get("aimfinishtime"));
			newEntry.set("tasktimepctx", otherTask.get("comptimedeviation"));
			newEntry.set("taskjdgqtx", otherTask.get("absoluteduration"));
			newEntry.set("respersontx", otherTask.getDynamicObject("responsibleperson"));
			newEntry.set("resdepttx", otherTask.getDynamicObject("responsibledept"));
			// 合作
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson",
					otherTask, "multicooperationperson");
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationdept",
					otherTask, "multicooperationdept");
			newEntry.set("majortype", otherTask.getDynamicObject("majortype"));// 专业分类
			newEntry.set("tasksource", otherTask.getDynamicObject("tasksource"));
			newEntry.set("belongplantype", otherTask.getDynamicObject("belongplantype"));

			// 赋值关联任务
			newEntry.set("relationtask", otherTask);
			// A new import starts temp-saved, and its version follows the bill.
			newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
			newEntry.set("percent", otherTask.get("percent"));
			newEntry.set("completionstatus", otherTask.get("completionstatus"));
			// taskversion is the bill version at the time of import.
			newEntry.set("taskversion", model.getValue("version"));
			newEntry.set("majortype", otherTask.getDynamicObject("majortype"));// 专业分类

			// 任务类型
			newEntry.set("tasktype", otherTask.getDynamicObject("tasktype"));
			// 任务级次
			newEntry.set("level", otherTask.get("level"));
			// 叶子节点标识
			newEntry.set("isleaf", otherTask.get("isleaf"));
			// islatest is NO for every new import.
			newEntry.set("islatest", DefaultEnum.NO.getValue());

			// otherTask pid修正为本计划的父节点task
			DynamicObject parent = otherTask.getDynamicObject("parent");
			 
			// Walks up the ancestors until one counts as present in the plan (taskIdSet). Relation
			// links are followed to the latest audited version.
			while (parent != null) {
				// Each step reloads the parent in full so that its relationtask and parent fields
				// can be read.
				parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(),
						MetaDataUtil.getDT(getAppId(), "task"));
				// 判断父级任务在该部门任务中是否存在
				DynamicObject parentRelaTaskObj = parent.getDynamicObject("relationtask");
				// A plain ancestor either is present, and the walk stops, or the walk moves on to
				// its own parent.
				if (parentRelaTaskObj == null) {// 源任务没有关联任务，判断源任务有没有在部门任务当中
					// taskIdSet holds new, latest and previous-change task ids, so a match may be
					// a task that only maps to a row through the caller's maps.
					if (taskIdSet.contains(parent.getPkValue())) {
						break;// 父级任务在部门任务中存在，即为父节点
					} else {
						parent = parent.getDynamicObject("parent");// 否则继续向上查找
						continue;
					}
				}
				// 源任务有关联任务，判断关联任务是不是最新版本
				parentRelaTaskObj = BusinessDataServiceHelper.loadSingle(parentRelaTaskObj.getPkValue(),
						MetaDataUtil.getDT(getAppId(), "task"));
				// A related ancestor is resolved to the task it imports, and that task's latest
				// flag decides the next step.
				Boolean isLatest = parentRelaTaskObj.getBoolean("islatest");
				
				// A latest related task stops the walk if present; otherwise the walk continues
				// from its parent.
				if (isLatest) {// 是最新版本，判断是否在部门任务当中
					if (taskIdSet.contains(parentRelaTaskObj.getPkValue())) {
						parent = parentRelaTaskObj;
						break;
					} else {// 不在部门任务中，向上查找
						parent = parentRelaTaskObj.getDynamicObject("parent");
						continue;
					}
				} else {// 非最新版本
					//通过源任务，最新标识，审核状态查询最新版本任务
					DynamicObject sourceTask=parentRelaTaskObj.getDynamicObject("sourcetask");
					QFilter latestTaskFilter=null;
					// A task without sourcetask is its own source, so its later versions are
					// searched by its own id.
					if(sourceTask==null) {
						latestTaskFilter = new QFilter("sourcetask", "=", parentRelaTaskObj.getPkValue());
					}else {
						latestTaskFilter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
					}
					// The lookup wants the latest audited version from the same source, using only
					// id and parent.
					QFilter islatestFilter = new QFilter("islatest", "=", "1");
					DynamicObject latestTask = BusinessDataServiceHelper
							.loadSingle(MetaDataUtil.getEntityId(getAppId(), "task"), "id,parent",
									new QFilter[] { latestTaskFilter, islatestFilter,statusFilter });
					// With no latest audited version the task becomes a root.
					if (latestTask == null) {//没有最新任务
						parent = null;
						break;
					}
					// When the latest version is present the walk stops there. Otherwise it
					// continues from the latest version's parent.
					if (taskIdSet.contains(latestTask.getPkValue())) {
						parent =latestTask;
						break;
					}
					parent = latestTask.getDynamicObject("parent");
				}
			}
			
			// pid is the found ancestor's id or 0. The cast assumes a Long key.
			long pid = (parent == null) ? 0 : (long) parent.getPkValue();
			newEntry.set("pid", pid);
			// The row joins the live entry collection at the end. The caller moves it into place
			// when it rebuilds the tree.
			taskEntries.add(newEntry);
			
			//附件
			copyTaskFile(otherTask, newEntry);
			
		}
	}
	
	/**
	 * 任务分录扩展字段处理
	 * @param newEntry
	 * @param masterTask
	 */
	protected void dealTaskEntryExtField(DynamicObject newEntry, DynamicObject masterTask) {
		
	}

	/**
	 * Maps each existing row id to itself, so a later refMap lookup of an unchanged parent gives
	 * the same id back.
	 */
	protected void addRefMapFromTaskEntry(DynamicObjectCollection taskEntries, Map<Object, Object> refMap) {
		for (DynamicObject deptTask : taskEntries) {
			Object pkValue = deptTask.getPkValue();
			refMap.put(pkValue, pkValue);
		}
	}

	/**
	 * 新建部门任务和下级任务字段赋值
	 * 
	 * @param taskId
	 */
	protected void setEntryByRelationTask(Object taskId, int rowIndex, boolean isUpdate,
			DynamicObject deptPlanType) {
		// Fills row rowIndex from task taskId through model.setValue, so each write passes through
		// the model like a user edit.
		DynamicObject relationTask = BusinessDataServiceHelper.loadSingle(taskId,
				MetaDataUtil.getEntityId(getAppId(), "task"));
		IDataModel model = this.getModel();
		// The relation is stored by primary key.
		model.setValue("relationtask", relationTask.getPkValue(), rowIndex); // 赋值关联任务
		model.setValue("tasknametx", relationTask.get("name"), rowIndex); // 任务名称
		model.setValue("taskcontrolleveltx", relationTask.get("controllevel"), rowIndex);
		// 任务计划开始时间
		model.setValue("taskstarttimetx", relationTask.get("planstarttime"), rowIndex);
		model.setValue("taskendtimetx", relationTask.get("planendtime"), rowIndex); // 任务计划完成时间
		model.setValue("taskmubiaotx", relationTask.get("aimfinishtime"), rowIndex); // 任务完成目标 通过关联任务带过来结果
		model.setValue("tasktimepctx", relationTask.get("comptimedeviation"), rowIndex);// 任务计划完成的可提前或延后的时间
		model.setValue("taskjdgqtx", relationTask.get("absoluteduration"), rowIndex);
		// taskversion follows the bill version.
		model.setValue("taskversion", model.getValue("version"), rowIndex);
		model.setValue("status", relationTask.get("status"), rowIndex);
		model.setValue("percent", relationTask.get("percent"), rowIndex);
		model.setValue("completionstatus", relationTask.get("completionstatus"), rowIndex);
		model.setValue("achievementnode", relationTask.get("achievementnode"), rowIndex);
		if (relationTask.getDynamicObject("project") != null) {
			model.setValue("taskprojecttx", relationTask.getDynamicObject("project").getPkValue(), rowIndex);
		}
		if (relationTask.getDynamicObject("controllevel") != null) {
			model.setValue("taskcontrolleveltx", relationTask.getDynamicObject("controllevel").getPkValue(),
					rowIndex);
		}
		if (relationTask.getDynamicObject("responsibleperson") != null) {
			model.setValue("respersontx", relationTask.getDynamicObject("responsibleperson").getPkValue(),
					rowIndex);
		}
		if (relationTask.getDynamicObject("responsibledept") != null) {
			model.setValue("resdepttx", relationTask.getDynamicObject("responsibledept").getPkValue(),
					rowIndex);
		}
		// The multi-select copies work on the row object itself rather than through setValue.
		DynamicObject currentTask=model.getEntryRowEntity("taskentity", rowIndex);
		// 合作人 合作组织 多选运算
		if (relationTask.getDynamicObject("multicooperationperson") != null) { // 合作人
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(currentTask, "multicooperationperson",
					relationTask, "multicooperationperson");
		}
		if (relationTask.getDynamicObject("multicooperationdept") != null) { // 合作组织
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(currentTask, "multicooperationdept",
					relationTask, "multicooperationdept");

		}
		// 源计划类型
		if (relationTask.getDynamicObject("belongplantype") != null) {
			// The row's tasksource takes the source task's plan type, not its tasksource.
			model.setValue("tasksource", relationTask.getDynamicObject("belongplantype").getPkValue(),
					rowIndex);
		}
		// 专业分类
		if (relationTask.getDynamicObject("majortype") != null) {
			model.setValue("majortype", relationTask.getDynamicObject("majortype").getPkValue(), rowIndex);
		}
		// 任务类型
		if (relationTask.getDynamicObject("tasktype") != null) {
			model.setValue("tasktype", relationTask.getDynamicObject("tasktype").getPkValue(), rowIndex);
		}
		// 非更新的场合，给任务的计划类型赋值
		if (!isUpdate) {
			// When a row is created rather than updated, it gets the given dept plan type as its
			// plan type.
			if (deptPlanType != null) {
				model.setValue("belongplantype", deptPlanType.getPkValue(), rowIndex);
			}			
		}
		
		// 任务的附件
		copyTaskFile(relationTask, currentTask);

	}

	/**
	 * 设置交付物，设置TX字段的值
	 * 
	 * @param transactiontype
	 * @param newTask
	 * @param orm
	 */
	protected static void setTx(DynamicObjectCollection transactiontype, DynamicObject newTask, ORM orm) {
		// Copies a multi-select collection into a new one with fresh row ids and the same basedata
		// references, so the target row never shares rows with the source. For example, 2 entries
		// give 2 new pkid values.
		DynamicObjectType type = transactiontype.getDynamicObjectType();
		// An empty source gives an empty collection, which still replaces the target's value.
		long[] longIds = orm.genLongIds(type, transactiontype.size());
		DynamicObjectCollection newCollect = new DynamicObjectCollection();
		for (int i = 0; i < transactiontype.size(); i++) {

			DynamicObject tx = transactiontype.get(i);
			DynamicObject newtx = new DynamicObject(type);
			newtx.set("pkid", longIds[i]);
			// Both the object and its id are copied, so the basedata reference needs no further
			// load.
			newtx.set("fbasedataid", tx.get("fbasedataid"));
			newtx.set("fbasedataid_id", tx.get("fbasedataid_id"));

			newCollect.add(newtx);
		}
		// Replaces the target's "transactiontype" in full.
		newTask.set("transactiontype", newCollect);
	}


	/**
	 * Builds rows for tasks found by monthOrWeekInsertTask and rebuilds the tree. Parents are
	 * found only among the tasks imported in this call.
	 */
	protected void fillEntryByRelationTask(DynamicObject[] importTasks) {
		IDataModel model = this.getModel();
		// 关联集合
		Set<Object> taskIdSet = Arrays.stream(importTasks).map(o->o.getPkValue())
				.collect(Collectors.toSet());
		// 获取新增行
		DynamicObjectCollection taskEntries = model.getEntryEntity("taskentity");
		// New rows use the live entry's own row type.
		DynamicObjectType taskEntryDT = taskEntries.getDynamicObjectType();
		ORM orm = ORM.create();
		// One id per imported task, taken in order by idIndex.
		long[] ids = ORM.create().genLongIds(MetaDataUtil.getEntityId(this.getAppId(),"task"), importTasks.length);
		int idIndex = 0;
		// pm_task引用映射，关联任务id和
		Map<Object, Object> refMap = new HashMap<>(importTasks.length);
		// Latest-version lookups below accept only audited tasks.
		QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());

		for (DynamicObject task : importTasks) {
			// 重新加载完整任务数据
			task = BusinessDataServiceHelper.loadSingle(task.getPkValue(), MetaDataUtil.getEntityId(getAppId(),"task"));

			DynamicObject newEntry = new DynamicObject(taskEntryDT);
			Object pk = ids[idIndex++];
			// refMap links each task id to its new row id for the pid remap below.
			refMap.put(task.getPkValue(), pk);

			DynamicObject taskSource = task.getDynamicObject("tasksource");

			// 赋值

			DynamicObject belongPlanType = task.getDynamicObject("belongplantype");

			newEntry.set("id", pk);
			newEntry.set("tasknametx", task.get("name"));
			newEntry.set("tasknumber", task.get("number"));
			newEntry.set("taskprojecttx", task.getDynamicObject("project"));
			newEntry.set("taskcontrolleveltx", task.get("controllevel"));
			// 实现节点
			String achievementnode = task.getString("achievementnode");
			// Any achievement node other than the YES or NO value, for example an empty one, is
			// stored as NO.
			if (!DefaultEnum.NO.getValue().equals(achievementnode)
					&& !DefaultEnum.YES.getValue().equals(achievementnode)) {
				// achievementnode空的情况给默认值
				newEntry.set("achievementnode", DefaultEnum.NO.getValue());
			}else {
				newEntry.set("achievementnode", task.get("achievementnode"));
			}
			// 交易类型
			setTx(task.getDynamicObjectCollection("transactiontype"),newEntry,orm);
			// 当前计划开始时间
			newEntry.set("taskstarttimetx", task.get("planstarttime"));
			newEntry.set("taskendtimetx", task.get("planendtime"));
			newEntry.set("taskmubiaotx", task.get("aimfinishtime"));
			newEntry.set("tasktimepctx", task.get("comptimedeviation"));
			newEntry.set("taskjdgqtx", task.get("absoluteduration"));
			newEntry.set("respersontx", task.getDynamicObject("responsibleperson"));
			newEntry.set("resdepttx", task.getDynamicObject("responsibledept"));
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry,"multicooperationperson",task,"multicooperationperson");
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry,"multicooperationdept",task,"multicooperationdept");

			// Unlike setEntryByRelationTask, tasksource is taken from the task's own tasksource.
			newEntry.set("tasksource", taskSource);
			newEntry.set("majortype", task.getDynamicObject("majortype"));
			newEntry.set("belongplantype", belongPlanType);
			// 关联当前任务
			newEntry.set("relationtask", task);
			newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
			newEntry.set("percent", task.get("percent"));
			newEntry.set("completionstatus", task.get("completionstatus"));
			// 当前版本
			newEntry.set("taskversion", model.getValue("version"));
			// 任务类型
			newEntry.set("tasktype", task.getDynamicObject("tasktype"));
			newEntry.set("level", task.get("level"));
			// 层级关系

			newEntry.set("isleaf", task.get("isleaf"));
			// 设置是否与最新版本任务一致为否
			newEntry.set("islatest", DefaultEnum.NO.getValue());
			// 所属计划
			String planType = null;
			// The walk starts from the task's parent in the source plan.
			DynamicObject parent = task.getDynamicObject("parent");
			// The plan type is loaded from the cache to read its "plantype" value.
			if (null != belongPlanType) {
				belongPlanType = BusinessDataServiceHelper.loadSingleFromCache(belongPlanType.getPkValue(),
						MetaDataUtil.getDT(this.getAppId(), "plantype"));
				planType = belongPlanType.getString("plantype");
			}
			// Tasks from major, dept and dept-split plans follow relation links to their latest
			// versions while walking up. Other plan types walk the plain parent chain.
			if (StringUtils.equals(planType, PlanTypeEnum.MAJORPLAN.getValue())
					|| StringUtils.equals(planType, PlanTypeEnum.DEPTPLAN.getValue())
					|| StringUtils.equals(planType, PlanTypeEnum.DEPTFENJIEPLAN.getValue())) {
				// Same walk as in fillTaskEntryFromOtherPlan, except that the set holds only ids
				// imported in this call.
				while (parent != null) {
					parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(),
							MetaDataUtil.getDT(this.getAppId(), "task"));
					DynamicObject parentRelaTaskObj = parent.getDynamicObject("relationtask");
					// A plain ancestor stops the walk if present; otherwise the walk goes on to
					// its parent.
					if (parentRelaTaskObj == null) {
						if (taskIdSet.contains(parent.getPkValue())) {
							break;
						}
						parent = parent.getDynamicObject("parent");
						continue;
					} else {
						parentRelaTaskObj = BusinessDataServiceHelper.loadSingle(parentRelaTaskObj.getPkValue(),
								MetaDataUtil.getDT(this.getAppId(), "task"));
						boolean isLatest = parentRelaTaskObj.getBoolean("islatest");
						// A latest related task that is present becomes the parent. Otherwise the
						// walk continues from its parent.
						if (isLatest) {
							if (taskIdSet.contains(parentRelaTaskObj.getPkValue())) {
								parent = parentRelaTaskObj;
								break;
							}
							parent = parentRelaTaskObj.getDynamicObject("parent");
							continue;
						} else {
							DynamicObject sourceTask = parentRelaTaskObj.getDynamicObject("sourcetask");
							QFilter latestTaskFilter;
							// A task without sourcetask is searched as its own source.
							if (sourceTask == null) {
								// 源头任务是parentRelaTaskObj自己
								latestTaskFilter = new QFilter("sourcetask", "=", parentRelaTaskObj.getPkValue());
							} else {
								latestTaskFilter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
							}
							QFilter islatestFilter = new QFilter("islatest", "=", "1");
							DynamicObject latestTask = BusinessDataServiceHelper.loadSingle(
									MetaDataUtil.getEntityId(this.getAppId(),"task"), "id,parent",
									new QFilter[] { latestTaskFilter, islatestFilter, statusFilter });
							// A latest version that is present stops the walk. Otherwise the walk
							// continues from its parent.
							if (latestTask != null) {
								if (taskIdSet.contains(latestTask.getPkValue())) {
									parent = latestTask;
									break;
								}
								parent = latestTask.getDynamicObject("parent");
								continue;
							}
							// No latest audited version means no parent. The loop then ends
							// because parent is null.
							parent = null;
							continue;
						}

					}
				}
			} else {
				// The plain walk tests each ancestor id before reloading it to read the next
				// parent.
				while (parent != null) {
					if (taskIdSet.contains(parent.getPkValue())) {
						break;
					}
					// Reloads the ancestor to read its parent, since the loaded object may hold
					// only the id.
					parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(),
							MetaDataUtil.getDT(this.getAppId(), "task"));
					parent = parent.getDynamicObject("parent");
				}
			}
			// The cast assumes a Long key. A task without a present ancestor becomes a root.
			long pid = parent == null ? 0 : (Long) parent.getPkValue();
			newEntry.set("pid", pid);
			taskEntries.add(newEntry);

			/** 复制附件 */
			copyTaskFile(task, newEntry);
		}
		// 设置父任务关联关系
		for (DynamicObject task : taskEntries) {
			// Rows whose pid is 0 or is not an imported task id keep their pid.
			Long pid = task.getLong("pid");
			if (pid == 0 || !refMap.containsKey(pid)) {
				continue;
			}
			// Turns the parent's task id into the new row id.
			task.set("pid", refMap.get(pid));
		}

		// 处理寻找子分录的逻辑
		Map<Object, List<DynamicObject>> parentToChildMap = new HashMap<>();
		// Same child-list build as in convertToDeptTaskEntry: a string match of pid against each
		// row id.
		for (DynamicObject taskEntry : taskEntries) {
			Object parentId = taskEntry.getPkValue();
			List<DynamicObject> childList = parentToChildMap.get(parentId);
			if (childList != null && !childList.isEmpty()) {
				continue;
			}
			childList = new ArrayList<>();
			for (DynamicObject sonTask : taskEntries) {
				if (StringUtils.equals(sonTask.getString("pid"), parentId.toString())) {
					childList.add(sonTask);
				}
			}
			parentToChildMap.put(parentId, childList);
		}

		// 根据父子缓存map将数据以树形结构添加到newEntries里
		DynamicObjectCollection newEntries = new DynamicObjectCollection();
		// Rows with pid 0 start the depth-first rebuild. Rows whose pid names no row here are not
		// reached from a root.
		for (DynamicObject taskEntry : taskEntries) {
			Long pid = taskEntry.getLong("pid");
			int level = 1;
			if (pid == 0) {
				addChildTask(newEntries, parentToChildMap, taskEntry, level);
			}
		}

		// The tree is shown expanded.
		TreeEntryGrid entryTree = this.getView().getControl("taskentity");
		// 折叠关闭
		entryTree.setCollapse(false);
		// The entry cache is replaced only when the rebuild produced rows, so an empty result
		// keeps the current entry.
		if (!newEntries.isEmpty()) {
			model.updateEntryCache(newEntries);
		}

		// updateCache and updateView refresh taskentity on the page.
		this.getModel().updateCache();
		this.getView().updateView("taskentity");

	}

	/**
	 * 根据引入的项目任务生成任务分录，并按关联任务重建父子层级
	 */
	protected void fillEntryByProjectTask(DynamicObject[] importTasks) {
		// Builds rows for picked project tasks and rebuilds the tree. Parents are resolved through
		// the relation tasks of rows already in the plan as well as the new ones.
		IDataModel model = this.getModel();
		// 关联集合
		Set<Object> taskIdSet = Arrays.stream(importTasks).map(o->o.getPkValue())
				.collect(Collectors.toSet());
		// The set starts with the picked task ids, and the existing rows' relation task ids are
		// added below.
		DynamicObjectCollection taskEntries = model.getEntryEntity("taskentity");
		// Adds each existing row's relation task id, so a new task can hang under a task that was
		// imported earlier.
		for (DynamicObject taskEntry : taskEntries) {
			Object relationTaskId = taskEntry.get("relationtask_id");
			taskIdSet.add(relationTaskId);
		}

		// 关联任务id和新任务id的关联
		Map<Long, Long> relationTaskIdMap = new HashMap<>(16);
		DynamicObjectType taskEntryDT = taskEntries.getDynamicObjectType();
		ORM orm = ORM.create();
		// One id per picked task, taken in order by idIndex.
		long[] ids = ORM.create().genLongIds(MetaDataUtil.getEntityId(this.getAppId(),"task"), importTasks.length);
		int idIndex = 0;
		// pm_task引用映射，关联任务id和
		Map<Object, Object> refMap = new HashMap<>(importTasks.length);
		// Rows already on the bill keep their parents, as in convertToDeptTaskEntry.
		addRefMapFromTaskEntry(taskEntries, refMap);

		// Each picked task is reloaded in full before its fields are copied.
		for (DynamicObject task : importTasks) {
			// 重新加载完整任务数据
			task = BusinessDataServiceHelper.loadSingle(task.getPkValue(), MetaDataUtil.getEntityId(getAppId(),"task"));
			DynamicObject newEntry = new DynamicObject(taskEntryDT);
			Object pk = ids[idIndex++];
			// refMap links the task id to the new row id. Existing rows already map to themselves.
			refMap.put(task.getPkValue(), pk);
			// 赋值
			newEntry.set("id", pk);
			newEntry.set("tasknametx", task.get("name"));
			newEntry.set("tasknumber", task.get("number"));
			newEntry.set("taskprojecttx", task.getDynamicObject("project"));
			newEntry.set("taskcontrolleveltx", task.get("controllevel"));
			// 实现节点
			String achievementnode = task.getString("achievementnode");
			if (!DefaultEnum.NO.getValue().equals(achievementnode)
					&& !DefaultEnum.YES.getValue().equals(achievementnode)) {
				// achievementnode空的情况给默认值
				newEntry.set("achievementnode", DefaultEnum.NO.getValue());
			}else {
				newEntry.set("achievementnode", task.get("achievementnode"));
			}
			// 交易类型
			setTx(task.getDynamicObjectCollection("transactiontype"),newEntry,orm);

			// 当前计划开始时间
			newEntry.set("taskstarttimetx", task.get("planstarttime"));
			newEntry.set("taskendtimetx", task.get("planendtime"));
			newEntry.set("taskmubiaotx", task.get("aimfinishtime"));
			newEntry.set("tasktimepctx", task.get("comptimedeviation"));
			newEntry.set("taskjdgqtx", task.get("absoluteduration"));
			newEntry.set("respersontx", task.getDynamicObject("responsibleperson"));
			newEntry.set("resdepttx", task.getDynamicObject("responsibledept"));
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry,"multicooperationperson",task,"multicooperationperson");
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry,"multicooperationdept",task,"multicooperationdept");

			newEntry.set("tasksource", task.getDynamicObject("tasksource"));
			newEntry.set("majortype", task.getDynamicObject("majortype"));
			newEntry.set("belongplantype", task.getDynamicObject("belongplantype"));
			// 关联当前任务
			newEntry.set("relationtask", task);
			newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
			newEntry.set("percent", task.get("percent"));
			newEntry.set("completionstatus", task.get("completionstatus"));
			// 当前版本
			newEntry.set("taskversion", model.getValue("version"));
			// 任务类型
			newEntry.set("tasktype", task.getDynamicObject("tasktype"));
			newEntry.set("level", task.get("level"));
			// 层级关系

			newEntry.set("isleaf", task.get("isleaf"));
			// 设置是否与最新版本任务一致为否
			newEntry.set("islatest", DefaultEnum.NO.getValue());
			// 先设置原来的父
			DynamicObject parent = task.getDynamicObject("parent");
			// For now pid holds the raw parent id from the source plan. The pass below resolves
			// it.
			long pid = parent == null ? 0 : (Long) parent.getPkValue();
			newEntry.set("pid", pid);
			// The row is appended at the end. Its position is fixed by the tree rebuild below.
			taskEntries.add(newEntry);
			/** 复制附件 */
			copyTaskFile(task, newEntry);
		}
		// 建立关联任务id和新任务id的关联
		for (DynamicObject taskEntry : taskEntries) {
			// Maps each row's relation task id to its row id, for existing and new rows alike.
			Long relationTaskId = taskEntry.getLong("relationtask_id");
			Long pkValue = (Long) taskEntry.getPkValue();
			// Two rows with the same relation task id would leave only the later row in the map.
			relationTaskIdMap.put(relationTaskId, pkValue);
		}

		// 设置父任务关联关系
		for (DynamicObject task : taskEntries) {
			// For imported rows the parent is taken from the relation task's ancestors in the
			// source plan.
			DynamicObject relationTask = task.getDynamicObject("relationtask");
			// 首先去找关联目标项目节点的父节点
			if (relationTask != null) {
				// Walks up the relation task's parent chain until an id in taskIdSet is found.
				DynamicObject parent = relationTask.getDynamicObject("parent");
				while (parent != null) {
					if (taskIdSet.contains(parent.getPkValue())) {
						break;
					}
					// The ancestor is read from the cache, and the walk moves on to its parent.
					parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(),
							MetaDataUtil.getDT(this.getAppId(), "task"));
					parent = parent.getDynamicObject("parent");
				}
				// A found ancestor gives its id; reaching the top gives 0.
				long parentId = parent == null ? 0 : parent.getLong("id");
				// When the ancestor is imported by some row, that row becomes the parent, and the
				// remaining rules are skipped.
				if (parentId != 0 && relationTaskIdMap.containsKey(parentId)) {
					task.set("pid", relationTaskIdMap.get(parentId));
					// 处理下一个元素
					continue;
				}
			}
			// 如果不存在父节点被关联的情况，则判断当前节点保存的父节点是否被其他关联关系修改了
			Long pid = task.getLong("pid");
			// 没有父从这块找到
			if (pid == 0) {
				// A row without a parent stays a root.
				continue;
			}
			// A pid that names an existing row or a task imported in this call is turned into a
			// row id.
			if (refMap.containsKey(pid)) {
				task.set("pid", refMap.get(pid));
				// 处理下一个元素
				continue;
			}
			// Any other pid points outside the plan, so the row becomes a root. For example, a
			// task whose parent was not picked moves to the top level.
			task.set("pid", 0);
		}

		// Same child-list build as in the other import paths.
		Map<Object, List<DynamicObject>> parentToChildMap = new HashMap<>();
		for (DynamicObject taskEntry : taskEntries) {
			Object parentId = taskEntry.getPkValue();
			List<DynamicObject> childList = parentToChildMap.get(parentId);
			if (childList != null && !childList.isEmpty()) {
				continue;
			}
			childList = new ArrayList<>();
			for (DynamicObject sonTask : taskEntries) {
				if (StringUtils.equals(sonTask.getString("pid"), parentId.toString())) {
					childList.add(sonTask);
				}
			}
			parentToChildMap.put(parentId, childList);

		}

		// 根据父子缓存map将数据以树形结构添加到newEntries里
		DynamicObjectCollection newEntries = new DynamicObjectCollection();
		// Rows with pid 0 start the depth-first rebuild.
		for (DynamicObject taskEntry : taskEntries) {
			Long pid = taskEntry.getLong("pid");
			int level = 1;
			if (pid == 0) {
				addChildTask(newEntries, parentToChildMap, taskEntry, level);
			}
		}

		TreeEntryGrid entryTree = this.getView().getControl("taskentity");
		entryTree.setCollapse(false);
		// Unlike fillEntryByRelationTask, the old entry data is deleted before the cache is
		// replaced with the rebuilt rows.
		if (!newEntries.isEmpty()) {
			// deleteEntryData removes the current rows. The rebuilt list holds the same row
			// objects and is written back right after.
			this.getModel().deleteEntryData("taskentity");
			model.updateEntryCache(newEntries);
		}
		// Refreshes the whole view, not only taskentity.
		model.updateCache();
		this.getView().updateView();
	}

	/**
	 * 检查引用的旧任务版本是否有新任务
	 */
	protected Map<String, DynamicObject> checkRelationNewTasks() {
		// Returns a map from the old relation task id (as a string) to its latest version, for
		// imported rows that are not complete and not on the latest version.
		Map<String, DynamicObject> relationNewTaskMap = new HashMap<>(16);
		// Maps the source task id to the old relation task id, both as strings.
		Map<String, String> sourceTaskIdMap = new HashMap<>(16);

		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
		for (DynamicObject entry : entryEntity) {
			// 关联旧任务
			DynamicObject relationTask = entry.getDynamicObject("relationtask");
			// Rows without a relation task are not imports and have no newer version to look up.
			if (relationTask == null) {
				continue;
			}
			// The relation task is reloaded to read islatest and sourcetask.
			relationTask = BusinessDataServiceHelper.loadSingle(relationTask.getPkValue(),
					MetaDataUtil.getDT(this.getAppId(), "task"));
			int percent = entry.getInt("percent");
			// Complete tasks (percent 100) and rows already on the latest version are skipped.
			if (percent == 100 || relationTask.getBoolean("islatest")) {
				continue;
			}
			DynamicObject sourceTask = relationTask.getDynamicObject("sourcetask");
			// The key is the source task id and the value is the old relation task id. A relation
			// task without a sourcetask is a first version, its own source.
			Object sourceTaskId = sourceTask != null ? sourceTask.getPkValue() : relationTask.getPkValue();
			// For example, a row importing T2 with source T1 records "T1" -> "T2".
			sourceTaskIdMap.put(sourceTaskId.toString(), relationTask.getPkValue().toString());
		}
		// Blank keys are dropped before the keys become Long values for the query.
		List<Long> collect = sourceTaskIdMap.keySet().stream().filter(StringUtils::isNotBlank)
				.map(Long::valueOf).collect(Collectors.toList());
		QFilter filter = new QFilter("sourcetask", "in", collect);
		// Only tasks flagged latest with one of the collected sources are loaded, and only id,
		// sourcetask and the two plan dates are read.
		filter.and(new QFilter("islatest", "=", EnableEnum.ENABLE.getValue()));
		DynamicObject[] latestTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(),"task"),
				"id,sourcetask,planstarttime,planendtime", new QFilter[]{filter});
		for (DynamicObject latest : latestTasks) {
			// The latest version must carry a sourcetask, whose id leads back to the old relation
			// id.
			String latestSourceId = latest.getDynamicObject("sourcetask").getPkValue().toString();
			// Continuing the example: a latest T3 with source T1 is stored under "T2".
			relationNewTaskMap.put(sourceTaskIdMap.get(latestSourceId), latest);
		}
		return relationNewTaskMap;
	}

	/**
	 * 判断是否在计划审批之前刷新
	 *
	 * @param orgId  部门id
	 * @param prePlanId 前面计划审批
	 */
	protected boolean isBeforePlanAudit(Object orgId, Object prePlanId) {
		// True only when both dates exist and the org's calendar was modified after the previous
		// plan's audit date.
		boolean flag = false;
		DynamicObject prePlanObj = BusinessDataServiceHelper.loadSingle(prePlanId, MetaDataUtil.getEntityId(this.getAppId(),"deptplan"));
		// The previous plan is loaded in full, but only auditdate is read.
		Date auditTime = prePlanObj.getDate("auditdate");
		//获取对应部门的工作日历获取不到则获取父级
		DynamicObject[] proCalArr =  getProCalendar(orgId);
		// The calendar list is sorted by modifytime, newest first, so the first entry is the most
		// recent change.
		if (proCalArr != null && proCalArr.length > 0) {
			DynamicObject lastProCal = proCalArr[0];
			Date modifyTime = lastProCal.getDate("modifytime");
			// A missing audit date or modify time gives false.
			if (modifyTime != null && auditTime != null &&  modifyTime.after(auditTime)) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 获取工作日历列表
	 *
	 * @param orgId
	 * @return 日历列表
	 */
	protected DynamicObject[] getProCalendar(Object orgId) {
		//获取对应的部门工作日历
		QFilter projectFilter = new QFilter("org", "=", orgId);
		// Loads the org's work calendars from the app's "_projworkcalendarset" entity, newest
		// first.
		DynamicObject[] projectCalendarArr = BusinessDataServiceHelper.load(this.getAppId() + "_projworkcalendarset",
				"id,org,modifytime,version", new QFilter[]{ projectFilter },"modifytime desc");
		// With no calendar of its own, the org looks at its superior. The first superior of view
		// "15" is used.
		if (projectCalendarArr.length == 0) {
			//获取到不行就获取到父级
			List<Long> supOrg = OrgUnitServiceHelper.getSuperiorOrgs("15",Long.parseLong(String.valueOf(orgId)));
			// An empty list, or a first entry of 0, means no superior. The calendars whose version
			// is "default" are then used.
			if (supOrg == null || supOrg.isEmpty() || supOrg.get(0) == 0) {
				//单据中的组织没日历也没父级直接获取默认版本日历
				QFilter defaultVersionFilter = new QFilter("version", "=", "default");
				projectCalendarArr = BusinessDataServiceHelper.load(this.getAppId() + "_projworkcalendarset",
						"id,org,modifytime,version", new QFilter[]{ defaultVersionFilter },"modifytime desc");
				return projectCalendarArr;
			} else {
				// The method calls itself for the superior, so the search climbs until some
				// ancestor has a calendar or the top is reached.
				projectCalendarArr = getProCalendar(supOrg.get(0));
			}
		}
		return projectCalendarArr;
	}


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Sends each field change to its handler. Date, aim and duration handlers are skipped for
        // imported rows, whose dates come from the source task.
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is handled. Its row index is used for entry fields.
        int rowIndex = valueSet[0].getRowIndex();
        // orgId is passed to the calendar-based handlers and is null without an org.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Object orgId = null;
        if (null != org) {
            orgId = org.getPkValue();
        }
        // A true flag is set by justOnePlan before it writes an old value back. The first change
        // event after that is skipped, and the flag is reset so the next one is handled.
        String flag =  this.getPageCache().get("isPropertyChanged");
        // 缓存标记为true时本次属性改变不响应，并复位标记
        if(flag != null && Boolean.parseBoolean(flag)){
            // Reset before returning, so only one event is ever skipped per set.
            this.getPageCache().put("isPropertyChanged","false");
            return;
        }

        // A row with a relation task counts as imported.
        boolean isImport = this.getModel().getValue("relationtask", rowIndex) != null;
        // The header fields lead to checks for conflicting plans and a confirm before the task
        // entries are cleared.
        if (StringUtils.equals(propertyName, "org")) {
            orgValueChange(valueSet[0]);
        } else if (StringUtils.equals(propertyName, "planningcycle")) {
            planningCycleChange(valueSet[0]);
        } else if (StringUtils.equals(propertyName, "timerange")) {
            timeRangeChange(valueSet[0]);
        } else if (StringUtils.equals(propertyName, "taskstarttimetx") && !isImport) {
            taskStartTimetxChange(rowIndex);
        } else if (StringUtils.equals(propertyName, "taskendtimetx") && !isImport) {
            taskEndTimetxChange(rowIndex, orgId);
        } else if (StringUtils.equals(propertyName, "taskmubiaotx") && !isImport) {
            calCompTimeDeviation(rowIndex, orgId);
        } else if (StringUtils.equals(propertyName, "taskjdgqtx") && !isImport) {
            taskAbsolutetxChange(valueSet[0], rowIndex);
        } else if (StringUtils.equals(propertyName, "respersontx")) {
            // Clearing the responsible person triggers nothing further.
            DynamicObject resPersontx = (DynamicObject) this.getModel().getValue("respersontx", rowIndex);
            if (resPersontx == null) {
                return;
            }
            DynamicObjectCollection cooPersontx = (DynamicObjectCollection) this.getModel().getValue("multicooperationperson", rowIndex);
            // The helper checks the responsible person against the row's collaborators.
            MultiCooperationPersonUtils.hostAndCoMustBeDiffer(resPersontx,cooPersontx);
            // The responsible department follows the new person's main org.
            long resDeptId = UserServiceHelper.getUserMainOrgId((Long) resPersontx.getPkValue());
            this.getModel().setValue("resdepttx", resDeptId, rowIndex);
        }else if (StringUtils.equals(propertyName, "multicooperationperson")) {
            // An empty collaborator list triggers nothing.
            DynamicObject resPersontx = (DynamicObject) this.getModel().getValue("respersontx", rowIndex);
            DynamicObjectCollection cooPersontx = (DynamicObjectCollection) this.getModel().getValue("multicooperationperson", rowIndex);
            if (cooPersontx == null || cooPersontx.size() <= 0) {
                return;
            }
            MultiCooperationPersonUtils.hostAndCoMustBeDiffer(resPersontx,cooPersontx);
            // After the check, the helper writes the departments of the collaborators into the
            // row.
            MultiCooperationPersonUtils.writeCodeptsByCoPersons(cooPersontx,this.getModel(),rowIndex);
        }else if (StringUtils.equals(propertyName, "transactiontype")){
            // Uses the grid's current row, not the row in the change set.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("taskentity");
            Object trans = this.getModel().getValue("transactiontype", entryCurrentRowIndex);
            // The result-document entry is cleared unless some chosen transaction type has the
            // RESULT number.
            boolean deleteEntry = true;
            if (null != trans) {
                DynamicObjectCollection transactionType = (DynamicObjectCollection) trans;
                for (DynamicObject tx : transactionType) {
                    Long baseDataId = tx.getLong("fbasedataid_id");
                    // Each chosen type is loaded by id to read its number.
                    DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                    if(Objects.equals(TransactionTypeEnum.RESULT.getValue(),txType.get("number"))){
                        deleteEntry = false;
                    }
                }
            }
            // deleteEntry is true when there is no transaction type or none of them has the RESULT
            // number.
            if(deleteEntry){
                // 事务类型中没有结果类时清空任务结果单分录
                this.getModel().deleteEntryData("taskresultdocentry");
            }
            // The advanced result and reference panels are then updated for that row.
            setTransactionEntryEnable(entryCurrentRowIndex);
        } else if (StringUtils.equals(propertyName, "tasknumber")) {
            // A new task number must not repeat, ignoring case, any other row's number. Imported
            // rows are left out of the check.
            Object newValue = valueSet[0].getNewValue();
            if (newValue != null) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
                int i = 0;
                for (DynamicObject obj : entryEntity) {
                    // rowIndex != i skips the edited row itself.
                    if (obj.get("tasknumber") != null && obj.getString("tasknumber").equalsIgnoreCase((String) newValue) && rowIndex != i && obj.get("relationtask") == null) {
                        // Arguments: the number, the edited row and the other row, both 1-based.
                        // For example, if row index 4 repeats row index 1, rows 5 and 2 are
                        // reported.
                        String detail = String.format(ResManager.loadKDString("第%2$s行与第%3$s行的任务编码重复，任务编码均为“%1$s”。","PmDeptPlanBillPlugin_80","pmgt-pmpt-formplugin"), newValue, rowIndex + 1, i+1);
                        this.getView().showTipNotification(detail);
                        // Clearing the number fires this handler again with a null value, which
                        // the null check above ignores.
                        this.getModel().setValue("tasknumber", null, rowIndex);
                        return;
                    }
                    i++;
                }
            }
        }
    }

    /**
     * 任务绝对工期修改
     */
    protected void taskAbsolutetxChange(ChangeData changeData, int rowIndex) {
        // Applies a duration edit. A value below 1 is put back to the old one, then the plan times
        // are recalculated and checked against the plan range.
        BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
        BigDecimal newValue = (BigDecimal) changeData.getNewValue();
        // The tip is shown, but the recalculation below still runs with the restored value.
        if (newValue.compareTo(BigDecimal.ONE) < 0) {
            this.getModel().setValue("taskjdgqtx", oldValue, rowIndex);
            this.getView().showTipNotification(ResManager.loadKDString("绝对工期需要大于0。","PmDeptPlanBillPlugin_12","pmgt-pmpt-formplugin"));
        }
        // Goes to taskAbsoluteTime, which moves the end date, or the start date when there is no
        // start.
        calPlanTime("taskjdgqtx", rowIndex);
        // If the recalculated span no longer overlaps the plan range, the end time is cleared.
        boolean timeFlag = isPlanTimeIncludeTaskTime(rowIndex);
        if(!timeFlag){
            String msg = String.format(getTimeNotMatchTips(),rowIndex + 1);
            this.getView().showErrorNotification(msg);
            // Writing null to the end date goes through propertyChanged again for taskendtimetx.
            this.getModel().setValue("taskendtimetx",null,rowIndex);
        }
    }

    /**
     * The message has one %s, filled with the 1-based row number by the callers.
     */
    protected String getTimeNotMatchTips(){
        return ResManager.loadKDStringExt("“任务清单”第%s行：任务的时间跨度与部门计划的时间范围不存在交集，请修改任务的时间跨度。","PmDeptPlanBillPlugin_81","pmgt-pmpt-formplugin");
    }

    protected boolean isPlanTimeIncludeTaskTime(int rowIndex){
        // Despite its name, the test only asks that the task span overlaps the plan range.
        Date planStartTime = (Date) this.getModel().getValue("STARTTIME");
        Date planEndTime = (Date) this.getModel().getValue("ENDTIME");
        Date taskStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
        Date taskEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
        // Any missing date passes. False comes only when the task ends before the plan starts or
        // starts after it ends.
        if(null != planStartTime && null !=planEndTime && null != taskStartTime && null != taskEndTime){
            // An exact match passes at once. For example, with a plan from 1 to 31 March, a task
            // from 10 to 28 February fails and one from 20 February to 5 March passes.
            if(taskStartTime.equals(planStartTime) && taskEndTime.equals(planEndTime)){
                return true;
            }
            if(taskEndTime.before(planStartTime) || taskStartTime.after(planEndTime)){
                return false;
            }
        }else if(null == planStartTime || null ==planEndTime || null == taskStartTime || null == taskEndTime){
            return true;
        }
        // Every path other than the no-overlap case returns true.
        return true;
    }


    /**
     * 根据变更字段重新计算计划时间
     */
    protected void calPlanTime(String changeField, int rowIndex) {
        // Sends a changed field to the matching recalculation. Unknown fields do nothing.
        switch (changeField) {
            case "taskjdgqtx":
                taskAbsoluteTime(rowIndex);
                break;
            case "taskendtimetx":
                // For start and end edits, the parent row's dates are updated before this row's
                // duration or opposite date is recomputed.
                settingParentPlanTime("taskendtimetx", rowIndex);
                taskEndTime(rowIndex);
                break;
            case "taskstarttimetx":
                settingParentPlanTime("taskstarttimetx", rowIndex);
                taskStartTime(rowIndex);
                break;
        }
    }

    /**
     * 计划开始时间改变
     */
    protected void taskStartTime(int rowIndex) {
        // Recomputes around a new start date. A zero duration with an end date gives a new
        // duration; a positive duration gives a new end date.
        Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
        BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("taskjdgqtx", rowIndex);
        Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // The calendar of the header org is used unless the row has a project.
        Object taskResDeptId =  org.getPkValue();
        DynamicObject project = (DynamicObject) this.getModel().getValue("taskprojecttx",rowIndex);
        // Zero duration with an end date: the duration is counted between start and end.
        if(absoluteDuration != null && BigDecimal.ZERO.compareTo(absoluteDuration) == 0){
            //工期为0
            if (planEndTime != null) {
                try {
                    // The org calendar gives the first value. The project calendar replaces it
                    // when the row has a project.
                    BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDateByOrg(taskResDeptId, planStartTime, planEndTime, getAppId());
                    if(null != project){
                        newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), planStartTime, planEndTime, getAppId());
                    }
                    // The new duration is written through setValue, so its handler in
                    // propertyChanged may run for a non-imported row.
                    this.getModel().setValue("taskjdgqtx", newAbsoluteDuration,rowIndex);
                } catch (KDBizException e) {
                    this.getView().showTipNotification(e.getMessage());
               }
                getView().updateView("taskjdgqtx", rowIndex);
            }
        }else if (absoluteDuration != null && absoluteDuration.compareTo(BigDecimal.ZERO) > 0) {
            try {
                // The end is the start plus duration - 1 working days, so a duration of 1 ends on
                // the start day.
                Date newPlanEndTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planStartTime, absoluteDuration.intValue() - 1, getAppId());
                if(null != project){
                    newPlanEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planStartTime, absoluteDuration.intValue() - 1, getAppId());
                }
                // A calendar error from the helper is shown as a tip and leaves the end date as it
                // was.
                this.getModel().setValue("taskendtimetx", newPlanEndTime,rowIndex);
            } catch (KDBizException e) {
                this.getView().showTipNotification(e.getMessage());
            }
            // After the end moves, the deviation is recomputed. deptFenjie then checks the end
            // against the parent row.
            calCompTimeDeviation(rowIndex, taskResDeptId);
            getView().updateView("taskendtimetx", rowIndex);
            deptFenjie("taskendtimetx",rowIndex);
        }
    }

    /**
     * 计划完工时间改变
     */
    protected void taskEndTime(int rowIndex) {
        // Recomputes around a new end date. With a start, the duration is counted; without one, a
        // positive duration moves the start back.
        Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
        BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("taskjdgqtx", rowIndex);
        Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
        DynamicObject org =  (DynamicObject) this.getModel().getValue("org");
        Object taskResDeptId = org.getPkValue();
        DynamicObject project = (DynamicObject) this.getModel().getValue("taskprojecttx",rowIndex);
        // With a start date the duration follows the span, whichever calendar applies.
        if (planStartTime != null) {
                //计划开始时间不为空
            try {
                // The project calendar replaces the org result when the row has a project.
                BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDateByOrg(taskResDeptId, planStartTime, planEndTime, getAppId());
                if(null != project){
                    newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), planStartTime, planEndTime, getAppId());
                }
                this.getModel().setValue("taskjdgqtx", newAbsoluteDuration,rowIndex);
            } catch (KDBizException e) {
                this.getView().showTipNotification(e.getMessage());
            }
            getView().updateView("taskjdgqtx", rowIndex);
        }else if (absoluteDuration != null && absoluteDuration.compareTo(BigDecimal.ZERO) > 0) {
            try {
                // The start is the end minus (duration - 1) working days. For example, a duration
                // of 3 puts the start two working days before the end.
                Date newPlanStartTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planEndTime, -(absoluteDuration.intValue() - 1), getAppId());
                if(null != project){
                    newPlanStartTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planEndTime,  -(absoluteDuration.intValue() - 1), getAppId());
                }
                this.getModel().setValue("taskstarttimetx", newPlanStartTime,rowIndex);
            } catch (KDBizException e) {
                this.getView().showTipNotification(e.getMessage());
            }
            getView().updateView("taskstarttimetx", rowIndex);
            // A start derived this way is checked against the parent's start as well.
            deptFenjie("taskstarttimetx",rowIndex);
        }
    }

    /**
     * 根据绝对工期改变计划时间
     */
    protected void taskAbsoluteTime(int rowIndex) {
        // Recomputes dates from a new duration: the end from the start, or the start from the end
        // when there is no start.
        Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
        BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("taskjdgqtx", rowIndex);
        Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
        DynamicObject org =  (DynamicObject) this.getModel().getValue("org");
        Object taskResDeptId = org.getPkValue();
        DynamicObject project = (DynamicObject) this.getModel().getValue("taskprojecttx",rowIndex);
        if (planStartTime != null) {
            //计划开始时间不为空
            this.getModel().beginInit();
            // Writes inside beginInit and endInit are made in init mode, so the date handlers in
            // propertyChanged do not run for them.
            try {
                // End = start plus duration - 1 working days. For example, a duration of 1 gives
                // the start day.
                Date newPlanEndTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planStartTime, absoluteDuration.intValue() - 1, getAppId());
                if(null != project){
                    newPlanEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planStartTime, absoluteDuration.intValue() - 1, getAppId());
                }
                this.getModel().setValue("taskendtimetx", newPlanEndTime,rowIndex);
            } catch (KDBizException e) {
                this.getView().showTipNotification(e.getMessage());
                // On a calendar error the duration is reset to 1.
                this.getModel().setValue("taskjdgqtx",1,rowIndex);
            }
            // The deviation is recomputed while still in init mode.
            calCompTimeDeviation(rowIndex, taskResDeptId);
            this.getModel().endInit();
            // The derived cell is refreshed by hand, because init-mode writes do not update the
            // view.
            getView().updateView("taskendtimetx", rowIndex);
            deptFenjie("taskendtimetx",rowIndex);
        } else if (planEndTime != null) {
            //  计划开始时间为空的时候，完工时间不为空
            this.getModel().beginInit();
            // Without a start but with an end, the start is derived backwards.
            try {
                // Start = end minus (duration - 1) working days, by the org or the project
                // calendar.
                Date newPlanStartTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planEndTime, -(absoluteDuration.intValue() - 1), getAppId());
                if(null != project){
                    newPlanStartTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planEndTime,  -(absoluteDuration.intValue() - 1), getAppId());
                }
                this.getModel().setValue("taskstarttimetx", newPlanStartTime,rowIndex);
            } catch (KDBizException e) {
                this.getView().showTipNotification(e.getMessage());
            }
            this.getModel().endInit();
            getView().updateView("taskstarttimetx", rowIndex);
            deptFenjie("taskstarttimetx",rowIndex);
        }
    }

    /**
     * 部门计划的编制任务时间超出上级部门计划中该任务时间范围校验
     */
    protected void deptFenjie(String changeField, int rowIndex) {
        // For dept-split child rows, checks the changed date against the parent row. A missing
        // parent date clears the child's date; a date outside only gives a message.
        Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
        Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
        // Only rows whose plan type is dept-split are checked.
        DynamicObject plantype = (DynamicObject) this.getModel().getValue("belongplantype", rowIndex);
        // A pid other than 0 marks a child task. The checks below read the parent's dates from the
        // row whose id is that pid.
        long pid = this.getModel().getEntryRowEntity("taskentity", rowIndex).getLong("pid");
        // A pid other than 0 marks a child row. getParentRowIndex finds the row whose id is that
        // pid.
        switch (changeField) {
            case "taskstarttimetx":
                if (null != planStartTime && pid != 0 && null != plantype && StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTFENJIEPLAN.getValue())) {
                    // getParentRowIndex gives 0 for imported rows and when the parent is not
                    // found, so row 0's start is used then.
                    Date parentStart = (Date) this.getModel().getValue("taskstarttimetx", getParentRowIndex(rowIndex));
                    // A parent without a start clears the child's start in init mode, so no
                    // further handlers run.
                    if (null == parentStart) {
                        this.getModel().beginInit();
                        this.getModel().setValue("taskstarttimetx", null, rowIndex);
                        this.getModel().endInit();
                        getView().updateView("taskstarttimetx", rowIndex);
                        String msg = String.format(ResManager.loadKDString("请填写“任务清单”第%s行：“开始时间”。","PmDeptPlanBillPlugin_82","pmgt-pmpt-formplugin"), rowIndex + 1);
                        this.getView().showMessage(msg);
                        return;
                    }
                    // Dates are compared by day. A start earlier than the parent's only shows a
                    // message and is kept.
                    if (DateUtil.compareByDay(planStartTime, parentStart) < 0) {
                        String msg = String.format(ResManager.loadKDString("“任务清单”第%s行：任务开始时间早于上级任务的开始时间。","PmDeptPlanBillPlugin_83","pmgt-pmpt-formplugin"), rowIndex + 1);
                        this.getView().showMessage(msg);
                    }
                }
                break;
            case "taskendtimetx":
                if (null != planEndTime && pid != 0 && null != plantype && StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTFENJIEPLAN.getValue())) {
                    // The same rule applies to the end date against the parent's end.
                    Date parentEnd = (Date) this.getModel().getValue("taskendtimetx", getParentRowIndex(rowIndex));
                    if (null == parentEnd) {
                        this.getModel().beginInit();
                        this.getModel().setValue("taskendtimetx", null, rowIndex);
                        this.getModel().endInit();
                        getView().updateView("taskendtimetx", rowIndex);
                        String msg = String.format(ResManager.loadKDStringExt("请填写“任务清单”第%s行：上级任务的结束时间。","PmDeptPlanBillPlugin_84","pmgt-pmpt-formplugin"), rowIndex + 1);
                        this.getView().showMessage(msg);
                        return;
                    }
                    // An end later than the parent's end only warns.
                    if (DateUtil.compareByDay(planEndTime, parentEnd) > 0) {
                        String msg = String.format(ResManager.loadKDStringExt("“任务清单”第%s行：任务结束时间晚于任务结束时间。","PmDeptPlanBillPlugin_85","pmgt-pmpt-formplugin"), rowIndex + 1);
                        this.getView().showMessage(msg);
                    }
                }
                break;
        }
    }


    /**
     * 计算比计划提前完成天数
     */
    protected void calCompTimeDeviation(int rowIndex, Object taskResDeptId) {
        // Deviation = working days between planned end and aim date, minus one. A positive value
        // is coloured red and a negative one green.
        Date aimFinishTime = (Date) this.getModel().getValue("taskmubiaotx", rowIndex);
        Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
        DynamicObject project = (DynamicObject) this.getModel().getValue("taskprojecttx",rowIndex);
        // Without an aim or end date nothing is computed and the parent's aim date is not updated.
        if (aimFinishTime == null || planEndTime == null) {
            return;
        }
        try {
            // The org calendar gives the count, replaced by the project calendar when the row has
            // a project.
            BigDecimal days = TaskUtil.getDaysBetweenTwoDateByOrg(taskResDeptId, planEndTime, aimFinishTime, getAppId());
            if(null != project){
                days = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), planEndTime, aimFinishTime, getAppId());
            }
            // One is taken off the helper's day count. The result is written to tasktimepctx.
            days = days.subtract(BigDecimal.ONE);
            this.getModel().setValue("tasktimepctx", days, rowIndex);
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }
        // The parent's aim time then becomes the latest aim among the siblings.
        settingParentPlanTime("taskmubiaotx", rowIndex);
        getView().updateView("tasktimepctx", rowIndex);
        // The cell colour follows the new value.
        settingEntryFieldTextColor("taskentity", "tasktimepctx", rowIndex);
    }


  protected void settingEntryFieldTextColor(String entryEntity, String fieldName, int curIndex) {
    // Colours one cell of the given entry: red above zero, green below zero and grey (#666) at
    // zero.
    BigDecimal comTimeDeviation = (BigDecimal) this.getModel().getValue(fieldName, curIndex);
    EntryGrid grid = this.getView().getControl(entryEntity);
    List<CellStyle> statusStyles = new ArrayList<>();
    CellStyle statusStyle;
    // 如果实际完成与计划完成无偏差，字体为灰色普通字体，
    // 如果实际完成晚于计划完成，字体为红色普通字体，否则字体为绿色字体。
    statusStyle = new CellStyle();
    statusStyle.setRow(curIndex);
    statusStyle.setFieldKey(fieldName);
    // The value must not be null when compared.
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

  /**
   * Handles an end-date edit: rejects an end before the start, checks overlap with the plan range,
   * then updates the parent, the duration and the deviation.
   */
  protected void taskEndTimetxChange(int rowIndex, Object orgId) {
    // 任务计划开始时间
    Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
    Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
    Date startTime = (Date) this.getModel().getValue("STARTTIME");
    Date endTime = (Date) this.getModel().getValue("ENDTIME");
    if(planStartTime != null) {
      if(planEndTime != null) {
        // Compared by day, so a same-day end is allowed.
        if(DateUtil.compareByDay(planEndTime, planStartTime) < 0) {
          this.getView().showMessage(ResManager
              .loadKDStringExt("任务计划完成时间应晚于或等于任务计划开始时间。", "PmDeptPlanBillPlugin_86",
                  "pmgt-pmpt-formplugin", new Object[] {}));
          // The clear is made in init mode so no handler runs for it, and the cell is refreshed by
          // hand.
          this.getModel().beginInit();
          this.getModel().setValue("taskendtimetx", null, rowIndex);
          this.getModel().endInit();
          this.getView().updateView("taskendtimetx", rowIndex);
          return;
        }
      }
    }

    // The overlap check runs only when the plan range and both task dates are set.
    if(null != startTime && null != endTime) {
      if((planStartTime != null) && (planEndTime != null)) {
        boolean isPlanTimeIncludeTaskTime = isPlanTimeIncludeTaskTime(rowIndex);
        // 添加校验，修改 的任务计划日期 需要在 任务的 起止时间范围内，否则给出提示
        if(!isPlanTimeIncludeTaskTime) {
          String msg = String.format(getTimeNotMatchTips(), rowIndex + 1);
          this.getView().showErrorNotification(msg);
          // This clear is outside init mode, so propertyChanged runs again with a null end and
          // stops at the null checks.
          this.getModel().setValue("taskendtimetx", null, rowIndex);
          return;
        }
      }
    }
    // A cleared end skips the recalculation.
    if(planEndTime != null) {
      calPlanTime("taskendtimetx", rowIndex);
      // 部门计划时间，每次变化，需要做部门分解逻辑
      deptFenjie("taskendtimetx", rowIndex);
      // 计划变更完成，需要计算计划完成偏差时间
      calCompTimeDeviation(rowIndex, orgId);
    }
  }

  /**
   * Handles a start-date edit: checks overlap with the plan range, then updates the parent and
   * this row's end date.
   */
  protected void taskStartTimetxChange(int rowIndex) {
    Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
    Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
    Date startTime = (Date) this.getModel().getValue("STARTTIME");
    Date endTime = (Date) this.getModel().getValue("ENDTIME");
    // With a plan range and both task dates set, a span outside the plan range clears the start.
    if(null != startTime && null != endTime) {
      if((planStartTime != null) && (planEndTime != null)) {
        boolean isPlanTimeIncludeTaskTime = isPlanTimeIncludeTaskTime(rowIndex);
        // 添加校验，修改 的任务计划日期 需要在 任务的 起止时间范围内，否则给出提示
        if(!isPlanTimeIncludeTaskTime) {
          String msg = String.format(getTimeNotMatchTips(), rowIndex + 1);
          this.getView().showErrorNotification(msg);
          // Writing null re-enters propertyChanged, where a null start skips all recalculation.
          this.getModel().setValue("taskstarttimetx", null, rowIndex);
          return;
        }
      }
    }

    // Goes to calPlanTime, which updates the parent row's start and then this row's end or
    // duration.
    if(planStartTime != null) {
      calPlanTime("taskstarttimetx", rowIndex);
      // 部门计划时间，每次变化，需要做部门分解逻辑
      deptFenjie("taskstarttimetx", rowIndex);
    }
  }

  /**
   * Handles a time-range edit. A duplicate plan puts the old value back; otherwise the user is
   * asked to confirm before the entries are cleared.
   */
  protected void timeRangeChange(ChangeData changeData) {

    // STARTTIME and ENDTIME are recomputed first, so justOnePlan checks the new period.
    setStartEndTime();

    Date oldTimeRange = (Date) changeData.getOldValue();

    // On a conflict justOnePlan has already written back the old range.
    boolean isPlanConflict = justOnePlan("timerange", oldTimeRange);
    if(isPlanConflict) {
      this.getView().showMessage(getDeptPlanExistTips());
      return;
    }

    // On the first choice of a range there is nothing to clear, so tasks are imported at once.
    if(null != oldTimeRange) {
      // The old value is kept in the page cache as a short date string for
      // afterSwitchTimeRangeCancel.
      this.getPageCache().put("oldTimeRange", DateUtil.formatShortDate(oldTimeRange));
      // Yes leads to afterSwitchTimeConfirm and Cancel to afterSwitchTimeRangeCancel, both through
      // confirmCallBack.
      this.getView().showConfirm(ResManager
              .loadKDString("改变开始时间范围会清空分录所有任务，是否继续？", "PmDeptPlanBillPlugin_20",
                  "pmgt-pmpt-formplugin", new Object[] {}),
          MessageBoxOptions.OKCancel, new ConfirmCallBackListener("switchTimerange"));
    } else {
      // Imports the month or week tasks, then builds the name from the new period.
      monthOrWeekInsertTask();
      // 自动生成名称
      autoName();
    }
  }

  /**
   * Message shown by the three header handlers and by save or submit when justOnePlan finds an
   * overlapping plan.
   */
  protected String getDeptPlanExistTips() {
    return ResManager
        .loadKDStringExt("该组织该时间段已存在部门计划，不允许重复制定。", "PmDeptPlanBillPlugin_21",
            "pmgt-pmpt-formplugin", new Object[] {});
  }

  /**
   * For month and week cycles, imports matching tasks into the entry and hides the project-task
   * import button. Other cycles show the button instead.
   */
  protected void monthOrWeekInsertTask() {
    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
    Object planningcycle = this.getModel().getValue("planningcycle"); // 计划周期
    Object startTime = this.getModel().getValue("STARTTIME"); // 开始时间范围
    Object endTime = this.getModel().getValue("ENDTIME"); // 结束时间范围
    // With no cycle at all, the button is shown and only the cache and the tab title are
    // refreshed.
    if(null != planningcycle) {
      String planCycle = planningcycle.toString();
      // Year, half-year and quarter plans show the manual import button instead of importing by
      // themselves.
      if(!planCycle.equalsIgnoreCase(PlanningCycleEnum.MONTH.getValue()) && !planCycle
          .equalsIgnoreCase(PlanningCycleEnum.WEEK.getValue())) {
        this.getView().setVisible(Boolean.TRUE, "importprojecttask");
      } else {
        // Nothing is imported until org, start and end are all set.
        if(null != startTime && null != endTime && null != org) {
          // Month and week plans hide the manual import button and import on their own.
          this.getView().setVisible(Boolean.FALSE, "importprojecttask");
          Object orgId = org.getPkValue();
          // A task matches when the org is its responsible department or one of its collaborating
          // departments.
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
          // Only latest, audited tasks that are not themselves imports qualify.
          QFilter latestTaskFilter =
              new QFilter("islatest", "=", "1").and("status", "=", StatusEnum.CHECKED.getValue())
                  .and("relationtask", "=", 0);
          // The filter from getProjectTaskFilter is part of this query as well.
          QFilter projectTaskFilter = getProjectTaskFilter();
          QFilter[] filters =
              new QFilter[] {projectTaskFilter, completionStatus, time, filterDept, latestTaskFilter};
          // The loaded task source is not used by the code that follows.
          getDeptTaskSource();
          // The field list is loaded, but fillEntryByRelationTask reloads every task in full.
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
          // Adds the tasks to the rows already in the entry and rebuilds the tree.
          fillEntryByRelationTask(importTasks);
          TreeEntryGrid treeEntryGrid =
              (TreeEntryGrid) this.getView().getControl("taskentity");
          // The total tab title shows the new row count.
          modifyTabName("totaltabpageap", "taskentity");
          treeEntryGrid.setCollapse(false);
        }
      }
    } else {
      // Shows the manual import button again when the cycle is empty.
      this.getView().setVisible(Boolean.TRUE, "importprojecttask");
      // The cache and the total tab title are refreshed.
      getModel().updateCache();
      modifyTabName("totaltabpageap", "taskentity");
    }
    // 锁定分录行
    lockEntry();
  }

  /**
   * For first versions, returns true when another bill has the same org, cycle and version with an
   * overlapping period, after writing oldValue back into fieldName.
   */
  protected boolean justOnePlan(String fieldName, Object oldValue) {
    // 只有第一版才需要校验该属性
    BigDecimal version = (BigDecimal) this.getModel().getValue("version");
    // Later versions are never checked, because copies keep the period fields locked.
    int intVsrsion = version.intValue();
    // Only version 1 is checked.
    if(1 == intVsrsion) {
      DynamicObject org = (DynamicObject) this.getModel().getValue("org");
      Object planningcycle = this.getModel().getValue("planningcycle"); // 计划周期
      Object startTime = this.getModel().getValue("STARTTIME"); // 开始时间范围
      Object endTime = this.getModel().getValue("ENDTIME"); // 结束时间范围
      // The check needs org, cycle, start and end. Otherwise it returns false.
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

        // A conflict needs the same org, cycle and version, plus a period that overlaps by one of
        // the three tests. For example, an existing plan from 1 to 31 March overlaps a new one
        // from 15 March to 14 April through the first test.
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", org.getPkValue()),
            new QFilter("planningcycle", "=", planningcycle), new QFilter("version", "=", version),
            timeFilter};
        // Only ids are loaded. The loop below tells this bill apart from others.
        DynamicObject[] plans = BusinessDataServiceHelper.load(
            MetaDataUtil.getEntityId(getAppId(), "deptplan"), "id", filters);
        // A conflict needs a matching plan whose id differs from this bill. Finding only the bill
        // itself, or none, returns false.
        boolean otherPlan = false;
        // |= keeps the flag true once any other plan is found.
        for (DynamicObject plan : plans) {
          otherPlan |= !StringUtils.equalsIgnoreCase(plan.getPkValue().toString(),
              getModel().getDataEntity().get("id").toString());
        }
        // The rollback below runs only when another bill overlaps.
        if(null != plans && otherPlan) {
          // The old value is written in init mode, and the skip flag is set so the next
          // propertyChanged is ignored.
          this.getModel().beginInit();
          // The next change event that reaches propertyChanged, for example the STARTTIME write in
          // setStartEndTime below, consumes this flag.
          this.getPageCache().put("isPropertyChanged", "true");
          // For org the old value is the org id string, for the cycle the old code and for the
          // time range the old date.
          this.getModel().setValue(fieldName, oldValue);
          // The date pickers are bounded by the calendar of the restored org.
          setDateEditRange();
          this.getModel().endInit();
          this.getView().updateView(fieldName);
          // Start and end are recomputed from the restored cycle and range.
          setStartEndTime();
          // The caller then shows the message and stops.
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
    // Sets STARTTIME and ENDTIME from timerange and the cycle using the DateUtil year, half-year,
    // quarter, month and week bounds.
    String planningcycle = (String) this.getModel().getValue("planningcycle");// 计划周期
    Date timeRange = (Date) this.getModel().getValue("timerange");
    Date start = null;
    Date end = null;
    // A missing range or an unknown cycle leaves both null, which clears the stored period.
    if(null != timeRange) {
      // The cycle is compared ignoring case against each enum value.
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
    // Both values are always written, so a cleared range also clears the period.
    this.getModel().setValue("STARTTIME", start);
    this.getModel().setValue("ENDTIME", end);
  }

  protected void planningCycleChange(ChangeData changeData) {
    // Handles a cycle edit in the same way as a time-range edit, with its own page-cache key and
    // callback id.
    String oldPlanningcycle = (String) changeData.getOldValue();

    // The period is recomputed for the new cycle before the conflict check.
    setStartEndTime();

    // On a conflict the old cycle is restored and the message is shown.
    boolean isPlanConflict = justOnePlan("planningcycle", oldPlanningcycle);
    if(isPlanConflict) {
      this.getView().showMessage(getDeptPlanExistTips());
      return;
    }

    // A first choice of cycle imports tasks at once. A change asks for a confirm first.
    if(null != oldPlanningcycle) {
      // The old cycle is kept for afterSwitchPlanCycleCancel.
      this.getPageCache().put("oldPlanningcycle", oldPlanningcycle);
      this.getView().showConfirm(ResManager
              .loadKDString("改变计划周期会清空分录所有任务，是否继续？", "PmDeptPlanBillPlugin_22",
                  "pmgt-pmpt-formplugin", new Object[] {}),
          MessageBoxOptions.OKCancel, new ConfirmCallBackListener("switchPlanningcycle"));
    } else {
      // Imports tasks for the new cycle and builds the name.
      monthOrWeekInsertTask();
      // 自动生成名称
      autoName();
    }
  }

  protected void orgValueChange(ChangeData changeData) {
    // Handles an org edit. The old org id is passed as a string so justOnePlan can put it back.
    DynamicObject oldOrg = (DynamicObject) changeData.getOldValue();
    String oldOrgId = null;
    if(oldOrg != null) {
      oldOrgId = oldOrg.getPkValue().toString();
    }

    // On a conflict justOnePlan writes back the old org.
    boolean isPlanConflict = justOnePlan("org", oldOrgId);
    if(isPlanConflict) {
      // Putting the org back changes no date, so no change event takes the skip flag; it would
      // swallow the user's next change.
      this.getPageCache().put("isPropertyChanged", "false");
      this.getView().showMessage(getDeptPlanExistTips());
      return;
    }

    // A first choice of org imports tasks at once. A change asks for a confirm.
    if(oldOrg != null) {
      oldOrgId = oldOrg.getPkValue().toString();
      // The old id is kept for afterSwitchOrgCancel.
      this.getPageCache().put("oldOrgId", oldOrgId);
      this.getView().showConfirm(ResManager
              .loadKDString("改变所属组织会清空分录所有任务，是否继续？", "PmDeptPlanBillPlugin_23",
                  "pmgt-pmpt-formplugin", new Object[] {}),
          MessageBoxOptions.OKCancel, new ConfirmCallBackListener("switchOrg"));
    } else {
      // No name is built here. The name is rebuilt after a confirmed switch and on every bind.
      monthOrWeekInsertTask();
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    // Routes operations by key to their checks. Cancelling args stops the operation before it
    // runs.
    FormOperate formOperate = (FormOperate) args.getSource();
    String key = formOperate.getOperateKey();
    TreeEntryGrid grid = (TreeEntryGrid) this.getControl("taskentity");
    // The selection is read once and passed to the handlers that need it.
    int[] selRows = grid.getSelectRows();
    // Opens the project-task picker, whose result comes back through the "importprojecttask"
    // callback.
    if(StringUtils.equals("projecttask", key)) {
      importProjectTask(args);
    }
    else if(StringUtils.equals("updateentry", key)) {
      // updateEntry opens the task form for the single selected row.
      updateEntry(args, selRows);
    } else if(StringUtils.equals("save", key) || StringUtils.equals("submit", key)) {
      // Save and submit require the header fields and no overlapping plan.
      beforeDoSaveAndSubmit(args);
    } else if(StringUtils.equals("newentrytext", key)) { // 新增任务
      newEntryText(args, grid);
    } else if(StringUtils.equals("inserttaskentry", key)) { // 插入下级任务
      // newLowerEntryText returns early without a selection. The tip below is then shown, and the
      // operation is not cancelled.
      newLowerEntryText(args, grid, selRows);
      if(selRows.length <= 0) {
        this.getView().showTipNotification(ResManager
            .loadKDString("请先选择一行。", "PmDeptPlanBillPlugin_87", "pmgt-pmpt-formplugin",
                new Object[] {}));
      }
    } else if(StringUtils.equalsIgnoreCase("viewtaskdetail", key)) { // 查看任务详情
      // Opens the saved task in the report view.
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
      // Deletion goes on only when no selected task has been imported into a personal plan.
      beforeDeleteEntry(args);
    }

  }

  /**
   * 删除之前校验
   * 如果该任务已被个人计划引用，不允许删除。（根据资源库任务id找到同源的所有任务，判断是否被个人计划引用。）
   */
  protected void beforeDeleteEntry(BeforeDoOperationEventArgs args) {
    // For each selected row that replaced an earlier task, the operation is cancelled if any task
    // imports a task from the same source.
    TreeEntryGrid grid = (TreeEntryGrid) this.getControl("taskentity");
    int[] selectRowsIndex = grid.getSelectRows();
    for(int selectRowIndex : selectRowsIndex) {
      
      DynamicObject entry = this.getModel().getEntryRowEntity("taskentity", selectRowIndex);
      // Rows without prechangetask are new in this version, so no other plan can import them yet.
      DynamicObject prechangeTask = entry.getDynamicObject("prechangetask");
      if (prechangeTask == null){
        continue;
      }
      // Collects the previous task, its source and every other version from that source.
      Set<Object> relationIds = getSameSourceTaskIds(prechangeTask.getPkValue());
      // Any task whose relation task is one of those ids counts as an import of this task.
      QFilter[] qFilters = new QFilter[] { new QFilter("relationtask", "in", relationIds) };
      DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"), "id", qFilters);
      if (tasks == null || tasks.length == 0) {
        continue;
      }
      else {
        // The first import found cancels the whole operation, whatever the other selected rows
        // hold.
        this.getView().showTipNotification(ResManager.loadKDString("该任务已被个人计划引用，无法删除。", "PmDeptPlanBillPlugin_88", "pmgt-pmpt-formplugin", new Object[] {}));
        args.setCancel(true);
        return;
      }
    }
  }

  private Set<Object> getSameSourceTaskIds(Object pkValue) {
    // Returns the given id, plus, when it has a source, the source and every other task from that
    // source.
    Set<Object> idSet = new HashSet<Object>(10);
    idSet.add(pkValue);
    DynamicObject preTask = BusinessDataServiceHelper.loadSingle(pkValue, MetaDataUtil.getEntityId(getAppId(), "task"));
    // The task is loaded to read its sourcetask.
    DynamicObject sourceTask = preTask.getDynamicObject("sourcetask");

    // A task without a source gives only its own id.
    if (sourceTask == null){
      return idSet;
    }
    else {
      // The source itself is included.
      idSet.add(sourceTask.getPkValue());
      QFilter filter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
      // The given id is already in the set, so it is left out of the query.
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
    // Before the platform moves the row, saves the parent row index and the target row index so
    // afterMoveEntry can select and focus the moved row.
    if(null == selRows || selRows.length == 0) {
      this.getView().showTipNotification(ResManager
          .loadKDString("请选择要移动的数据。", "PmDeptPlanBillPlugin_89", "pmgt-pmpt-formplugin",
              new Object[] {}));
      return;
    } else {
      // TreeEntryUtils decides whether the move is allowed. If not, nothing is cached and no tip
      // is shown.
      if(TreeEntryUtils.isAllowMoveDown(getModel(), selRows, "taskentity")) {
        // 被移动的分录所在的父分录的行索引
        int pIndex = getParentRowIndex(selRows[0]);
        // 被移动分录的下一个同级分录的索引
        int bIndex = getYoungerBrotherIndex(selRows[0]);
        // afterMoveEntry reads these keys, uses them and removes them.
        this.getPageCache().put("parentIndex", String.valueOf(pIndex));
        this.getPageCache().put("brotherIndex", String.valueOf(bIndex));
      } else {
        return;
      }
    }
  }


	/**
	 * 获取同级下一个的任务
	 *
	 * @param row 当前任务
	 * @return 同级下一个任务编号
	 */
	protected int getYoungerBrotherIndex(int row) {
		// Returns where the row at row will be after moving below its next sibling: row plus the
		// size of that sibling's subtree.
		DynamicObject parentRowEntity = this.getModel().getEntryRowEntity("taskentity", row);
		// Siblings are rows with the same pid. Roots are matched on "0" in the second branch.
		String parentEntryId = String.valueOf(parentRowEntity.get("pid"));
		int rowCount = this.getModel().getEntryRowCount("taskentity");
		if (!StringUtils.equalsIgnoreCase(parentEntryId, "0")) {
			int nextIndex = 0;  // 下一个兄弟的位置
			int nextCount = 0;  // 与当前的距离
			// nextIndex is the next sibling and the one after it closes that sibling's subtree.
			// For example, with rows A, A1, B, B1, B2, C, moving A (row 0) finds B at 2 and C at
			// 5, giving 0 + 3 = 3.
			for (int i = row + 1; i < rowCount; i++) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
				String pid = String.valueOf(rowEntity.get("pid"));
				if (StringUtils.equalsIgnoreCase(pid, parentEntryId)) {
					// nextIndex = 0 means no sibling found yet, since every index searched is at
					// least row + 1.
					if (nextIndex != 0) {
						nextCount = i - nextIndex;
						break;
					} else {
						nextIndex = i;
					}
				}
			}
			// Without a second sibling the subtree runs to the last row. For example, moving B
			// (row 2) finds C at 5, so 6 - 5 = 1 and the result is 3.
			if (nextCount == 0) {
				nextCount = rowCount - nextIndex;
			}
			return row + nextCount;
		} else {
			// The same search for top-level rows, matching pid "0".
			int nextIndex = 0;  // 下一个兄弟的位置
			int nextCount = 0;  // 与当前的距离
			for (int i = row + 1; i < rowCount; i++) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
				String pid = String.valueOf(rowEntity.get("pid"));
				if (StringUtils.equalsIgnoreCase(pid, "0")) {
					if (nextIndex != 0) {
						nextCount = i - nextIndex;
						break;
					} else {
						nextIndex = i;
					}
				}
			}
			if (nextCount == 0) {
				nextCount = rowCount - nextIndex;
			}
			return row + nextCount;
		}
	}

	/**
	 * 获取父节点
	 *
	 * @param row 当前行
	 * @return 父节点
	 */
	protected int getParentRowIndex(int row) {
		// Returns the index of the row whose id equals this row's pid, searching upward. Roots,
		// imported rows and rows whose parent is not found all give 0.
		DynamicObject currentRow = this.getModel().getEntryRowEntity("taskentity", row);
		long currentPid = currentRow.getLong("pid");
		// Imported rows are treated as having no parent here.
		boolean isImport = this.getModel().getValue("relationtask",row)!=null;
		// 当前节点不是顶级且无关联任务时（非引入的任务时）
		if (currentPid != 0 && !isImport) {
			// In the pre-order layout a parent lies above its children, so only rows above are
			// searched.
			for (int i = row - 1; i >= 0; i--) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
				if (Long.parseLong(rowEntity.getPkValue().toString()) == currentPid) {
					return i;
				}
			}
		} else {
			// 0 stands for "no parent", which is also the index of the first row.
			return 0;
		}
		return 0;
	}

	/**
	 * 上移
	 *
	 * @param selRows 选中的任务
	 */
	protected void doMoveEntryUp(int[] selRows) {
		// Before the platform moves a row up, saves the parent index and the index of the sibling
		// above for afterMoveEntry.
		if (selRows != null && selRows.length != 0) {
			// TreeEntryUtils decides whether the move is allowed.
			if (!TreeEntryUtils.isAllowMoveUp(this.getModel(), selRows, "taskentity")) {
				return;
			}
			// The target is the sibling above, whose place the moved row takes.
			int parentIndex = this.getParentRowIndex(selRows[0]);
			int brotherIndex = this.getOlderBrotherIndex(selRows[0]);
			// afterMoveEntry reads and removes these keys after the operation.
			this.getPageCache().put("parentIndex", String.valueOf(parentIndex));
			this.getPageCache().put("brotherIndex", String.valueOf(brotherIndex));
		} else {
			getView().showTipNotification(ResManager.loadKDString("请选择要移动的数据。", "PmDeptPlanBillPlugin_89", "pmgt-pmpt-formplugin", new Object[0]));
			return;
		}
	}

	/**
	 * 获取同级上一个任务
	 *
	 * @param row 当前任务
	 * @return 同级上一个任务的行号
	 */
	protected int getOlderBrotherIndex(int row) {
		// Returns the nearest row above with the same pid, or 0 if none. For example, with rows A,
		// A1, B, B1, B2, C, row 5 (C) gives 2 (B).
		DynamicObject currentRow = this.getModel().getEntryRowEntity("taskentity", row);
		String currentPid = currentRow.getString("pid");
		// Children match on their parent's id; roots match on "0".
		if (!StringUtils.equalsIgnoreCase(currentPid, "0")) {
			// 查找同一父级下的上一个任务
			for (int i = row - 1; i >= 0; i--) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
				String pid = rowEntity.getString("pid");
				if (StringUtils.equalsIgnoreCase(pid, currentPid)) {
					return i;
				}
			}
		} else {
			// 如果当前节点为顶级节点时从上一个开始扫描
			for (int i = row - 1; i >= 0; i--) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
				String pid = rowEntity.getString("pid");
				// 如果是顶级节点
				if (StringUtils.equalsIgnoreCase(pid, "0")) {
					// The first match scanning upward is the nearest sibling.
					return i;
				}
			}
		}
		// 0 doubles as "none found".
		return 0;
	}

	/**
	 * 降级操作
	 *
	 * @param args    BeforeDoOperationEventArgs
	 * @param grid    TreeEntryGrid
	 * @param selRows int[]
	 */
	protected void doDowngrade(BeforeDoOperationEventArgs args, TreeEntryGrid grid, int[] selRows) {
		// An empty selection cancels with a tip.
		if (selRows == null || selRows.length == 0) {
			args.setCancel(true);
			getView().showTipNotification(ResManager.loadKDString("请选择要降级的行。", "PmDeptPlanBillPlugin_90", "pmgt-pmpt-formplugin", new Object[0]));
			return;
		}
		// More than one selected row shows a tip but does not cancel the operation.
		if (selRows.length > 1) {
			getView().showTipNotification(ResManager.loadKDString("降级任务只能选择一行。", "PmDeptPlanBillPlugin_91", "pmgt-pmpt-formplugin", new Object[0]));
			return;
		}
		// Imported rows, rows with a project and completed subtrees cannot be moved down a level.
		boolean isImport = this.isImportTask(selRows);
		if (isImport) {
			this.getView().showMessage(ResManager.loadKDStringExt("引入的任务不允许降级。", "PmDeptPlanBillPlugin_27", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		// A row with a project cannot change level either.
		boolean isPorject = this.isProjectTask(selRows);
		if (isPorject) {
			this.getView().showMessage(ResManager.loadKDStringExt("项目不为空，不允许降级。", "PmDeptPlanBillPlugin_28", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		// isPercentTask also checks every descendant.
		boolean isPercent = this.isPercentTask(selRows);
		if (isPercent) {
			this.getView().showMessage(ResManager.loadKDStringExt("任务或任务包含的子级任务的状态为“已完成”，不允许降级。", "PmDeptPlanBillPlugin_92", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		// The helper does the move in the model.
		TreeEntryUtils.downgradeRow(this.getView(), this.getModel(), selRows, MetaDataUtil.getEntityId(this.getAppId(), "deptplan"), this.getAppId());
		// 降级后对父级时间的处理
		int curIndex = selRows[0];
		// The row is now a child, so its parent's start and end follow the earliest and latest of
		// its siblings.
		DynamicObject row = this.getModel().getEntryRowEntity("taskentity", curIndex);
		// Only dates that are set are pushed up.
		if (row.getDate("taskstarttimetx") != null) {
			this.settingParentPlanTime("taskstarttimetx", curIndex);
		}
		if (row.getDate("taskendtimetx") != null) {
			this.settingParentPlanTime("taskendtimetx", curIndex);
		}
		// The tree is expanded and the locks are reapplied to the new layout.
		grid.setCollapse(false);
		// 降级之后的锁定分录
		this.lockEntry();
	}

	/**
	 * 校验是否存在任务状态为已完成
	 *
	 * @param selRows int[]
	 * @return boolean
	 */
	protected boolean isPercentTask(int[] selRows) {
		// True when a selected row or any row of its subtree is at 100 percent.
		for (int row : selRows) {
			boolean isPercent = this.isTaskPercentCompleted(row);
			if (isPercent) {
				return true;
			}
			// The subtree is the contiguous block that getLastChildIndex finds.
			int lastChildIndex = this.getLastChildIndex(row);
			// The descendants are checked one by one.
			for (int i = row + 1; i <= lastChildIndex; i++) {
				isPercent = this.isTaskPercentCompleted(i);
				if (isPercent) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 当前任务状态是否为已完成
	 *
	 * @param rowIndex 当前任务行号
	 */
	protected boolean isTaskPercentCompleted(int rowIndex) {
		// A null percent is not handled before compareTo.
		BigDecimal percent = (BigDecimal) this.getModel().getValue("percent", rowIndex);
		// compareTo ignores scale, so 100.00 also counts as complete.
		return percent.compareTo(BigDecimal.valueOf(100)) == 0;
	}

	/**
	 * 获取该父任务的最后一个子任务
	 *
	 * @param seq 父任务的行号
	 * @return 最后一个子任务的行号
	 */
	protected  int getLastChildIndex(int seq) {
		// Returns the last row index of the subtree starting at seq, assuming children follow
		// their parent directly in pre-order.
		DynamicObject parentTask = this.getModel().getEntryRowEntity("taskentity", seq);
		int lastChildIndex = seq;
		// The set grows with every descendant found, so grandchildren match as well.
		Set<String> parentIdSet = new HashSet<>();
		parentIdSet.add(parentTask.getPkValue().toString());
		int rowCount = this.getModel().getEntryRowCount("taskentity");
		// Scanning stops at the first row whose parent is outside the subtree. For example, with
		// rows A, A1 (under A), A1a (under A1), B, seq 0 gives 2.
		for (int i = seq + 1; i < rowCount; i++) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
			String curParentId = rowEntity.getString("pid");
			// pid is read as a string to match the string ids in the set.
			if (!parentIdSet.contains(curParentId)) {
				break;
			}
			parentIdSet.add(rowEntity.getPkValue().toString());
			lastChildIndex++;
		}
		// A row without children gives back seq.
		return lastChildIndex;
	}

	/**
	 * 校验是否存在关联项目的任务
	 *
	 * @param selRows int[]
	 */
	protected boolean isProjectTask(int[] selRows) {
		// True when any selected row has a project.
		for (int row : selRows) {
			if (null != this.getModel().getValue("taskprojecttx", row)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 校验是否存在引入的任务
	 *
	 * @param selRows int[]
	 * @return boolean
	 */
	protected boolean isImportTask(int[] selRows) {
		// True when any selected row has a relation task.
		for (int row : selRows) {
			boolean isimport = this.getModel().getValue("relationtask", row)!=null;
			if (isimport) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 升级操作
	 *
	 * @param args    BeforeDoOperationEventArgs
	 * @param grid    TreeEntryGrid
	 * @param selRows int[]
	 */
	protected void doUpgrade(BeforeDoOperationEventArgs args, TreeEntryGrid grid, int[] selRows) {
		// Checks the selection and the task, then moves the row up a level and refreshes its old
		// parent's dates from the children left.
		if (selRows == null || selRows.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择要升级的行。", "PmDeptPlanBillPlugin_93", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		// Only one row may be moved at a time.
		if (selRows.length > 1) {
			getView().showTipNotification(ResManager.loadKDString("升级任务不允许多选行。", "PmDeptPlanBillPlugin_30", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		// Imported rows, rows with a project and completed subtrees cannot change level.
		boolean isImport = this.isImportTask(selRows);
		if (isImport) {
			this.getView().showMessage(ResManager.loadKDStringExt("任务导入后不允许升级。", "PmDeptPlanBillPlugin_31", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		boolean isPorject = this.isProjectTask(selRows);
		if (isPorject) {
			this.getView().showMessage(ResManager.loadKDStringExt("项目不为空，不允许升级。", "PmDeptPlanBillPlugin_94", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		boolean isPercent = this.isPercentTask(selRows);
		if (isPercent) {
			this.getView().showMessage(ResManager.loadKDStringExt("任务或任务包含的子级任务的状态为已完成，不允许升级。", "PmDeptPlanBillPlugin_33", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		// The old parent is found before the move, because the row's pid changes afterwards.
		int curIndex = selRows[0];
		DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
		DynamicObject task = entries.get(curIndex);
		// The pid is compared as a string with each row id.
		String parentPk = task.getString("pid");
		// The search goes upward from the row just above. Without a match the index stays at the
		// row above.
		int parentIndex = curIndex - 1;
		for (int index = parentIndex; index >= 0; index--) {
			DynamicObject entry = entries.get(index);
			if (StringUtils.equals(entry.getPkValue().toString(), parentPk)) {
				parentIndex = index;
				break;
			}
		}
		// The helper does the move in the model.
		TreeEntryUtils.upgradeRow(this.getView(), this.getModel(), selRows, MetaDataUtil.getEntityId(this.getAppId(), "deptplan"), this.getAppId());
		// The old parent's start, end and aim dates are rebuilt from its remaining children.
		this.settingTimeByChildren(parentIndex);
		grid.setCollapse(false);
		// 升级之后锁定分录
		this.lockEntry();
	}

	/**
	 * 查看任务详情
	 *
	 * @param selRows 选择的行
	 */
	protected void doViewTaskDetail(int[] selRows) {
		// Opens the report view for one selected, saved task.
		if (selRows.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择要执行的任务行。", "PmDeptPlanBillPlugin_68", "pmgt-pmpt-formplugin", new Object[0]));
			return;
		}
		if (selRows.length > 1) {
			getView().showTipNotification(ResManager.loadKDString("不支持批量选择，请选择一行数据。", "PmDeptPlanBillPlugin_69", "pmgt-pmpt-formplugin", new Object[0]));
			return;
		}
		int rowIndex = selRows[0];
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
		// The row object supplies the primary key.
		DynamicObject task = entryEntity.get(rowIndex);
		Map<String, Object> paramMap = new HashMap(16);
		if (task != null) {
			// 判断任务是否已保存
			boolean exists = QueryServiceHelper.exists(MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"),task.getPkValue());
			if (!exists) {
				getView().showTipNotification(ResManager.loadKDString("任务尚未保存。", "PmDeptPlanBillPlugin_77", "pmgt-pmpt-formplugin", new Object[0]));
				return;
			}
			paramMap.put("formId", MetaDataUtil.getEntityId(this.getAppId(),"reporttaskview"));
			paramMap.put("pkId", task.getPkValue().toString());
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
			showParameter.setStatus(OperationStatus.VIEW); // 显示状态
			showParameter.setAppId(getAppId());
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// The view opens in read-only mode on a new main tab.
			getView().showForm(showParameter);
		}
	}

	protected void openUpdateParameter(String operRation, int rowIndex) {
		// Opens the task form that suits the row's plan type. In edit mode it returns through the
		// "updateentry" callback.
		Long billId = (Long) this.getModel().getDataEntity().get("id");
		// 单据未保存时不打开
		if (billId ==0L) {
			// A bill with id 0 has not been saved, and then nothing is opened.
			return;
		}
		// The row id is passed as the task's pk, because rows share their id with the task record.
		String id = this.getModel().getEntryRowEntity("taskentity", rowIndex).getPkValue().toString();
		Map<String, Object> map = new HashMap(16);
		// The org and the plan period are passed to the task form when set.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (null != org) {
			map.put("deptId", org.getPkValue().toString());
		}
		Object startTime = this.getModel().getValue("STARTTIME");
		if (null != startTime) {
			map.put("starttime", startTime);
		}
		Object endTime = this.getModel().getValue("ENDTIME");
		if (null != endTime) {
			map.put("endtime", endTime);
		}
		// Tells the task form whether the row is imported.
		boolean isImport = this.getModel().getValue("relationtask",rowIndex)!=null;
		map.put("isImport", isImport);
		// 任务类型
		DynamicObject plantype = (DynamicObject) this.getModel().getValue("belongplantype", rowIndex);
		// Main and major plan tasks open deptprojecttasktk. Dept tasks open depttask, and
		// dept-split tasks open task when they have a project, otherwise depttasktk. A row without
		// a plan type is not handled before getString.
		if (!StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.MAINPLAN.getValue()) && !StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.MAJORPLAN.getValue())) {
			// Plan types outside these branches leave formId unset.
			if (StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTPLAN.getValue())) {
				map.put("formId", MetaDataUtil.getEntityId(this.getAppId(), "depttask"));
			} else if (StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTFENJIEPLAN.getValue())) {
				if (null != this.getModel().getValue("taskprojecttx", rowIndex)) {
					map.put("formId", MetaDataUtil.getEntityId(this.getAppId(), "task"));
				} else {
					map.put("formId", MetaDataUtil.getEntityId(this.getAppId(), "depttasktk"));
				}
			}
		} else {
			map.put("formId", MetaDataUtil.getEntityId(this.getAppId(), "deptprojecttasktk"));
		}
		FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
		parameter.setAppId(this.getAppId());
		// "view" opens read-only; "edit" opens editable with a close callback.
		if (StringUtils.equals(operRation, "view")) {
			parameter.setStatus(OperationStatus.VIEW);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		} else if (StringUtils.equals(operRation, "edit")) {
			parameter.setStatus(OperationStatus.EDIT);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// The depttasktk edit form opens as a 1050 × 610 px modal instead of a tab.
			if (null != map.get("formId") && StringUtils.equalsIgnoreCase(map.get("formId").toString(), MetaDataUtil.getEntityId(this.getAppId(), "depttasktk"))) {
				StyleCss css = new StyleCss();
				css.setHeight("610px");
				css.setWidth("1050px");
				parameter.getOpenStyle().setInlineStyleCss(css);
				parameter.getOpenStyle().setShowType(ShowType.Modal);
			}
			// On close, closedCallBack reloads the task and refreshes the row.
			parameter.setCloseCallBack(new CloseCallBack(this, "updateentry"));
		}
		// A completed task always opens read-only on a new tab, whatever was asked.
		boolean isPercent = this.isTaskPercentCompleted(rowIndex);
		if (isPercent) {
			parameter.setStatus(OperationStatus.VIEW);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		}
		((BillShowParameter) parameter).setPkId(id);
		// The bill pk is set through the BillShowParameter cast.
		getView().showForm(parameter);
	}

	protected String getUnsaveTips() {
		return ResManager.loadKDString("单据尚未保存，请先保存单据。", "PmDeptPlanBillPlugin_35", "pmgt-pmpt-formplugin", new Object[0]);
	}

	/**
	 * 新增下一条任务
	 *
	 * @param args    BeforeDoOperationEventArgs
	 * @param grid    TreeEntryGrid
	 */
	protected void newEntryText(BeforeDoOperationEventArgs args, TreeEntryGrid grid) {
		// 检查是否为空
		boolean flag = this.checkNull();
		// The header must be complete before a task is added.
		if (!flag) {
			args.setCancel(true);
			return;
		}
		// The new row goes at the end of the entry and is set up as a dept-plan task.
		int index = this.getModel().createNewEntryRow("taskentity");
		// With DEPTPLAN and no project, createTaskAndSave runs initDeptTask.
		this.createTaskAndSave(index, PlanTypeEnum.DEPTPLAN.getValue(), false, 0);
		grid.setCollapse(false);
	}

	/**
	 * 新增下级任务
	 *
	 * @param args    BeforeDoOperationEventArgs
	 * @param grid    TreeEntryGrid
	 * @param selRows int[]
	 */
	protected void newLowerEntryText(BeforeDoOperationEventArgs args, TreeEntryGrid grid, int[] selRows) {
		// 检查是否为空
		boolean flag = this.checkNull();
		// Checks the header, then blocks children under imported non-leaf tasks or under rows that
		// already have imported children.
		if (!flag) {
			args.setCancel(true);
			return;
		}
		// No selection: nothing is added. The caller shows the tip.
		if (selRows.length == 0) {
			return;
		}
		// 新增下级任务时判断是否包含关联计划的子级任务
		int index = selRows[0];
		// Only the first selected row is used.
		DynamicObject entry = this.getModel().getEntryRowEntity("taskentity", index);
		DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentity");
		if (taskEntries == null || taskEntries.isEmpty()) {
			return;
		}
		// The row id is compared with each pid as a string.
		String entryId = entry.getPkValue().toString();
		DynamicObject relateTask = entry.getDynamicObject("relationtask");
		// An imported task that is not a leaf in its source plan cannot get local children.
		if (relateTask != null && !relateTask.getBoolean("isleaf")) {
			// 当前节点在对应计划编制中为非明细节点，无法新增下级任务
			this.getView().showTipNotification(ResManager.loadKDString("当前节点在对应计划编制中为非明细节点，无法新增下级任务。", "PmDeptPlanBillPlugin_36", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		// Rows below the selection are checked for an imported direct child, which also blocks
		// adding.
		for (int i = index + 1; i < taskEntries.size(); i++) {
			// Reads pid with toString, so every row must have a pid.
			String parentId = taskEntries.get(i).get("pid").toString();
			// A direct child that is imported blocks the add.
			if (parentId != null && entryId.equals(parentId) && taskEntries.get(i).getDynamicObject("relationtask") != null) {
				// 当前节点在对应计划编制中为非明细节点，无法新增下级任务
				this.getView().showTipNotification(ResManager.loadKDString("当前节点在对应计划编制中为非明细节点，无法新增下级任务。", "PmDeptPlanBillPlugin_36", "pmgt-pmpt-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		}
		// 新增下级任务
		this.newChildTaskWithTaskEntry(args, grid, selRows);
	}

    protected void newChildTaskWithTaskEntry(BeforeDoOperationEventArgs args, TreeEntryGrid treeEntryGrid, int[] selectRows) {
        // Only one parent row may be selected.
        if (selectRows.length > 1) {
            this.getView().showMessage(ResManager.loadKDStringExt("请选取一条记录进行新增子级。", "PmDeptPlanBillPlugin_37", "pmgt-pmpt-formplugin", new Object[0]));
            args.setCancel(true);
        } else {
            // A completed parent cannot get children.
            boolean isPercent = this.isTaskPercentCompleted(selectRows[0]);
            if (isPercent) {
                this.getView().showMessage(ResManager.loadKDStringExt("已完成的任务不允许新增子级。", "PmDeptPlanBillPlugin_95", "pmgt-pmpt-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                // The new row is one level below the selected row.
                int parentLevel = (Integer)this.getModel().getValue("level", selectRows[0]);
                int curRowLevel = parentLevel + 1;
                // The new row is inserted relative to the selected row, which becomes a non-leaf.
                int index = this.getModel().insertEntryRow("taskentity", selectRows[0]);
                this.getModel().setValue("level", curRowLevel, index);
                this.getModel().setValue("isleaf", false, selectRows[0]);
                // The parent's task source is compared with the dept-split source.
                DynamicObject taskSource = (DynamicObject)this.getModel().getValue("tasksource", selectRows[0]);
                QFilter filter = new QFilter("plantype", "=", PlanTypeEnum.DEPTFENJIEPLAN.getValue());
                // The dept-split source is loaded to compare its pk with the parent's task source.
                DynamicObject majorType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "", new QFilter[]{filter});
                DynamicObject parentRelationTask = (DynamicObject)this.getModel().getValue("relationtask", selectRows[0]);
                // A child of an imported parent is a dept-split task, and a project task when the
                // parent has a project.
                if (parentRelationTask != null) {
                    if (this.getModel().getValue("taskprojecttx", selectRows[0]) != null) {
                        this.createTaskAndSave(index, PlanTypeEnum.DEPTFENJIEPLAN.getValue(), true, selectRows[0]);
                    } else {
                        this.createTaskAndSave(index, PlanTypeEnum.DEPTFENJIEPLAN.getValue(), false, selectRows[0]);
                    }
                } else if (null != taskSource && taskSource.getPkValue().toString().equals(majorType.getPkValue().toString())) {
                    // A child of a dept-split parent follows the same project rule.
                    if (this.getModel().getValue("taskprojecttx", selectRows[0]) != null) {
                        this.createTaskAndSave(index, PlanTypeEnum.DEPTFENJIEPLAN.getValue(), true, selectRows[0]);
                    } else {
                        this.createTaskAndSave(index, PlanTypeEnum.DEPTFENJIEPLAN.getValue(), false, selectRows[0]);
                    }
                } else {
                    // Any other parent gets a plain dept-plan child.
                    this.createTaskAndSave(index, PlanTypeEnum.DEPTPLAN.getValue(), false, selectRows[0]);
                }

                // The tree is shown expanded.
                treeEntryGrid.setCollapse(false);
            }
        }
    }

    protected void createTaskAndSave(int index, String type, boolean isproject, int parentIndex) {
        // The row's task version is the bill version.
        BigDecimal version = (BigDecimal)this.getModel().getValue("version");
        this.getModel().setValue("taskversion", version, index);
        // Only three combinations are handled: dept without project, split with project and split
        // without project. Other combinations set no type-specific fields.
        if (!isproject && StringUtils.equalsIgnoreCase(PlanTypeEnum.DEPTPLAN.getValue(), type)) {
            this.initDeptTask(index);
        } else if (isproject && StringUtils.equalsIgnoreCase(PlanTypeEnum.DEPTFENJIEPLAN.getValue(), type)) {
            this.initProjectSplitTask(index, parentIndex);
        } else if (!isproject && StringUtils.equalsIgnoreCase(PlanTypeEnum.DEPTFENJIEPLAN.getValue(), type)) {
            this.initDeptSplitTask(index);
        }

        // The total tab title is updated, and the locks are reapplied so the new row follows the
        // same rules.
        this.modifyTabName("totaltabpageap", "taskentity");
        this.lockEntry();
    }

    protected void initDeptSplitTask(int index) {
        // Split tasks get the dept-split source but the dept plan type, and the routine-work task
        // type.
        DynamicObject taskSource = this.getDeptSplitTaskSource();
        this.getModel().setValue("belongplantype", this.getDeptPlanType(), index);
        this.getModel().setValue("tasksource", taskSource.getPkValue(), index);
        // Looks the task type up by its routine-work number.
        DynamicObject taskType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "tasktype"), "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, checkboxisprojecttask, mulilangtextdescription, checkboxissys", new QFilter[]{new QFilter("number", "=", TaskTypeEnum.ROUTINEWORK.getValue())});
        this.getModel().setValue("tasktype", taskType.getPkValue(), index);
    }

    protected void initDeptTask(int index) {
        // Dept tasks get the dept source and plan type, the routine-work type, and the header org
        // as responsible department.
        DynamicObject taskSource = this.getDeptTaskSource();
        this.getModel().setValue("belongplantype", this.getDeptPlanType(), index);
        this.getModel().setValue("tasksource", taskSource.getPkValue(), index);
        DynamicObject taskType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "tasktype"), "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, checkboxisprojecttask, mulilangtextdescription, checkboxissys", new QFilter[]{new QFilter("number", "=", TaskTypeEnum.ROUTINEWORK.getValue())});
        this.getModel().setValue("tasktype", taskType.getPkValue(), index);
        // Without a header org the department is left empty.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (null != org) {
            this.getModel().setValue("resdepttx", org.getPkValue(), index);
        }

    }

    protected void initProjectSplitTask(int index, int parentIndex) {
        // A project split task takes the control level, major type, task type, project and
        // deviation from its parent row.
        DynamicObject taskSource = this.getDeptSplitTaskSource();
        this.getModel().setValue("belongplantype", this.getDeptPlanType(), index);
        this.getModel().setValue("tasksource", taskSource.getPkValue(), index);
        // The parent row supplies the values copied below.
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

        // The deviation is copied even when null.
        this.getModel().setValue("tasktimepctx", parent.get("tasktimepctx"), index);
    }

    protected DynamicObject getDeptSplitTaskSource() {
        // Loads the major type whose plantype is the dept-split value.
        return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "", new QFilter[]{new QFilter("plantype", "=", PlanTypeEnum.DEPTFENJIEPLAN.getValue())});
    }

    protected DynamicObject getDeptTaskSource() {
        // Loads the major type whose plantype is the dept-plan value.
        return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "", new QFilter[]{new QFilter("plantype", "=", PlanTypeEnum.DEPTPLAN.getValue())});
    }

    protected DynamicObject getDeptPlanType() {
        // Loads the plan type whose plantype is the dept-plan value.
        return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "plantype"), "", new QFilter[]{new QFilter("plantype", "=", PlanTypeEnum.DEPTPLAN.getValue())});
    }

    protected boolean checkNull() {
        // Checks in order org, cycle, time range, start and end, and name. The first one missing
        // shows its message and returns false.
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
                    // STARTTIME and ENDTIME come from setStartEndTime, so they can be empty even
                    // with a range when the cycle is unknown.
                    Object startTime = this.getModel().getValue("STARTTIME");
                    Object endTime = this.getModel().getValue("ENDTIME");
                    if (null != startTime && null != endTime) {
                        Object name = this.getModel().getValue("name");
                        // An empty name counts as missing.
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
        // Save and submit are cancelled when the header is incomplete.
        if (!this.checkNull()) {
            args.setCancel(true);
        } else {
            // The current range is passed as the old value, so a conflict writes back the same
            // range and cancels.
            boolean isPlanConflict = this.justOnePlan("timerange", this.getModel().getValue("timerange"));
            if (isPlanConflict) {
                this.getView().showMessage(this.getDeptPlanExistTips());
                args.setCancel(true);
            }

        }
    }

    protected void updateEntry(BeforeDoOperationEventArgs args, int[] selectRows) {
        // Exactly one row must be selected, and it must not be complete.
        if (selectRows != null && selectRows.length == 1) {
            // A completed task cannot be edited.
            boolean isPercent = this.isTaskPercentCompleted(selectRows[0]);
            if (isPercent) {
                this.getView().showMessage(ResManager.loadKDStringExt("不能修改已完成的任务。", "PmDeptPlanBillPlugin_98", "pmgt-pmpt-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                this.openUpdateParameter("edit", selectRows[0]);
            }
        } else {
            // None or several selected rows give a message. The operation is not cancelled.
            this.getView().showMessage(ResManager.loadKDStringExt("请选择单条要修改的记录。", "PmDeptPlanBillPlugin_97", "pmgt-pmpt-formplugin", new Object[0]));
        }
    }

    protected void importProjectTask(BeforeDoOperationEventArgs args) {
        // After the header checks, opens the picker for project tasks that overlap the plan period
        // and involve the org.
        if (!this.checkNull()) {
            args.setCancel(true);
        } else {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            Object startTime = this.getModel().getValue("STARTTIME");
            Object endTime = this.getModel().getValue("ENDTIME");
            QFilter completionstatus1 = new QFilter("completionstatus", "<>", CompletionStatusEnum.ONTIMECOMPLETE.getValue());
            QFilter completionstatus2 = new QFilter("completionstatus", "<>", CompletionStatusEnum.OVERDUECOMPLETE.getValue());
            QFilter projectTaskFilter = this.getProjectTaskFilter();
            // Only tasks with a project, that is a project id other than 0, qualify.
            QFilter filterProject = new QFilter("project", "<>", 0L);
            // Only latest, audited tasks that are not themselves imports qualify.
            QFilter latestTaskFilter = new QFilter("islatest", "=", "1").and("status", "=", StatusEnum.CHECKED.getValue()).and("relationtask", "=", 0);
            QFilter time1 = (new QFilter("planstarttime", ">=", startTime)).and(new QFilter("planstarttime", "<=", endTime));
            QFilter time2 = (new QFilter("planendtime", ">=", startTime)).and(new QFilter("planendtime", "<=", endTime));
            QFilter time3 = (new QFilter("planstarttime", "<=", startTime)).and(new QFilter("planendtime", ">=", endTime));
            QFilter jJtime = time1.or(time2).or(time3);
            QFilter beginTime = new QFilter("planendtime", "<=", startTime);
            QFilter timeFilter = jJtime.or(beginTime);
            Object orgId = org.getPkValue();
            // The returned subordinate list is not used afterwards.
            OrgServiceHelper.getAllSubordinateOrgs((Long)orgId, true);
            QFilter deptFilter = new QFilter("responsibledept", "=", orgId).or("multicooperationdept.fbasedataid.id", "=", orgId);
            // Tasks that rows already import are left out.
            List<Object> importedTaskIds = new ArrayList(10);
            int rowCount = this.getModel().getEntryRowCount("taskentity");

            // Collects every row's relation task id.
            for(int i = 0; i < rowCount; ++i) {
                if (this.getModel().getValue("relationtask", i) != null) {
                    DynamicObject task = (DynamicObject)this.getModel().getValue("relationtask", i);
                    importedTaskIds.add(task.getPkValue());
                }
            }

            // Already-imported tasks are excluded through "not in".
            QFilter taskFilter = new QFilter("id", "not in", importedTaskIds);
            // All conditions are joined with and into one filter.
            QFilter filter = completionstatus1.and(completionstatus2).and(projectTaskFilter).and(latestTaskFilter).and(filterProject).and(timeFilter).and(deptFilter).and(taskFilter);
            Map<String, Object> map = new HashMap();
            // The picker form id is the app id plus "_taskimportf7".
            map.put("formId", this.getAppId() + "_taskimportf7");
            map.put("deptid", orgId);
            // The filter is serialized so the picker can rebuild it.
            map.put("filter", SerializeHelper.serialize(filter));
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.setCaption(ResManager.loadKDString("引入项目计划", "PmDeptPlanBillPlugin_46", "pmgt-pmpt-formplugin", new Object[0]));
            StyleCss css = new StyleCss();
            css.setHeight("800px");
            css.setWidth("1500px");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getOpenStyle().setInlineStyleCss(css);
            // The chosen ids return through closedCallBack and afterImportProjectTaskCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, "importprojecttask"));
            this.getView().showForm(showParameter);
        }
    }

    protected QFilter getProjectTaskFilter() {
        // A task qualifies when its plan type is not private, or its source number is the
        // assign-task value, or it has a meeting task.
        QFilter filter = new QFilter("belongplantype.plantype", "<>", PlanTypeEnum.PRIVATEPLAN.getValue());
        // The return value of or is not used, so the three conditions depend on the filter object
        // itself.
        filter.or(new QFilter("tasksource.number", "=", TaskTypeEnum.ASSIGNTASK.getValue()));
        filter.or(new QFilter("meettask", "is not null", (Object)null));
        return filter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Handles returns from the task editor, the project-task picker and the import dialog,
        // then locks rows.
        super.closedCallBack(e);
        String actionId = e.getActionId();

    	// The editor returns a map whose "seq" is the edited row number.
    	if("updateentry".equals(actionId) && null != e.getReturnData()) {
    		Map<String, Object> returnMap = (Map<String, Object>) e.getReturnData();
            // "seq" is 1-based
            Integer entityRowIndex =  Integer.parseInt(returnMap.get("seq").toString()) - 1;
            DynamicObjectCollection entryEntityCollection = this.getModel().getEntryEntity("taskentity");
            // The entry row is found by its 1-based sequence minus one.
            DynamicObject oldNewDataEntry = entryEntityCollection.get(entityRowIndex);
            String taskId = oldNewDataEntry.getString("id");
            // The task record shares the row's id, so the saved task is loaded by that id.
            DynamicObject newDataEntry = BusinessDataServiceHelper.loadSingle(taskId, MetaDataUtil.getDT(getAppId(), "task"));
            // fillTaskEntry copies the saved values onto the row.
            this.fillTaskEntry(oldNewDataEntry, newDataEntry);
            // The row is written back to the collection and the collection to the model, so the
            // view shows it.
            entryEntityCollection.set(entityRowIndex, oldNewDataEntry);
            this.getModel().setValue("taskentity", entryEntityCollection);
            this.getView().updateView("taskentity");
    	}
    	else if("importprojecttask".equals(actionId) && null != e.getReturnData()) {
    		// Builds rows for the picked project tasks.
    		this.afterImportProjectTaskCallBack(e);
    	} else if (MetaDataUtil.getEntityId(getAppId(), "taskimpdialog").equalsIgnoreCase(actionId)) {
            Object returnData = e.getReturnData();

            if (StringUtils.isNotBlank(returnData)) {


                // The import dialog returns the full task collection, which replaces every row.
                DynamicObjectCollection tasks = (DynamicObjectCollection) returnData;
                // The levels of the returned rows are set before they are loaded into the entry.
                DealWithEntryDataUtils.updateEntryLevelData(tasks);
                // Old rows are deleted and the returned ones written into the cache.
                this.getModel().deleteEntryData("taskentity");
                this.getModel().updateCache();
                this.getModel().updateEntryCache(tasks);
                this.getView().updateView("taskentity");
                // The bill is saved, the tab title and leaf flags are updated, and the form is
                // refreshed.
                this.getView().invokeOperation("save");
                this.modifyTabName("totaltabpageap", "taskentity");
                this.setTaskLeaf();
                this.getView().invokeOperation("refresh");

                // The dept-plan major type is written as the task source of the first tasks.size()
                // rows.
                DynamicObject deptPlan = getDeptPlanMajorType();
                for (int i = 0; i < tasks.size(); i++) {
                    this.getView().getModel().setValue("tasksource", deptPlan, i);
                    // Transaction type is disabled on those rows.
                    getView().setEnable(Boolean.FALSE, i, "transactiontype");
                }

                TreeEntryGrid entryTree = (TreeEntryGrid) this.getView().getControl("taskentity");
                entryTree.setCollapse(false);
            }
        }
        // Locks run after every callback, whatever its action id.
        this.lockEntry();
    }
    protected DynamicObject getDeptPlanMajorType() {
        // Loads the major type whose plantype is the dept-plan value, reading id, plantype and
        // plantypename.
        return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "id,plantype,plantypename", new QFilter[]{new QFilter("plantype", "=", PlanTypeEnum.DEPTPLAN.getValue())});
    }

    protected void afterImportProjectTaskCallBack(ClosedCallBackEvent e) {
        // The picker returns a list of task ids.
        List<Long> taskIds = (List)e.getReturnData();
        // The picked tasks are loaded in full.
        DynamicObject[] importTasks = BusinessDataServiceHelper.load(taskIds.toArray(), MetaDataUtil.getDT(this.getAppId(), "task"));
        // Rows are built and the tree rebuilt.
        this.fillEntryByProjectTask(importTasks);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl("taskentity");
        this.modifyTabName("totaltabpageap", "taskentity");
        treeEntryGrid.setCollapse(false);
        this.getModel().updateCache();
    }



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // Finishes operations after they ran: delete checks, move focus, leaf flags after an
        // upgrade, import and export, and clearing the copy flag after audit.
        switch (key) {
            case "deleteentry":
                doDeleteEntry();
                break;
            case "moveentryup":
                afterMoveEntry();
                break;
            case "moveentrydown":
                afterMoveEntry();
                break;
            case "upgrade":
                rebuildTreeStructure();
                getView().updateView("taskentity");
                break;
            case "importdepttask":
                DynamicObject billData = getModel().getDataEntity();
                // Importing requires a saved bill, so an unsaved bill throws.
                if (billData.getPkValue().equals(0L)) {
                    throw new KDBizException(ResManager.loadKDString("单据尚未保存，请先保存单据。", "PmDeptPlanBillPlugin_35", "pmgt-pmpt-formplugin", new Object[0]));
                }
                // On Yes, confirmCallBack calls importTaskOperation, which opens the import
                // dialog.
                getView().showConfirm(ResManager.loadKDString("导入任务将覆盖现有非引入任务，是否继续？", "PmDeptPlanBillPlugin_99", "pmgt-pmpt-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("importdepttask"));
                break;
            case "exportexcel":
                // Exports taskentity through the dept plan export helper.
                PmDeptPlanTaskImpAndExpUtil deptUtil = new PmDeptPlanTaskImpAndExpUtil(this.getView());
                deptUtil.exportDeptModel(this.getView(), true, "taskentity");
                break;
            case "audit":
                // After audit the "iscopy" parameter is removed, and the assigner view is
                // refreshed.
                getView().getFormShowParameter().getCustomParams().remove("iscopy");
                getView().updateView("assigner");
                break;
            default:
                break;

        }
    }

    protected PlanTaskImpAndExpUtil getUtil() {
        // Creates a fresh import and export helper for this view on every call.
        return new PlanTaskImpAndExpUtil(this.getView());
    }

    /**
     * 重新排序构建树形结构关系
     */
    protected void rebuildTreeStructure() {
        // Sets isleaf through the model: rows whose id appears as some row's pid are non-leaf and
        // the others are leaf.
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        if (entries.isEmpty()) {
            return;
        }
        // Collects every pid present in the entry.
        Set<String> pidSet = new HashSet<>();
        for (DynamicObject entry : entries) {
            String pid = entry.getString("pid");
            // Null pids are skipped.
            if (pid == null) {
                continue;
            }
            pidSet.add(pid);
        }
        DynamicObject entityTree = null;
        // Each row is tested against the set of pids.
        for (int index = 0; index < entries.size(); index++) {
            entityTree = entries.get(index);
            String id = entityTree.getPkValue().toString();
            if (pidSet.contains(id)) {
                // A row that is some row's parent is non-leaf.
                this.getModel().setValue("isleaf", Boolean.FALSE, index);
            } else {
                this.getModel().setValue("isleaf", Boolean.TRUE, index);
                // Leaf rows also get isGroupNode set to false on the row object.
                this.getModel().getEntryRowEntity("taskentity", index).set("isGroupNode", Boolean.FALSE);
            }
        }
    }

    /**
     * 移动任务后处理
     */
    protected void afterMoveEntry() {
        //把移动的数据刷到缓存
        getModel().updateCache();
        // Reads the indexes saved by doMoveEntryUp or doMoveEntryDown.
        String parentIndex = this.getPageCache().get("parentIndex");
        String brotherIndex = this.getPageCache().get("brotherIndex");
        // Both keys must be present. A move that was not allowed saved nothing.
        if (parentIndex != null && brotherIndex != null) {
            TreeEntryGrid grid = getControl("taskentity");
            // The moved row is selected and focused at its new index, within its parent.
            grid.selectRows(Integer.parseInt(brotherIndex));
            grid.focus(Integer.parseInt(parentIndex), Integer.parseInt(brotherIndex));
            grid.setCollapse(false);
            // The keys are removed so a later move does not reuse them.
            this.getPageCache().remove("parentIndex");
            this.getPageCache().remove("brotherIndex");
        }
        // 锁定行
        lockEntry();
    }

    /**
     * 在点击删除按钮时才弹出提示框
     *
     */
    protected void doDeleteEntry() {
        // Runs after the deleteentry operation and only checks. The rows are removed only when the
        // confirm is answered Yes.
        TreeEntryGrid grid = getControl("taskentity");
        int[] selRows = grid.getSelectRows();
        // No selection gives a message.
        if (null != selRows && selRows.length > 0) {
            int rowCount = this.getModel().getEntryRowCount("taskentity");
            for (int i = 0; i < selRows.length; i++) {
                int rowIndex = selRows[i];
                // A completed task cannot be deleted.
                boolean isPercnet = this.isTaskPercentCompleted(rowIndex);
                if (isPercnet) {
                    getView().showMessage(ResManager.loadKDStringExt("已完成的任务不允许删除。", "PmDeptPlanBillPlugin_48", "pmgt-pmpt-formplugin", new Object[0]));
                    return;
                }
                // Children follow their parent directly, so a row has children when the next row's
                // pid is its id.
                if (rowCount > rowIndex + 1) {
                    String currentTaskId = this.getModel().getEntryRowEntity("taskentity", rowIndex).getPkValue().toString();
                    String nextRowParentId = this.getModel().getEntryRowEntity("taskentity", rowIndex + 1).getString("pid");
                    // A row with children must have them deleted first.
                    if (StringUtils.equalsIgnoreCase(currentTaskId, nextRowParentId)) {
                        String msg = String.format(ResManager.loadKDStringExt("请先删除第%s行节点的子级任务。", "PmDeptPlanBillPlugin_49", "pmgt-pmpt-formplugin", new Object[0]), rowIndex + 1);
                        getView().showMessage(msg);
                        return;
                    }
                }
            }
            Object planningcycle = this.getModel().getValue("planningcycle");
            // In month and week plans, imported rows cannot be deleted.
            if (null != planningcycle && (planningcycle.toString().equalsIgnoreCase(PlanningCycleEnum.MONTH.getValue()) || planningcycle.toString().equalsIgnoreCase(PlanningCycleEnum.WEEK.getValue()))) {
                for (int i = 0; i < selRows.length; i++) {
                    int rowIndex = selRows[i];
                    if (this.getModel().getValue("relationtask", rowIndex) != null) {
                        getView().showMessage(ResManager.loadKDStringExt("编制月度或周计划时，不允许删除自动引入的任务。", "PmDeptPlanBillPlugin_50", "pmgt-pmpt-formplugin", new Object[0]));
                        return;
                    }
                }
            }
            // Yes leads to afterDeleteTaskConfirm through confirmCallBack.
            getView().showConfirm(ResManager.loadKDString("确认删除任务？", "PmDeptPlanBillPlugin_101", "pmgt-pmpt-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("deleteTaskConfirm"));
        } else {
            getView().showMessage(ResManager.loadKDStringExt("请选择要删除的行。", "PmDeptPlanBillPlugin_100", "pmgt-pmpt-formplugin", new Object[0]));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mesce) {
        // Sends confirm answers to their handlers by callback id and result, then reapplies the
        // locks.
        super.confirmCallBack(mesce);
        MessageBoxResult result = mesce.getResult();
        // Deleting needs a Yes on "deleteTaskConfirm".
        if (StringUtils.equals("deleteTaskConfirm", mesce.getCallBackId()) && mesce.getResult().equals(MessageBoxResult.Yes)) {
            afterDeleteTaskConfirm();
        } else if ("switchOrg".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(mesce.getResult())) {
            afterSwitchOrgConfirm();
            autoName();
        } else if ("switchOrg".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Cancel.equals(mesce.getResult())) {
            afterSwitchOrgCancel();
        } else if (("switchPlanningcycle".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(mesce.getResult()))
                || ("switchTimerange".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(mesce.getResult()))) {
            // A confirmed cycle or range switch clears, re-imports and rebuilds the name.
            afterSwitchTimeConfirm();
            autoName();
        } else if ("switchPlanningcycle".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Cancel.equals(mesce.getResult())) {
            afterSwitchPlanCycleCancel();
        } else if ("switchTimerange".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Cancel.equals(mesce.getResult())) {
            afterSwitchTimeRangeCancel();
        } else if ("calmodify".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(mesce.getResult())) {
            // A Yes on "calmodify" recomputes task dates with the current calendar.
            afterRecalTimeConfirm();
        } else if ("importdepttask".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(result)) {
            // A Yes on "importdepttask" opens the import dialog.
            importTaskOperation();
        }
        // 锁定行
        lockEntry();
    }

    protected void importTaskOperation() {
        // Opens the task import dialog as a modal.
        FormShowParameter importExcelFormParameter = new FormShowParameter();
        importExcelFormParameter.setFormId(MetaDataUtil.getEntityId(getAppId(),"taskimpdialog"));
        importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id is the dialog's entity id, which closedCallBack matches.
        CloseCallBack closeCallBack = new CloseCallBack(this, MetaDataUtil.getEntityId(getAppId(),"taskimpdialog"));
        importExcelFormParameter.setCloseCallBack(closeCallBack);
        getView().showForm(importExcelFormParameter);
    }

    /**
     * 重新计算任务时间后处理
     */
    protected void afterRecalTimeConfirm() {
        // Recomputes dates for the rows the plan owns: not imported, not complete and without a
        // project.
        int rowCount = this.getModel().getEntryRowCount("taskentity");
        // Maps the row index to the row object so the results can be written back by index.
        Map<Integer, DynamicObject> taskIndexMap = new HashMap<Integer, DynamicObject>(16);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
            boolean isImport = rowEntity.get("relationtask") != null;
            // Imported rows, completed rows and rows with a project are left out.
            Integer percent = rowEntity.getInt("percent");
            boolean hasProject = rowEntity.get("taskprojecttx") != null;
            // The three conditions must all hold.
            if (!isImport && percent != 100  && !hasProject) {
                taskIndexMap.put(i, rowEntity);
            }
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Nothing is recomputed without an org or without eligible rows.
        if (!taskIndexMap.isEmpty() && null != org) {
            Long orgId = Long.valueOf(org.getPkValue().toString());
            // The helper changes the row objects in the map.
            DeptTaskUtil.updateDeptTaskTime(taskIndexMap, 1, orgId, getAppId());
        }
        // Duration, end and deviation are written back through the model so the view shows them.
        for (Map.Entry<Integer, DynamicObject> entry : taskIndexMap.entrySet()) {
            Integer key = entry.getKey();
            DynamicObject task = entry.getValue();
            this.getModel().setValue("taskjdgqtx", task.get("taskjdgqtx"), key.intValue());
            this.getModel().setValue("taskendtimetx", task.get("taskendtimetx"), key.intValue());
            this.getModel().setValue("tasktimepctx", task.get("tasktimepctx"), key.intValue());
        }
    }

    /**
     * 切换时间范围的取消后处理
     */
    protected void afterSwitchTimeRangeCancel() {
        // Puts the old range back from its short-date string in init mode, then recomputes the
        // period.
        String oldTimeRange = this.getPageCache().get("oldTimeRange");
        this.getModel().beginInit();
        // The string is written into the date field as it was cached.
        this.getModel().setValue("timerange", oldTimeRange);
        this.getModel().endInit();
        this.getView().updateView("timerange");
        // The period follows the restored range.
        this.setStartEndTime();
    }

    /**
     * 切换计划周期取消后处理
     */
    protected void afterSwitchPlanCycleCancel() {
        // Puts the old cycle back in init mode, then recomputes the period.
        String oldPlanningcycle = this.getPageCache().get("oldPlanningcycle");
        this.getModel().beginInit();
        this.getModel().setValue("planningcycle", oldPlanningcycle);
        this.getModel().endInit();
        this.getView().updateView("planningcycle");
        // The period follows the restored cycle.
        this.setStartEndTime();
    }

    /**
     * 切换时间后处理
     */
    protected void afterSwitchTimeConfirm() {
        // Clears the task entry and both document entries, then imports tasks for the new period.
        this.getModel().deleteEntryData("taskentity");
        this.getModel().deleteEntryData("taskresultdocentry");
        this.getModel().deleteEntryData("taskreferdocentry");
        // Imports the tasks that match the new header values.
        this.monthOrWeekInsertTask();
    }

    /**
     * 切换组织取消后处理
     */
    protected void afterSwitchOrgCancel() {
        // Puts the old org back from its id in init mode and rebounds the date pickers.
        String oldOrgId = this.getPageCache().get("oldOrgId");
        this.getModel().beginInit();
        this.getModel().setValue("org", oldOrgId);
        this.getModel().endInit();
        this.getView().updateView("org");
        // The pickers are bounded by the calendar of the restored org.
        this.setDateEditRange();
    }

    /**
     * 切换组织后处理
     */
    protected void afterSwitchOrgConfirm() {
        // Same as a confirmed time switch, plus new date bounds for the new org.
        this.afterSwitchTimeConfirm();
        this.setDateEditRange();
    }

    /**
     * 删除任务后处理
     */
    protected void afterDeleteTaskConfirm() {
        TreeEntryGrid entryGrid = getControl("taskentity");
        // The selection is read from the grid's entry state at the moment of the confirm.
        int[] selRows = entryGrid.getEntryState().getSelectedRows();
        // The selected rows are removed, the cache is updated and the leaf flags are recomputed.
        this.getModel().deleteEntryRows("taskentity", selRows);
        getModel().updateCache();
        // Parents that lost their last child become leaves.
        this.setTaskLeaf();
        this.modifyTabName("totaltabpageap", "taskentity");
        getView().updateView("taskentity");
    }

    /**
     * 设置任务叶子节点属性
     */
    protected void setTaskLeaf() {
        // Same rule as rebuildTreeStructure, but written straight to the row objects without
        // setValue.
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        if (entries.isEmpty()) {
            return;
        }
        // Collects every pid present.
        Set<String> pidSet = new HashSet<>();
        for (DynamicObject entry : entries) {
            String pid = entry.getString("pid");
            if (pid == null) {
                continue;
            }
            pidSet.add(pid);
        }
        DynamicObject entityTree = null;
        for (int index = 0; index < entries.size(); index++) {
            entityTree = entries.get(index);
            String id = entityTree.getPkValue().toString();
            // A row that is some row's parent is non-leaf.
            if (pidSet.contains(id)) {
                entityTree.set("isleaf", Boolean.FALSE);
            } else {
                entityTree.set("isleaf", Boolean.TRUE);
                // Leaf rows also get isGroupNode set to false.
                entityTree.set("isGroupNode", Boolean.FALSE);
            }
        }
    }

    /**
     * 查看状态或单据已审核、审核不通过时，关闭页面不检查数据变更
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String billStatus = (String) this.getModel().getValue("billstatus");
        // In view status, or when the bill is audited or unaudited, closing does not ask about
        // unsaved changes.
        if (OperationStatus.VIEW.equals(status) || StringUtils.equals(billStatus, (StatusEnum.CHECKED.getValue()))
                || StringUtils.equals(billStatus, (StatusEnum.UNCHECKED.getValue()))) {
            e.setCheckDataChange(false);
        }
    }

    /**
     * 复制任务附件、成果交付方案附件
     *
     * @param relationTask 关联部门任务
     * @param currentTask  当前第一版任务
     */
    protected void copyTaskFile(DynamicObject relationTask, DynamicObject currentTask) {
        // 成果要求
        DynamicObjectType resultDocEntryDT = MetaDataUtil.getSubEntryDT(getAppId(),"deptplan", "taskentity",
                "taskresultdocentry");
        // 成果产出参考
        DynamicObjectType referDocEntryDT = MetaDataUtil.getSubEntryDT(getAppId(),"deptplan", "taskentity",
                "taskreferdocentry");

        // Copies result and reference sub-entries from relationTask to currentTask with new ids.
        // An empty source list leaves the target's entries as they are.
        ORM orm = ORM.create();
        // Result documents come first.
        DynamicObjectCollection taskResultDocEntries = relationTask.getDynamicObjectCollection("taskresultdocentry");
        // An empty list keeps the target's current result documents.
        if (!taskResultDocEntries.isEmpty()) {
            DynamicObjectCollection resultDocEntries = new DynamicObjectCollection();
            // One id per result document, taken in order.
            long[] resultDocEntryPks = orm.genLongIds(resultDocEntryDT, taskResultDocEntries.size());
            int resultDocEntryindex = 0;
            for (DynamicObject resultDocEntry : taskResultDocEntries) {
                Object resultDocEntryPk = resultDocEntryPks[resultDocEntryindex++];
                DynamicObject newResultDoc = new DynamicObject(resultDocEntryDT);
                newResultDoc.set("id", resultDocEntryPk);
                // Each copy is parented to the target row.
                newResultDoc.setParent(currentTask);
                newResultDoc.set("resultname", resultDocEntry.get("resultname"));
                newResultDoc.set("force", resultDocEntry.get("force"));
                newResultDoc.set("attachtype", resultDocEntry.get("attachtype"));
                newResultDoc.set("templatefile", resultDocEntry.get("templatefile"));
                newResultDoc.set("frequency", resultDocEntry.get("frequency"));
                newResultDoc.set("resultdescription", resultDocEntry.get("resultdescription"));
                resultDocEntries.add(newResultDoc);
            }
            // Replaces the target's result documents.
            currentTask.set("taskresultdocentry", resultDocEntries);
        }
        DynamicObjectCollection taskReferDocEntries = relationTask.getDynamicObjectCollection("taskreferdocentry");
        // An empty list keeps the target's current reference documents.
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
                // Attachments in a reference document are copied one level deeper.
                DynamicObjectCollection doces = referDocEntry.getDynamicObjectCollection("attachment");
                if (doces != null && !doces.isEmpty()) {
                    DynamicObjectCollection newDoces = new DynamicObjectCollection();
                    DynamicObjectType docDT = doces.getDynamicObjectType();
                    for (DynamicObject doc : doces) {
                        DynamicObject newDoc = new DynamicObject(docDT);
                        // Each attachment row gets a new key but points to the same attachment
                        // record.
                        docDT.getPrimaryKey().setValueFast(newDoc, orm.genLongId(docDT));
                        // The attachment basedata is shared, not copied.
                        newDoc.set("fbasedataid", doc.getDynamicObject("fbasedataid"));
                        newDoces.add(newDoc);
                    }
                    newReferDoc.set("attachment", newDoces);
                }
                newReferDoc.set("description", referDocEntry.get("description"));
                referDocEntries.add(newReferDoc);
            }
            // Replaces the target's reference documents.
            currentTask.set("taskreferdocentry", referDocEntries);
        }
    }

    /**
     * 单据体行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only taskentity registers a row-click listener, and its row decides the panels below.
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // The row is read from taskentity. A null row gives nothing further.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("taskentity", evt.getRow());
        if (entryRowEntity == null){
            return;
        }
        // The grid key must be taskentity.
        String entryKey = entryGrid.getEntryKey();
        if (StringUtils.equals("taskentity", entryKey)) {
            // The model's current row is used, which is expected to match the clicked row.
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("taskentity");
            this.setTransactionEntryEnable(entryCurrentRowIndex);
        }
    }



    protected void setTransactionEntryEnable(int rowIndex) {

        // Sets whether the result-document and reference panels can be seen and edited, from the
        // row's transaction types and whether it is imported.
        int count = this.getModel().getEntryRowCount("taskentity");
        if (count == 0) {
            // With no rows, the result panel is hidden and the reference panel disabled.
            this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});//高级页签
            this.getView().setEnable(Boolean.FALSE, new String[]{"advconap2"});//相关单据
            return;
        }
        // The result panel shows when any chosen type has the RESULT number.
        boolean showResultDoc = false;
        Object trans = this.getModel().getValue("transactiontype", rowIndex);
        if (null != trans) {
            DynamicObjectCollection transactionType = (DynamicObjectCollection) trans;
            for (DynamicObject tx : transactionType) {
                Long baseDataId = tx.getLong("fbasedataid_id");
                // Each chosen type is loaded to read its number.
                DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId,
                        MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                    showResultDoc = true;
                }
            }
        }

        DynamicObject relationTask = this.getModel().getEntryEntity("taskentity").get(rowIndex).getDynamicObject("relationtask");
        // Imported rows show their documents read-only.
        if (relationTask != null) {
            // With a result type the panel is visible but disabled.
            if (showResultDoc) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});//设置高级页签->任务成果文件
                this.getView().setEnable(Boolean.FALSE, new String[]{"taskresultdocentry"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});//设置高级页签->任务成果文件
            }
            // Reference documents of imported rows are disabled.
            this.getView().setEnable(Boolean.FALSE, new String[]{"advconap2"});//设置高级页签->相关单据
            this.getView().setEnable(Boolean.FALSE, new String[]{"taskreferdocentry"});//相关单据
        } else {
            // Own rows get editable panels. The result panel shows only with a result type.
            if (showResultDoc) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"advconap1"});//启用高级页签->任务成果文件
                this.getView().setEnable(Boolean.TRUE, new String[]{"taskresultdocentry"});//任务成果文件
                this.getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});//设置高级页签->任务成果文件
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});//设置高级页签->任务成果文件
            }
            // Reference documents are always editable on own rows.
            this.getView().setEnable(Boolean.TRUE, new String[]{"taskreferdocentry"});//启用相关单据
            this.getView().setEnable(Boolean.TRUE, new String[]{"advconap2"});//启用高级页签->相关单据
        }
    }

    /**
     * 根据成果节点设置高级页签、任务成果文件及相关单据的可用性与可见性
     */
    protected void setAchievementEntryEnable(int rowIndex) {

        // Same panel rules as setTransactionEntryEnable, but decided by the achievement node being
        // YES instead of the transaction types.
        int count = this.getModel().getEntryRowCount("taskentity");
        if (count == 0) {
            return;
        }

        // YES shows the result panel; any other value hides it.
        String achievementNode = (String) this.getModel().getValue("achievementnode", rowIndex);
        DynamicObject relationTask = this.getModel().getEntryEntity("taskentity").get(rowIndex).getDynamicObject("relationtask");
        // Imported rows show it read-only.
        if (relationTask != null) {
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
            // Own rows show it editable.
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
        // For dept-plan rows only task types whose "checkboxisprojecttask" is "0" are offered.
        DynamicObject plantype = (DynamicObject) getModel().getValue("belongplantype", row);
        if (null != plantype) {
            // The plan type is reloaded as a major type by its pk to read "plantype".
            plantype = BusinessDataServiceHelper.loadSingle(plantype.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "majortype"));
        }
        // Other plan types get no filter.
        if (null != plantype && StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTPLAN.getValue())) {
            // setFilter replaces any earlier row filter.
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
        // Pushes a child's change up to its parent row. Own parents take the earliest start or the
        // latest end or aim among the children; imported parents only check and throw.
        if ("taskstarttimetx".equalsIgnoreCase(changeField)) {

            DynamicObject row = getModel().getEntryRowEntity("taskentity", rowIndex);
            Date planStartTime = row.getDate("taskstarttimetx");

            // Roots and rows without a start have no parent to update.
            long pid = row.getLong("pid");
            // Nothing is pushed when the row is a root or its start is empty.
            if (pid == 0 || planStartTime == null) {
                return;
            }

            // rowSeq counts rows so the parent can be written by index.
            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                // The parent is the row whose id equals the child's pid.
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    // An imported parent keeps its dates, and the child's start must lie within
                    // the parent's start and end.
                    DynamicObject relationTask = entry.getDynamicObject("relationtask");
                    if (relationTask != null) {
                        // Throwing KDBizException stops the edit with the message.
                        if (planStartTime.before(entry.getDate("taskstarttimetx"))) {
                            throw new KDBizException(ResManager.loadKDString("子级的任务时间不能早于引入任务的完成时间,请重新调整。", "PmDeptPlanBillPlugin_53", "pmgt-pmpt-formplugin", new Object[0]));
                        } else if (planStartTime.after(entry.getDate("taskendtimetx"))) {
                            throw new KDBizException(ResManager.loadKDString("子级的任务时间不能晚于引入任务的完成时间。", "PmDeptPlanBillPlugin_102", "pmgt-pmpt-formplugin", new Object[0]));
                        }
                        // An imported parent is never changed.
                        return;
                    }
                    // An own parent's start becomes the earliest start among its children.
                    Date firstPlanStartTime = getBeginTimeBySameLevelTask(entries, row);
                    // Written through setValue, so the parent's own change handling may run as
                    // well.
                    getModel().setValue("taskstarttimetx", firstPlanStartTime, rowSeq);
                    return;
                }
                rowSeq++;
            }
        } else if ("taskendtimetx".equalsIgnoreCase(changeField)) {

            DynamicObject row = getModel().getEntryRowEntity("taskentity", rowIndex);
            Date planEndTime = row.getDate("taskendtimetx");

            // Same rule for the end: nothing for roots or empty ends.
            long pid = row.getLong("pid");
            if (pid == 0 || planEndTime == null) {
                return;
            }

            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    DynamicObject relationTask = entry.getDynamicObject("relationtask");
                    if (relationTask != null) {
                        // An end later than an imported parent's end is rejected.
                        if (planEndTime.after(entry.getDate("taskendtimetx"))) {
                            throw new KDBizException(ResManager.loadKDString("子级的任务时间不能晚于引入任务的完成时间。", "PmDeptPlanBillPlugin_102", "pmgt-pmpt-formplugin", new Object[0]));
                        }
                        return;
                    }
                    // An own parent's end becomes the latest end among its children.
                    Date lastPlanEndTime = getEndTimeBySameLevelTask(entries, row);
                    // The parent is written by its index, rowSeq.
                    getModel().setValue("taskendtimetx", lastPlanEndTime, rowSeq);
                    return;
                }
                rowSeq++;
            }
        } else if ("taskmubiaotx".equalsIgnoreCase(changeField)) {

            DynamicObject row = getModel().getEntryRowEntity("taskentity", rowIndex);
            Date planAimTime = row.getDate("taskmubiaotx");

            // Same rule for the aim date.
            long pid = row.getLong("pid");
            if (pid == 0 || planAimTime == null) {
                return;
            }

            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    DynamicObject relationTask = entry.getDynamicObject("relationtask");
                    // The check needs the imported parent to have an aim date. Otherwise the
                    // parent is left alone.
                    if (relationTask != null && entry.getDate("taskmubiaotx") != null) {
                        if (planAimTime.after(entry.getDate("taskmubiaotx"))) {
                            throw new KDBizException(ResManager.loadKDString("子级任务时间不能晚于引入任务的内控完成时间，请重新调整。", "PmDeptPlanBillPlugin_55", "pmgt-pmpt-formplugin", new Object[0]));
                        }
                        return;
                    }
                    // An own parent's aim becomes the latest aim among its children.
                    Date parentPlanAimTime = getAimFinishTimeBySameLevelTask(entries, row);
                    getModel().setValue("taskmubiaotx", parentPlanAimTime, rowSeq);
                    return;
                }
                rowSeq++;
            }
        }
    }

    /**
     * Earliest start among rows that share currentTask's pid, including currentTask itself.
     */
    protected Date getBeginTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
        // Starts from the current row, whose start is set when settingParentPlanTime calls this.
        Date firstStartTime = currentTask.getDate("taskstarttimetx");
        // Roots share pid 0, so a root would be compared with every root.
        long pid = currentTask.getLong("pid");
        //同级当中多个子级的最早时间为父级时间
        for (DynamicObject entry : entries) {
            long entryPid = entry.getLong("pid");//父级id
            if (entryPid == pid) {
                Date planStartTime = entry.getDate("taskstarttimetx");
                // Empty starts are skipped. For example, children starting 3 March and 5 March
                // give 3 March.
                firstStartTime = planStartTime != null && planStartTime.compareTo(firstStartTime) < 0 ? planStartTime : firstStartTime;
            }
        }
        return firstStartTime;
    }

    /**
     * 同级当中多个子级的最晚时间为父级时间
     */
    protected Date getEndTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
        // Latest end among rows that share the pid, starting from the current row.
        Date lastEndTime = currentTask.getDate("taskendtimetx");
        long pid = currentTask.getLong("pid");
        for (DynamicObject entry : entries) {
            long entryPid = entry.getLong("pid");//父级id
            if (entryPid == pid) {
                Date planEndTime = entry.getDate("taskendtimetx");
                // Empty ends are skipped. For example, ends of 10 March and 20 March give 20
                // March.
                lastEndTime = planEndTime != null && planEndTime.compareTo(lastEndTime) > 0 ? planEndTime : lastEndTime;
            }
        }
        return lastEndTime;
    }

    /**
     * Sets a parent row's start to its earliest child start, and its end and aim to the latest
     * child values. Each is written only when some child has one.
     */
    protected void settingTimeByChildren(int rowIndex) {
        // A negative index means no row.
        if (rowIndex < 0) {
            return;
        }
        DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
        DynamicObject row = getModel().getEntryRowEntity("taskentity", rowIndex);
        long id = Long.parseLong(row.getPkValue().toString());
        // An id of 0 means the row has no key yet.
        if (id == 0) {
            return;
        }
        // The first child start found seeds the minimum.
        Date firstStartTime = null;
        // Children are rows whose pid is this row's id.
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            if (parentId != 0 && id == parentId) {
                Date planStartTime = entry.getDate("taskstarttimetx");
                if (null == planStartTime) {
                    continue;
                }
                // The first non-null value starts the comparison.
                if (null == firstStartTime) {
                    firstStartTime = planStartTime;
                }
                // For example, children from 3 to 10 March and from 5 to 20 March give a parent
                // from 3 to 20 March.
                firstStartTime = planStartTime.compareTo(firstStartTime) < 0 ? planStartTime : firstStartTime;
            }
        }
        if (null != firstStartTime) {
            // Written through setValue, so change handling may run.
            getModel().setValue("taskstarttimetx", firstStartTime, rowIndex);
        }

        // The latest child end, by the same pattern.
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

        // The latest child aim, by the same pattern.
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
                lastAimfinishtime = planAimfinishTime.compareTo(lastAimfinishtime) > 0 ? planAimfinishTime : lastAimfinishtime;
            }
        }
        // The aim is written only when some child has one.
        if (null != lastAimfinishtime) {
            getModel().setValue("taskmubiaotx", lastAimfinishtime, rowIndex);
        }
    }

    /**
     * 同级当中多个子级的最晚内控完成时间为父级时间
     */
    protected Date getAimFinishTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
        // Latest aim date among rows that share the pid, starting from the current row.
        Date lastAimFinishTime = currentTask.getDate("taskmubiaotx");
        long pid = currentTask.getLong("pid");
        for (int i = 0; i < entries.size(); i++) {
            long entryPid = entries.get(i).getLong("pid");//父级id
            if (entryPid == pid) {
                Date aimFinishTime = entries.get(i).getDate("taskmubiaotx");
                // Empty aims are skipped, and the current row's aim must be set for the
                // comparison.
                lastAimFinishTime = aimFinishTime != null && aimFinishTime.compareTo(lastAimFinishTime) > 0 ? aimFinishTime : lastAimFinishTime;
            }
        }
        return lastAimFinishTime;
    }

}
