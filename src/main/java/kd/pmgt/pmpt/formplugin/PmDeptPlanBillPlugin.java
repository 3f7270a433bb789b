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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.helper.TreeEntryGridHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

import pmgt.pmpt.business.PmPlanAchieveHelper;

/**
 * Form plugin for the department plan bill. It limits person and organisation selectors to the
 * user's organisation range, handles level-label expansion of the task tree, and fills the
 * main-duty and assisting tabs from the task entry.
 */
public class PmDeptPlanBillPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {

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
    private static final String ISPROPERTYCHANGED = "isPropertyChanged";
    private static final String MAIN = "ma";
    private static final String ASS = "ass";
    /**
     * MAX_LEVEL also bounds the levels that click() accepts, so both must match the level labels
     * on the form.
     */
    private static final int MAX_LEVEL = 6;
    private static final int TAB_SIZE = 1;
    private static final String LEVEL = "level";
    /**
     * Maps a task id to its tree level. It is filled from the page cache on each level-label
     * click.
     */
    protected Map<String, Integer> taskLevelMap = new HashMap<>();
    protected static final String OPERATION_PMINSERTTASKENTRY = "pminserttaskentry";
    protected static final String Taskentity_tasknumber = "tasknumber";

    @Override
    public String getAppId() {
        return "pmpt";
    }
    //region 交互事件
    @Override
    public void registerListener(EventObject e) {
        //注册单据监听
        super.registerListener(e);
        //签发人
        BasedataEdit assigner = this.getControl("assigner");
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
        tab.addTabSelectListener(this);
        //协办人
        MulBasedataEdit cooperationPerson = this.getControl("multicooperationperson");
        cooperationPerson.addBeforeF7SelectListener(this);
        EntryGrid taskEntryGrid = this.getControl("taskentity");
        taskEntryGrid.addRowClickListener(this);
        taskEntryGrid.addHyperClickListener(this);
        //任务类型
        BasedataEdit tasktype = this.getControl("tasktype");
        tasktype.addBeforeF7SelectListener(this);
        //层级点击
        levelLableAddListener(MAX_LEVEL, TAB_SIZE);
        //任务成果明细
        EntryGrid entryGrid = this.getControl("taskresultdocentry");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 获取行号
        int row = event.getRow();
        // 获取字段
        String property = event.getProperty().getName();
        String propName = event.getProperty().getName();
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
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
                // Unlike the other cases, the row-specific check runs before the organisation
                // filter is added.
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
        long userId = RequestContext.get().getCurrUserId();
        List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(userId);
        String pattern = ProjectPermissionHelper.getPatternIdByParam(RequestContext.get().getOrgId(), "orgseparate");
        List<Long> allSubOrgUnits = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(pattern, userOrgRanges, "01");
        // An organisation filter is added only when the user has sub-organisation units under the
        // "orgseparate" pattern. Otherwise the list is shown unfiltered.
        if (allSubOrgUnits.size() > 0) {
            // The list is restricted to the parent organisations of those units, not to the units
            // themselves.
            List<Long> parentByOrgIds = OrgTreeUtils.getParentByOrgIds(allSubOrgUnits, "01");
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
        List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
        long currUserId = RequestContext.get().getCurrUserId();
        List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(currUserId);
        // A user with no organisation ranges gets no department filter, so every person is listed.
        if (userOrgRanges.size() > 0) {
            // People are matched through the department rows of their own entry.
            qFilterList.add(new QFilter("entryentity.dpt.id", "in", userOrgRanges));
        }
    }

    //endregion

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        modifyPerson();
    }

    protected void modifyPerson() {
        // On a new bill, modifier and modify time start equal to creator and create time. Each is
        // copied only when the source is set.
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
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
        DynamicObject task = (DynamicObject) entryEntity.get(rowIndex);
        if (StringUtils.equalsIgnoreCase(fieldName, "meetassigncount")) {
            // A task that exists only in the page has no stored record, so the report view cannot
            // be opened for it.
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
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Opens the report view read-only in a new main tab, with its "meetresolution" tab
            // active.
            parameter.setCustomParam("activedTab", "meetresolution");
            this.getView().showForm(parameter);
        } else if ("templatefile".equals(fieldName)) {
            //下载成果模板文件
            PmPlanAchieveHelper.downLoadTemplateFile(this.getView(), "taskresultdocentry", "attachtype");
        }
    }

