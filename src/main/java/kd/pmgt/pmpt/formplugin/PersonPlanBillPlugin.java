/*
 * Drives the form for a personal plan bill, whose core is the task-list tree entry "entryentity".
 * Each row is either the user's own task or a copy of a task imported from another plan; an
 * imported row keeps that task in "relationtask". Binding, tab switches and label clicks decide
 * what is shown: the level labels, the responsible and co-operation tabs, row locks and deviation
 * colours. Field changes keep each row's start, end, duration and completion deviation consistent
 * and push dates up to parent rows. Import and delete run through dialogs and confirms whose
 * callbacks rebuild pid, level and isleaf. Row depths are cached under "<id>@taskId" keys, and the
 * old cycle or start date is kept there until the answer to a confirm arrives.
 */
package kd.pmgt.pmpt.formplugin;

import java.math.BigDecimal;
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
import java.util.TreeSet;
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
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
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
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.PlanningCycleEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TaskTypeEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.helper.TreeEntryGridHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

import pmgt.pmpt.business.PmPlanAchieveHelper;

/**
 * The plugin is its own listener for F7 selection, tab switching, entry row clicks, hyperlink
 * clicks and level label clicks. Every handler reads and writes the model of the same bill view,
 * so the order of events within one request decides which values they see.
 */
public class PersonPlanBillPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {
	/**
	 * Keys of the custom parameter maps given to FormShowParameter.createFormShowParameter:
	 * FORM_ID holds the target form id, and ACTION_ID holds the same key that the CloseCallBack
	 * later reports back.
	 */
	private static final String ACTION_ID = "actionId";
	private static final String FORM_ID = "formId";
	private static final String ID_PLANTYPE_PLANTYPENAME = "id,plantype,plantypename";
	/**
	 * Callback ids of the two confirm dialogs. confirmCallBack routes on them: one for clearing
	 * rows after a cycle or start change, one for deleting rows.
	 */
	private static final String CHANGEDELETE_TASK_CONFIRM = "changedeleteTaskConfirm";
	private static final String DELETE_TASK_CONFIRM = "deleteTaskConfirm";
	/**
	 * Page cache keys holding the old planstarttime (as short date text) or the old planning cycle
	 * while a confirm dialog is open. cycleOrStartTimeChanged stores one key and removes the
	 * other, so a "No" answer restores only the field that changed.
	 */
	private static final String OLD_TIME_RANGE = "oldTimeRange";
	private static final String OLD_PLANNINGCYCLE = "oldPlanningcycle";
	/**
	 * Button keys of the two manual import buttons. They are hidden for month and week cycles,
	 * where tasks are imported automatically. IMPORTPROJECTTASK also names the project-task dialog
	 * form.
	 */
	private static final String IMPORTDEPTTASK = "importdepttask";
	/**
	 * Key of the tab control and of its three pages: all rows, rows where the creator is
	 * responsible, and rows where the creator co-operates.
	 */
	private static final String TABAP = "tabap";
	private static final String TOTALTABPAGEAP = "totaltabpageap";
	private static final String ZHUZETABPAGEAP = "zhuzetabpageap";
	private static final String XIEBANTABPAGEAP = "xiebantabpageap";
	private static final String IMPORTPERSONTASK = "importpersontask";
	/**
	 * Operation keys handled in beforeDoOperation and closedCallBack; they also act as
	 * close-callback action ids.
	 */
	private static final String IMPORTDEPTPLAN = "importdeptplan";
	private static final String IMPORTPROJECTPLAN = "importprojectplan";
	private static final String IMPORTPROJECTTASK = "importprojecttask";
	/**
	 * Operation keys on the task list: add a top-level row, add a child row, delete, open the
	 * calendar, and view task details.
	 */
	private static final String NEWENTRY = "newentry";
	private static final String NEWLOWERENTRY = "insertlowerentry";
	private static final String DELETEENTRY = "deleteentry";
	private static final String CALENDARVIEW = "calendarview";
	/**
	 * Field-key prefixes of the responsible ("ma") and co-operation ("ass") tab entries. For
	 * example, "ma" + "taskname" gives "mataskname" in setTaskTabByEntry.
	 */
	private static final String MAIN = "ma";
	private static final String ASS = "ass";
	private static final String VIEWTASKDETAIL = "viewtaskdetail";
	/**
	 * Six level labels per tab, named level_1 to level_6. With TAB_SIZE 1 there is one set of
	 * labels, so label numbers run from 1 to MAX_LEVEL * TAB_SIZE = 6.
	 */
	private static final int MAX_LEVEL = 6;
	private static final int TAB_SIZE = 1;
	private static final String LEVEL = "level";
	/**
	 * Key of the task number column, made mandatory on every bind and checked for duplicates in
	 * propertyChanged.
	 */
	private static final String Entryentity_tasknumber="tasknumber";//任务清单分录标题（任务编码）

	/**
	 * Maps an entry row id (as text) to its tree depth, where 1 is a top-level row. hideLevelNum
	 * recomputes it and copies it into the page cache. click refills it from that cache before
	 * expanding the tree, so a click in a later request still finds the depths.
	 */
	protected Map<String, Integer> taskLevelMap = new HashMap<>();

	/**
	 * Marks the task number column as must-input before data binds, so the grid shows it as
	 * required on every load.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		TextEdit taskNumberEdit  = ((TextEdit) this.getControl(Entryentity_tasknumber));
		taskNumberEdit.setMustInput(true);
	}

	/**
	 * Wires every listener the form needs. Each BasedataEdit below gets an F7 filter in
	 * beforeF7Select, the tab control drives tab counts, and the grid row click drives panel
	 * states. The level labels expand the tree. The result-document grid gets the hyperlink for
	 * template download.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = this.getControl(TABAP);
		tab.addTabSelectListener(this);
		BasedataEdit org = (BasedataEdit) this.getControl("org");
		org.addBeforeF7SelectListener(this);
		BasedataEdit tasktypetx = this.getControl("tasktypetx");
		tasktypetx.addBeforeF7SelectListener(this);
		//分录行点击监听
		EntryGrid taskEntryGrid = this.getControl("entryentity");
		taskEntryGrid.addRowClickListener(this);
		//分录层级
		this.levelLableAddListener(MAX_LEVEL, TAB_SIZE);

		BasedataEdit resPersonTx = this.getControl("respersontx");
		resPersonTx.addBeforeF7SelectListener(this);

		BasedataEdit multiCooperationPerson = this.getControl("multicooperationperson");
		multiCooperationPerson.addBeforeF7SelectListener(this);

		BasedataEdit maresPersonTx = this.getControl("marespersontx");
		maresPersonTx.addBeforeF7SelectListener(this);

		BasedataEdit maMultiCooperationPerson = this.getControl("mamulticooperationperson");
		maMultiCooperationPerson.addBeforeF7SelectListener(this);

		BasedataEdit assResPersonTx = this.getControl("assrespersontx");
		assResPersonTx.addBeforeF7SelectListener(this);

		BasedataEdit assMultiCooperationPerson = this.getControl("assmulticooperationperson");
		assMultiCooperationPerson.addBeforeF7SelectListener(this);

		BasedataEdit resDepTx = this.getControl("resdepttx");
		resDepTx.addBeforeF7SelectListener(this);

		BasedataEdit multiCooperationDept = this.getControl("multicooperationdept");
		multiCooperationDept.addBeforeF7SelectListener(this);

		// The hyperlink listener on the result-document sub-entry serves the template download
		// handled in hyperLinkClick.
		EntryGrid entryGrid = this.getControl("taskresultdocentry");
		entryGrid.addHyperClickListener(this);
	}

	/**
	 * 按字段设置F7选择的过滤条件
	 * @param event
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Narrows each F7 list by the field being picked. The header org and the row index of the
		// picked cell feed the per-field cases. Some cases replace the list filter with setFilter,
		// then setPersonFilter or setOrgFilter appends further conditions to the list's QFilters,
		// so both sets of conditions apply.
		super.beforeF7Select(event);
		int row = event.getRow();
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
		String propertyName = event.getProperty().getName();
		switch (propertyName) {
		// Responsible person: the candidates are users of the row's responsible department (or of
		// the header org when no department is set), excluding people already listed as
		// co-operators on the row.
		case "respersontx":
			//负责部门
			DynamicObject taskDept = (DynamicObject) this.getModel().getValue("resdepttx", row);
			//协办人
			DynamicObjectCollection cooperationPresons = (DynamicObjectCollection) this.getModel().getValue("multicooperationperson", row);
			List<Long> cooPersonIds = new ArrayList<>();
			// Fills cooPersonIds with the row's cooperating persons.
			cooperationPresons.forEach(o -> cooPersonIds.add(o.getLong("fbasedataid_id")));
			// With no co-operators the id list is empty, so this "not in" condition is built over
			// an empty list.
			QFilter notSameCooperationPresonFilter = new QFilter("id", "not in", cooPersonIds);
			//负责人必须是所选组织的人员
			if (null != org) {
				Long orgId = Long.valueOf(org.getPkValue().toString());
				// A department chosen on the row takes priority over the header org as the org
				// whose users are offered.
				if (null != taskDept) {
					orgId = Long.valueOf(taskDept.getPkValue().toString());
				}
				List<Long> orgIds = new ArrayList<>();
				orgIds.add(orgId);
				String userId = RequestContext.get().getUserId();
				// Departments the current user is in charge of (flag true), widened with all their
				// subordinate org units. When the chosen org is among them, getAllUsersOfOrg is
				// called with true as its second argument, otherwise with false.
				List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId),true);
				List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);
				List<Long> userIds;
				if (null !=subordinateOrgs && subordinateOrgs.contains(orgId)){
					userIds = UserServiceHelper.getAllUsersOfOrg(orgIds, true);
				}else{
					userIds = UserServiceHelper.getAllUsersOfOrg(orgIds, false);
				}
				QFilter userFilter = new QFilter("id", "in",userIds);
				ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
				// setFilter replaces any list filter set earlier for this F7; the person filter
				// added next is appended to the separate QFilters list.
				showParameter.getListFilterParameter().setFilter(userFilter.and(notSameCooperationPresonFilter));
			}
			// Runs even without a header org, so the user-range condition applies in every case.
			setPersonFilter(param);
			break;
		// Co-operating persons: the responsible person of the row is excluded. When the row lists
		// co-operating departments, only users of those departments remain.
		case "multicooperationperson":
			DynamicObjectCollection coodepts = (DynamicObjectCollection) this.getModel().getValue("multicooperationdept", row);
			DynamicObject responsiblePerson = (DynamicObject) this.getModel().getValue("respersontx", row);
			// Stays null when the row has no responsible person; the else branch then sets this
			// null filter as the list filter.
			QFilter notSamePeopleFilter = null;
			if (responsiblePerson != null) {
				notSamePeopleFilter = new QFilter("id", "!=", responsiblePerson.getPkValue());
			}
			if (coodepts != null && coodepts.size() > 0) {
				List<Long> coodeptIds = new ArrayList<>();
				coodepts.forEach(o -> coodeptIds.add(o.getLong("fbasedataid_id")));
				List<Long> userIds = UserServiceHelper.getAllUsersOfOrg(coodeptIds);
				QFilter userFilter = new QFilter("id", "in", userIds);
				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(userFilter.and(notSamePeopleFilter));
			} else {
				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(notSamePeopleFilter);
			}
			setPersonFilter(param);
			break;
		// The main and assistant tab person fields get only the user-range condition from
		// setPersonFilter.
		case "marespersontx":
			setPersonFilter(param);
			break;
		case "mamulticooperationperson":
			setPersonFilter(param);
			break;
		case "assrespersontx":
			setPersonFilter(param);
			break;
		case "assmulticooperationperson":
			setPersonFilter(param);
			break;
		// Responsible department: the candidates lie under the header org. The person checked is
		// the row's responsible person, or the current user when none is chosen.
		case "resdepttx":
			//负责人
			DynamicObject taskResperson = (DynamicObject) this.getModel().getValue("respersontx", row);
			//负责部门
			if (null != org) {
				Long orgId = Long.valueOf(org.getPkValue().toString());
				List<Long> orgIds = new ArrayList<>();
				orgIds.add(orgId);

				List<Long> orgIdList = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), orgIds, true);
				String userId = RequestContext.get().getUserId();
				if (taskResperson != null) {
					//负责人不为空时按负责人过滤负责部门
					userId = taskResperson.getPkValue().toString();
				}
				List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId),true);
				List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);
				QFilter orgFilter = null;
				// If that person is in charge of a department whose subtree holds the header org,
				// the whole subtree of the org is offered.
				if (null != subordinateOrgs && subordinateOrgs.contains(orgId)){
					orgFilter = new QFilter("id", "in", orgIdList);
				}else{
					// Otherwise only the person's own departments (flag false) that also lie in
					// the org's subtree are offered. For example, departments {A, B} and subtree
					// {org, A, C} leave {A}.
					List<Long> allDeptList = UserServiceHelper.getUserDepartment(Long.parseLong(userId),false);
					allDeptList.retainAll(orgIdList);
					orgFilter = new QFilter("id", "in", allDeptList);
				}
				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(orgFilter);

			}
			setOrgFilter(param);

			break;
		// Co-operating departments: for each co-operator, their own departments plus every unit
		// under departments they are in charge of. With no co-operators, only setOrgFilter limits
		// the list.
		case "multicooperationdept":
			DynamicObjectCollection cooPersons = (DynamicObjectCollection) this.getModel().getValue("multicooperationperson", row);
			if (cooPersons != null && cooPersons.size() > 0) {
				List<Long> allDeptIds = new ArrayList<>();
				for (DynamicObject cooPer : cooPersons) {
					String userId = cooPer.getString("fbasedataid_id");
					List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId),true);
					List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);
					List<Long> deptIds = UserServiceHelper.getUserDepartment(Long.parseLong(userId),false);
					// removeAll then addAll leaves each subordinate unit once in this person's
					// list. Across several persons, allDeptIds can still repeat ids.
					deptIds.removeAll(subordinateOrgs);
					deptIds.addAll(subordinateOrgs);
					allDeptIds.addAll(deptIds);
				}
				QFilter orgFilter = new QFilter("id", "in", allDeptIds);
				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(orgFilter);
			}
			setOrgFilter(param);
			break;
		// Task type: every type flagged checkboxisprojecttask is loaded and its id excluded, so
		// project task types cannot be picked here.
		case "tasktypetx":
			//排除项目任务类型
			QFilter taskFilter = new QFilter("checkboxisprojecttask", "=", true);
			DynamicObject[] tasktype = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "tasktype"), "checkboxisprojecttask", new QFilter[] { taskFilter });
			Set<Object> taskId = new HashSet<>(10);
			for (DynamicObject dy : tasktype) {
				taskId.add(dy.getPkValue());
			}
			QFilter filter = new QFilter("id", "not in", taskId.toArray());
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(filter);
			break;
		default:
			break;
		}
	}

	// 筛选编制部门
	private static void setOrgFilter(ListShowParameter param) {
		// 当前用户
		long userId = RequestContext.get().getCurrUserId();
		// 用户的组织授权范围
		List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(userId);
		// 获得组织权限方案
		String pattern = ProjectPermissionHelper.getPatternIdByParam(RequestContext.get().getOrgId(),"orgseparate");
		// 根据权限方案 以及查询条件 获取所有的子管理单元
		List<Long> allSubOrgUnits = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(pattern, userOrgRanges, "01");
		// Org picker limit: the current user's org ranges are widened to sub-units through the org
		// permission scheme read from the current org. Then OrgTreeUtils.getParentByOrgIds gives
		// the ids that are offered. When no sub-unit is found, nothing is added and the list stays
		// unrestricted by this method.
		if (allSubOrgUnits.size() > 0) {
			List<Long> parentByOrgIds = OrgTreeUtils.getParentByOrgIds(allSubOrgUnits, "01");
			param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", parentByOrgIds));
			param.setF7ClickByFilter(true);
		}
	}

	// 筛选负责人
	private static void setPersonFilter(ListShowParameter param) {
		// Sets F7 style 3 on the person picker and appends a condition on the users' department
		// ("entryentity.dpt.id"), limited to the current user's org ranges. An empty range list
		// adds no condition.
		param.setF7Style(3);
		// 取出已有的过滤条件
		List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
		long currUserId = RequestContext.get().getCurrUserId();
		List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(currUserId);
		if (userOrgRanges.size() > 0) {
			qFilterList.add(new QFilter("entryentity.dpt.id", "in", userOrgRanges));
		}
	}

	// afterCreateNewData设置修改人和修改时间
	@Override
	public void afterCreateNewData(EventObject e) {
		// A new bill starts with modifier and modifytime equal to creator and createtime.
		// existsOnePlan matches earlier plans of the same person by modifier, so it needs that
		// value.
		super.afterCreateNewData(e);
		modifyPerson();
	}

	/**
	 * Each copy happens only when the source value is present; a missing creator leaves modifier
	 * as the model default.
	 */
	protected void modifyPerson() {
		if (null != this.getModel().getValue("creator")) {
			this.getModel().setValue("modifier", this.getModel().getValue("creator"));
		}
		if (null != this.getModel().getValue("createtime")) {
			this.getModel().setValue("modifytime", this.getModel().getValue("createtime"));
		}
	}

	/**
	 * Registers this plugin as click listener on labels level_1 up to level_(maxLevel * tabSize);
	 * with the class constants these are level_1 to level_6.
	 */
	protected void levelLableAddListener(int maxLevel, int tabSize) {
		for (int i = 1; i <= (maxLevel * tabSize); i++) {
			Label level = this.getControl("level_" + i);
			level.addClickListener(this);
		}
	}

	/**
	 * Folds a label number back into 1..MAX_LEVEL by repeatedly subtracting MAX_LEVEL, e.g. 8
	 * gives 2 and 12 gives 6. With one tab the labels never exceed 6, so the number comes back
	 * unchanged.
	 */
	protected int getOriginLevel(int level) {
		while (level > MAX_LEVEL) {
			level = level - MAX_LEVEL;
		}
		return level;
	}

	/**
	 * Handles the level label clicks. Label "level_N" expands the task tree down to depth N and
	 * collapses deeper rows, using the depths cached by hideLevelNum.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		String levelColKey = "";
		String treeEntityKey = "";
		// Any control whose key contains "level" is treated as a level label; the part after the
		// underscore must parse as an int.
		if (key.contains(LEVEL)) {
			int level = Integer.parseInt(key.split("_")[1]);
			if (level <= MAX_LEVEL && level > 0) {
				treeEntityKey = "entryentity";
			}
			TreeEntryGrid treeEntryGrid = getView().getControl(treeEntityKey);
			// Every page cache entry ending in "@taskId" is put back into taskLevelMap, e.g.
			// "123@taskId" -> "2" gives 123 -> 2, so depths computed in an earlier request are
			// known here.
			Map<String, String> all = getPageCache().getAll();
			all.entrySet().stream().filter((entry -> entry.getKey().endsWith("@taskId")))
					.forEach((entry -> {
						taskLevelMap.put(entry.getKey().substring(0, entry.getKey().indexOf("@taskId")), Integer.valueOf(entry.getValue()));
					}));

			level = getOriginLevel(level);
			// TreeEntryGridHelper.expandNodes receives the grid, the id field, the depth and the
			// depth map. The row-to-depth lookup it needs comes from taskLevelMap.
			TreeEntryGridHelper.expandNodes(treeEntryGrid, "id", level, taskLevelMap);
		}
	}

	/**
	 * 隐藏级别,判断哪个级别显示,哪个隐藏
	 */
	protected void hideLevelNum() {

		// Computes each row's depth from id and pid, caches it, and shows only the level labels up
		// to the deepest level present. For example, a deepest level of 3 shows level_1..level_3
		// and hides level_4..level_6.
		DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("entryentity");

		Map<String, Long> map = new HashMap<>();
		int maxLevel = 0;
		for (DynamicObject taskEnetity : taskEntries) {
			map.put(taskEnetity.getString("id"), taskEnetity.getLong("pid"));
		}
		// A copy of the ids is needed because setTaskLevel removes entries from map as it levels
		// them, while membership tests still need every id.
		Set<String> taskIds = new HashSet<>(map.keySet());
		// Cleared first so depths of deleted rows do not survive into the maximum or the page
		// cache.
		taskLevelMap.clear();
		setTaskLevel(map, taskIds);
		Collection<Integer> values = taskLevelMap.values();
		Optional<Integer> max = values.stream().max(Comparator.comparingInt(o -> o));
		// An empty task list gives maxLevel 0, which hides every level label.
		maxLevel = max.isPresent() ? max.get() : 0;
		// Only entries are added to the page cache; keys of rows that no longer exist are not
		// removed here.
		taskLevelMap.entrySet().stream()
				.forEach((entry -> {
					getPageCache().put(entry.getKey() + "@taskId", String.valueOf(entry.getValue()));
				}));

		for (int i = 1; i <= MAX_LEVEL; i++) {
			for (int j = 0; j < TAB_SIZE; j++) {
				if (maxLevel < i) {
					// The label for level i on tab j is level_(i + j * MAX_LEVEL); with one tab j
					// is always 0.
					getView().setVisible(Boolean.FALSE, "level_" + (i + j * MAX_LEVEL));
				} else {
					getView().setVisible(Boolean.TRUE, "level_" + (i + j * MAX_LEVEL));
				}
			}
		}
	}

	/**
	 * Levels rows in repeated passes. A row gets level 1 when its pid is 0 or names no row of the
	 * entry. It gets its parent's level + 1 once the parent has a level. Rows whose parent is not
	 * yet levelled wait for the next recursive pass. Example: A(pid 0), B(pid A), C(pid B) end as
	 * 1, 2, 3 in at most three passes. The recursion ends only if each pass levels at least one
	 * row, which holds when the pids form a tree.
	 */
	protected void setTaskLevel(Map<String, Long> map, Set<String> taskIds) {
		if (null == map || map.size() == 0) {
			return;
		}

		for (Iterator<Map.Entry<String, Long>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry<String, Long> next = iterator.next();

			// Long compared with int unboxes, so a pid of exactly 0 marks a top-level row.
			if (next.getValue() == 0) {
				taskLevelMap.put(next.getKey(), 1);
				iterator.remove();
				continue;
			}

			// A pid pointing at a row of this entry waits until that row is in taskLevelMap; a pid
			// pointing elsewhere counts as top level.
			if (taskIds.contains(String.valueOf(next.getValue()))) {
				Set<String> keys = taskLevelMap.keySet();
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

	/**
	 * Sets up the view after data binds, in order: expand the tree, hide import buttons for month
	 * and week, collapse or expand the base info, then show the level labels. Next it colours the
	 * deviations, derives the task source and locks non-personal rows. Finally it warns about
	 * changed upstream tasks, counts rows in the "all" tab title, and sets the document panels for
	 * row 0.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//设为反折叠状态
		TreeEntryGrid entryGrid = (TreeEntryGrid) this.getControl("entryentity");
		entryGrid.setCollapse(false);
		String planningcycle = (String) this.getModel().getValue("planningcycle");
		// Month and week cycles import tasks automatically, so the manual import buttons are
		// hidden.
		if (null != planningcycle && (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.MONTH.getValue()) ||
				StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.WEEK.getValue()))) {
			getView().setVisible(Boolean.FALSE, IMPORTDEPTTASK, IMPORTPROJECTTASK);
		}
		//折叠基本信息
		this.setBaseInfoCollapse();
		//显示层级
		this.hideLevelNum();
		//设置需求分录时间偏差字段的字体颜色
		this.updateTimeDeviationColor("1");
		//根据所属计划类型设置任务来源
		this.updateEntrySourceType();
		//锁定非个人计划来源的分录行
		this.setLockDeptTask();
		//提示引入任务的计划已调整
		this.updateImportTask();
		//更新全部页签名称
		this.modifyTabName(TOTALTABPAGEAP, "entryentity");
		//锁定成果上传页签
		setTransactionEntryEnable(0);
	}

	/**
	 * 非查看状态且单据为暂存时展开基本信息，否则折叠
	 */
	protected void setBaseInfoCollapse() {
		// The base info group is expanded only outside view status and when the check of
		// billstatus against "A" passes; otherwise it is collapsed.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		OperationStatus status = formShowParameter.getStatus();
		String billStatus = (String) this.getModel().getValue("billstatus");
		if (!OperationStatus.VIEW.equals(status) && StringUtils.endsWithIgnoreCase("A", billStatus)) {
			Container baseinfo = this.getControl("fs_baseinfo");
			baseinfo.setCollapse(false);
		} else {
			Container baseinfo = this.getControl("fs_baseinfo");
			baseinfo.setCollapse(true);
		}
	}

	/**
	 * 引入任务的上级任务已有新版本时给出提示
	 */
	protected void updateImportTask() {
		// Shows a 3000 ms tip when at least one imported row's upstream task has a newer version.
		// Nothing in the rows is changed.
		Map<String, DynamicObject> relationNewTaskMap = this.checkRelationNewTasks();
		if (relationNewTaskMap.isEmpty()) {
			return;
		}
		this.getView().showTipNotification(ResManager.loadKDString("相关导入任务的计划已做调整，如需同步，需手动调整个人计划。",
				"PersonPlanBillPlugin_54", "pmgt-pmpt-formplugin", new Object[0]), 3000);
	}

	/**
	 * 查找关联任务的上级任务的最新版本
	 * @return key为关联任务id，value为最新任务
	 */
	protected Map<String, DynamicObject> checkRelationNewTasks() {
		// Follows two relation hops per row: row -> imported task -> the task that one was
		// imported from. That upstream task is loaded again so islatest and sourcetask are read
		// from the stored record. If it is not the latest version, its source id (or its own id
		// for a first version) is mapped to the row's imported task id. One query then finds the
		// latest versions of those sources.
		Map<String, DynamicObject> relationNewTaskMap = new HashMap<>(16);
		Map<String, String> sourceTaskIdMap = new HashMap<>(16);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject entry : entryEntity) {
			DynamicObject relationTask = entry.getDynamicObject("relationtask");
			if (relationTask == null) {
				continue;
			}
			DynamicObject relaRelaTask = relationTask.getDynamicObject("relationtask");
			if (relaRelaTask == null) {
				continue;
			}
			DynamicObject realRelaRelaTask = BusinessDataServiceHelper.loadSingle(relaRelaTask.getPkValue(), MetaDataUtil.getEntityId(this.getAppId(), "task"));
			if (realRelaRelaTask != null && !realRelaRelaTask.getBoolean("islatest")) {
				DynamicObject sourceTask = realRelaRelaTask.getDynamicObject("sourcetask");
				// A first version has no source task: it is the source of its newer versions.
				Object sourceTaskId = sourceTask != null ? sourceTask.getPkValue() : realRelaRelaTask.getPkValue();
				// When two rows lead back to the same source, the later row overwrites the earlier
				// one, so only one imported task is reported per source.
				sourceTaskIdMap.put(sourceTaskId.toString(), relationTask.getPkValue().toString());
			}
		}
		// The islatest condition is attached through and() on the same filter object, which is
		// then passed alone to the load.
		QFilter filter = new QFilter("sourcetask", "in", sourceTaskIdMap.keySet());
		filter.and(new QFilter("islatest", "=", EnableEnum.ENABLE.getValue()));
		DynamicObject[] latestTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "sourcetask", new QFilter[] { filter });
		for (DynamicObject latest : latestTasks) {
			String latestSourceId = latest.getDynamicObject("sourcetask").getPkValue().toString();
			// The result maps the row's imported task id to the newest version, found through the
			// source id shared by both versions.
			relationNewTaskMap.put(sourceTaskIdMap.get(latestSourceId), latest);
		}
		return relationNewTaskMap;
	}

	/**
	 * 根据所属计划类型设置任务来源
	 */
	protected void updateEntrySourceType() {
		// For an imported row, tasksource comes from the plan type of the imported task. For an
		// own row it comes from the row's belongplantype. An imported task without a plan type
		// leaves tasksource unchanged. index follows the row position, because setValue needs it.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		int index = 0;
		DynamicObject taskSourceType = null;
		for (DynamicObject rowEntity : entryEntity) {
			DynamicObject relationTask = rowEntity.getDynamicObject("relationtask");
			taskSourceType = null;
			if (relationTask != null && relationTask.getDynamicObject("belongplantype") != null) {
				taskSourceType = relationTask.getDynamicObject("belongplantype");
			} else if (relationTask == null && rowEntity.getDynamicObject("belongplantype") != null) {
				taskSourceType = rowEntity.getDynamicObject("belongplantype");
			}
			if (taskSourceType != null) {
				this.getModel().setValue("tasksource", taskSourceType.getPkValue(), index);
			}
			index++;
		}
	}

	/**
	 * 非个人计划的任务行锁定，个人计划的任务行锁定成果节点和事务类型
	 */
	protected void setEntryRowLock(DynamicObject taskSourceType, int index) {
		// A row from any plan type other than the personal plan has all its task fields locked. A
		// personal-plan row has only the achievement node and transaction type locked. A row
		// without a plan type stays editable.
		if (taskSourceType != null && !taskSourceType.getString("plantype").equals(PlanTypeEnum.PRIVATEPLAN.getValue())) {
			this.getView().setEnable(Boolean.FALSE, index, new String[] { "respersontx", "tasknumber", "resdepttx",
					"multicooperationperson", "multicooperationdept", "taskname", "taskstarttimetx", "taskendtimetx",
					"taskmubiaotx", "taskabstractdate", "achievementnode", "transactiontype" });
		}
		if (taskSourceType != null && taskSourceType.getString("plantype").equals(PlanTypeEnum.PRIVATEPLAN.getValue())) {
			this.getView().setEnable(Boolean.FALSE, index, new String[] { "achievementnode" });
			this.getView().setEnable(Boolean.FALSE, index, new String[] { "transactiontype" });
		}
	}

	/**
	 * Reapplies the locks row by row from belongplantype. It runs after every change to the rows,
	 * because locks are set per row index and adding or removing rows shifts the indexes.
	 */
	protected void setLockDeptTask() {
		int entryRowCount = this.getModel().getEntryRowCount("entryentity");
		for (int i = 0; i < entryRowCount; i++) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", i);
			DynamicObject belongType = rowEntity.getDynamicObject("belongplantype");
			setEntryRowLock(belongType, i);
		}
	}

	/**
	 * 设置时间偏差字段的字体颜色
	 * @param flag 1全部 2主责 3协办
	 */
	protected void updateTimeDeviationColor(String flag) {
		// flag "2" and "3" select the responsible and co-operation tabs with their "ma" and "ass"
		// deviation fields; any other value uses the main entry. A positive deviation is shown
		// red, a negative one green, and zero keeps the default colour.
		String entryId = "entryentity";
		String cellKey = "tasktimepctx";
		if (StringUtils.equals("2", flag)) {
			cellKey = "matasktimepctx";
			entryId = "entryentity1";
		} else if (StringUtils.equals("3", flag)) {
			cellKey = "asstasktimepctx";
			entryId = "entryentity2";
		}
		int entryRowCount = this.getModel().getEntryRowCount(entryId);
		List<CellStyle> list = new ArrayList<>(entryRowCount);
		for (int i = 0; i < entryRowCount; i++) {
			// Every row is expected to hold a deviation value here; the value is read as
			// BigDecimal without a null check.
			BigDecimal compTimeDeviation = (BigDecimal) this.getModel().getValue(cellKey, i);
			CellStyle cellStyle = new CellStyle();
			cellStyle.setRow(i);
			cellStyle.setFieldKey(cellKey);
			if (compTimeDeviation.compareTo(BigDecimal.ZERO) > 0) {
				cellStyle.setForeColor("#FF0000");
			} else if (compTimeDeviation.compareTo(BigDecimal.ZERO) < 0) {
				cellStyle.setForeColor("#00DD2C");
			}
			list.add(cellStyle);
			// The list grows by one style per pass and is sent again each time, so the last call
			// carries the styles of all rows.
			EntryGrid entryGrid = this.getView().getControl(entryId);
			entryGrid.setCellStyle(list);
		}
	}

	/**
	 * 监听tab页切换事件，更新tab页名称，筛选主责和协办个数
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		// The responsible and co-operation tabs are rebuilt from the main entry every time they
		// are selected. The "all" tab only refreshes its row count. Membership is judged against
		// the bill's creator, not the logged-in user.
		String tabKey = tabSelectEvent.getTabKey();
		DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
		switch (tabKey) {
		case ZHUZETABPAGEAP:
			this.mainResponseTabSelected(creator);
			//筛选主责
			break;
		case XIEBANTABPAGEAP:
			//筛选协办
			this.assistantTabSelected(creator);
			break;
		case TOTALTABPAGEAP:
			this.modifyTabName(TOTALTABPAGEAP, "entryentity");
			break;
		default:
			break;
		}
	}

	/**
	 * Lists the rows where the creator is one of the co-operating persons, then relabels the tab
	 * with the count and colours the deviations. The tab entry is emptied first, so repeated
	 * selection does not duplicate rows.
	 */
	protected void assistantTabSelected(DynamicObject creator) {
		// 清空协办分录
		this.getModel().deleteEntryData("entryentity2");
		DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
		if (null != entries) {
			for (DynamicObject taskEntry : entries) 
				// 填写协办
				{
				DynamicObjectCollection cooPersons = taskEntry.getDynamicObjectCollection("multicooperationperson");
				if (cooPersons!=null) {
					List<Long> cooPersonIds = new ArrayList<>();
					cooPersons.forEach(o -> cooPersonIds.add(o.getLong("fbasedataid_id")));
					if (cooPersonIds.size() > 0) {
						// The ids are Long values, so the creator's primary key matches only when
						// it equals one of them as a Long.
						if (cooPersonIds.contains(creator.getPkValue())) {
							int rowIndex = this.getModel().createNewEntryRow("entryentity2");
							setTaskTabByEntry(taskEntry, rowIndex, ASS);
						}
					}
				}
			}
		}
		// 修改tabname
		this.modifyTabName(XIEBANTABPAGEAP, "entryentity2");
		// 设置协办时间偏差颜色
		this.updateTimeDeviationColor("3");
	}

	/**
	 * Lists the rows whose responsible person is the creator, comparing primary keys as text
	 * ignoring case. The tab entry is cleared first, so each selection shows the current state of
	 * the main entry.
	 */
	protected void mainResponseTabSelected(DynamicObject creator) {
		// 清空主责分录
		this.getModel().deleteEntryData("entryentity1");
		DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
		if (null != entries) {
			for (DynamicObject taskEntry : entries) {
				// 填写主责
				if (taskEntry.getDynamicObject("respersontx") != null && creator.getPkValue().toString()
						.equalsIgnoreCase(taskEntry.getDynamicObject("respersontx").getPkValue().toString())) {
					int rowIndex = this.getModel().createNewEntryRow("entryentity1");
					setTaskTabByEntry(taskEntry, rowIndex, MAIN);
				}
			}
		}

		this.modifyTabName(ZHUZETABPAGEAP, "entryentity1");
		this.updateTimeDeviationColor("2");
	}