    //层级标签添加点击监听
    protected void levelLableAddListener(int maxLevel, int tabSize) {
        // Registers labels level_1 up to level_(maxLevel * tabSize). With MAX_LEVEL 6 and TAB_SIZE
        // 1 that is level_1 to level_6, and each must exist on the form.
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
        if (key.contains(LEVEL)) {
            // Label keys have the form "level_N", so the number after the underscore is the level
            // that was clicked.
            int level = Integer.parseInt(key.split("_")[1]);
            if (level <= MAX_LEVEL && level > 0) {
                treeEntityKey = "taskentity";
            }
            TreeEntryGrid treeEntryGrid = this.getView().getControl(treeEntityKey);
            //从页面缓存中读取任务层级
            Map<String, String> all = this.getPageCache().getAll();
            // Page cache entries keyed "<taskId>@taskId" hold each task's level. They are copied
            // into taskLevelMap, and a later click overwrites entries with the same id.
            all.entrySet().stream().filter(entry -> entry.getKey().endsWith("@taskId")).forEach(entry -> {
                taskLevelMap.put(entry.getKey().substring(0, entry.getKey().indexOf("@taskId")), Integer.valueOf(entry.getValue()));
            });
            level = getOriginLevel(level);
            TreeEntryGridHelper.expandNodes(treeEntryGrid, "id", level, taskLevelMap);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Without an organisation, neither tab is rebuilt, so rows from an earlier selection stay
        // as they were.
        if (null == org) {
            this.getView().showMessage(ResManager.loadKDStringExt("请选择所属组织。", "PmDeptPlanBillPlugin_0", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }
        String key = tabSelectEvent.getTabKey();
        if (StringUtils.equals(key, ZHUZETABPAGEAP)) {
            mainDutyTabSelected(org);
        } else if (StringUtils.equals(key, XIEBANTABPAGEAP)) {
            assistantTaskTabSelected(org);
        }
    }

    //协办页签
    protected void assistantTaskTabSelected(DynamicObject org) {
        // The tab is rebuilt from the task entry on every selection. Clearing it first keeps
        // repeated selections from duplicating rows.
        this.getModel().deleteEntryData("entryentity2");
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        for (DynamicObject taskEntry : entries) {
            DynamicObjectCollection coopDepts = taskEntry.getDynamicObjectCollection("multicooperationdept");
            List<Long> coopDeptIds = new ArrayList<>();
            coopDepts.forEach(o -> coopDeptIds.add(Long.valueOf(o.getLong("fbasedataid_id"))));
            if (coopDepts.size() > 0 && coopDeptIds.contains(org.getPkValue())) {
                int rowIndex = this.getModel().createNewEntryRow("entryentity2");
                // Same prefix rule as the main-duty tab: "ass" + "tasktimepctx" gives
                // "asstasktimepctx", which the next line colours.
                setTaskTabByEntry(taskEntry, rowIndex, ASS);
                updateTimeDeviationColor("asstasktimepctx", "entryentity2", rowIndex);
            }
        }
        modifyTabName(XIEBANTABPAGEAP, "entryentity2");
    }

    //主责页签
    protected void mainDutyTabSelected(DynamicObject org) {
        // Cleared before refilling so that re-selecting the tab shows only the current matches.
        this.getModel().deleteEntryData("entryentity1");
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        for (DynamicObject taskEntry : entries) {
            DynamicObject resDept = taskEntry.getDynamicObject("resdepttx");
            // Ids are compared as strings, ignoring case. Tasks with no responsible department are
            // never listed here.
            if (resDept != null && org.getPkValue().toString().equalsIgnoreCase(resDept.getPkValue().toString())) {
                int rowIndex = this.getModel().createNewEntryRow("entryentity1");
                // The target field key is the prefix joined to the task field name, e.g. "ma" +
                // "tasktimepctx" gives "matasktimepctx". The colouring call reads that field, so
                // it must run after the row is filled.
                setTaskTabByEntry(taskEntry, rowIndex, MAIN);
                updateTimeDeviationColor("matasktimepctx", "entryentity1", rowIndex);
            }
        }
        modifyTabName(ZHUZETABPAGEAP, "entryentity1");
    }

    //任务责任部门页签
    protected void setTaskTabByEntry(DynamicObject taskEntry, int rowIndex, String prefix) {
        // Reference fields are copied only when set, and the source task maps to the
        // "belongplantype" field. Since the row is new, an unset source leaves the target empty.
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
        DynamicObjectCollection cooPerson = taskEntry.getDynamicObjectCollection("multicooperationperson");
        // Multi-valued fields are copied only when they hold at least one entry.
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
        this.getModel().setValue(prefix + "taskjdgqtx", taskEntry.get("taskjdgqtx"), rowIndex);
    }

    //修改标签页名称
    protected void modifyTabName(String tabName, String entryName) {
        // A tab with rows shows its count, e.g. 3 rows gives "主责[3]". A tab with 0 rows shows the
        // bare name. Any other tab key leaves the text unchanged.
        int rowCount = this.getModel().getEntryRowCount(entryName);
        TabPage tabPage = this.getView().getControl(tabName);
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
        treeEntryGrid.setCellStyle(list);
    }

    /**
     * Tab-grid colouring. A positive deviation is red and a negative one green, the reverse of the
     * tree-grid overload. Zero sets no colour but still applies the style. A null value throws on
     * compareTo.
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

}