	/**
	 * Copies one main-entry row into a tab row, with every field key prefixed ("ma" or "ass").
	 * Reference fields are written by primary key, and the multi-select collections are passed
	 * whole. The row's tasksource lands in the tab's belongplantype column.
	 */
	protected void setTaskTabByEntry(DynamicObject taskEntry, int rowIndex, String prefix) {
		if (taskEntry.getDynamicObject("tasksource") != null) {
			this.getModel().setValue(prefix + "belongplantype", taskEntry.getDynamicObject("tasksource").getPkValue(), rowIndex);
		}
		if (taskEntry.getDynamicObject("taskprojecttx") != null) {
			this.getModel().setValue(prefix + "taskprojecttx", taskEntry.getDynamicObject("taskprojecttx").getPkValue(), rowIndex);
		}
		if (taskEntry.getDynamicObject("tasktypetx") != null) {
			this.getModel().setValue(prefix + "tasktypetx", taskEntry.getDynamicObject("tasktypetx").getPkValue(), rowIndex);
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
		if (taskEntry.getDynamicObjectCollection("multicooperationperson") != null && taskEntry.getDynamicObjectCollection("multicooperationperson").size() > 0) {
			this.getModel().setValue(prefix + "multicooperationperson", taskEntry.getDynamicObjectCollection("multicooperationperson"), rowIndex);
		}
		if (taskEntry.getDynamicObjectCollection("multicooperationdept") != null && taskEntry.getDynamicObjectCollection("multicooperationdept").size() > 0) {
			this.getModel().setValue(prefix + "multicooperationdept", taskEntry.getDynamicObjectCollection("multicooperationdept"), rowIndex);
		}
		if (taskEntry.getDynamicObject("assigner") != null) {
			this.getModel().setValue(prefix + "assigner", taskEntry.getDynamicObject("assigner").getPkValue(), rowIndex);
		}
		this.getModel().setValue(prefix + "taskname", taskEntry.get("taskname"), rowIndex);
		this.getModel().setValue(prefix + Entryentity_tasknumber, taskEntry.get(Entryentity_tasknumber), rowIndex);
		this.getModel().setValue(prefix + "taskabstractdate", taskEntry.get("taskabstractdate"), rowIndex);
		this.getModel().setValue(prefix + "taskstarttimetx", taskEntry.get("taskstarttimetx"), rowIndex);
		this.getModel().setValue(prefix + "taskendtimetx", taskEntry.get("taskendtimetx"), rowIndex);
		this.getModel().setValue(prefix + "taskmubiaotx", taskEntry.get("taskmubiaotx"), rowIndex);
		this.getModel().setValue(prefix + "tasktimepctx", taskEntry.get("tasktimepctx"), rowIndex);
		this.getModel().setValue(prefix + "taskcomment", taskEntry.get("taskcomment"), rowIndex);
	}

	/**修改tab页名称（这里改为筛选主责/协办个数）*/
	protected void modifyTabName(String tabName, String entryName) {
		// Writes the tab title with the row count of the given entry, e.g. 3 rows fills the
		// resource pattern's %s with 3. Zero rows uses the plain title. Tab keys other than the
		// three known pages are left unchanged.
		int rowCount = this.getModel().getEntryRowCount(entryName);
		TabPage tabPage = this.getControl(tabName);

		if (StringUtils.equalsIgnoreCase(tabName, ZHUZETABPAGEAP)) {
			if (rowCount == 0) {
				LocaleString text = new LocaleString(
						ResManager.loadKDString("主责", "PersonPlanBillPlugin_1", "pmgt-pmpt-formplugin", new Object[0]));
				tabPage.setText(text);
			} else {
				LocaleString text = new LocaleString(String.format(
						ResManager.loadKDString("主责【%s】", "PersonPlanBillPlugin_35", "pmgt-pmpt-formplugin",
								new Object[0]),
						rowCount));
				tabPage.setText(text);
			}
		} else if (StringUtils.equalsIgnoreCase(tabName, XIEBANTABPAGEAP)) {
			if (rowCount == 0) {
				LocaleString text = new LocaleString(
						ResManager.loadKDString("协办", "PersonPlanBillPlugin_2", "pmgt-pmpt-formplugin", new Object[0]));
				tabPage.setText(text);
			} else {
				LocaleString text = new LocaleString(String
						.format(ResManager.loadKDString("协办【%s】", "PersonPlanBillPlugin_36", "pmgt-pmpt-formplugin",
								new Object[0]), rowCount));
				tabPage.setText(text);
			}
		} else if (StringUtils.equalsIgnoreCase(tabName, TOTALTABPAGEAP)) {
			if (rowCount == 0) {
				LocaleString text = new LocaleString(
						ResManager.loadKDString("全部", "PersonPlanBillPlugin_3", "pmgt-pmpt-formplugin", new Object[0]));
				tabPage.setText(text);
			} else {
				LocaleString text = new LocaleString(String
						.format(ResManager.loadKDString("全部【%s】", "PersonPlanBillPlugin_37", "pmgt-pmpt-formplugin",
								new Object[0]), rowCount));
				tabPage.setText(text);
			}
		}
	}

	/**
	 * 监听分录的propertyChanged事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Routes field changes of the header and the task entry. The row index comes from the
		// first change. The row values read before the switch are only used by the row-level
		// cases.
		super.propertyChanged(e);
		// 获取属性改变的字段
		String name = e.getProperty().getName();
		// 改变的数据的变化集合
		ChangeData[] valueSet = e.getChangeSet();
		int rowIndex = valueSet[0].getRowIndex();
		DynamicObjectCollection cooPersons = (DynamicObjectCollection) this.getModel().getValue("multicooperationperson", rowIndex);
		DynamicObject resPerson = (DynamicObject) this.getModel().getValue("respersontx", rowIndex);
		// 任务计划时间
		Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
		Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);

		Date taskstarttimeFrom = (Date) this.getModel().getValue("timerangestartdate");
		Date taskendtimeTo = (Date) this.getModel().getValue("timerangeenddate");
		// A new planning cycle or start date may clear all rows, so it goes through a confirm
		// before the time range is recomputed.
		switch (name) {
		case "planningcycle":
		case "planstarttime":
			//计划周期、开始时间改变后，清空任务信息，重新控制引入按钮显隐
			this.cycleOrStartTimeChanged(name, valueSet);
			break;
		case "respersontx":
			// Clearing the responsible person does not touch the department or the co-operators.
			if (resPerson == null) {
				return;
			}
			MultiCooperationPersonUtils.hostAndCoMustBeDiffer(resPerson, cooPersons);
			// 责任人所属部门
			long resDeptId = UserServiceHelper.getUserMainOrgId(Long.parseLong(resPerson.getPkValue().toString()));
			this.getModel().setValue("resdepttx", resDeptId, rowIndex);
			break;
		case "multicooperationperson":
			// An emptied co-operator list returns at once, leaving the co-operating departments as
			// they were.
			if (cooPersons == null || cooPersons.size() <= 0) {
				return;
			}else {
				MultiCooperationPersonUtils.hostAndCoMustBeDiffer(resPerson, cooPersons);
				MultiCooperationPersonUtils.writeCodeptsByCoPersons(cooPersons, this.getModel(), rowIndex);
			}
			break;
		//任务计划开始时间（需求分录）
		case "taskstarttimetx":
			this.taskStartTimeChanged(rowIndex, planStartTime, planEndTime, taskstarttimeFrom, taskendtimeTo);
			break;
		//任务计划完成时间（需求分录）
		case "taskendtimetx":
			//如果任务计划完成时间改变之后 判断默认加上 绝对工期
			this.taskEndTimeChanged(rowIndex, planStartTime, planEndTime, taskstarttimeFrom, taskendtimeTo);
			break;
		//任务目标完成时间（需求分录）
		case "taskmubiaotx":
			// 计算完成时间偏差
			calCompTimeDeviation(rowIndex);
			break;
		// 绝对工期（需求分录）
		case "taskabstractdate":
			this.abstractDateChanged(valueSet, rowIndex);
			break;
		//成果上传
		case "transactiontype":
			// Transaction type: if any chosen type has the RESULT number, the result documents
			// stay. Otherwise the result-document entry is cleared. Either way the document panels
			// are refreshed for this row.
			IDataModel model = this.getModel();
			Object trans = model.getValue("transactiontype", rowIndex);
			boolean deleteEntry = true;
			if (null != trans) {
				DynamicObjectCollection transactionType = (DynamicObjectCollection) trans;
				for (DynamicObject tx : transactionType) {
					Long baseDataId = tx.getLong("fbasedataid_id");
					// Each selected type is loaded by id to read its number, one load per selected
					// value.
					DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(this.getAppId(), "transactiontype"));
					if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
						//包含成果类事务时保留成果文件
						deleteEntry = false;
					}
				}
			}
			if (deleteEntry) {
				//修改事务类型后，如果事务不是成果则删除成果文件
				model.deleteEntryData("taskresultdocentry");
			}
			setTransactionEntryEnable(rowIndex);
			break;
		// Rejects a task number already used on another own row, comparing ignoring case. Rows
		// with an imported task are not counted as conflicts.
		case "tasknumber":
			Object newValue = valueSet[0].getNewValue();
			if (newValue != null && StringUtils.isNotEmpty((CharSequence) newValue)) {
				int i = 0;
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
				for (DynamicObject obj : entryEntity) {
					if (obj.get("tasknumber") != null && obj.getString("tasknumber").equalsIgnoreCase((String) newValue)) {
						// The first conflict shows the message and clears the new number. The
						// clearing raises this case again with an empty value, which skips the
						// check.
						if(rowIndex!=i && obj.get("relationtask")==null) {
							// Placeholders: %1$s is the number, %2$s this row and %3$s the other
							// row, both 1-based. For example, typing "T1" on the third row while
							// the first has "t1" reports "T1", 3 and 1.
							String detail = String.format(
									ResManager.loadKDString("第%2$s行与第%3$s行的任务编码重复，任务编码均为“%1$s”。",
											"PersonPlanBillPlugin_40", "pmgt-pmpt-formplugin", new Object[0]),
											newValue, rowIndex + 1, i + 1);
							this.getView().showTipNotification(detail);
							this.getModel().setValue("tasknumber", null, rowIndex);
							break;
						}
					}
					i++;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 绝对工期改变触发事件
	 * @param valueSet
	 * @param rowIndex
	 */
	protected void abstractDateChanged(ChangeData[] valueSet, int rowIndex) {
		// Imported rows keep their stored dates, so nothing is recalculated for them. A new
		// duration moves the dates through calPlanTime. If the resulting span then falls outside
		// the plan's time range, both dates are cleared.
		if (isImport(rowIndex)) {
			return;
		}
		BigDecimal oldValue = (BigDecimal) valueSet[0].getOldValue();
		BigDecimal newValue = (BigDecimal) valueSet[0].getNewValue();
		// 如果绝对工期小于1的话 改为原来的数字
		if (newValue.compareTo(BigDecimal.ONE) < 0) {
			// A duration below 1 is put back to its previous value, which the dates already follow.
			this.getModel().beginInit();
			this.getModel().setValue("taskabstractdate", oldValue, rowIndex);
			this.getModel().endInit();
			this.getView().updateView("taskabstractdate", rowIndex);
			this.getView().showTipNotification(
					ResManager.loadKDString("绝对工期需要大于0。", "PersonPlanBillPlugin_4", "pmgt-pmpt-formplugin", new Object[0]));
			return;
		}
		calPlanTime("taskabstractdate", rowIndex);
		boolean timeFlag = isPlanTimeIncludeTaskTime(rowIndex);
		if (!timeFlag) {
			String msg = String.format(getPlanTimeTips(), rowIndex + 1);
			this.getView().showErrorNotification(msg);
			// beginInit and endInit keep the two cleared dates from raising their own change
			// handlers; updateView then shows the empty cells.
			this.getModel().beginInit();
			this.getModel().setValue("taskstarttimetx", null, rowIndex);
			this.getModel().setValue("taskendtimetx", null, rowIndex);
			this.getModel().endInit();
			this.getView().updateView("taskstarttimetx", rowIndex);
			this.getView().updateView("taskendtimetx", rowIndex);
		}
	}

	/**
	 * 任务计划完成时间（需求分录）
	 * @param rowIndex
	 * @param planStartTime
	 * @param planEndTime
	 * @param taskstarttimeFrom
	 * @param taskendtimeTo
	 */
	protected void taskEndTimeChanged(int rowIndex, Date planStartTime, Date planEndTime, Date taskstarttimeFrom,Date taskendtimeTo) {
		// Validates a new end date in order: imported rows are skipped, and an end before the
		// start is cleared. An end outside the plan's range is cleared. A child under an imported
		// top-level row may not end after it, while other children push their dates to the parent.
		// Finally the duration and deviation are recomputed.
		if (isImport(rowIndex)) {
			return;
		}
		// compareByDay compares calendar days, so an end on the same day as the start is allowed.
		if (planStartTime != null && planEndTime != null && DateUtil.compareByDay(planEndTime, planStartTime) < 0) {
			this.getView().showMessage(ResManager.loadKDStringExt("任务计划完成时间应晚于或等于任务计划开始时间。", "PersonPlanBillPlugin_41",
					"pmgt-pmpt-formplugin", new Object[0]));
			// Cleared inside init mode, so no second end-date change is raised for the null value.
			this.getModel().beginInit();
			this.getModel().setValue("taskendtimetx", null, rowIndex);
			this.getModel().endInit();
			this.getView().updateView("taskendtimetx", rowIndex);
			return;
		}
		if (null != taskstarttimeFrom && null != taskendtimeTo && planStartTime != null && planEndTime != null) {
			boolean timeFlag = isPlanTimeIncludeTaskTime(rowIndex);
			if (!timeFlag) {
				String msg = String.format(getPlanTimeTips(), rowIndex + 1);
				this.getView().showErrorNotification(msg);
				// This clearing is not in init mode, so the handler runs again with a null end.
				// With a null end every later check is skipped.
				this.getModel().setValue("taskendtimetx", null, rowIndex);
				return;
			}
		}
		// A pid of "0" marks a top-level row, which has no parent dates to keep in line.
		if (planEndTime != null && !"0".equals(this.getModel().getValue("pid", rowIndex).toString())){
			// findParentRow gives the nearest top-level row at or above this row, not necessarily
			// the direct parent.
			int parentRow = findParentRow(rowIndex);
			if (isImport(parentRow)){
				Date parentEndTime = (Date) this.getModel().getValue("taskendtimetx", parentRow);
				if (DateUtil.compareByDay(planEndTime, parentEndTime) > 0){
					String msg = String.format(ResManager.loadKDStringExt("任务清单分录第%s行，子任务计划完成时间不能晚于上级任务计划完成时间，请修改任务的计划完成时间。", "PersonPlanBillPlugin_6",
							"pmgt-pmpt-formplugin", new Object[0]), rowIndex + 1);
					this.getView().showErrorNotification(msg);
					this.getModel().setValue("taskendtimetx", null, rowIndex);
					return;
				}
			}else {
				// A child under an own top-level row widens the parent instead:
				// settingParentPlanTime moves the parent's end to the latest end among the
				// siblings.
				settingParentPlanTime("taskendtimetx", rowIndex);
			}
		}
		if (planEndTime != null) {
			// 计算绝对工期
			calPlanTime("taskendtimetx", rowIndex);
			boolean timeFlag = isPlanTimeIncludeTaskTime(rowIndex);
			if (!timeFlag) {
				String msg = String.format(getPlanTimeTips(), rowIndex + 1);
				this.getView().showErrorNotification(msg);
				this.getModel().setValue("taskendtimetx", null, rowIndex);
				return;
			}
			// 计算完成时间偏差
			calCompTimeDeviation(rowIndex);
		}
	}

	/**
	 * 任务计划开始时间（需求分录）
	 * @param rowIndex
	 * @param planStartTime
	 * @param planEndTime
	 * @param taskstarttimeFrom
	 * @param taskendtimeTo
	 */
	protected void taskStartTimeChanged(int rowIndex, Date planStartTime, Date planEndTime, Date taskstarttimeFrom,Date taskendtimeTo) {
		// Validates a new start date in the same order as taskEndTimeChanged. The start may not be
		// after the end, and the span must meet the plan's time range. A child of an imported
		// top-level row may not start before it. The duration and end are then recalculated.
		if (isImport(rowIndex)) {
			return;
		}
		// A start on the same calendar day as the end passes, because compareByDay ignores the
		// time of day.
		if (planStartTime != null && planEndTime != null && DateUtil.compareByDay(planStartTime, planEndTime) > 0) {
			this.getView().showMessage(ResManager.loadKDStringExt("任务计划开始时间不能晚于任务计划完成时间。", "PersonPlanBillPlugin_42",
					"pmgt-pmpt-formplugin", new Object[0]));
			this.getModel().beginInit();
			this.getModel().setValue("taskstarttimetx", null, rowIndex);
			this.getModel().endInit();
			this.getView().updateView("taskstarttimetx", rowIndex);
			return;
		}
		if (null != taskstarttimeFrom && null != taskendtimeTo && planStartTime != null && planEndTime != null) {
			boolean timeFlag = isPlanTimeIncludeTaskTime(rowIndex);
			if (!timeFlag) {
				String msg = String.format(ResManager.loadKDStringExt("任务清单分录第%s行，任务的时间跨度与个人计划的时间范围不存在交集，请修改任务的时间跨度。", "PersonPlanBillPlugin_8",
						"pmgt-pmpt-formplugin", new Object[0]), rowIndex + 1);
				this.getView().showErrorNotification(msg);
				// Not in init mode, so the handler runs again with a null start, and every later
				// branch then needs a non-null start.
				this.getModel().setValue("taskstarttimetx", null, rowIndex);
				return;
			}
		}
		if (planStartTime != null && !"0".equals(this.getModel().getValue("pid", rowIndex).toString())){
			int parentRow = findParentRow(rowIndex);
			if (isImport(parentRow)){
				Date parentStartTime = (Date) this.getModel().getValue("taskstarttimetx", parentRow);
				if (DateUtil.compareByDay(planStartTime, parentStartTime) < 0){
					String msg = String.format(ResManager.loadKDStringExt("任务清单分录第%s行，子任务计划开始时间不能早于上级任务计划开始时间，请修改任务的计划开始时间。", "PersonPlanBillPlugin_9",
							"pmgt-pmpt-formplugin", new Object[0]), rowIndex + 1);
					this.getView().showErrorNotification(msg);
					this.getModel().setValue("taskstarttimetx", null, rowIndex);
					return;
				}
			}else {
				// For an own top-level ancestor, the parent's start moves to the earliest sibling
				// start; its end is re-set so its duration is recomputed.
				settingParentPlanTime("taskstarttimetx", rowIndex);
			}
		}
		if (planStartTime != null) {
			// 计算绝对工期
			calPlanTime("taskstarttimetx", rowIndex);
			boolean timeFlag = isPlanTimeIncludeTaskTime(rowIndex);
			if (!timeFlag) {
				String msg = String.format(ResManager.loadKDStringExt("任务清单分录第%s行，任务的时间跨度与个人计划的时间范围不存在交集，请修改任务的时间跨度。", "PersonPlanBillPlugin_8",
						"pmgt-pmpt-formplugin", new Object[0]), rowIndex + 1);
				this.getView().showErrorNotification(msg);
				this.getModel().setValue("taskstarttimetx", null, rowIndex);
			}
		}
	}


	/**
	 * 如果是导入的任务  不能修改时间
	 * @param rowIndex
	 * @return 导入为true
	 */
	protected boolean isImport(int rowIndex){
		// A row counts as imported exactly when its relation task is set; such rows keep the dates
		// of the task they were copied from.
		Object relationTask = this.getModel().getValue("relationtask", rowIndex);
		if (relationTask != null){
			return true;
		}
		return false;
	}


	/**
	 * 改变计划周期或计划开始时间时，有分录任务则确认是否清空，否则直接重设时间范围
	 */
	protected void cycleOrStartTimeChanged(String name, ChangeData[] valueSet) {
		// With rows present, the old value is stashed in the page cache and a confirm asks whether
		// to clear all rows; the answer arrives in timeRangeChangeConfirm. With no rows, the range
		// is reset at once.
		TreeEntryGrid grid = this.getControl("entryentity");
		IDataModel model = grid.getModel();
		// 分录行数
		int entryRowCount = model.getEntryRowCount("entryentity");

		// 行数 大于0
		if (entryRowCount > 0) {
			// 修改了计划周期
			if (StringUtils.equalsIgnoreCase(name, "planningcycle")) {
				String oldPlanningcycle = (String) valueSet[0].getOldValue();
				getPageCache().put(OLD_PLANNINGCYCLE, oldPlanningcycle);
				// Only one old value is kept at a time, so a "No" answer restores just the field
				// that triggered this confirm.
				getPageCache().remove(OLD_TIME_RANGE);
				this.getView().showConfirm(ResManager.loadKDString("改变计划周期会清空分录所有任务，是否继续？",
						"PersonPlanBillPlugin_11", "pmgt-pmpt-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHANGEDELETE_TASK_CONFIRM));
			} else {
				Date oldTimeRange = (Date) valueSet[0].getOldValue();
				// A null old start date stores nothing; the other key is still removed, so a "No"
				// answer then restores nothing.
				if (oldTimeRange != null) {
					getPageCache().put(OLD_TIME_RANGE, DateUtil.formatShortDate(oldTimeRange));
				}
				getPageCache().remove(OLD_PLANNINGCYCLE);
				this.getView().showConfirm(ResManager.loadKDString("改变开始时间会清空分录所有任务，是否继续？",
						"PersonPlanBillPlugin_12", "pmgt-pmpt-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHANGEDELETE_TASK_CONFIRM));
			}
		} else {
			changeTimeRange();
		}
	}

	/**
	 * Recomputes the time range. Month and week cycles then import the user's open tasks at once,
	 * and the other cycles show the two import buttons. With no cycle chosen, the buttons are also
	 * shown.
	 */
	protected void changeTimeRange() {
		// 设置时间范围
		this.setStartEndTime();
		Object planningcycle = this.getModel().getValue("planningcycle");
		// 月、周计划自动引入任务，其他周期显示引入按钮
		if (null != planningcycle) {
			String plannCycle = planningcycle.toString();
			if (!plannCycle.equalsIgnoreCase(PlanningCycleEnum.MONTH.getValue())
					&& !plannCycle.equalsIgnoreCase(PlanningCycleEnum.WEEK.getValue())) {
				this.getView().setVisible(Boolean.TRUE, IMPORTPROJECTTASK);
				this.getView().setVisible(Boolean.TRUE, IMPORTDEPTTASK);
			} else {
				//引入上级计划任务
				importWeekAndMonthTask();
			}
		} else {
			getView().setVisible(Boolean.TRUE, IMPORTPROJECTTASK);
			getView().setVisible(Boolean.TRUE, IMPORTDEPTTASK);
		}
	}

	/**
	 * Message template with one %s, filled with the 1-based row number.
	 */
	protected String getPlanTimeTips() {
		return ResManager.loadKDStringExt("任务清单分录第%s行，任务的时间跨度与个人计划的时间范围不存在交集，请修改任务的时间跨度。", "PersonPlanBillPlugin_8", "pmgt-pmpt-formplugin", new Object[0]);
	}

	/**
	 * 计算完成时间偏差
	 */
	protected void calCompTimeDeviation(int rowIndex) {
		// Deviation is the org-calendar day count from the plan end to the target finish, minus
		// one. For example, a helper result of 3 stores 2. Nothing is written when either date is
		// missing.
		Date aimFinishTime = (Date) this.getModel().getValue("taskmubiaotx", rowIndex);
		Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (aimFinishTime == null || planEndTime == null) {
			return;
		}
		BigDecimal days = TaskUtil.getDaysBetweenTwoDateByOrg(org.getPkValue(), planEndTime, aimFinishTime, this.getAppId());
		days = days.subtract(BigDecimal.ONE);
		this.getModel().setValue("tasktimepctx", days, rowIndex);
		this.getView().updateView("tasktimepctx", rowIndex);
		// 修改完成时间偏差字段的字体颜色
		this.updateTimeDeviationColor1(rowIndex);
	}

	/**
	 * 修改完成时间偏差字段的字体颜色
	 */
	protected void updateTimeDeviationColor1(int rowIndex) {
		// Colours only the given row of the main tree grid with the same sign rule as
		// updateTimeDeviationColor: positive red, negative green, zero uncoloured.
		BigDecimal comTimeDeviation = (BigDecimal) this.getModel().getValue("tasktimepctx", rowIndex);
		List<CellStyle> list = new ArrayList<>(10);
		CellStyle cellStyle = new CellStyle();
		cellStyle.setRow(rowIndex);
		cellStyle.setFieldKey("tasktimepctx");
		if (comTimeDeviation.compareTo(BigDecimal.ZERO) > 0) {
			cellStyle.setForeColor("#FF0000");
		} else if (comTimeDeviation.compareTo(BigDecimal.ZERO) < 0) {
			cellStyle.setForeColor("#00DD2C");
		}
		list.add(cellStyle);
		TreeEntryGrid treeEntryGrid = getView().getControl("entryentity");
		treeEntryGrid.setCellStyle(list);
	}

	/**
	 * 根据改变的字段联动计算计划开始时间、计划完成时间和绝对工期
	 */
	protected void calPlanTime(String changeField, int rowIndex) {
		// Keeps start, end and duration (in org calendar days) in line, according to the field
		// that changed. Example: duration 5 with a start gives end = start moved by 4 days through
		// TaskUtil.getDateAfterAddDaysByOrg. A known end and duration 5 gives start = end moved
		// back by 4. When the nearest top-level row is imported, its dates bound the new ones.
		boolean isIncludParent = false;
		Date parentStartTime = null;
		Date parentEndTime = null;
		if (!"0".equals(this.getModel().getValue("pid", rowIndex).toString())){
			int parentRow = findParentRow(rowIndex);
			if (isImport(parentRow)){
				isIncludParent = true;
				parentStartTime = (Date) this.getModel().getValue("taskstarttimetx", parentRow);
				parentEndTime = (Date) this.getModel().getValue("taskendtimetx", parentRow);
			}
		}
		Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
		BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("taskabstractdate", rowIndex);
		Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");

		// Without a header org no calendar is known, so nothing is recalculated.
		if (null == org) {
			return;
		}
		Object orgId = org.getPkValue();

		switch (changeField) {
		case "taskabstractdate":
			if (planStartTime != null) {
				// 开始时间有值，根据绝对工期计算完成时间
				this.getModel().beginInit();
				Date newPlanEndTime = TaskUtil.getDateAfterAddDaysByOrg(orgId, planStartTime, absoluteDuration.intValue() - 1,
						this.getAppId());
				//子任务计划完成时间大于上级任务的计划完成时间
				if (isIncludParent && DateUtil.compareByDay(newPlanEndTime, parentEndTime) > 0){
					String msg = String.format(
							ResManager.loadKDString("“任务清单”第%s行：子任务计划完成时间应早于上级任务计划完成时间，请调整绝对工期。",
									"PersonPlanBillPlugin_43", "pmgt-pmpt-formplugin", new Object[0]),
							rowIndex + 1);
					this.getView().showTipNotification(msg);
					//根据开始时间和完成时间计算工期
					BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDateByOrg(orgId, planStartTime, planEndTime, this.getAppId());
					this.getModel().setValue("taskabstractdate", newAbsoluteDuration, rowIndex);
					this.getModel().endInit();
					this.getView().updateView("taskabstractdate", rowIndex);
				}else{
					this.getModel().setValue("taskendtimetx", newPlanEndTime, rowIndex);
					// 计算完成时间偏差
					calCompTimeDeviation(rowIndex);
					this.getModel().endInit();
					this.getView().updateView("taskendtimetx", rowIndex);
				}
			} else if (planEndTime != null) {
				// 结束时间有值，倒推开始时间
				this.getModel().beginInit();
				Date newPlanStartTime = TaskUtil.getDateAfterAddDaysByOrg(orgId, planEndTime, -(absoluteDuration.intValue() - 1), this.getAppId());
				if (isIncludParent && DateUtil.compareByDay(newPlanStartTime, parentStartTime) < 0){
					String msg = String.format(
							ResManager.loadKDString("“任务清单”第%s行：子任务计划开始时间应晚于上级任务计划开始时间，请重新填写绝对工期。",
									"PersonPlanBillPlugin_44", "pmgt-pmpt-formplugin", new Object[0]),
							rowIndex + 1);
					this.getView().showTipNotification(msg);
					// A derived start before the imported parent's start sets the duration to zero
					// instead of moving the start.
					this.getModel().setValue("taskabstractdate", BigDecimal.ZERO, rowIndex);
					this.getModel().endInit();
					this.getView().updateView("taskabstractdate", rowIndex);
				}else{
					this.getModel().setValue("taskstarttimetx", newPlanStartTime, rowIndex);
					this.getModel().endInit();
					this.getView().updateView("taskstarttimetx", rowIndex);
				}
			}
			break;
		case "taskendtimetx":
			if (planStartTime != null) {
				// If the day count cannot be computed, TaskUtil throws KDBizException, and both
				// the end and the duration are emptied.
				try {
					this.getModel().beginInit();
					BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDateByOrg(orgId, planStartTime, planEndTime,	this.getAppId());
					this.getModel().setValue("taskabstractdate", newAbsoluteDuration, rowIndex);
					this.getModel().endInit();
					this.getView().updateView("taskabstractdate", rowIndex);
				} catch (KDBizException e) {
					this.getView().showTipNotification(e.getMessage());
					this.getModel().beginInit();
					this.getModel().setValue("taskendtimetx", "", rowIndex);
					this.getModel().setValue("taskabstractdate", "", rowIndex);
					this.getModel().endInit();
					this.getView().updateView("taskendtimetx", rowIndex);
					this.getView().updateView("taskabstractdate", rowIndex);
				}
			} else {
				// Without a start, a start is derived only when a positive duration exists;
				// otherwise nothing changes.
				if (absoluteDuration != null && absoluteDuration.compareTo(BigDecimal.ZERO) > 0) {
					// 开始时间为空 绝对工期不为空
					this.getModel().beginInit();
					Date newPlanStartTime = TaskUtil.getDateAfterAddDaysByOrg(orgId, planEndTime, -(absoluteDuration.intValue() - 1), this.getAppId());
					if (isIncludParent && DateUtil.compareByDay(newPlanStartTime, parentStartTime) < 0){
						String msg = String.format(
								ResManager.loadKDString("“任务清单”第%s行：子任务计划开始时间不得早于上级任务计划开始时间，请重新填写计划完成时间。",
										"PersonPlanBillPlugin_45", "pmgt-pmpt-formplugin", new Object[0]),
								rowIndex + 1);
						this.getView().showTipNotification(msg);
						this.getModel().setValue("taskendtimetx", "", rowIndex);
						this.getModel().endInit();
						this.getView().updateView("taskendtimetx", rowIndex);
					}else{
						this.getModel().setValue("taskstarttimetx", newPlanStartTime, rowIndex);
						this.getModel().endInit();
						this.getView().updateView("taskstarttimetx", rowIndex);
					}
				}
			}
			break;
		case "taskstarttimetx":
			// A zero duration is derived from the two dates. A positive duration derives the end
			// instead, and a null duration changes nothing.
			if (absoluteDuration != null && absoluteDuration.compareTo(BigDecimal.ZERO) == 0) {
				// 绝对工期为0时根据完成时间计算绝对工期
				if (planEndTime != null) {
					// 计算绝对工期
					try {
						this.getModel().beginInit();
						BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDateByOrg(orgId, planStartTime, planEndTime, this.getAppId());
						this.getModel().setValue("taskabstractdate", newAbsoluteDuration, rowIndex);
						this.getModel().endInit();
						this.getView().updateView("taskabstractdate", rowIndex);
					} catch (KDBizException e) {
						this.getView().showTipNotification(e.getMessage());
						this.getModel().beginInit();
						this.getModel().setValue("taskstarttimetx", "", rowIndex);
						this.getModel().setValue("taskabstractdate", "", rowIndex);
						this.getModel().endInit();
						this.getView().updateView("taskstarttimetx", rowIndex);
						this.getView().updateView("taskabstractdate", rowIndex);
					}
				}
			} else {
				// 开始时间不为空，绝对工期大于0
				if (absoluteDuration != null && absoluteDuration.compareTo(BigDecimal.ZERO) > 0) {
					this.getModel().beginInit();
					Date newPlanEndTime = TaskUtil.getDateAfterAddDaysByOrg(orgId, planStartTime, absoluteDuration.intValue() - 1, this.getAppId());
					if (isIncludParent && DateUtil.compareByDay(newPlanEndTime, parentEndTime) > 0){
						String msg = String.format(
								ResManager.loadKDString("任务清单分录第%s行：子任务计划完成时间不得晚于上级任务计划完成时间，请重新填写计划开始时间。",
										"PersonPlanBillPlugin_46", "pmgt-pmpt-formplugin", new Object[0]),
								rowIndex + 1);
						this.getView().showTipNotification(msg);
						this.getModel().setValue("taskstarttimetx", "", rowIndex);
						this.getModel().endInit();
						this.getView().updateView("taskstarttimetx", rowIndex);
					}else{
						this.getModel().setValue("taskendtimetx", newPlanEndTime, rowIndex);
						// 计算完成时间偏差
						calCompTimeDeviation(rowIndex);
						this.getModel().endInit();
						this.getView().updateView("taskendtimetx", rowIndex);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * True unless the task span lies wholly before or after the plan's time range, so any overlap
	 * passes. Example: range 1 to 31 March, task 20 February to 2 March passes, task 1 to 28
	 * February fails. A missing date in either span also returns true.
	 */
	protected boolean isPlanTimeIncludeTaskTime(int rowIndex) {
		Date taskstarttimeFrom = (Date) this.getModel().getValue("timerangestartdate");
		Date taskendtimeTo = (Date) this.getModel().getValue("timerangeenddate");
		Date planstarttime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
		Date planendtime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
		if (null != taskstarttimeFrom && null != taskendtimeTo && null != planstarttime && null != planendtime) {
			// An exact match of both ends is accepted before the overlap test; Date.equals
			// compares down to the millisecond.
			if (planstarttime.equals(taskstarttimeFrom) && planendtime.equals(taskendtimeTo)) {
				return true;
			} else if (planendtime.before(taskstarttimeFrom) || planstarttime.after(taskendtimeTo)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 月、周计划时自动引入当前用户的未完成任务
	 */
	protected void importWeekAndMonthTask() {
		// Month and week plans replace all rows with the user's open tasks near the range, then
		// lock rows, colour deviations and refresh. Other cycles only get the range set. In every
		// case the result panel is hidden and the reference panel disabled.
		TreeEntryGrid grid = this.getControl("entryentity");
		// 设置时间范围
		this.setStartEndTime();
		DynamicObject orgobject = (DynamicObject) this.getModel().getValue("org");
		Object planningcycle = this.getModel().getValue("planningcycle");
		// 任务开始时间
		Date startTime = (Date) this.getModel().getValue("timerangestartdate");
		// 任务结束时间
		Date endTime = (Date) this.getModel().getValue("timerangeenddate");

		if (null != planningcycle) {
			String planningCycle = planningcycle.toString();
			if (StringUtils.equalsIgnoreCase(planningCycle, PlanningCycleEnum.MONTH.getValue())
					|| StringUtils.equalsIgnoreCase(planningCycle, PlanningCycleEnum.WEEK.getValue())) {
				this.getView().setVisible(Boolean.FALSE, IMPORTDEPTTASK);
				this.getView().setVisible(Boolean.FALSE, IMPORTPROJECTTASK);
				// 当前人
				String userId = RequestContext.get().getUserId();
				// 当前人为负责人或协办人
				QFilter respUserFilter = new QFilter("responsibleperson", "=", Long.parseLong(userId));
				QFilter coopUserFilter = new QFilter("multicooperationperson.fbasedataid.id", "=", Long.parseLong(userId));
				// A task qualifies when the current user is its responsible person or one of its
				// co-operating persons.
				QFilter userFilter = respUserFilter.or(coopUserFilter);

				QFilter percent = new QFilter("percent", "<", 100);

				// The two completion states reported as done are excluded.
				QFilter completionStatus = new QFilter("completionstatus", "<>", CompletionStatusEnum.ONTIMECOMPLETE.getValue())
						.and("completionstatus", "<>", CompletionStatusEnum.OVERDUECOMPLETE.getValue());

				// The return value of or() is not kept, so the condition relies on or() changing
				// percent itself. percent then means "progress below 100 or not completed" in the
				// filter array.
				percent.or(completionStatus);

				//  任务计划时间与月（周）计划的时间范围有交集
				QFilter time1 = new QFilter("planstarttime", ">=", startTime)
						.and(new QFilter("planstarttime", "<=", endTime));
				QFilter time2 = new QFilter("planendtime", ">=", startTime)
						.and(new QFilter("planendtime", "<=", endTime));
				// Overlap with the range: start inside, end inside, or the task spanning the whole
				// range.
				QFilter time3 = new QFilter("planstarttime", "<=", startTime)
						.and(new QFilter("planendtime", ">=", endTime));
				QFilter jJtime = time1.or(time2).or(time3);
				// 任务计划完成时间 小于月（周）计划开始时间
				QFilter beginTime = new QFilter("planendtime", "<=", startTime);
				// Tasks that ended on or before the range start are also included, so unfinished
				// earlier tasks carry over.
				QFilter timeFilter = jJtime.or(beginTime);
				// Only the latest, checked versions are taken, and only tasks whose relationtask
				// is 0, which excludes tasks that were themselves imported.
				QFilter latestTaskFilter = new QFilter("islatest", "=", "1").and("status", "=",StatusEnum.CHECKED.getValue()).and("relationtask", "=", 0);
				QFilter[] taskfilters = new QFilter[] { userFilter, timeFilter, percent,latestTaskFilter};
				// The first load reads only id and level to collect ids. The full task records are
				// then loaded by those ids after the rows are emptied.
				DynamicObject[] taskObjects = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id,level", taskfilters);
				Set<Object> taskIdSet = Arrays.stream(taskObjects).map(o -> o.getPkValue()).collect(Collectors.toSet());
				this.getModel().deleteEntryData("entryentity");
				DynamicObject[] importTasks = BusinessDataServiceHelper.load(taskIdSet.toArray(), MetaDataUtil.getDT(this.getAppId(), "task"));
				DynamicObject personPlanType = this.getPersonPlanType();
				fillEntryByRelationTask(importTasks, taskIdSet, personPlanType);
				this.setLockDeptTask();
				this.updateTimeDeviationColor("1");
				this.getView().updateView("entryentity");
			}
		}
		this.getView().setVisible(Boolean.FALSE, "advconap1");
		this.getView().setEnable(Boolean.FALSE, "advconap2");
	}

	/**
	 * 填写事务类型
	 */
	protected static void setTx(DynamicObjectCollection transactiontype, DynamicObject newTask, ORM orm) {
		// Builds a fresh collection for the multi-select transaction type, with new pkids from the
		// ORM and the same chosen values. The new row then holds its own collection rows instead
		// of the task's.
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
	 * 填充到分录
	 *
	 * @param importTasks
	 * @param taskIdSet
	 * @param planType
	 */
	protected void fillEntryByRelationTask(DynamicObject[] importTasks, Set<Object> taskIdSet, DynamicObject planType) {
		// Turns the loaded tasks into entry rows with new ids. Each row's pid first holds the task
		// id of its nearest ancestor in the import set, and is then translated to that ancestor's
		// new row id. reSetTreeEntryStruct finally orders the rows parent first and sets level and
		// isleaf.
		IDataModel model = this.getModel();
		DynamicObjectCollection taskEntries = model.getEntryEntity("entryentity");
		DynamicObjectType taskEntryDT = taskEntries.getDynamicObjectType();
		ORM orm = ORM.create();
		// One id is generated per imported task, taken in order through idIndex; refMap keeps task
		// id -> new row id for the pid translation.
		long[] ids = orm.genLongIds(MetaDataUtil.getEntityId(this.getAppId(), "task"), importTasks.length);
		int idIndex = 0;
		Map<Object, Object> refMap = new HashMap<>(importTasks.length);
		for (DynamicObject task : importTasks) {
			DynamicObject newEntry = new DynamicObject(taskEntryDT);
			Object pk = ids[idIndex++];
			refMap.put(task.getPkValue(), pk);
			// 分录使用新生成的id
			newEntry.set("id", pk);
			newEntry.set("taskprojecttx", task.getDynamicObject("project"));
			newEntry.set("taskname", task.get("name"));
			newEntry.set("tasknumber", task.get("number"));
			newEntry.set("tasktypetx", task.getDynamicObject("tasktype"));
			//同步成果节点值,定义关系列表只能为是否,否：0 是：1
			String achievementnode = task.getString("achievementnode");
			if(DefaultEnum.NO.getValue().equals(achievementnode) || DefaultEnum.YES.getValue().equals(achievementnode)) {
				newEntry.set("achievementnode",task.get("achievementnode"));
			}else {
				//其他值默认为否
				newEntry.set("achievementnode",DefaultEnum.NO.getValue());
			}
			setTx(task.getDynamicObjectCollection("transactiontype"), newEntry, orm);
			newEntry.set("taskcontrolleveltx", task.getDynamicObject("controllevel"));
			newEntry.set("taskabstractdate", task.get("absoluteduration"));
			newEntry.set("taskstarttimetx", task.get("planstarttime"));
			newEntry.set("taskendtimetx", task.get("planendtime"));
			newEntry.set("taskmubiaotx", task.get("aimfinishtime"));
			newEntry.set("tasktimepctx", task.get("comptimedeviation"));
			newEntry.set("respersontx", task.getDynamicObject("responsibleperson"));
			newEntry.set("resdepttx", task.getDynamicObject("responsibledept"));
			newEntry.set("assigner", task.getDynamicObject("assigner"));

			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry,"multicooperationperson",task,"multicooperationperson");

			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry,"multicooperationdept",task,"multicooperationdept");

			newEntry.set("taskcomment", task.get("comment"));
			newEntry.set("tasksource", task.getDynamicObject("tasksource"));
			newEntry.set("belongplantype", task.getDynamicObject("belongplantype"));
			newEntry.set("relationtask", task);
			// 前置任务
			newEntry.set("pretask", task.get("pretask"));
			// 任务进度
			newEntry.set("percent", task.get("percent"));
			// 是否最新
			newEntry.set("islatest", "0");
			// 状态
			newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
			newEntry.set("completionstatus", task.get("completionstatus"));
			DynamicObject parent = task.getDynamicObject("parent");
			// Walks up past ancestors that were not imported. For example, with A > B > C and only
			// A and C imported, C's pid becomes A's task id. Each skipped ancestor is loaded from
			// cache to reach its own parent.
			while (parent != null && !taskIdSet.contains(parent.getPkValue())) {
				parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(), MetaDataUtil.getDT(this.getAppId(), "task"));
				parent = parent.getDynamicObject("parent");
			}
			long pid = parent == null ? 0 : (long) parent.getPkValue();
			newEntry.set("pid", pid);
			taskEntries.add(newEntry);
			copyTaskFile(task, newEntry);
		}

		// Only pids found in refMap are translated; 0 and any other pid stay as they are.
		for (DynamicObject task : taskEntries) {
			Long pid = task.getLong("pid");
			if (pid == 0 || !refMap.containsKey(pid)) {
				continue;
			}
			task.set("pid", refMap.get(pid));
		}
		//树形结构重构
		DynamicObjectCollection newEntries = reSetTreeEntryStruct(taskEntries);
		// The rebuilt list replaces the entry cache only when it is not empty; the model cache and
		// the whole view are refreshed in either case.
		if (newEntries.size() > 0) {
			model.updateEntryCache(newEntries);
		}
		model.updateCache();
		this.getView().updateView();
	}

	/**
	 * 根据父子关系重新设置树形结构
	 * @param taskEntries
	 * @return
	 */
	protected DynamicObjectCollection reSetTreeEntryStruct(DynamicObjectCollection taskEntries) {
		// Rebuilds the rows into tree order. First it maps each row id to its children by
		// comparing pid text with id text. Then it walks down from every row with pid 0. Example:
		// A(0), B(A), C(B), D(0) give A level 1, B 2, C 3, D 1, with A and B as non-leaves. Rows
		// whose pid is neither 0 nor any row's id are not reached, so they are not in the result.
		Map<Object, List<DynamicObject>> parentToChildMap = new HashMap<>();
		for (DynamicObject taskEntry : taskEntries) {
			Object parentId = taskEntry.getPkValue();
			List<DynamicObject> childList = parentToChildMap.get(parentId);
			// A row already mapped with children is skipped. A row mapped with an empty list is
			// rebuilt, which gives the same empty list.
			if (childList != null && !childList.isEmpty()) {
				continue;
			} else {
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
		return newEntries;
	}

	/**
	 * 递归重新设置树形结构的层级
	 * @param newEntries
	 * @param parentToChildMap
	 * @param parentTask
	 * @param level
	 */
	private void addChildTask(DynamicObjectCollection newEntries, Map<Object, List<DynamicObject>> parentToChildMap, DynamicObject parentTask, int level) {
		// Adds the row, then its children depth first, so each parent comes directly before its
		// subtree. Every row has a map entry, because the map was built from every row. level is
		// passed by value, so siblings share the same depth.
		List<DynamicObject> childList = parentToChildMap.get(parentTask.getPkValue());
		if (!childList.isEmpty()) {
			parentTask.set("level", level);
			parentTask.set("isleaf", EnableEnum.DISABLE.getValue());
			newEntries.add(parentTask);
			level++;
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
	 *
	 * 根据计划周期和计划开始时间设置时间范围
	 */
	protected void setStartEndTime() {
		// Derives the time range from the cycle and the plan start date. For example, a month
		// cycle with a start on the 15th gives that month's first and last day, and a week cycle
		// gives Monday to Sunday. A missing start or an unknown cycle writes null to both ends. A
		// complete range triggers the duplicate-plan check.
		String planningcycle = (String) this.getModel().getValue("planningcycle");
		Date timeRange = (Date) this.getModel().getValue("planstarttime");
		Date start = null;
		Date end = null;
		if (null != timeRange) {
			if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.YEAR.getValue())) {
				// 年
				start = DateUtil.getYearFirst(timeRange);
				end = DateUtil.getYearLast(timeRange);
			} else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.HALFYEAR.getValue())) {
				// 半年
				start = DateUtil.getHalfYearStartTime(timeRange);
				end = DateUtil.getHalfYearEndTime(timeRange);
			} else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.QUART.getValue())) {
				// 季
				start = DateUtil.getQuarterStartTime(timeRange);
				end = DateUtil.getQuarterEndTime(timeRange);
			} else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.MONTH.getValue())) {
				// 月
				start = DateUtil.getFirstDayOfThisMonth(timeRange);
				end = DateUtil.getLastDayOfThisMonth(timeRange);
			} else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.WEEK.getValue())) {
				start = DateUtil.getThisWeekMonday(timeRange);
				end = DateUtil.getThisWeekSunDay(timeRange);
			}
		}
		this.getModel().setValue("timerangestartdate", start);
		this.getModel().setValue("timerangeenddate", end);
		if (end != null) {
			// 判断是否重复制定个人计划
			existsOnePlan(this.getModel().getDataEntity());
		}
	}

	/**
	 * The plan-type record whose plantype is the personal plan; new rows get it as both plan type
	 * and source, and imported rows are checked against it for locking.
	 */
	protected DynamicObject getPersonPlanType() {
		return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "id,plantype,plantypename", new QFilter[] { new QFilter("plantype", "=", PlanTypeEnum.PRIVATEPLAN.getValue()) });
	}

	/**
	 * Runs checks and dialogs before an operation. Import, calendar and detail view open forms.
	 * Add-child and delete cancel the operation in some cases; delete always cancels the default
	 * deletion and confirms it itself. Submit requires a saved bill. The org is read before the
	 * switch for every operation.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String key = operate.getOperateKey();
		HashMap<String, Object> customMap = new HashMap<>();
		Object starttime = this.getModel().getValue("timerangestartdate");
		Object endtime = this.getModel().getValue("timerangeenddate");
		//当前组织
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		Object orgPkValue = org.getPkValue();
		TreeEntryGrid grid = this.getControl("entryentity");
		IDataModel model = grid.getModel();
		String userId = RequestContext.get().getUserId();
		int[] selRows = grid.getSelectRows();
		switch (key) {
		case IMPORTDEPTPLAN:
			//引入部门计划任务
			importDeptTask(args, customMap, starttime, endtime);
			break;
		case IMPORTPROJECTPLAN:
			// The ids of tasks already imported are passed to the project-task dialog.
			List<String> taskIds = this.getDisplayTasks();
			//导入项目任务清单
			importProjectTask(args, customMap, starttime, endtime, taskIds);
			break;
		case NEWLOWERENTRY:
			//新增下级
			newTaskEntry(args);
			break;
		case CALENDARVIEW:
			doCalendarView(customMap, orgPkValue, model, userId);
			break;
		//删除
		case DELETEENTRY:
			this.deleteTaskEntry(args);
			break;
		//查看任务详情
		case VIEWTASKDETAIL:
			doViewTaskDetail(selRows);
			break;
		case "submit":
			//判断单据是否保存
			boolean isFromDb = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
			if (!isFromDb) {
				throw new KDBizException(
						ResManager.loadKDString("单据尚未保存，请先保存单据。", "PersonPlanBillPlugin_19",
								"pmgt-pmpt-formplugin", new Object[0]));
			}
			//保存分录任务
			DynamicObjectCollection taskCol = this.getModel().getEntryEntity("entryentity");

			// The current task rows are written through SaveServiceHelper.update before the submit
			// itself proceeds.
			SaveServiceHelper.update(taskCol.toArray(new DynamicObject[taskCol.size()]));
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the calendar as a 1500 x 800 px modal. The rows listed are those where the current
	 * user is responsible or co-operating; rows without a responsible person are not listed. A
	 * temporary-saved bill is saved first and opened as editable. The calendar opens only when
	 * that save reports no errors or validation messages.
	 */
	protected void doCalendarView(Map<String, Object> customMap, Object orgPkValue, IDataModel model,
			String userId) {
		//日历安排
		// 分录数据id,任务名称
		DynamicObjectCollection entryEntityss = model.getEntryEntity("entryentity");
		List<Map<String, Object>> lists = new ArrayList<>();
		for (DynamicObject dynamicObject : entryEntityss) {
			//任务的协办人
			StringBuilder cooPersonIdsStr = new StringBuilder();
			Map<String, Object> map = new HashMap<>();
			Object entryid = dynamicObject.getPkValue();
			map.put("id", entryid);
			String taskid = dynamicObject.getPkValue().toString();
			map.put("taskid", taskid);
			Object planstarttime = dynamicObject.get("taskstarttimetx");
			map.put("planstarttime", planstarttime);
			String taskname = dynamicObject.getString("taskname");
			map.put("taskname", taskname);
			String resperson = "";
			if (dynamicObject.get("respersontx") != null) {
				resperson = dynamicObject.getDynamicObject("respersontx").getPkValue().toString();
				if (dynamicObject.get("multicooperationperson")!=null) {
					DynamicObjectCollection cooPersons = dynamicObject.getDynamicObjectCollection("multicooperationperson");
					// Builds the cooperating ids as "id;id;".
					cooPersons.forEach(o -> cooPersonIdsStr.append(o.getString("fbasedataid_id")).append(";"));
				}
				// A row stays when the user is its responsible person, or when the user id occurs
				// as text in the "id;id;" string of co-operators.
				if (!userId.equals(resperson) && (StringUtils.isBlank(cooPersonIdsStr) || !cooPersonIdsStr.toString().contains(userId))) {
					continue;
				}
				lists.add(map);
			}
		}
		customMap.put(FORM_ID, MetaDataUtil.getEntityId(this.getAppId(), "calendarview"));
		customMap.put(ACTION_ID, CALENDARVIEW);
		customMap.put("tasks", lists);
		customMap.put("orgid", orgPkValue);
		customMap.put("starttime", this.getModel().getValue("timerangestartdate"));
		customMap.put("endtime", this.getModel().getValue("timerangeenddate"));
		String billStatus = (String) this.getModel().getValue("billstatus");
		boolean isShow = true;
		if (StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue())) {
			OperationResult result = this.getView().invokeOperation("save");
			List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
			isShow = allErrorOrValidateInfo.isEmpty();
			//单据为暂存时可编辑
			customMap.put("canedit", "1");
		}
		FormShowParameter paramCalendar = FormShowParameter.createFormShowParameter(customMap);
		paramCalendar.setAppId(this.getAppId());
		paramCalendar.setStatus(OperationStatus.EDIT);
		paramCalendar.getOpenStyle().setShowType(ShowType.Modal);
		// Closing the calendar reloads the own rows from their task records in
		// updateTaskAfterCalendarCallBack.
		paramCalendar.setCloseCallBack(new CloseCallBack(this, CALENDARVIEW));
		StyleCss css = new StyleCss();
		css.setHeight("800px");
		css.setWidth("1500px");
		paramCalendar.getOpenStyle().setInlineStyleCss(css);
		if (isShow) {
			getView().showForm(paramCalendar);
		}
	}

	/**
	 * Exactly 100 percent counts as complete; compareTo ignores scale, so 100.00 also matches. A
	 * row without a percent value is read as BigDecimal without a null check.
	 */
	protected boolean isTaskPercentCompleted(int rowIndex) {
		BigDecimal percent = (BigDecimal) this.getModel().getValue("percent", rowIndex);
		return percent.compareTo(BigDecimal.valueOf(100)) == 0;
	}

	/**
	 * Checks before adding a child row. More than one selected row cancels. A completed row
	 * cancels, as does an imported task that is not a leaf, or an existing imported child under
	 * the selected row. With no row selected, nothing is cancelled here, and
	 * settingTreeStructureAfterLowerNew later returns without inserting.
	 */
	protected void newTaskEntry(BeforeDoOperationEventArgs args) {
		TreeEntryGrid grid = this.getControl("entryentity");
		int[] selRows = grid.getSelectRows();
		if (selRows.length > 1) {
			this.getView().showMessage(ResManager.loadKDStringExt("请选择一条记录新增子级。", "PersonPlanBillPlugin_47", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		} else if (selRows.length > 0) {
			int index = selRows[0];
			boolean isPercent = this.isTaskPercentCompleted(index);
			if (isPercent) {
				this.getView().showMessage(ResManager.loadKDStringExt("任务已完成，不允许新增子级。", "PersonPlanBillPlugin_29", "pmgt-pmpt-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", index);
			DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("entryentity");
			if (taskEntries == null || taskEntries.isEmpty()){
				args.setCancel(true);
				return;
			}
			String entryId = entry.getPkValue().toString();
			//关联任务非明细任务,不允许新增下级
			DynamicObject relateTask = entry.getDynamicObject("relationtask");
			if (relateTask != null && !relateTask.getBoolean("isleaf")) {
				getView().showTipNotification(ResManager.loadKDString("当前节点在对应计划编制中为非明细节点，无法新增下级任务。", "PersonPlanBillPlugin_18", "pmgt-pmpt-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			//当前节点下已存在关联任务的下级时不允许新增下级
			for (int i = index + 1; i < taskEntries.size(); i++) {
				String parentId = taskEntries.get(i).get("pid").toString();
				if (parentId != null && entryId.equals(parentId) && taskEntries.get(i).getDynamicObject("relationtask") != null){
					getView().showTipNotification(ResManager.loadKDString("当前节点在对应计划编制中为非明细节点，无法新增下级任务。", "PersonPlanBillPlugin_18", "pmgt-pmpt-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
		}
	}

	/**
	 * 引入部门计划任务
	 * @param args
	 * @param customMap
	 * @param starttime
	 * @param endtime
	 */
	protected void importDeptTask(BeforeDoOperationEventArgs args, HashMap<String, Object> customMap, Object starttime, Object endtime) {
		//计划周期、起止时间判断是否为空
		if (!this.validateOfNull()) {
			// validateOfNull has already shown its message; cancelling stops the import.
			args.setCancel(true);
			return;
		}
		// An id of 0 means the bill was never saved; the dialog needs a saved bill.
		long id = (long) this.getModel().getDataEntity().get("id");
		//根据id判断单据是否保存
		if (id == 0) {
			this.getView().showMessage(ResManager.loadKDStringExt("单据尚未保存，请先保存单据。", "PersonPlanBillPlugin_19", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		// 已经引入过来的任务
		int rowCount = this.getModel().getEntryRowCount("entryentity");
		List<Object> importedTaskIds = new ArrayList(rowCount);
		DynamicObject task;
		// The ids of tasks already imported into this bill are collected and passed to the dialog
		// as importedTaskIds.
		for (int i = 0; i < rowCount; ++i) {
			if (this.getModel().getValue("relationtask", i) != null) {
				task = (DynamicObject) this.getModel().getValue("relationtask", i);
				importedTaskIds.add(task.getPkValue());
			}
		}

		customMap.put(FORM_ID, MetaDataUtil.getEntityId(this.getAppId(), "importpersontask"));
		customMap.put(ACTION_ID, IMPORTDEPTPLAN);
		DynamicObject dynObject = (DynamicObject) this.getModel().getValue("org");
		customMap.put("org", dynObject.get("id").toString());
		Object plancycle = this.getModel().getValue("planningcycle");
		customMap.put("starttime", starttime);
		customMap.put("endtime", endtime);
		customMap.put("plancycle", plancycle);
		customMap.put("importedTaskIds", importedTaskIds);
		FormShowParameter paramproj = FormShowParameter.createFormShowParameter(customMap);
		paramproj.setAppId(this.getAppId());
		paramproj.setStatus(OperationStatus.EDIT);
		paramproj.getOpenStyle().setShowType(ShowType.Modal);
		// Closing the dialog with data returns to deptTaskCloseBack through this action id.
		paramproj.setCloseCallBack(new CloseCallBack(this, IMPORTDEPTPLAN));
		getView().showForm(paramproj);
	}

	protected String getUnsaveTips() {
		return ResManager.loadKDString("单据尚未保存，请先保存单据。", "PersonPlanBillPlugin_19", "pmgt-pmpt-formplugin", new Object[0]);
	}

	/**
	 * Requires a planning cycle and both ends of the time range, showing a message and returning
	 * false for the first missing one.
	 */
	protected boolean validateOfNull() {
		Object planningcycle = this.getModel().getValue("planningcycle");
		if (null == planningcycle) {
			this.getView().showMessage(ResManager.loadKDStringExt("请选择“计划周期”。", "PersonPlanBillPlugin_48", "pmgt-pmpt-formplugin", new Object[0]));
			return false;
		} else {
			Object startTime = this.getModel().getValue("timerangestartdate");
			Object endTime = this.getModel().getValue("timerangeenddate");
			if (null != startTime && null != endTime) {
				return true;
			} else {
				this.getView().showMessage(ResManager.loadKDStringExt("请选择时间范围。", "PersonPlanBillPlugin_49", "pmgt-pmpt-formplugin", new Object[0]));
				return false;
			}
		}
	}

	/**
	 * Answers the two confirms. The cycle or start change goes to timeRangeChangeConfirm. The
	 * delete confirm removes the selected rows with the rows below them, then refreshes isleaf,
	 * the view and the row locks.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent args) {
		super.confirmCallBack(args);
		String callBackId = args.getCallBackId();
		//修改计划周期或开始时间的确认
		if (callBackId.equals(CHANGEDELETE_TASK_CONFIRM)) {
			timeRangeChangeConfirm(args);
		}
		if (callBackId.equals(DELETE_TASK_CONFIRM)) {
			// Deletes the rows selected when the answer arrives and the rows below them, updates
			// the cache, and then recomputes isleaf from the remaining pids.
			if (MessageBoxResult.Yes.equals(args.getResult())) {
				//取得选择的行
				TreeEntryGrid grid = (TreeEntryGrid) this.getControl("entryentity");
				//1.取得分录当前model
				IDataModel model = grid.getModel();
				//2.取得选中行
				int[] selRows = grid.getSelectRows();
				// The rows below a selected row follow it, one task each in getAllSubTask.
				Set<Integer> deleteRows = new TreeSet<>();
				for (int row : selRows) {
					// Example: a selected row 2 with three rows below it adds rows 2 to 5. This
					// relies on the rows below a task following it directly, as
					// reSetTreeEntryStruct arranges.
					for (int i = row; i <= row + getAllSubTask(row).size(); i++) {
						deleteRows.add(i);
					}
				}
				// The TreeSet sorts the indexes and merges overlapping selections, so each row is
				// deleted once.
				selRows = deleteRows.stream().mapToInt(Integer::intValue).toArray();
				//3.删除选择的行
				model.deleteEntryRows("entryentity", selRows);
				// 更新缓存
				this.getModel().updateCache();
				//重新设置isleaf
				rebuildTreeStructure();
				//手动更新view视图（entryentity为需要更新的分录控件绑定的entity）
				this.getView().updateView("entryentity");
				this.setLockDeptTask();
			}
		}
	}

	/**
	 * "Yes" clears every row and recomputes the range, importing again for month and week. Any
	 * other answer puts the stashed cycle or start date back in init mode, so no second confirm is
	 * raised. The range is then recomputed from the restored value.
	 */
	protected void timeRangeChangeConfirm(MessageBoxClosedEvent args) {
		//确认后清空分录并重设时间范围
		if (args.getResult().equals(MessageBoxResult.Yes)) {
			this.getModel().deleteEntryData("entryentity");
			changeTimeRange();
		} else {
			String oldPlanningcycle = this.getPageCache().get(OLD_PLANNINGCYCLE);
			String oldTimeRange = this.getPageCache().get(OLD_TIME_RANGE);
			if (StringUtils.isNotEmpty(oldPlanningcycle)) {
				// 计划周期还原为原先值
				this.getModel().beginInit();
				this.getModel().setValue("planningcycle", oldPlanningcycle);
				this.getModel().endInit();
				this.getView().updateView("planningcycle");
				setStartEndTime();
			} else if (StringUtils.isNotEmpty(oldTimeRange)) {
				// 计划开始时间还原为原先值
				this.getModel().beginInit();
				// The start date is restored from its short-date text form in the page cache.
				this.getModel().setValue("planstarttime", oldTimeRange);
				this.getModel().endInit();
				this.getView().updateView("planstarttime");
				setStartEndTime();
			}
		}
	}

	/**
	 * Routes the closing of the import and calendar dialogs. Afterwards, for every dialog closed,
	 * deviations are recoloured, rows relocked, the result panel hidden and the reference panel
	 * disabled.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if (IMPORTDEPTPLAN.equals(actionId) && null != e.getReturnData()) {
			//关闭引入部门计划任务弹窗
			deptTaskCloseBack(e);
		} else if (CALENDARVIEW.equals(actionId)) {
			//关闭任务排期弹窗
			this.updateTaskAfterCalendarCallBack();
		} else if (IMPORTPROJECTPLAN.equals(actionId) && null != e.getReturnData()){
			//关闭引入项目任务弹窗
			projectTaskCloseBack(e);
		}
		this.updateTimeDeviationColor("1");
		this.setLockDeptTask();
		this.getView().setVisible(Boolean.FALSE, "advconap1");
		this.getView().setEnable(Boolean.FALSE, "advconap2");
	}

	/**
	 * Only a temporary-saved bill is refreshed. Own rows (those without a relation task) are
	 * matched to task records with the same id, and their fields are copied back from those
	 * records.
	 */
	protected void updateTaskAfterCalendarCallBack() {
		String billStatus = (String) this.getModel().getValue("billstatus");
		//单据不为暂存时，不进行操作
		if (!StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue())) {
			return;
		}
		Set<Object> updateTaskIdSet = new HashSet<>();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject entry : entryEntity) {
			if (entry.getDynamicObject("relationtask") == null) {
				updateTaskIdSet.add(entry.getPkValue());
			}
		}
		// One load covers all own rows; rows with no matching task record are left unchanged.
		DynamicObject[] tasks = BusinessDataServiceHelper.load(updateTaskIdSet.toArray(), MetaDataUtil.getDT(this.getAppId(), "task"));
		Map<Object, DynamicObject> taskMap = new HashMap<>(tasks.length);
		for (DynamicObject task : tasks) {
			taskMap.put(task.getPkValue(), task);
		}

		for (DynamicObject entry : entryEntity) {
			if (taskMap.get(entry.getPkValue()) != null) {
				updateEntryByTask(entry, taskMap.get(entry.getPkValue()));
			}
		}
		this.getModel().updateEntryCache(entryEntity);
		this.getView().updateView("entryentity");
	}

	/**
	 * Copies name, type, dates, deviation, duration, responsible person and department,
	 * co-operators and comment from a task record onto an entry row. Values are set directly on
	 * the row object, so no change handler runs.
	 */
	protected void updateEntryByTask(DynamicObject entry, DynamicObject dynamicObject) {
		entry.set("taskname", dynamicObject.get("name"));
		entry.set("tasktypetx", dynamicObject.get("tasktype"));
		entry.set("taskstarttimetx", dynamicObject.get("planstarttime"));
		entry.set("taskendtimetx", dynamicObject.get("planendtime"));
		entry.set("taskmubiaotx", dynamicObject.get("aimfinishtime"));
		entry.set("tasktimepctx", dynamicObject.get("comptimedeviation"));
		entry.set("taskabstractdate", dynamicObject.get("absoluteduration"));
		entry.set("respersontx", dynamicObject.get("responsibleperson"));
		entry.set("resdepttx", dynamicObject.get("responsibledept"));

		MultiCooperationPersonUtils.importMultiCooPersonOrDepts(entry,"multicooperationperson",dynamicObject,"multicooperationperson");

		MultiCooperationPersonUtils.importMultiCooPersonOrDepts(entry,"multicooperationdept",dynamicObject,"multicooperationdept");

		entry.set("taskcomment", dynamicObject.get("comment"));
	}

	/**
	 * The dialog returns a list of maps whose "taskid" holds each chosen task id as text. With
	 * nothing chosen, an empty set is loaded and fillTaskEntry returns at once; the save is still
	 * invoked.
	 */
	protected void deptTaskCloseBack(ClosedCallBackEvent e) {
		List<HashMap<String, String>> list = (ArrayList) e.getReturnData();
		Set<Long> importTaskSet;
		if (list != null && !list.isEmpty()) {
			importTaskSet = new HashSet<>(list.size());
			for (HashMap<String, String> hashMap : list) {
				String taskId = hashMap.get("taskid");
				importTaskSet.add(Long.valueOf(taskId));
			}
		} else {
			importTaskSet = new HashSet(10);
		}
		DynamicObject[] importTasks = BusinessDataServiceHelper.load(importTaskSet.toArray(), MetaDataUtil.getDT(this.getAppId(), "task"));
		//将引入的任务填充到分录
		this.fillTaskEntry(importTasks);
		this.getView().invokeOperation("save");
	}
	/**
	 * The ids, as text, of every imported task in the entry.
	 */
	private List<String> getDisplayTasks() {
		List<String> taskIds = new ArrayList<>();
		DynamicObjectCollection datas = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject dynObject : datas) {
			if (dynObject != null && dynObject.get("relationtask") != null) {
				taskIds.add(((DynamicObject) dynObject.get("relationtask")).getString("id"));
			}
		}
		return taskIds;
	}
	/**
	 * 引入项目任务
	 * @param args 操作参数
	 * @param customMap 自定义参数
	 * @param starttime
	 * @param endtime
	 * @param taskIds 已引入的关联任务ID
	 */
	private void importProjectTask(BeforeDoOperationEventArgs args, HashMap<String, Object> customMap, Object starttime, Object endtime, List<String> taskIds) {
		//计划周期、起止时间判断是否为空
		if (!this.validateOfNull()) {
			args.setCancel(true);
			return;
		}
		// Past the null checks, the bill must be saved. The project-task dialog opens in view
		// status with the range and the ids already imported.
		long id = (long) this.getModel().getDataEntity().get("id");
		//根据id判断单据是否保存
		if (id == 0) {
			this.getView().showMessage(ResManager.loadKDStringExt("单据尚未保存，请先保存单据。", "PersonPlanBillPlugin_19", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		customMap.put(FORM_ID, MetaDataUtil.getEntityId(this.getAppId(), IMPORTPROJECTTASK));
		customMap.put(ACTION_ID, IMPORTPROJECTPLAN);
		DynamicObject dynObject = (DynamicObject) this.getModel().getValue("org");
		customMap.put("org", dynObject.get("id").toString());
		customMap.put("starttime", starttime);
		customMap.put("endtime", endtime);
		customMap.put("taskIds", taskIds);
		FormShowParameter paramproj = FormShowParameter.createFormShowParameter(customMap);
		paramproj.setStatus(OperationStatus.VIEW);
		paramproj.getOpenStyle().setShowType(ShowType.Modal);
		paramproj.setCloseCallBack(new CloseCallBack(this, IMPORTPROJECTPLAN));
		getView().showForm(paramproj);
	}

	/**
	 * Appends the chosen project tasks as new rows. Each pid names the new row of the nearest
	 * imported ancestor, or "0". Depth comes from walking up the pids, and isleaf from whether any
	 * new row names this one as parent. Example: importing A, B under A, and C under B gives
	 * levels 1, 2, 3, with A and B as non-leaves. The new rows are appended after the existing
	 * ones without reordering.
	 */
	private void projectTaskCloseBack(ClosedCallBackEvent e) {
		List<String> taskIdSet = (List<String>) e.getReturnData();
		if (taskIdSet==null || taskIdSet.isEmpty()) {
			return;
		}
		int size = taskIdSet.size();
		Object[] ids = new Object[size];
		for (int i=0; i<size; i++) {
			ids[i] = Long.parseLong(taskIdSet.get(i));
		}
		DynamicObject[] tasks = BusinessDataServiceHelper.load(ids, MetaDataUtil.getDT(this.getAppId(), "task"));
		DynamicObjectCollection existTaskEntries = this.getModel().getEntryEntity("entryentity");
		DynamicObjectCollection addTaskEntries = new DynamicObjectCollection();
		DynamicObjectType taskEntryDT = MetaDataUtil.getEntryDT(this.getAppId(), "personplan","entryentity");
		ORM orm = ORM.create();
		long[] newEntryIds = orm.genLongIds(taskEntryDT, tasks.length);
		int rowIndex = 0;
		//转换对照Map，key是任务pkId,value是新增分录pkId
		Map<String, String> pkMap = new HashMap<>(16);
		for (DynamicObject task : tasks) {
			DynamicObject newEntry = new DynamicObject(taskEntryDT);
			// Row ids are handled as text here; pkMap maps each task id text to its new row id
			// text.
			String pkId = String.valueOf(newEntryIds[rowIndex++]);
			pkMap.put(task.getPkValue().toString(), pkId);
			// 分录使用新生成的id
			newEntry.set("id", pkId);
			newEntry.set("taskprojecttx", task.getDynamicObject("project"));
			newEntry.set("taskname", task.get("name"));
			newEntry.set("tasknumber", task.get("number"));
			newEntry.set("tasktypetx", task.getDynamicObject("tasktype"));
			//同步成果节点值
			newEntry.set("achievementnode",task.get("achievementnode"));
			setTx(task.getDynamicObjectCollection("transactiontype"), newEntry, orm);
			newEntry.set("taskcontrolleveltx", task.getDynamicObject("controllevel"));
			newEntry.set("taskabstractdate", task.get("absoluteduration"));
			newEntry.set("taskstarttimetx", task.get("planstarttime"));
			newEntry.set("taskendtimetx", task.get("planendtime"));
			newEntry.set("taskmubiaotx", task.get("aimfinishtime"));
			newEntry.set("tasktimepctx", task.get("comptimedeviation"));
			newEntry.set("respersontx", task.getDynamicObject("responsibleperson"));
			newEntry.set("resdepttx", task.getDynamicObject("responsibledept"));
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry,"multicooperationperson",task,"multicooperationperson");
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry,"multicooperationdept",task,"multicooperationdept");
			newEntry.set("taskcomment", task.get("comment"));
			newEntry.set("tasksource", task.getDynamicObject("tasksource"));
			newEntry.set("belongplantype", task.getDynamicObject("belongplantype"));
			newEntry.set("relationtask", task);
			// 前置任务
			newEntry.set("pretask", task.get("pretask"));
			// 任务进度
			newEntry.set("percent", task.get("percent"));
			// 是否最新
			newEntry.set("islatest", "0");
			// 状态
			newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
			newEntry.set("completionstatus", task.get("completionstatus"));
			DynamicObject parent = task.getDynamicObject("parent");
			// Walks up past ancestors that were not chosen, comparing ids as text.
			while (parent != null && !taskIdSet.contains(parent.getPkValue().toString())) {
				parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(), MetaDataUtil.getDT(this.getAppId(), "task"));
				parent = parent.getDynamicObject("parent");
			}
			String pid = parent == null ? "0" : parent.getPkValue().toString();
			newEntry.set("pid", pid);
			addTaskEntries.add(newEntry);
			copyTaskFile(task, newEntry);
		}
		//最顶层节点pid为0，其余换成新增分录的id
		Map<String, String> parentIdMap = new HashMap<>(16);
		// parentIdMap maps each new row id to its parent row id, or "0" for the top. pkMap always
		// holds the ancestor, because a pid other than "0" is set only to a chosen task.
		for (DynamicObject obj: addTaskEntries) {
			String pid = obj.getString("pid");
			if ("0".equals(pid)) {
				parentIdMap.put(obj.getPkValue().toString(), pid);
				continue;
			}
			obj.set("pid", pkMap.get(pid));
			parentIdMap.put(obj.getPkValue().toString(), pkMap.get(pid));
		}
		//遍历所有分录，设置分录层级
		for (DynamicObject task : addTaskEntries){
			//获取分录层级
			String parentId = task.getString("pid");
			int level = 1;
			// Climbs until "0", adding one level per step; every step stays within the new rows.
			while (!"0".equals(parentId)) {
				parentId = parentIdMap.get(parentId);
				level++;
			}
			task.set("level", level);
			//当前节点为父任务节点则isleaf为否，否则为是
			if (parentIdMap.containsValue(task.getPkValue().toString())) {
				task.set("isleaf", false);
			} else {
				task.set("isleaf", true);
			}
		}
		existTaskEntries.addAll(addTaskEntries);
		//设置展开
		TreeEntryGrid entryTree = (TreeEntryGrid) this.getView().getControl("entryentity");
		entryTree.setCollapse(false);
		//更新缓存
		this.getModel().updateEntryCache(existTaskEntries);
		//更新分录数据
		this.getView().updateView("entryentity");
		//设置控制字段
		this.setLockDeptTask();
	}

	/**
	 * Adds one row per task through the model. Each row is filled field by field, so the change
	 * handlers run for every value. Each row's plan type is the personal plan, while its source
	 * takes the task's own plan type. Co-operators, co-operating departments and documents are
	 * copied when present.
	 */
	private void loadTaskEntry(DynamicObject[] datas) {
		if (datas == null) {
			return;
		}
		int length = datas.length;
		DynamicObject personPlanType = this.getPersonPlanType();
		if (length > 0) {
			int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", length);
			for (int i = 0; i < length; i++) {
				this.getModel().setValue("relationtask", datas[i].get("id"), rows[i]);
				this.getModel().setValue("taskname", datas[i].get("name"), rows[i]);
				DynamicObject belongtype = datas[i].getDynamicObject("belongplantype");
				if (belongtype != null) {
					this.getModel().setValue("tasksource", belongtype.getPkValue(), rows[i]);
				}
				this.getModel().setValue("belongplantype", personPlanType.getPkValue(), rows[i]);
				if (datas[i].getDynamicObject("project") != null) {
					this.getModel().setValue("taskprojecttx", datas[i].getDynamicObject("project").getPkValue(), rows[i]);
				}
				if (datas[i].getDynamicObject("tasktype") != null) {
					this.getModel().setValue("tasktypetx", datas[i].getDynamicObject("tasktype").getPkValue(), rows[i]);
				}
				if (datas[i].getDynamicObject("controllevel") != null) {
					this.getModel().setValue("taskcontrolleveltx", datas[i].getDynamicObject("controllevel").getPkValue(), rows[i]);
				}
				this.getModel().setValue("taskstarttimetx", datas[i].get("planstarttime"), rows[i]);
				this.getModel().setValue("taskendtimetx", datas[i].get("planendtime"), rows[i]);
				this.getModel().setValue("taskmubiaotx", datas[i].get("aimfinishtime"), rows[i]);
				this.getModel().setValue("tasktimepctx", datas[i].get("comptimedeviation"), rows[i]);
				this.getModel().setValue("taskabstractdate", datas[i].get("absoluteduration"), rows[i]);
				this.getModel().setValue("respersontx", datas[i].get("responsibleperson"), rows[i]);
				this.getModel().setValue("resdepttx", datas[i].get("responsibledept"), rows[i]);
				DynamicObject currentTask = this.getModel().getEntryRowEntity("entryentity", rows[i]);
				DynamicObjectCollection coopuser = (DynamicObjectCollection) datas[i].get("multicooperationperson");
				DynamicObjectCollection coopdept = (DynamicObjectCollection) datas[i].get("multicooperationdept");
				if (coopuser != null) {
					MultiCooperationPersonUtils.importMultiCooPersonOrDepts(currentTask,"multicooperationperson",datas[i],"multicooperationperson");
				}

				if (coopdept != null) {
					MultiCooperationPersonUtils.importMultiCooPersonOrDepts(currentTask,"multicooperationdept",datas[i],"multicooperationdept");
				}

				copyTaskFile(datas[i], currentTask);
			}
		}
	}

	/**
	 * 填充需求分录，任务名称、组织、负责人、责任部门、计划时间
	 *
	 * @param importTasks
	 */
	private void fillTaskEntry(DynamicObject[] importTasks) {
		// Imports dept-plan tasks next to the existing rows. taskIdSet also holds the relation
		// tasks of rows already present, so a new task can hang under a previously imported
		// ancestor. After appending, every row's pid is recomputed. A row with a relation task
		// whose nearest listed ancestor is present takes that row's entry id. Otherwise a pid
		// found in refMap is mapped to its new entry id, a pid naming another row is kept, and
		// any other non-zero pid becomes 0.
		IDataModel model = this.getModel();
		// An empty import changes nothing.
		if (importTasks == null || importTasks.length == 0) {
			return;
		}
		// The ids of tasks already imported are added to taskIdSet, so a new task can hang under
		// an earlier imported ancestor.
		Set<Object> taskIdSet = Arrays.stream(importTasks).map(o -> o.getPkValue()).collect(Collectors.toSet());
		DynamicObjectCollection taskEntries = model.getEntryEntity("entryentity");
		for (DynamicObject taskEntry : taskEntries) {
			Object relationTaskId = taskEntry.get("relationtask_id");
			taskIdSet.add(relationTaskId);
		}
		DynamicObjectType taskEntryDT = taskEntries.getDynamicObjectType();
		ORM orm = ORM.create();
		// One new id per imported task; refMap keeps task id -> new row id.
		long[] ids = orm.genLongIds(MetaDataUtil.getEntityId(this.getAppId(), "task"), importTasks.length);
		int idIndex = 0;
		Map<Object, Object> refMap = new HashMap<>(importTasks.length);
		//关联任务id与分录id的对照
		Map<Long, Long> relationTaskIdMap = new HashMap<>(16);
		for (DynamicObject task : importTasks) {
			DynamicObject newEntry = new DynamicObject(taskEntryDT);
			Object pk = ids[idIndex++];
			refMap.put(task.getPkValue(), pk);
			// 分录使用新生成的id
			newEntry.set("id", pk);
			newEntry.set("taskprojecttx", task.getDynamicObject("project"));
			newEntry.set("taskname", task.get("name"));
			newEntry.set("tasknumber", task.get("number"));
			newEntry.set("tasktypetx", task.getDynamicObject("tasktype"));
			newEntry.set("achievementnode", task.get("achievementnode"));
			setTx(task.getDynamicObjectCollection("transactiontype"), newEntry, orm);
			newEntry.set("taskcontrolleveltx", task.getDynamicObject("controllevel"));
			newEntry.set("taskabstractdate", task.get("absoluteduration"));
			newEntry.set("taskstarttimetx", task.get("planstarttime"));
			newEntry.set("taskendtimetx", task.get("planendtime"));
			newEntry.set("taskmubiaotx", task.get("aimfinishtime"));
			newEntry.set("tasktimepctx", task.get("comptimedeviation"));
			newEntry.set("respersontx", task.getDynamicObject("responsibleperson"));
			newEntry.set("resdepttx", task.getDynamicObject("responsibledept"));
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry,"multicooperationperson",task,"multicooperationperson");
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry,"multicooperationdept",task,"multicooperationdept");
			newEntry.set("taskcomment", task.get("comment"));
			newEntry.set("tasksource", task.getDynamicObject("tasksource"));
			newEntry.set("belongplantype", task.getDynamicObject("belongplantype"));
			newEntry.set("relationtask", task);
			// 前置任务
			newEntry.set("pretask", task.get("pretask"));
			// 任务进度
			newEntry.set("percent", task.get("percent"));
			// 是否最新
			newEntry.set("islatest", "0");
			// 状态
			newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
			newEntry.set("completionstatus", task.get("completionstatus"));
			DynamicObject parent = task.getDynamicObject("parent");
			while (parent != null && !taskIdSet.contains(parent.getPkValue())) {
				parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(), MetaDataUtil.getDT(this.getAppId(), "task"));
				parent = parent.getDynamicObject("parent");
			}
			long pid = parent == null ? 0 : (long) parent.getPkValue();
			newEntry.set("pid", pid);
			taskEntries.add(newEntry);
			copyTaskFile(task, newEntry);
		}
		// Maps each row's relation task id to its row id, covering both old and new rows.
		for (DynamicObject taskEntry : taskEntries) {
			Long relationTaskId = taskEntry.getLong("relationtask_id");
			Long pkValue = (Long) taskEntry.getPkValue();
			relationTaskIdMap.put(relationTaskId, pkValue);
		}
		for (DynamicObject task : taskEntries) {
			DynamicObject relationTask = task.getDynamicObject("relationtask");
			if (relationTask != null) {
				DynamicObject parent = relationTask.getDynamicObject("parent");
				while (parent != null && !taskIdSet.contains(parent.getPkValue())) {
					parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(), MetaDataUtil.getDT(this.getAppId(), "task"));
					parent = parent.getDynamicObject("parent");
				}
				// The nearest ancestor present in taskIdSet is found again from the imported task
				// itself; if a row holds it, that row becomes the parent.
				long parentId = parent == null ? 0 : parent.getLong("id");
				if (parentId != 0 && relationTaskIdMap.containsKey(parentId)) {
					task.set("pid", relationTaskIdMap.get(parentId));
					continue;
				}
			}
			Long pid = task.getLong("pid");
			if (pid == 0) {
				continue;
			}
			if (refMap.containsKey(pid)) {
				task.set("pid", refMap.get(pid));
			} else if (taskEntries.stream().noneMatch(row -> pid.equals(row.getLong("id")))) {
				// A pid that is neither 0, a newly imported task nor another row makes the row top level.
				task.set("pid", 0);
			}
		}
		//树状结构展示重构
		DynamicObjectCollection newEntries = reSetTreeEntryStruct(taskEntries);
		// The rows are replaced by the rebuilt tree order only when the rebuild returns rows; the
		// grid is refreshed in either case.
		if (!newEntries.isEmpty()) {
			getModel().deleteEntryData("entryentity");
			model.updateEntryCache(newEntries);
		}
		this.getView().updateView("entryentity");
	}

	/**
	 * 删除任务清单分录
	 * 1.月、周计划不允许删除自动引入的任务
	 * 2.非明细任务的子任务已汇报时不允许删除
	 * 3.确认后删除选中行
	 */
	private void deleteTaskEntry(BeforeDoOperationEventArgs args) {
		//取消默认删除事件
		args.setCancel(true);
		//取得选择的行
		TreeEntryGrid grid = (TreeEntryGrid) this.getControl("entryentity");
		// Always cancels the default deletion and asks for confirmation itself. Month and week
		// plans refuse to delete imported rows. For a selected non-leaf row with rows below it,
		// task reports are looked up for those rows, and a report blocks the confirm with a tip
		// per row. With no reports, the confirm warns that child rows go too.
		int[] selRows = grid.getSelectRows();
		if (null != selRows && selRows.length > 0) {
			Object planningcycle = this.getModel().getValue("planningcycle");
			if (null != planningcycle && (planningcycle.toString().equalsIgnoreCase(PlanningCycleEnum.MONTH.getValue())
					|| planningcycle.toString().equalsIgnoreCase(PlanningCycleEnum.WEEK.getValue()))) {
				// Any imported row among the selection stops the whole deletion after one message.
				for (int i = 0; i < selRows.length; i++) {
					int rowIndex = selRows[i];
					Object relationTask = this.getModel().getValue("relationtask", rowIndex);
					// 如果relationtask不为空 不能删除数据
					if (relationTask != null) {
						this.getView().showMessage(ResManager.loadKDStringExt("编制月度或周计划时，不允许删除自动引入的项目任务。", "PersonPlanBillPlugin_30", "pmgt-pmpt-formplugin", new Object[0]));
						return;
					}
				}
			}
			boolean hasReport = false;
			boolean hasSub = false;
			for (int i = 0; i < selRows.length; i++) {
				//非明细任务需检查子任务是否已汇报
				boolean isLeaf = (boolean) this.getModel().getValue("isleaf", selRows[i]);
				if (!isLeaf) {
					List<Long> tasks = this.getAllSubTask(selRows[i]);
					if (tasks.size() > 0) {
						hasSub = true;
						//取得任务汇报
						QFilter idFilter = new QFilter("task", "in", tasks);
						// The ids from getAllSubTask mix imported task ids and own row ids; both
						// are looked up as task ids in the report entity.
						DynamicObject[] datas = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "taskreport"), "id", new QFilter[] { idFilter });
						if (datas != null && datas.length > 0) {
							hasReport = true;
							//提示信息:第%s行非明细任务存在已经汇报的下级任务不允许删除
							getView().showTipNotification(String.format(ResManager.loadKDString(
									"任务清单分录第%s行，存在已经汇报的任务，不能删除该任务。",
									"PersonPlanBillPlugin_38", "pmgt-pmpt-formplugin",
									new Object[0]), selRows[i] + 1));
						}
					}
				}
			}
			// With no non-leaf selection, the plain confirm is shown. When a report was found, no
			// confirm is shown at all.
			if (!hasSub) {
				this.getView().showConfirm(ResManager.loadKDString("确认删除？", "PersonPlanBillPlugin_25", "pmgt-pmpt-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_TASK_CONFIRM));
			}
			if (hasSub && !hasReport) {
				this.getView().showConfirm(ResManager.loadKDString("删除该任务的同时将删除子任务，是否继续？", "PersonPlanBillPlugin_51", "pmgt-pmpt-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_TASK_CONFIRM));

			}
		} else {
			this.getView().showMessage(ResManager.loadKDStringExt("请选择要删除的行。", "PersonPlanBillPlugin_50", "pmgt-pmpt-formplugin", new Object[0]));
		}
	}

	/**
	 * 取得当前节点下所有子节点
	 * @param row
	 * @return
	 */
	private List<Long> getAllSubTask(int row) {
		// Collects the rows below row: the later rows up to the first one that is not deeper. An
		// imported row contributes its relation task id and an own row its entry id. Both are used
		// as task ids when looking for reports.
		List<Long> result = new ArrayList<>();
		//取得分录
		DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
		if (entries == null) {
			return result;
		}
		// Stops at the first later row whose parent is neither row nor a row below it.
		Set<Long> subIds = new HashSet<>();
		subIds.add(entries.get(row).getLong("id"));
		// Example: rows A(id 1, pid 0), B(2, pid 1), C(3, pid 2), D(4, pid 0) with row 0 selected
		// collect B and C, and stop at D.
		for (int i = row + 1; i < entries.getRowCount(); i++) {
			long pid = entries.get(i).getLong("pid");
			if (!subIds.contains(pid)) {
				break;
			}
			subIds.add(entries.get(i).getLong("id"));
			DynamicObject obj = entries.get(i).getDynamicObject("relationtask");
			if (obj != null) {
				result.add(Long.parseLong(obj.getPkValue().toString()));
			} else if (entries.get(i).getPkValue() != null) {
				result.add(Long.parseLong(entries.get(i).getPkValue().toString()));
			}
		}
		return result;
	}

	/**
	 * Builds rows after the operation has run: a new top-level row for "newentry", a child row
	 * under the selection for "insertlowerentry". Row locks are reapplied after each, since rows
	 * have shifted.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		FormOperate operate = (FormOperate) evt.getSource();
		String key = operate.getOperateKey();
		switch (key) {
		case NEWENTRY:
			//新增任务清单分录，目前只设置到了一级
			this.settingTreeStructureAfterNew();
			//锁定非个人计划来源的分录行
			this.setLockDeptTask();
			break;
		case NEWLOWERENTRY:
			this.settingTreeStructureAfterLowerNew();
			this.setLockDeptTask();
			break;
		default:
			break;
		}
	}

	/**
	 * Creates a top-level row with defaults: routine-work task type, personal plan type as both
	 * plan type and source, and 0 percent. It is a level-1 leaf, and the creator is its
	 * responsible person. Setting the responsible person raises its change handler, which also
	 * fills the department.
	 */
	protected void settingTreeStructureAfterNew() {
		IDataModel model = this.getModel();
		int rowIndex = model.createNewEntryRow("entryentity");
		DynamicObject majorType = this.getPersonPlanType();
		DynamicObject taskType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "tasktype"),
				"number, name, status, creator, modifier, enable, createtime, modifytime, masterid, checkboxisprojecttask, mulilangtextdescription, checkboxissys"
				, new QFilter[]{new QFilter("number", "=", TaskTypeEnum.ROUTINEWORK.getValue())});
		model.setValue("tasktypetx", taskType, rowIndex);
		model.setValue("belongplantype", majorType, rowIndex);
		model.setValue("tasksource", majorType, rowIndex);
		model.setValue("percent", 0, rowIndex);
		//新增任务都是一级任务
		model.setValue("level", 1, rowIndex);
		//默认为明细任务
		model.setValue("isleaf", DefaultEnum.YES.getValue(), rowIndex);
		DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
		//主责人
		model.setValue("respersontx", creator, rowIndex);
	}

	/**
	 * Inserts a child under the first selected row, marks that parent as a non-leaf, and gives the
	 * child the parent's level + 1, e.g. 2 gives 3. Defaults match a new top-level row. isleaf is
	 * finally YES for the child; the earlier NO write is overwritten.
	 */
	protected void settingTreeStructureAfterLowerNew() {
		IDataModel model = this.getModel();
		TreeEntryGrid grid = this.getControl("entryentity");
		int[] selRows = grid.getSelectRows();
		int rowIndex = 0;
		if (selRows.length < 1) {
			return;
		} else {
			rowIndex = model.insertEntryRow("entryentity", selRows[0]);
		}
		// The tree is expanded so the inserted child is visible.
		grid.setCollapse(false);
		DynamicObject majorType = this.getPersonPlanType();
		DynamicObject taskType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "tasktype"),
				"number, name, status, creator, modifier, enable, createtime, modifytime, masterid, checkboxisprojecttask, mulilangtextdescription, checkboxissys"
				, new QFilter[]{new QFilter("number", "=", TaskTypeEnum.ROUTINEWORK.getValue())});
		model.setValue("tasktypetx", taskType, rowIndex);
		model.setValue("belongplantype", majorType, rowIndex);
		model.setValue("tasksource", majorType, rowIndex);
		model.setValue("percent", 0, rowIndex);
		model.setValue("isleaf", DefaultEnum.NO.getValue(), selRows[0]);
		model.setValue("isleaf", DefaultEnum.NO.getValue(), rowIndex);
		int parentLevel = (int) model.getValue(LEVEL, selRows[0]);
		model.setValue(LEVEL, parentLevel + 1, rowIndex);
		model.setValue("isleaf", DefaultEnum.YES.getValue(), rowIndex);
		DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
		//主责人
		model.setValue("respersontx", creator, rowIndex);
	}

	/**
	 * 根据父与子行任务信息，重新设置isLeaf
	 */
	protected void rebuildTreeStructure() {
		//取得分录
		DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
		// Recomputes isleaf after deletion: a row is a non-leaf exactly when some remaining row
		// names it as pid. Leaves also get isGroupNode false.
		if(entries.isEmpty()) {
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
				entry.set("isGroupNode", false);
			}
		}
	}

	/**
	 * Walks up from rowIndex, including the row itself, to the first row with pid "0". Rows [A(0),
	 * B(A), C(B)] with rowIndex 2 give 0, the top-level A, not the direct parent B. It returns 0
	 * when no such row exists.
	 */
	private int findParentRow(int rowIndex){
		for (int i = rowIndex; i >= 0; i--) {
			if ("0".equals(this.getModel().getValue("pid", i).toString())){
				return i;
			}
		}
		return 0;
	}

	/**
	 * 修改子任务 父任务时间也更新
	 * @param changeField
	 * @param rowIndex
	 */
	protected void settingParentPlanTime(String changeField, int rowIndex) {
		// Pushes a child's change to its parent row, found by matching the pid with the row
		// primary keys. A start change sets the parent's start to the earliest sibling start; an
		// end change sets its end to the latest sibling end. A target change sets its target to
		// the latest sibling target. Each write goes through setValue, so the parent's own
		// handlers run and can push further up.
		DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
		if ("taskstarttimetx".equalsIgnoreCase(changeField)) {
			// 计划开始时间
			Object planStartTime = this.getModel().getValue("taskstarttimetx");
			DynamicObject row = this.getModel().getEntryRowEntity("entryentity", rowIndex);
			long pid = row.getLong("pid");
			if (pid == 0) {
				//如果没有父节点 直接返回
				return;
			}
			if (planStartTime == null) {
				return;
			}
			int rowSeq = 0;
			for (DynamicObject entry : entries) {
				if (pid == Long.parseLong(entry.getPkValue().toString())) {
					Date firstPlanStartTime = getBeginTimeBySameLevelTask(entries, row);
					// The parent's start handler keeps its duration and moves its end: the end is put
					// back, and the parent's end handler then makes its duration again.
					Date parentEndTime = entry.getDate("taskendtimetx");
					this.getModel().setValue("taskstarttimetx", firstPlanStartTime, rowSeq);
					this.getModel().setValue("taskendtimetx", parentEndTime, rowSeq);
					return;
				}
				rowSeq++;
			}
		} else if ("taskendtimetx".equalsIgnoreCase(changeField)) {
			//计划完成时间
			Object planEndTime = this.getModel().getValue("taskendtimetx");
			DynamicObject row = this.getModel().getEntryRowEntity("entryentity", rowIndex);
			long pid = row.getLong("pid");
			if (pid == 0) {
				//如果没有父节点 直接返回
				return;
			}
			if (planEndTime == null) {
				return;
			}
			int rowSeq = 0;
			for (DynamicObject entry : entries) {
				if (pid == Long.parseLong(entry.getPkValue().toString())) {
					Date lastPlanEndTime = getEndTimeBySameLevelTask(entries, row);
					this.getModel().setValue("taskendtimetx", lastPlanEndTime, rowSeq);
					return;
				}
				rowSeq++;
			}
		} else if ("taskmubiaotx".equalsIgnoreCase(changeField)) {
			//目标完成时间
			Object planAimTime = this.getModel().getValue("taskmubiaotx");
			DynamicObject row = this.getModel().getEntryRowEntity("entryentity", rowIndex);
			long pid = row.getLong("pid");
			if (pid == 0) {
				//如果没有父节点 直接返回
				return;
			}
			if (planAimTime == null) {
				return;
			}
			int rowSeq = 0;
			for (DynamicObject entry : entries) {
				if (pid == Long.parseLong(entry.getPkValue().toString())) {
					Date parentPlanAimTime = getAimFinishTimeBySameLevelTask(entries, row);
					this.getModel().setValue("taskmubiaotx", parentPlanAimTime, rowSeq);
					return;
				}
				rowSeq++;
			}
		}
	}

	/**
	 * 取同级任务中最早的计划开始时间
	 */
	protected Date getBeginTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
		// Starts from the current row's start and keeps the earliest start among rows with the
		// same pid. The current row also matches and is ignored since it equals the start value.
		// Rows without a start are skipped. Example: sibling starts on the 3rd, 1st and 5th give
		// the 1st.
		Date firstStartTime = currentTask.getDate("taskstarttimetx");
		long pid = currentTask.getLong("pid");
		for (int i = 0; i < entries.size(); i++) {
			long entryPid = entries.get(i).getLong("pid");
			if (entryPid == pid) {
				Date planStartTime = entries.get(i).getDate("taskstarttimetx");
				if (planStartTime != null && planStartTime.compareTo(firstStartTime) < 0) {
					firstStartTime = planStartTime;
				}
			}
		}
		return firstStartTime;
	}

	/**
	 * 取同级任务中最晚的目标完成时间
	 */
	protected Date getAimFinishTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
		// Same scan as for starts, keeping the latest target finish time among rows with the same
		// pid.
		Date lastAimFinishTime = currentTask.getDate("taskmubiaotx");
		long pid = currentTask.getLong("pid");
		for (int i = 0; i < entries.size(); i++) {
			long entryPid = entries.get(i).getLong("pid");
			if (entryPid == pid) {
				Date aimFinishTime = entries.get(i).getDate("taskmubiaotx");
				if (aimFinishTime != null && aimFinishTime.compareTo(lastAimFinishTime) > 0) {
					lastAimFinishTime = aimFinishTime;
				}
			}
		}
		return lastAimFinishTime;
	}

	/**
	 * 取同级任务中最晚的计划完成时间
	 */
	protected Date getEndTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
		// Same scan, keeping the latest plan end among rows with the same pid; the parent's end is
		// set to this value.
		Date lastEndTime = currentTask.getDate("taskendtimetx");
		long pid = currentTask.getLong("pid");
		for (int i = 0; i < entries.size(); i++) {
			long entryPid = entries.get(i).getLong("pid");
			if (entryPid == pid) {
				Date planEndTime = entries.get(i).getDate("taskendtimetx");
				if (planEndTime != null && planEndTime.compareTo(lastEndTime) > 0) {
					lastEndTime = planEndTime;
				}
			}
		}
		return lastEndTime;
	}

	//点击查看任务详情按钮弹出任务详情页
	protected void doViewTaskDetail(int[] selRows) {
		// Needs exactly one selected row. The detail form opens in a new main tab in view status,
		// and only for a row whose id exists in the "reporttaskview" entity; otherwise a tip says
		// the task is not saved.
		if (selRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的任务行。", "PersonPlanBillPlugin_52", "pmgt-pmpt-formplugin", new Object[0]));
			return;
		}
		if (selRows.length > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("不支持批量选择，请选择一行数据。", "PersonPlanBillPlugin_32", "pmgt-pmpt-formplugin", new Object[0]));
			return;
		}
		int rowIndex = selRows[0];
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		DynamicObject task = entryEntity.get(rowIndex);
		Map<String, Object> paramMap = new HashMap<>(16);
		//任务存在时打开任务详情
		if (task != null) {
			boolean exists = QueryServiceHelper.exists(MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"), task.getPkValue());
			//是否已保存
			if (!exists) {
				this.getView().showTipNotification(ResManager.loadKDString("任务尚未保存。", "PersonPlanBillPlugin_53", "pmgt-pmpt-formplugin", new Object[0]));
				return;
			}
			paramMap.put(FORM_ID, MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"));
			paramMap.put("pkId", task.getPkValue().toString());
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.setAppId(this.getAppId());
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(showParameter);
		}
	}

	/**
	 * Opens the stored task in the form matching its plan type, found two hops up through
	 * relationtask, one hop up, or on the task itself. Department plans open "depttask" and
	 * personal plans "persontask". Main, major and department-breakdown plans open "task", and any
	 * other type sets no form id. Only an own task with a "canedit" parameter opens editable, with
	 * an "update" close callback. Without a plan type nothing opens.
	 */
	protected void openUpdateParameter(DynamicObject task) {
		task = BusinessDataServiceHelper.loadSingle(task.getPkValue(), MetaDataUtil.getDT(this.getAppId(), "task"));
		String id = task.getPkValue().toString();

		Map<String, Object> map = new HashMap<>(16);
		// 关联任务
		DynamicObject relationTask = task.getDynamicObject("relationtask");
		//用来判断计划类型
		DynamicObject planType = null;
		//关联任务可能还关联了上级任务
		if (relationTask!=null && relationTask.getDynamicObject("relationtask") != null){
			DynamicObject higherRelationTask = relationTask.getDynamicObject("relationtask");
			DynamicObject actualHigherRelationTask = BusinessDataServiceHelper.loadSingle(higherRelationTask.getPkValue(), MetaDataUtil.getEntityId(this.getAppId(), "task"));
			planType = actualHigherRelationTask.getDynamicObject("belongplantype");
		}else if (relationTask!=null){
			DynamicObject actualRelationTask = BusinessDataServiceHelper.loadSingle(relationTask.getPkValue(), MetaDataUtil.getEntityId(this.getAppId(), "task"));
			planType = actualRelationTask.getDynamicObject("belongplantype");
		}else {
			planType = task.getDynamicObject("belongplantype");
		}
		if (planType == null) {
			return;
		}
		DynamicObject planTypeObject = BusinessDataServiceHelper.loadSingle(planType.getPkValue(),
				MetaDataUtil.getEntityId(this.getAppId(), "majortype"));
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		Object orgid = params.get("orgid");
		if (StringUtils.equalsIgnoreCase(planTypeObject.getString("plantype"), PlanTypeEnum.DEPTPLAN.getValue())) {
			// 部门任务弹窗
			map.put("deptId", orgid);
			map.put(FORM_ID, MetaDataUtil.getEntityId(this.getAppId(), "depttask"));
		} else if (!StringUtils.equalsIgnoreCase(planTypeObject.getString("plantype"), PlanTypeEnum.MAINPLAN.getValue())
				&& !StringUtils.equalsIgnoreCase(planTypeObject.getString("plantype"), PlanTypeEnum.MAJORPLAN.getValue()) &&
				!StringUtils.equalsIgnoreCase(planTypeObject.getString("plantype"), PlanTypeEnum.DEPTFENJIEPLAN.getValue())) {
			if (StringUtils.equalsIgnoreCase(planTypeObject.getString("plantype"), PlanTypeEnum.PRIVATEPLAN.getValue())) {
				// 个人计划
				map.put(FORM_ID, MetaDataUtil.getEntityId(this.getAppId(), "persontask"));
			}
		} else {
			// 主计划
			map.put(FORM_ID, MetaDataUtil.getEntityId(this.getAppId(), "task"));
		}
		// orgid, starttime and endtime come from this view's own custom parameters, not from the
		// model.
		map.put(ACTION_ID, "showtask");
		map.put("orgId", orgid);
		if (params.get("starttime") != null) {
			map.put("starttime", params.get("starttime"));
		}
		if (params.get("endtime") != null) {
			map.put("endtime", params.get("endtime"));
		}

		FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
		parameter.setAppId(this.getAppId());
		if (relationTask == null && params.get("canedit") != null) {
			// 自己创建的任务 可编辑
			parameter.setStatus(OperationStatus.EDIT);
			parameter.setCloseCallBack(new CloseCallBack(this, "update"));
		} else {
			parameter.setStatus(OperationStatus.VIEW);
		}
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		((BillShowParameter) parameter).setPkId(id);
		this.getView().showForm(parameter);
	}

	/**
	 * Copies the result documents and reference documents of a task into new sub-entry rows of the
	 * given row, with new ids and the row as parent. Attachment rows are recreated with new ids
	 * but point at the same attachment records through fbasedataid. An empty source list leaves
	 * the row's list unchanged.
	 */
	protected void copyTaskFile(DynamicObject relationTask, DynamicObject currentTask) {
		DynamicObjectType resultDocEntryDT = MetaDataUtil.getSubEntryDT(this.getAppId(), "personplan","entryentity", "taskresultdocentry");
		DynamicObjectType referDocEntryDT = MetaDataUtil.getSubEntryDT(this.getAppId(), "personplan","entryentity", "taskreferdocentry");
		ORM orm = ORM.create();
		//copy结果报告
		DynamicObjectCollection taskResultDocEntries = relationTask.getDynamicObjectCollection("taskresultdocentry");
		if (!taskResultDocEntries.isEmpty()) {
			DynamicObjectCollection resultDocEntries = new DynamicObjectCollection();
			long[] resultDocEntryPks = orm.genLongIds(resultDocEntryDT, taskResultDocEntries.size());
			int resultDocEntryindex = 0;
			for (DynamicObject resultDocEntry : taskResultDocEntries) {
				Object resultDocEntryPk = resultDocEntryPks[resultDocEntryindex++];
				DynamicObject newResultDoc = new DynamicObject(resultDocEntryDT);
				//设置子分录pkid
				newResultDoc.set("id", resultDocEntryPk);
				newResultDoc.setParent(currentTask);
				newResultDoc.set("resultname", resultDocEntry.get("resultname"));
				newResultDoc.set("force", resultDocEntry.get("force"));
				newResultDoc.set("attachtype", resultDocEntry.get("attachtype"));
				newResultDoc.set("templatefile", resultDocEntry.get("templatefile"));
				newResultDoc.set("frequency", resultDocEntry.get("frequency"));
				newResultDoc.set("resultdescription", resultDocEntry.get("resultdescription"));
				resultDocEntries.add(newResultDoc);
			}
			currentTask.set("taskresultdocentry", resultDocEntries);
		}
		//copy参考文献,参考文献含附件,需要对附件逐个处理
		DynamicObjectCollection taskReferDocEntries = relationTask.getDynamicObjectCollection("taskreferdocentry");
		if (!taskReferDocEntries.isEmpty()) {
			DynamicObjectCollection referDocEntries = new DynamicObjectCollection();
			long[] referDocEntryPks = orm.genLongIds(referDocEntryDT, taskReferDocEntries.size());
			int taskReferDocIndex = 0;
			for (DynamicObject referDocEntry : taskReferDocEntries) {
				Object referDocEntryPk = referDocEntryPks[taskReferDocIndex++];
				DynamicObject newReferDoc = new DynamicObject(referDocEntryDT);
				//设置子分录pkid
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
	 * 选中任务分录行，控制查看详情按钮与成果、参考文档分录的可用性
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// On a task-list row click, the detail button is hidden when the row is neither stored as
		// a task nor imported. Then the document panels are set for that row.
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		String entryKey = entryGrid.getEntryKey();
		if (StringUtils.equals("entryentity", entryKey)) {
			int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
			DynamicObject currentTask = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
			if (currentTask==null) {
				return;
			}
			QFilter[] qFilter = {new QFilter("id","=",currentTask.getPkValue())};
			// An empty field list is enough; only the number of stored tasks with this id matters.
			DynamicObject[] currentTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "", qFilter);
			if (currentTasks.length == 0 && currentTask.getDynamicObject("relationtask") == null) {
				getView().setVisible(false, "viewtaskdetail");
			} else {
				getView().setVisible(true, "viewtaskdetail");
			}
			setTransactionEntryEnable(entryCurrentRowIndex);
		}
	}

	/**
	 * 判断是否为关联任务，是则设置事务明细只读
	 * @param rowIndex
	 */
	protected void setTransactionEntryEnable(int rowIndex) {
		// The result panel is shown only when the row has a RESULT transaction type. On imported
		// rows the result panel and both document entries are read-only and the reference panel is
		// disabled. On own rows they are editable. An empty task list hides the result panel and
		// disables the reference panel.
		int count = this.getModel().getEntryRowCount("entryentity");
		if (count == 0) {
			this.getView().setVisible(Boolean.FALSE, "advconap1");
			this.getView().setEnable(Boolean.FALSE, "advconap2");
			return;
		}

		boolean showResultDoc = false;
		Object trans = this.getModel().getValue("transactiontype", rowIndex);
		if (null != trans) {
			DynamicObjectCollection transactionType = (DynamicObjectCollection) trans;
			for (DynamicObject tx : transactionType) {
				Long baseDataId = tx.getLong("fbasedataid_id");
				DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(this.getAppId(), "transactiontype"));
				if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
					showResultDoc = true;
				}
			}
		}

		// Reads the row directly from the entry, so rowIndex must be a valid row; afterBindData
		// passes 0 only after the empty-list check has passed.
		DynamicObject taskEntry = this.getModel().getEntryEntity("entryentity").get(rowIndex);
		if (taskEntry.getDynamicObject("relationtask") != null) {
			if (showResultDoc) {
				getView().setEnable(Boolean.FALSE, "advconap1");
				getView().setVisible(Boolean.TRUE, "advconap1");
				getView().setEnable(Boolean.FALSE, "taskresultdocentry");
			} else {
				getView().setEnable(Boolean.FALSE, "advconap1");
				getView().setVisible(Boolean.FALSE, "advconap1");
			}
			getView().setEnable(Boolean.FALSE, "advconap2");
			getView().setEnable(Boolean.FALSE, "taskreferdocentry");
		} else {
			if (showResultDoc) {
				getView().setEnable(Boolean.TRUE, "advconap1");
				getView().setEnable(Boolean.TRUE, "taskresultdocentry");
				getView().setVisible(Boolean.TRUE, "advconap1");
			} else {
				getView().setEnable(Boolean.FALSE, "advconap1");
				getView().setVisible(Boolean.FALSE, "advconap1");
			}
			getView().setEnable(Boolean.TRUE, "taskreferdocentry");
			getView().setEnable(Boolean.TRUE, "advconap2");
		}
	}
	/**
	 * 判断任务清单分录是否为关联任务，是则设置成果节点分录只读
	 * @param rowIndex
	 */
	protected void setAchievementEntryEnable(int rowIndex) {
		// Same panel rules as setTransactionEntryEnable, but keyed on the achievement node being
		// YES instead of the transaction type. For an empty task list this one makes the result
		// panel visible.
		int count = this.getModel().getEntryRowCount("entryentity");
		if (count == 0) {
			this.getView().setVisible(Boolean.TRUE, "advconap1");
			this.getView().setEnable(Boolean.FALSE, "advconap2");
			return;
		}
		String achievementNode = (String) this.getModel().getValue("achievementnode", rowIndex);
		DynamicObject taskEntry = this.getModel().getEntryEntity("entryentity").get(rowIndex);
		if (taskEntry.getDynamicObject("relationtask") != null) {
			if (StringUtils.equals(DefaultEnum.YES.getValue(), achievementNode)) {
				getView().setEnable(Boolean.FALSE, "advconap1");
				getView().setVisible(Boolean.TRUE, "advconap1");
				getView().setEnable(Boolean.FALSE, "taskresultdocentry");
			} else {
				getView().setEnable(Boolean.FALSE, "advconap1");
				getView().setVisible(Boolean.FALSE, "advconap1");
			}
			getView().setEnable(Boolean.FALSE, "advconap2");
			getView().setEnable(Boolean.FALSE, "taskreferdocentry");
		} else {
			if (StringUtils.equals(DefaultEnum.YES.getValue(), achievementNode)) {
				getView().setEnable(Boolean.TRUE, "advconap1");
				getView().setEnable(Boolean.TRUE, "taskresultdocentry");
				getView().setVisible(Boolean.TRUE, "advconap1");
			} else {
				getView().setEnable(Boolean.FALSE, "advconap1");
				getView().setVisible(Boolean.FALSE, "advconap1");
			}
			getView().setEnable(Boolean.TRUE, "taskreferdocentry");
			getView().setEnable(Boolean.TRUE, "advconap2");
		}
	}
	/**
	 * 判断是否已经存在个人计划
	 *
	 * @param object
	 * @return
	 */
	protected boolean existsOnePlan(DynamicObject object) {
		// Looks for another bill of the same org, cycle and modifier whose range overlaps this
		// one. That covers this start inside it, this end inside it, or it lying within this
		// range. Example: an existing 1 to 31 March plan blocks 15 March to 14 April. A match
		// shows a tip and clears planstarttime.
		DynamicObject org = object.getDynamicObject("org");
		DynamicObject modifier  = object.getDynamicObject("modifier");
		Object planningCycle = object.get("planningcycle");
		Object startTime = object.get("timerangestartdate");
		Object endTime = object.get("timerangeenddate");

		QFilter time1 = new QFilter("timerangestartdate", "<=", startTime)
				.and(new QFilter("timerangeenddate", ">=", startTime));
		QFilter time2 = new QFilter("timerangestartdate", "<=", endTime)
				.and(new QFilter("timerangeenddate", ">=", endTime));
		QFilter time = time1.or(time2);
		QFilter time3 = new QFilter("timerangestartdate", ">=", startTime)
				.and(new QFilter("timerangeenddate", "<=", endTime));
		// The return value is not kept, so the condition relies on or() adding the containment
		// case to time itself.
		time.or(time3);
		QFilter[] filters = new QFilter[] { new QFilter("org", "=", org.getPkValue()),
				new QFilter("planningcycle", "=", planningCycle) ,
				new QFilter("modifier","=", modifier.get("id")) ,time ,
				//排除当前单据
				new QFilter("id", "!=", object.getPkValue())};

		boolean exists = QueryServiceHelper.exists(MetaDataUtil.getEntityId(this.getAppId(), "personplan"), filters);
		if (exists) {
			String msg = ResManager.loadKDString("该组织该时间段已存在个人计划，不允许重复制定。", "PersonPlanBillPlugin_34",
					"pmgt-pmpt-formplugin", new Object[0]);
			this.getView().showTipNotification(msg);
			// This write is not in init mode, so the planstarttime change handling runs again.
			// With no rows it resets the range from the empty start to null on both ends.
			this.getModel().setValue("planstarttime", null);
		}
		return exists;
	}

	/**
	 * Description: 模板下载
	 *
	 * @param hyperLinkClickEvent
	 */

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		//超链接的字段key
		String fieldName = hyperLinkClickEvent.getFieldName();
		hyperLinkClickEvent.getRowIndex();
		// Only the template column of the result documents starts a download, which goes through
		// PmPlanAchieveHelper with the result-document entry and its "attachtype" field.
		if ("templatefile".equals(fieldName)) {
			//下载成果附件的模板 参数 ：组件所在页面  分录名 模板附件字段名
			PmPlanAchieveHelper.downLoadTemplateFile(getView(), "taskresultdocentry", "attachtype");
		}

	}



}
