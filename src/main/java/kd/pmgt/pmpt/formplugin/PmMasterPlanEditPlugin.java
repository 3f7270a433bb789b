/*
 * Drives the edit form of a project master plan whose task tree lives in the "taskentity" entry,
 * adding project-specific rules to the inherited MasterPlanEditPlugin. Choosing a project makes
 * switchProject seed the tree from the project's level-1 audited WBS records, or from its project
 * status records when it has none; afterBindData re-syncs a temp-saved plan with those sources
 * through updateTaskEntity. beforeF7Select narrows the pickers for projects, predecessors,
 * departments and people, while propertyChanged and closedCallBack handle WBS linking, imports and
 * duplicate names or numbers. A project switch is a two-step exchange through the page-cache keys
 * "projectPk" and "oldProject": propertyChanged stores them and asks, and confirmCallBack then
 * switches or restores the old project. Deletion is split the same way: deleteTaskEntry only
 * validates and asks, and confirmCallBack removes the rows together with their descendants.
 */
package kd.pmgt.pmpt.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.callback.CallBackStrategy;
import kd.pccs.placs.business.operation.OperationStrategy;
import kd.pccs.placs.business.utils.task.DealWithEntryDataUtils;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.business.utils.task.PlanTaskImpAndExpUtil;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.business.utils.task.TreeEntryUtils;
import kd.pccs.placs.common.enums.TaskTypeEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.MasterPlanEditPlugin;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

import org.apache.commons.collections4.CollectionUtils;

import pmgt.pmpt.business.PmPlanAchieveHelper;
import pmgt.pmpt.business.PmPlanTaskImpAndExpUtil;

/**
 * 主计划编辑
 */
public class PmMasterPlanEditPlugin extends MasterPlanEditPlugin {
	// 删除任务确认
	private static final String DELETE_TASK_CONFIRM = "deleteTaskConfirm";
	// 新增任务确认
	private static final String NEW_TASK_CONFIRM = "newTaskConfirm";

	/**
	 * The "orgId" custom parameter arrives as a string. When present, it is parsed and written
	 * into "org" before the inherited beforeBindData runs, so the inherited binding already sees
	 * that org.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		// 根据传入参数带出组织
		String orgId = (String) getView().getFormShowParameter().getCustomParam("orgId");
		if (StringUtils.isNotEmpty(orgId)) {
			// Long.parseLong throws NumberFormatException if the parameter is not a plain decimal
			// number, which aborts binding.
			getModel().setValue("org", Long.parseLong(orgId));
		}
		super.beforeBindData(e);
	}

	/**
	 * Used as the application part of every entity id built with MetaDataUtil.getEntityId in this
	 * class, and passed as the app id to the TaskUtil date helpers.
	 */
	public String getAppId() {
		return "pmpt";
	}

	/**
	 * After the inherited registrations, F7 opening of the four person and department fields is
	 * routed to beforeF7Select, and hyperlink clicks in the result-document entry go to
	 * hyperLinkClick.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit assigner = this.getControl("assigner");
		assigner.addBeforeF7SelectListener(this);

		BasedataEdit responsiblePerson = this.getControl("responsibleperson");
		responsiblePerson.addBeforeF7SelectListener(this);

		BasedataEdit multiCooperationPerson = this.getControl("multicooperationperson");
		multiCooperationPerson.addBeforeF7SelectListener(this);

		BasedataEdit responsibleDept = this.getControl("responsibledept");
		responsibleDept.addBeforeF7SelectListener(this);

		EntryGrid entryGrid = this.getControl("taskresultdocentry");
		entryGrid.addHyperClickListener(this);
	}

	/**
	 * 前置任务F7过滤
	 */
	protected void settingPreTaskFilter(ListShowParameter param) {
		// Candidate predecessors are named leaf rows, other than the selected row, whose own
		// predecessor is not the selected row; this rules out a direct two-task loop. Example:
		// with T1 a leaf, T2 a leaf pointing at T3, and T3 selected, only T1 survives. T2 is
		// dropped because it already depends on T3, and T3 because it is the selected row itself.
		DynamicObjectCollection taskEntries = getModel().getEntryEntity("taskentity");
		int selectIndex = getModel().getEntryCurrentRowIndex("taskentity");
		DynamicObject selectEntry = getModel().getEntryRowEntity("taskentity", selectIndex);
		Set<Object> taskIds = taskEntries.stream()
				.filter(entry -> !StringUtils.isEmpty(entry.getString("name")) && !entry.getPkValue().equals(selectEntry.getPkValue()) && entry.getBoolean("isleaf")
						&& (entry.getDynamicObject("pretask") == null || (entry.getDynamicObject("pretask") != null && !entry.getDynamicObject("pretask").getPkValue().equals(selectEntry.getPkValue()))))
				.map(DynamicObject::getPkValue).collect(Collectors.toSet());
		// Ids that getPreTaskLinkSet collects for the selected row are removed from the
		// candidates. The list is then limited to the remaining ids and sorted by "taskseq".
		Set<Object> excludeTaskIds = new HashSet<>();
		getPreTaskLinkSet(taskEntries, selectEntry, excludeTaskIds);
		taskIds.removeAll(excludeTaskIds);
		ListFilterParameter parameter = param.getListFilterParameter();
		QFilter filter = new QFilter("id", QCP.in, taskIds);
		parameter.setFilter(filter);
		parameter.setOrderBy("taskseq");
	}

	/**
	 * F7选择前设置过滤条件
	 */
	public void beforeF7Select(BeforeF7SelectEvent arg) {
		// One handler serves every F7 field and branches on the property name. "project" is read
		// up front because the specialtype and person branches need it.
		String propName = arg.getProperty().getName();
		Object project = getModel().getValue("project");
		ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
		if (propName.equals("project")) {
			// 过滤正常状态，不为业务关闭、财务关闭、暂停、中止的数据
			List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
			// Project picker: only enabled, audited projects whose project status is none of
			// business close, financial close, suspend or quit.
			qFilters.add(new QFilter("enable", QCP.equals, EnableEnum.Enable.getValue()));
			qFilters.add(new QFilter("status", QCP.equals, StatusEnum.Checked.getValue()));
			List<String> excludeStatusIds = new ArrayList<>();
			excludeStatusIds.add(ProjectStatusEnum.BUSSINESS_CLOSE.getId());
			excludeStatusIds.add(ProjectStatusEnum.FINANCIAL_CLOSE.getId());
			excludeStatusIds.add(ProjectStatusEnum.SUSPEND.getId());
			excludeStatusIds.add(ProjectStatusEnum.QUIT.getId());
			// The excluded status ids are strings in the enum. They are converted to a long array
			// for the "prostatus" comparison.
			QFilter proStatusFilter = new QFilter("prostatus", QCP.not_in, kd.pmgt.pmbs.common.utils.StringUtils.stringArrToLongArr(excludeStatusIds.toArray(new String[]{})));
			qFilters.add(proStatusFilter);
			// 过滤已经添加项目主计划的项目
			QFilter filter = new QFilter("plantype", QCP.equals, PlanTypeEnum.MAINPLAN.getValue());
			// The major-type record whose plantype is MAINPLAN is looked up, and the projects of
			// master plans with that major type are excluded, so those projects are not offered
			// again.
			DynamicObject planType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"), "", new QFilter[]{filter});
			QFilter majorTypeFilter = new QFilter("majortype", "=", planType.getPkValue());
			DynamicObjectCollection masterPlans = QueryServiceHelper.query("pmpt_masterplan", "id,project", new QFilter[]{majorTypeFilter});
			List<Long> planProIds = masterPlans.stream().map(o -> o.getLong("project")).collect(Collectors.toList());
			// The not-in filter is added only when at least one such project was found.
			if (planProIds.size() > 0) {
				qFilters.add(new QFilter("id", QCP.not_in, planProIds));
			}
		} else if ("pretask".equals(propName)) {
			// Predecessor picker: the rows are stored first, by a full save for a new bill or by
			// writing the task rows directly for a bill loaded from the database. This makes sure
			// the task records that the picker lists by id exist with current data.
			boolean isFromDb = getModel().getDataEntity().getDataEntityState().getFromDatabase();
			if (!isFromDb) {
				getView().invokeOperation("save");
				getModel().updateCache();
			} else {
				DynamicObjectCollection tasks = getModel().getEntryEntity("taskentity");
				SaveServiceHelper.update(tasks.toArray(new DynamicObject[]{}));
			}
			// For any source other than a click, the filter is applied through the event-based
			// settingPreTaskFilter overload and the normal picker proceeds. A click is replaced by
			// the custom list in showTaskF7.
			if (!arg.getSourceMethod().equals("click")) {
				settingPreTaskFilter(arg);
				return;
			}
			// 点击时弹出任务列表选择前置任务
			showTaskF7(arg);

		} else if (StringUtils.equals("specialtype", propName)) {
			beforeSpecialTypeSelected(arg, project);
		} else if (StringUtils.equals("responsibledept", propName)) {
			// 有负责人时只显示负责人所属部门
			DynamicObjectCollection orgEntryEntity = getModel().getEntryEntity("taskentity");
			// The responsible-department picker works on the current task row of the entry.
			int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("taskentity");
			DynamicObject taskRow = orgEntryEntity.get(entryCurrentRowIndex);
			DynamicObject responsibleperson = taskRow.getDynamicObject("responsibleperson");
			// When the row has a responsible person, only that person's departments are offered.
			if (responsibleperson != null) {
				List<Long> deptList = UserServiceHelper.getUserDepartment(Long.parseLong(responsibleperson.getPkValue().toString()), false);
				param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", deptList));
			} else {
				// Without a responsible person, the allowed ids come from the current user's
				// authorised org ranges. The structure pattern configured for the request org
				// under "orgseparate" yields all their sub-units, and OrgTreeUtils supplies the
				// parents of those units.
				long userId = RequestContext.get().getCurrUserId();
				List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(userId);
				// 查询设置的结构模式
				String pattern = ProjectPermissionHelper.getPatternIdByParam(RequestContext.get().getOrgId(), "orgseparate");
				// 根据结构模式、授权的组织获取所有子组织
				List<Long> allSubOrgUnits = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(pattern, userOrgRanges, "01");
				// 所有子组织递归取当前组织所有父级
				if (allSubOrgUnits.size() > 0) {
					// Reached only when sub-units exist; otherwise no id filter is added by this
					// branch.
					List<Long> parentByOrgIds = OrgTreeUtils.getParentByOrgIds(allSubOrgUnits, "01");
					param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", parentByOrgIds));
					param.setF7ClickByFilter(true);
				}
			}
		} else if (StringUtils.equals("multicooperationdept", propName)) {
			// 有协作人时只显示协作人所属部门，仅一个协作人时单选
			DynamicObjectCollection orgEntryEntity = getModel().getEntryEntity("taskentity");
			// Co-operation department picker: the departments of every co-operation person on the
			// current row are merged, with the person id read from "fbasedataid_id" of the
			// multi-basedata rows. With exactly one person, the picker switches to single select.
			int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("taskentity");
			DynamicObject taskRow = orgEntryEntity.get(entryCurrentRowIndex);
			DynamicObjectCollection cooperationpersons = taskRow.getDynamicObjectCollection("multicooperationperson");
			if (cooperationpersons != null && cooperationpersons.size() > 0) {
				List<Long> deptList = new ArrayList<>();
				cooperationpersons.forEach(o -> deptList.addAll(UserServiceHelper.getUserDepartment(o.getLong("fbasedataid_id"), false)));
				param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", deptList));
				if (cooperationpersons.size() == 1) {
					param.setMultiSelect(false);
				}
			} else {
				// With no co-operation persons, the same org-range rule as the
				// responsible-department branch applies.
				long userId = RequestContext.get().getCurrUserId();
				List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(userId);
				// 查询设置的结构模式
				String pattern = ProjectPermissionHelper.getPatternIdByParam(RequestContext.get().getOrgId(), "orgseparate");
				// 根据结构模式、授权的组织获取所有子组织
				List<Long> allSubOrgUnits = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(pattern, userOrgRanges, "01");
				// 所有子组织递归取当前组织所有父级
				if (allSubOrgUnits.size() > 0) {
					List<Long> parentByOrgIds = OrgTreeUtils.getParentByOrgIds(allSubOrgUnits, "01");
					param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", parentByOrgIds));
					param.setF7ClickByFilter(true);
				}
			}
		} else if (StringUtils.equals("assigner", propName) || StringUtils.equals("responsibleperson", propName) || StringUtils.equals("multicooperationperson", propName)) {
			//分配人、负责人、多协作人
			param.setF7Style(3);
			// For assigner, responsible person and co-operation persons, UserOrgRangeHelper builds
			// one filter from the current user and the plan project. projectId stays 0 when no
			// project is chosen, and a null filter adds nothing to the list.
			List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
			long currUserId = RequestContext.get().getCurrUserId();
			long projectId = 0L;
			if (project != null) {
				DynamicObject projectObj = (DynamicObject) project;
				projectId = Long.parseLong(projectObj.getPkValue().toString());
			}
			QFilter qFilter = UserOrgRangeHelper.loadUserOrgRanges(currUserId, projectId);
			if (qFilter != null) {
				qFilterList.add(qFilter);
			}
		}
	}

	private void showTaskF7(BeforeF7SelectEvent arg) {
		// Cancelling the event stops the platform's own picker. A single-select task list with the
		// same predecessor filter opens instead, and its result returns to closedCallBack under
		// "showTaskF7".
		arg.setCancel(true);
		ListShowParameter parameter = ShowFormHelper.createShowListForm(MetaDataUtil.getEntityId(getAppId(), "task"),
				false, 2);
		settingPreTaskFilter(parameter);
		parameter.setCloseCallBack(new CloseCallBack(this, "showTaskF7"));
		getView().showForm(parameter);
	}

	protected void showProjectList() {
		// Lists projects for switching, with the result going to "switchProjectCallBack". Besides
		// being enabled and audited, a project must appear as "pro" on a project approval record
		// whose project status is not closed, suspended or quit. Approvals without a project are
		// dropped before the ids are collected.
		ListShowParameter showListForm = ShowFormHelper.createShowListForm("bd_project", false);
		CloseCallBack closeCallBack = new CloseCallBack(this, "switchProjectCallBack");
		showListForm.setCloseCallBack(closeCallBack);
		// 过滤正常状态，不为业务关闭、财务关闭、暂停、中止的数据
		List<QFilter> qFilters = showListForm.getListFilterParameter().getQFilters();
		qFilters.add(new QFilter("enable", QCP.equals, EnableEnum.Enable.getValue()));
		qFilters.add(new QFilter("status", QCP.equals, StatusEnum.Checked.getValue()));
		List<Long> excludeStatusIds = new ArrayList<>();
		excludeStatusIds.add(Long.parseLong(ProjectStatusEnum.BUSSINESS_CLOSE.getId()));
		excludeStatusIds.add(Long.parseLong(ProjectStatusEnum.FINANCIAL_CLOSE.getId()));
		excludeStatusIds.add(Long.parseLong(ProjectStatusEnum.SUSPEND.getId()));
		excludeStatusIds.add(Long.parseLong(ProjectStatusEnum.QUIT.getId()));
		QFilter proStatusFilter = new QFilter("prostatus", QCP.not_in, excludeStatusIds);
		// Approvals whose "pro" is 0, meaning no project reference, are left out of the query.
		proStatusFilter.and(new QFilter("pro", QCP.not_in, 0));
		DynamicObject[] projects = BusinessDataServiceHelper.load("pmas_pro_approval", "pro", new QFilter[]{proStatusFilter});
		List<DynamicObject> projectList = Arrays.stream(projects).filter(o -> o.getDynamicObject("pro") != null).collect(Collectors.toList());
		List<Object> projectIdList = projectList.stream().map(o -> o.getDynamicObject("pro").getPkValue()).collect(Collectors.toList());
		qFilters.add(new QFilter("id", QCP.in, projectIdList));
		getView().showForm(showListForm);
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Most branches compare the action id case-insensitively, but "importprojecttask" and
		// "relatedwbs" use StringUtils.equals. Any id not matched here goes to CallBackStrategy.
		String key = closedCallBackEvent.getActionId();
		if ("switchProjectCallBack".equalsIgnoreCase(key)) {
			ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			// Closing the list without a selection changes nothing. Otherwise only the first
			// selected project is used.
			if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
				return;
			}
			ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
			this.switchProject(listSelectedRow.getPrimaryKeyValue());
		} else if ("batchmodify".equalsIgnoreCase(key)) {
			// The batch-modify dialog returns a field map, which MultiCooperationPersonUtils
			// applies on the view.
			Map<String, Object> dataMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
			MultiCooperationPersonUtils.dealBatchModifyPersons(getView(), dataMap);
		} else if ("showTaskF7".equalsIgnoreCase(key)) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			// A null result means the predecessor list was closed without a choice. The chosen key
			// goes into "pretask" of the current row. This class's propertyChanged has no
			// "pretask" case, so that change is handled by the inherited propertyChanged.
			if (rows != null) {
				int curRow = getModel().getEntryCurrentRowIndex("taskentity");
				getModel().setValue("pretask", rows.get(0).getPrimaryKeyValue(), curRow);
			}
		} else if (MetaDataUtil.getEntityId(getAppId(), "taskimpdialog").equalsIgnoreCase(key)) {
			Object returnData = closedCallBackEvent.getReturnData();
			// Task-import dialog: the returned task collection is validated before the entry is
			// touched, so a rejected import leaves the plan as it was.
			if (StringUtils.isNotBlank(returnData)) {
				DynamicObjectCollection tasks = (DynamicObjectCollection) returnData;
				// 只有业务类型为成果的任务才允许带成果文档
				boolean showResultDoc = false;
				// A task is rejected when it carries result-document rows and either has no
				// transaction-type collection or has exactly one type whose number is not RESULT.
				// A task with two or more types is never rejected here. Example: one type numbered
				// other than RESULT plus one document row sets the flag, and the import fails with
				// the message below.
				for (DynamicObject task : tasks) {
					DynamicObjectCollection transactionType = task.getDynamicObjectCollection("transactiontype");
					if (null != transactionType) {
						for (DynamicObject tx : transactionType) {
							Long baseDataId = tx.getLong("fbasedataid_id");
							// Each transaction type is loaded by its basedata id to read its
							// number.
							DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
							if (transactionType.size() < 2 &&
									(!Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) &&
									(task.getDynamicObjectCollection("taskresultdocentry") != null && task.getDynamicObjectCollection("taskresultdocentry").size() > 0)) {
								showResultDoc = true;
							}
						}
					} else {
						if (transactionType == null && task.getDynamicObjectCollection("taskresultdocentry") != null && task.getDynamicObjectCollection("taskresultdocentry").size() > 0) {
							showResultDoc = true;
						}
					}
				}
				if (showResultDoc) {
					throw new KDBizException(ResManager.loadKDString("只有“业务类型”为“成果”的任务，才能上传“成果文档”的相关信息。", "PmMasterPlanEditPlugin_27", "pmgt-pmpt-formplugin"));
				}
				// Level data is recomputed and dealErrorBuilding runs; then the caches and view
				// are refreshed and the plan is saved. The imported rows are therefore stored
				// before predecessor links are resolved.
				DealWithEntryDataUtils.updateEntryLevelData(tasks);
				dealErrorBuilding(returnData);
				getModel().updateCache();
				getModel().updateEntryCache(tasks);
				getView().updateView();
				getView().invokeOperation("save");
				// An imported "pretask" holds a task name. For a leaf row, it is replaced by the
				// imported task with that name, using index i of the collection as the model row
				// index. Rows left without a predecessor, and non-leaf rows, lose their logical
				// relation and relative duration.
				for (int i = 0; i < tasks.size(); i++) {
					for (DynamicObject matchTask : tasks) {
						if (tasks.get(i).get("pretask") != null && tasks.get(i).get("pretask").equals(matchTask.getString("name")) && tasks.get(i).getBoolean("isleaf")) {
							getModel().setValue("pretask", matchTask, i);
						}
					}
					if (tasks.get(i).get("pretask") == null || !tasks.get(i).getBoolean("isleaf")) {
						getModel().setValue("logical", null, i);
						getModel().setValue("relativeduration", null, i);
					}
				}
				// A second pass recalculates the planned start only after every link from the loop
				// above is set. A row whose predecessor appears later in the list is therefore
				// computed from an already resolved link.
				for (int i = 0; i < tasks.size(); i++) {
					if (tasks.get(i).get("pretask") != null) {
						calculatePlanStartTimeByPreTaskAndLogical(i);
					}
				}
				// 展开任务树
				TreeEntryGrid entryTree = this.getView().getControl("taskentity");
				// Expands the task tree so the imported hierarchy is visible.
				entryTree.setCollapse(false);
			}
		} else if (StringUtils.equals(key, "importprojecttask")) {
			// Project-task import returns task ids. For task i whose project is in the same
			// project group as the plan's project, its major type is copied into "specialtype" of
			// row i. The plan is saved only if at least one row was set.
			List<Long> taskIds = (List<Long>) closedCallBackEvent.getReturnData();
			if (CollectionUtils.isNotEmpty(taskIds)) {
				DynamicObject[] importTasks = BusinessDataServiceHelper.load(taskIds.toArray(), MetaDataUtil.getDT(getAppId(), "task"));
				DynamicObject planPro = (DynamicObject) getModel().getValue("project");
				DynamicObject projectGroup = planPro.getDynamicObject("group");
				boolean beSet = false;
				for (int i = 0; i < importTasks.length; i++) {
					DynamicObject task = importTasks[i];
					DynamicObject taskPro = task.getDynamicObject("project");
					DynamicObject taskProjectGroup = taskPro.getDynamicObject("group");
					if (projectGroup != null && taskProjectGroup != null && projectGroup.getPkValue().toString().equals(taskProjectGroup.getPkValue().toString())) {
						beSet = true;
						getModel().setValue("specialtype", task.get("majortype"), i);
					}
				}
				if (beSet) {
					getView().invokeOperation("save");
				}
			}
		} else if (StringUtils.equals(key, "relatedwbs")) {
			// 返回WBS数据
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			// WBS linking returns the selected WBS rows. An empty result writes false to the flag
			// on the current row, which propertyChanged then handles as an unlink.
			int currentRowIndex = this.getModel().getEntryCurrentRowIndex("taskentity");
			if (CollectionUtils.isEmpty(returnData)) {
				this.getModel().setValue("relatedwbs", Boolean.FALSE, currentRowIndex);
				return;
			}
			// The keys are deduplicated before loading, so the id-keyed map built next cannot meet
			// a duplicate key.
			DynamicObject[] wbsArray = BusinessDataServiceHelper.load(returnData.stream()
							.map(ListSelectedRow::getPrimaryKeyValue)
							.distinct()
							.toArray(),
					EntityMetadataCache.getDataEntityType("pmbs_wbs"));
			Map<Long, DynamicObject> wbsId2Wbs = Arrays.stream(wbsArray)
					.collect(Collectors.toMap(it -> it.getLong("id"), it -> it));
			// 任务分录及当前行
			DynamicObjectCollection taskEntities = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("taskentity");
			DynamicObject currentEntity = taskEntities.get(currentRowIndex);
			// 同时关联多个WBS时，需要追加新行
			DynamicObjectCollection newTaskEntities = new DynamicObjectCollection();
			// One id is generated per selection beyond the first, because the first selection can
			// reuse the current row.
			long[] entryIds = DB.genLongIds("t_pmpt_task", returnData.size() - 1);
			for (int i = 0; i < returnData.size(); i++) {
				ListSelectedRow row = returnData.get(i);
				Long selectedWbsId = (Long) row.getPrimaryKeyValue();
				DynamicObject wbs = wbsId2Wbs.get(selectedWbsId);
				// 挑出已经关联的WBS数据
				boolean alreadyRelated = taskEntities.stream()
						.map(it -> it.getDynamicObject("wbs"))
						.filter(Objects::nonNull)
						.map(it -> it.getLong("id"))
						.anyMatch(it -> it.equals(selectedWbsId));
				// A selection is refused if any row already links that WBS, including the current
				// row once an earlier pass filled it. The method then shows a tip and returns
				// without appending the rows gathered so far.
				if (alreadyRelated) {
					this.getModel().setValue("relatedwbs", Boolean.FALSE);
					this.getView().showTipNotification(ResManager.loadKDString(
							"已关联其他任务，请重新选择WBS。",
							"PmMasterPlanEditPlugin_28",
							"pmgt-pmpt-formplugin"));
					return;
				} else {
					// 设置最新的WBS数据
					DynamicObjectType taskEntryDT = currentEntity.getDynamicObjectType();
					DynamicObject newTask = new DynamicObject(taskEntryDT);
					// Example with W1, W2 and W3 chosen on a row without a WBS: W1 is written into
					// the current row itself, which then has a WBS. W2 and W3 therefore each
					// become a new row with ids entryIds[0] and entryIds[1], the current row's
					// level and parent, and the WBS name and number.
					if (currentEntity.getDynamicObject("wbs") == null) {
						newTask = currentEntity;
						newTask.set("relatedwbs", true);
						newTask.set("wbs", wbs);
						newTask.set("name", wbs.getLocaleString("name"));
						newTask.set("number", wbs.getString("number"));
					} else {
						newTask.set("id", entryIds[i - 1]);
						newTask.set("level", currentEntity.get("level"));
						newTask.set("pid", currentEntity.get("pid"));
						newTask.set("relatedwbs", true);
						newTask.set("wbs", wbs);
						newTask.set("name", wbs.getLocaleString("name"));
						newTask.set("number", wbs.getString("number"));
						newTaskEntities.add(newTask);
					}
				}
			}
			// The new rows are appended at the end of the entry collection, and then the cache and
			// the entry view are refreshed.
			taskEntities.addAll(newTaskEntities);
			this.getModel().updateEntryCache(taskEntities);
			this.getView().updateView("taskentity");
		} else {
			// 策略模式：调用回调方法（主计划、项目进度、项目计划）
			new CallBackStrategy().closedCallBack(this, closedCallBackEvent);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// The inherited handling runs first; only "viewtaskdetail" adds work here.
		super.afterDoOperation(afterDoOperationEventArgs);
		FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
		String key = operate.getOperateKey();
		TreeEntryGrid grid = this.getControl("taskentity");
		switch (key) {
			case "viewtaskdetail":
				viewTaskDetailOperation(grid);
				break;
			default:
				break;
		}

	}

	protected PlanTaskImpAndExpUtil getUtil() {
		// Returns a PmPlanTaskImpAndExpUtil bound to this view as the import/export utility.
		return new PmPlanTaskImpAndExpUtil(this.getView());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is read, so in a batch change only its first row
		// is checked.
		ChangeData changeSet = e.getChangeSet()[0];
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		String key = e.getProperty().getName();
		Object newValue = changeSet.getNewValue();
		switch (key) {
			// 是否关联WBS
			case "relatedwbs":
				// Turning the flag on opens a multi-select list of the plan project's audited,
				// enabled WBS records, answered in closedCallBack under "relatedwbs". Turning it
				// off clears name, number and WBS on the current row when a WBS was linked, and
				// then writes false back to the flag.
				boolean isRelatedWBS = (boolean) newValue;
				if (isRelatedWBS) {
					ListShowParameter showParameter = ShowFormHelper.createShowListForm("pmbs_wbs", true, ShowType.Modal.getValue(), true);
					DynamicObject project = (DynamicObject) this.getModel().getValue("project");
					QFilter proFilter = new QFilter("project", "=", project.getPkValue());
					QFilter statusFilter = new QFilter("status", "=", kd.pmgt.pmbs.common.enums.StatusEnum.CHECKED.getValue());
					QFilter enableFilter = new QFilter("enable", "=", kd.pmgt.pmbs.common.enums.EnableEnum.ENABLE.getValue());
					CloseCallBack closeCallBack = new CloseCallBack(this, "relatedwbs");
					showParameter.setCloseCallBack(closeCallBack);
					showParameter.getListFilterParameter().setQFilters(Arrays.asList(proFilter, statusFilter, enableFilter));
					this.getView().showForm(showParameter);
				} else {
					int currentRowIndex = this.getModel().getEntryCurrentRowIndex("taskentity");
					DynamicObject wbs = (DynamicObject) this.getModel().getValue("wbs", currentRowIndex);
					if (wbs != null) {
						this.getModel().setValue("name", null, currentRowIndex);
						this.getModel().setValue("number", null, currentRowIndex);
						this.getModel().setValue("wbs", null, currentRowIndex);
					}
					this.getModel().setValue("relatedwbs", Boolean.FALSE, currentRowIndex);
				}
				break;
			case "project":
				// Project change, for example A replaced by B: projectPk becomes B, and because
				// oldProject is still empty it is set to A and a confirm asks before the tasks are
				// cleared. If the user cancels, confirmCallBack sets the project back to A. That
				// change enters here with oldProject present, so the key is removed and no second
				// confirm appears.
				Object oldValue = changeSet.getOldValue();
				if (newValue != null && oldValue != null && !newValue.equals(oldValue)) {
					this.getView().getPageCache().put("projectPk", ((DynamicObject) changeSet.getNewValue()).getPkValue().toString());
					String oldProject = this.getView().getPageCache().get("oldProject");
					if (oldProject == null) {
						this.getView().getPageCache().put("oldProject", ((DynamicObject) changeSet.getOldValue()).getPkValue().toString());
						this.getView().showConfirm(ResManager.loadKDString("切换项目会清空分录所有任务，是否继续？", "PmMasterPlanEditPlugin_22", "pmgt-pmpt-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showProjectListCallBack"));
					} else {
						this.getView().getPageCache().remove("oldProject");
					}
				} else if (newValue != null && oldValue == null) {
					// A first selection, with no previous project, switches at once without
					// asking.
					this.switchProject(((DynamicObject) changeSet.getNewValue()).getPkValue());
				} else if (newValue == null) {
					// Clearing the project empties the bill name and every task row, then
					// refreshes both in the view.
					this.getModel().setValue("billname", (Object) null);
					DynamicObjectCollection taskEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("taskentity");
					taskEntries.clear();
					getModel().updateEntryCache(taskEntries);
					getView().updateView("billname");
					getView().updateView("taskentity");
				}
				break;
			case "name":
				// A null new name is not checked. This also covers the value written by the
				// clearing step further down.
				if (newValue == null) {
					return;
				}
				// The new name is taken from the collection row whose localeid equals the current
				// locale. If no such row exists, or the name is blank, the check is skipped.
				IDataEntityProperty localeIdProperty = ((LocaleDynamicObjectCollection) newValue).getLocaleIdProperty();
				String localeValue = (String) ((LocaleDynamicObjectCollection) newValue).getCurrentLocaleValue(localeIdProperty);
				Optional<String> newOptional = ((LocaleDynamicObjectCollection) newValue).stream().filter(dyn -> dyn.getString("localeid").equals(localeValue)).map(dyn -> dyn.getString("name")).findFirst();
				if (!newOptional.isPresent()) {
					return;
				} else {
					String newName = newOptional.get();
					if (StringUtils.isBlank(newName)) {
						return;
					}
					DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");

					for (int i = 0; i < entryEntity.size(); i++) {
						DynamicObject dyn = entryEntity.get(i);
						ILocaleString localeString = dyn.getLocaleString("name");
						String entryLocaleValue = localeString.getLocaleValue();
						// The first other row with the same current-locale name triggers a confirm
						// that gives both rows 1-based, and the new name is cleared. Example:
						// typing row 1's name into row 3 (rowIndex 2, i 0) reports rows 3 and 1.
						// Every path in this case returns, so it never falls into the "number"
						// case.
						if (entryLocaleValue != null && entryLocaleValue.equals(newName) && i != rowIndex) {
							String detail = String.format(ResManager.loadKDString("“任务名称”值“%1$s”已存在，请输入其他值。\n第%2$s行与第%3$s行的任务名称重复，请修改。", "PmMasterPlanEditPlugin_42", "pmgt-pmpt-formplugin"), newName, rowIndex + 1, i + 1);
							this.getView().showConfirm(ResManager.loadKDString("任务名称已存在。", "PmMasterPlanEditPlugin_29", "pmgt-pmpt-formplugin"), detail, MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("name", this));
							this.getModel().setValue("name", null, rowIndex);
							return;
						}
					}
					return;
				}
			case "number":
				// Numbers compare case-insensitively, so "a01" clashes with "A01". The first clash
				// shows a tip and clears the new number, and the null written back is skipped when
				// it re-enters.
				if (newValue != null) {
					DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
					int i = 0;
					for (DynamicObject obj : entryEntity) {
						if (obj.get("number") != null && obj.getString("number").equalsIgnoreCase((String) newValue) && rowIndex != i) {
							String detail = String.format(ResManager.loadKDString("第%2$s行与第%3$s行的任务编码重复，任务编码均为“%1$s”。", "PmMasterPlanEditPlugin_30", "pmgt-pmpt-formplugin"), newValue, rowIndex + 1, i + 1);
							this.getView().showTipNotification(detail);
							this.getModel().setValue("number", null, rowIndex);
							break;
						}
						i++;
					}
				}
				break;
			case "attachtype":
				DynamicObject attachType = (DynamicObject) newValue;
				// rowIndex is the row of the changed attachment type. PmPlanAchieveHelper receives
				// that type together with the template-file and result-name field keys of the
				// result-document entry.
				PmPlanAchieveHelper.setTemplateFile(getView(), rowIndex, "templatefile", attachType, "resultname", "taskresultdocentry");
				break;
			default:
				// Every other field, including "pretask", goes to the inherited handler.
				super.propertyChanged(e);
				break;
		}
	}

	/**
	 * 查看任务详情
	 */
	protected void viewTaskDetailOperation(TreeEntryGrid grid) {
		// Exactly one selected row is required. With none or several, a tip is shown and nothing
		// opens.
		int[] selRows = grid.getSelectRows();
		if (selRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的任务行。", "PmMasterPlanEditPlugin_31", "pmgt-pmpt-formplugin"));
		} else if (selRows.length > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("不支持批量选择，请选择一行数据。", "PmMasterPlanEditPlugin_32", "pmgt-pmpt-formplugin"));
		} else {
			int rowIndex = selRows[0];
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
			DynamicObject task = entryEntity.get(rowIndex);
			Map<String, Object> paramMap = new HashMap<String, Object>(16);
			if (task != null) {
				// The row must already exist as a task report view record under its own pk, so an
				// unsaved row gets a tip instead of a form. Otherwise that record opens read-only
				// in a new main tab.
				boolean exists = QueryServiceHelper.exists(MetaDataUtil.getEntityId(getAppId(), "reporttaskview"), task.getPkValue());
				if (!exists) {
					this.getView().showTipNotification(ResManager.loadKDString("任务尚未保存。", "PmMasterPlanEditPlugin_33", "pmgt-pmpt-formplugin"));
					return;
				}
				paramMap.put("formId", MetaDataUtil.getEntityId(getAppId(), "reporttaskview"));
				paramMap.put("pkId", task.getPkValue().toString());
				FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
				showParameter.setStatus(OperationStatus.VIEW);
				showParameter.setAppId(getAppId());
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(showParameter);
			}
		}
	}

	@Override
	protected void switchProject(Object projectPk) {
		// The inherited switch runs first. The date pickers are then limited to the project range,
		// and all current rows are dropped before reseeding.
		super.switchProject(projectPk);
		setDateEditRange();
		DynamicObject project = (DynamicObject) this.getModel().getValue("project");
		DynamicObjectCollection taskEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("taskentity");
		taskEntries.clear();
		String sourceBill = "pmbs_wbs";
		// Level-1 audited, enabled WBS records take priority. Only when the project has none are
		// its project status records used, in stage order.
		DynamicObject[] sourceArray = getWbsByProject(project);
		if (sourceArray == null || sourceArray.length == 0) {
			sourceBill = "pmas_prostatus";
			sourceArray = getProStatus(project);
		}
		this.getModel().beginInit();
		// One entry id per source record is generated up front, so each seeded row carries its own
		// id before the cache is updated.
		long[] ids = DB.genLongIds("t_pmpt_task", sourceArray.length);
		for (int i = 0; i < sourceArray.length; i++) {
			DynamicObject source = sourceArray[i];
			DynamicObject taskEntry = taskEntries.addNew();
			taskEntry.set("id", ids[i]);
			if (StringUtils.equals(sourceBill, "pmbs_wbs")) {
				fillTaskEntryByWbs(source, taskEntry);
				// WBS-seeded rows get their "relatedwbs" control disabled, so the link that makes
				// them WBS rows cannot be switched off.
				this.getView().setEnable(Boolean.FALSE, i, new String[]{"relatedwbs"});
			} else {
				fillTaskEntryByProStage(source, taskEntry);
			}
		}
		getModel().updateEntryCache(taskEntries);
		this.getView().updateView("taskentity");
		this.getModel().endInit();
	}

	private DynamicObject[] getWbsByProject(DynamicObject project) {
		QFilter statusFilter = new QFilter("status", "=", kd.pmgt.pmbs.common.enums.StatusEnum.CHECKED.getValue());
		QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
		QFilter enableFilter = new QFilter("enable", "=", kd.pmgt.pmbs.common.enums.EnableEnum.ENABLE.getValue());
		// Only top-level WBS nodes are taken. This matches the level-1 rule that blocks upgrading,
		// downgrading and deleting such rows.
		QFilter levelFilter = new QFilter("level", "=", 1);
		List<Object> pkArray = QueryServiceHelper.queryPrimaryKeys("pmbs_wbs", new QFilter[]{projectFilter, statusFilter,
				enableFilter, levelFilter}, null, -1);
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmbs_wbs");
		return BusinessDataServiceHelper.load(pkArray.toArray(), dt);
	}

	protected void setEntryTaskBelongTypeAndTaskSource() {
		// Every row gets the master plan type as both its belong-plan type and its task source.
		DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentity");
		for (int i = 0; i < taskEntries.size(); i++) {
			DynamicObject task = taskEntries.get(i);
			this.getModel().setValue("belongplantype", this.getMasterPlanType().getPkValue(), i);
			this.getModel().setValue("tasksource", this.getMasterPlanType().getPkValue(), i);
			BigDecimal percent = task.getBigDecimal("percent");
			// Rows that come from a WBS or project status and are at 100% get a completion status
			// when both plan end and actual end are set, compared by day. Example: a plan end on
			// the 10th and an actual end on the 10th is on time; an actual end on the 11th is
			// overdue. The status is written on the row object directly rather than through the
			// model.
			boolean fromWbsOrProjectStatus = task.getDynamicObject("wbs") != null || task.getDynamicObject("projectstatus") != null;
			if (fromWbsOrProjectStatus && BigDecimal.valueOf(100).compareTo(percent) == 0) {
				Date planendtime = task.getDate("planendtime");
				Date completeTime = task.getDate("realendtime");
				// 按照实际完成日期和计划结束时间的关系设置按期完工和滞后完工，如果没有填写完成时间是不进行控制的
				if (planendtime != null && completeTime != null) {
					if (DateUtil.compareByDay(completeTime, planendtime) <= 0) {
						task.set("completionstatus", CompletionStatusEnum.ONTIMECOMPLETE.getValue());
					} else {
						task.set("completionstatus", CompletionStatusEnum.OVERDUECOMPLETE.getValue());
					}
				}
			}
		}
	}

	protected void downgradeOperation(int[] selRows) {
		// Only the first selected row is checked before the whole selection is handed to
		// TreeEntryUtils.
		if (selRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要降级的行。", "PmMasterPlanEditPlugin_34", "pmgt-pmpt-formplugin"));
		} else {
			int curIndex = selRows[0];
			// 检查是否为WBS、项目阶段或存在前置任务的任务
			DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
			DynamicObject task = entries.get(curIndex);
			DynamicObject proStage = task.getDynamicObject("projectstatus");
			DynamicObject wbs = task.getDynamicObject("wbs");
			// Level-1 WBS rows and project status rows are refused with a tip. A row with a
			// predecessor raises an exception instead, which aborts the operation.
			if (wbs != null && wbs.getInt("level") == 1) {
				this.getView().showTipNotification(ResManager.loadKDString("当前选中任务为WBS数据，不允许降级。", "PmMasterPlanEditPlugin_4", "pmgt-pmpt-formplugin"));
				return;
			}else if (proStage != null) {
				this.getView().showTipNotification(ResManager.loadKDString("当前选中任务为项目阶段数据，不允许降级。", "PmMasterPlanEditPlugin_5", "pmgt-pmpt-formplugin"));
				return;
			} else {
				DynamicObject preTask = task.getDynamicObject("pretask");
				if (preTask != null) {
					throw new KDBizException(ResManager.loadKDString("当前选中任务存在前置任务，不能降级。", "PmMasterPlanEditPlugin_6", "pmgt-pmpt-formplugin"));
				}
			}
			TreeEntryUtils.downgradeRow(this.getView(), this.getModel(), selRows, MetaDataUtil.getEntityId(getAppId(), "masterplan"), getAppId());
			// The row is read again at curIndex. Each of its non-empty planned start, planned end
			// and target finish dates is then passed to settingParentPlanTime.
			DynamicObject row = this.getModel().getEntryRowEntity("taskentity", curIndex);
			if (row.getDate("planstarttime") != null) {
				settingParentPlanTime("planstarttime", curIndex);
			}
			if (row.getDate("planendtime") != null) {
				settingParentPlanTime("planendtime", curIndex);
			}
			// 设置目标完成时间
			if (row.getDate("aimfinishtime") != null) {
				settingParentPlanTime("aimfinishtime", curIndex);
			}
		}
	}

	protected void deleteTaskEntry(BeforeDoOperationEventArgs args) {
		// This check runs before the delete operation and always cancels it. The rows are removed
		// later, in confirmCallBack under DELETE_TASK_CONFIRM.
		TreeEntryGrid grid = this.getControl("taskentity");
		int[] selRows = grid.getSelectRows();
		if(null != selRows && selRows.length > 0) {
			boolean hasSub = false;

			// Any selected row that is a level-1 WBS, a project status, linked to a supervision
			// work item, or 100% complete cancels the whole deletion with a tip, even if the other
			// rows could be deleted.
			for (int selRow : selRows) {
				DynamicObject proStage = (DynamicObject) this.getModel().getValue("projectstatus", selRow);
				DynamicObject wbs = (DynamicObject) this.getModel().getValue("wbs", selRow);
				DynamicObject workItem = (DynamicObject) this.getModel().getValue("workitem", selRow);
				if (wbs != null && wbs.getInt("level") == 1) {
					this.getView().showTipNotification(ResManager.loadKDString("当前任务为WBS数据，无法删除。", "PmMasterPlanEditPlugin_36", "pmgt-pmpt-formplugin"));
					args.setCancel(true);
					return;
				}

				if (proStage != null) {
					this.getView().showTipNotification(ResManager.loadKDString("当前任务为项目状态数据，不能删除。", "PmMasterPlanEditPlugin_9", "pmgt-pmpt-formplugin"));
					args.setCancel(true);
					return;
				}

				if (workItem != null) {
					this.getView().showTipNotification(ResManager.loadKDString("当前任务已关联督导任务，不能删除。", "PmMasterPlanEditPlugin_21", "pmgt-pmpt-formplugin"));
					args.setCancel(true);
					return;
				}
				BigDecimal percent = (BigDecimal) this.getModel().getValue("percent", selRow);
				if (percent.compareTo(new BigDecimal(100)) == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("不允许删除完成百分比为100%的任务。", "PmMasterPlanEditPlugin_37", "pmgt-pmpt-formplugin"));
					args.setCancel(true);
					return;
				}

				// A non-leaf selection switches the prompt to the warning that sub-tasks are
				// deleted too, because confirmCallBack deletes descendants with their parent.
				boolean isLeaf = ((Boolean)this.getModel().getValue("isleaf", selRow));
				if (!isLeaf) {
					hasSub = true;
				}
			}

			if (!hasSub) {
				this.getView().showConfirm(ResManager.loadKDString("确认删除？", "PmMasterPlanEditPlugin_11", "pmgt-pmpt-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_TASK_CONFIRM));
			} else {
				this.getView().showConfirm(ResManager.loadKDString("删除该任务的同时将删除子任务，是否继续？", "PmMasterPlanEditPlugin_12", "pmgt-pmpt-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_TASK_CONFIRM));
			}

			args.setCancel(true);
		} else {
			this.getView().showMessage(ResManager.loadKDStringExt("请选择要删除的行。", "PmMasterPlanEditPlugin_35", "pmgt-pmpt-formplugin"));
			args.setCancel(true);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// A temp-saved plan with a project is first re-synced with its WBS and project status
		// sources.
		super.afterBindData(e);
		DynamicObject project = (DynamicObject) this.getModel().getValue("project");
		String billStatus = (String) this.getModel().getValue("billstatus");
		if (project != null && StringUtils.equals(billStatus, kd.pmgt.pmbs.common.enums.StatusEnum.TEMPSAVE.getValue())) {
			this.updateTaskEntity();
		}
		// Until the plan is audited, any row without a number takes its current-locale name as its
		// number, and the entry is refreshed.
		if (!StringUtils.equals(billStatus, kd.pmgt.pmbs.common.enums.StatusEnum.CHECKED.getValue())) {
			DynamicObjectCollection taskEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection("taskentity");
			for (DynamicObject taskEntity : taskEntities) {
				String taskNumber = taskEntity.getString("number");
				ILocaleString taskName = taskEntity.getLocaleString("name");
				if (StringUtils.isEmpty(taskNumber) && taskName != null) {
					taskEntity.set("number", taskName.getLocaleValue());
				}
			}
			this.getModel().updateEntryCache(taskEntities);
			this.getView().updateView("taskentity");
		}
	}

	public void beforeClosed(BeforeClosedEvent e) {
		// Closing the form checks the data for unsaved changes.
		e.setCheckDataChange(true);
	}

	protected void updateTaskEntity() {
		// Sources are keyed by pk, and WBS records tied to a project status are left out of the
		// WBS map. Each row that matches a source removes it from its map and takes its percent:
		// from the WBS schedule when the row has a WBS, otherwise from the status percent.
		// Whatever remains in the maps becomes new rows, and rows whose source is gone are left as
		// they are.
		boolean needUpdate = false;
		StringBuilder tipsMsg = new StringBuilder();
		DynamicObjectCollection taskEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("taskentity");
		// 获取wbs以及projectStage的数据
		DynamicObject project = (DynamicObject) this.getModel().getValue("project");
		DynamicObject[] wbsArray = this.getWbsByProject(project);
		DynamicObject[] proStatusArray = this.getProStatus(project);
		Map<Long, DynamicObject> wbsMap = Arrays.stream(wbsArray).filter(wbs -> wbs.getDynamicObject("projectstatus") == null).collect(Collectors.toMap(it -> Long.parseLong(it.getPkValue().toString()), it -> it));
		Map<Long, DynamicObject> proStatusMap = Arrays.stream(proStatusArray).collect(Collectors.toMap(it -> Long.parseLong(it.getPkValue().toString()), it -> it));
		for (DynamicObject taskEntry : taskEntries) {
			DynamicObject projectStatus = taskEntry.getDynamicObject("projectstatus");
			DynamicObject wbs = taskEntry.getDynamicObject("wbs");
			if (projectStatus != null || wbs != null) {
				// 本地任务对应的数据是否存在
				boolean byWbs = wbs != null && wbsMap.containsKey(Long.parseLong(wbs.getPkValue().toString()));
				if (byWbs) {
					wbsMap.remove(Long.parseLong(wbs.getPkValue().toString()));
				}
				boolean byProStatus = projectStatus != null && proStatusMap.containsKey(Long.parseLong(projectStatus.getPkValue().toString()));
				if (byProStatus) {
					proStatusMap.remove(Long.parseLong(projectStatus.getPkValue().toString()));
				}
				// Example: a row linked to status S1 at 50%, while S1 now reports 80%, is updated
				// with a message. Status S2 with no row stays in the map and is added by
				// needAddTask below.
				if (byWbs || byProStatus) {
					if (wbs != null) {
						BigDecimal percent = wbs.getBigDecimal("schedule");
						needUpdate = updateEntityPercent(needUpdate, tipsMsg, taskEntry, percent);
					} else {
						BigDecimal statusPercent = projectStatus.getBigDecimal("statuspercent");
						needUpdate = updateEntityPercent(needUpdate, tipsMsg, taskEntry, statusPercent);
					}
				}
			}
		}
		needUpdate = needAddTask(needUpdate, tipsMsg, taskEntries, wbsMap);
		needUpdate = needAddTask(needUpdate, tipsMsg, taskEntries, proStatusMap);
		// The messages, cache and view are updated only when a percent changed or a row was added.
		if (needUpdate) {
			this.getView().showTipNotification(tipsMsg.toString());
			this.getModel().updateEntryCache(taskEntries);
			this.getView().updateView("taskentity");
		}
	}

	private boolean needAddTask(boolean needUpdate, StringBuilder tipsMsg, DynamicObjectCollection taskEntries, Map<Long, DynamicObject> sourceMap) {
		// An empty map leaves the flag unchanged. A non-empty one returns true even if every
		// source was skipped.
		if (sourceMap == null || sourceMap.isEmpty()) {
			return needUpdate;
		}
		// Existing row numbers are used to skip any source whose project stage number is already a
		// task number, since project status rows receive that stage number. One id is generated
		// per source, but the index advances only for rows actually added.
		Set<String> numberSet = taskEntries.stream().filter(obj -> obj.get("number") != null).map(obj -> obj.getString("number")).collect(Collectors.toSet());
		long[] ids = DB.genLongIds("t_pmpt_task", sourceMap.size());
		int index = 0;
		for (Map.Entry<Long, DynamicObject> sourceObjectSet : sourceMap.entrySet()) {
			DynamicObject sourceObject = sourceObjectSet.getValue();
			if (sourceObject.getDynamicObject("projectstage") != null) {
				if (numberSet.contains(sourceObject.getDynamicObject("projectstage").getString("number"))) {
					continue;
				}
			}
			DynamicObject taskEntry = taskEntries.addNew();
			taskEntry.set("id", ids[index]);
			// The source's entity name decides which filler runs.
			if (StringUtils.equals(sourceObject.getDynamicObjectType().getName(), "pmas_prostatus")) {
				fillTaskEntryByProStage(sourceObject, taskEntry);
			}
			if (StringUtils.equals(sourceObject.getDynamicObjectType().getName(), "pmbs_wbs")) {
				fillTaskEntryByWbs(sourceObject, taskEntry);
			}
			tipsMsg.append(String.format(ResManager.loadKDString("任务“%s”已添加到任务清单。", "PmMasterPlanEditPlugin_38", "pmgt-pmpt-formplugin"), taskEntry.getString("name")));
			tipsMsg.append("\n");
			index++;
		}
		return true;
	}

	private void fillTaskEntryByProStage(DynamicObject proStatus, DynamicObject taskEntry) {
		// The row name is the stage name and its number the project stage number, and
		// "projectstatus" links the source. At 100%, the actual end date is taken from the audit
		// date of the project's approval record, when one exists.
		taskEntry.set("name", new LocaleString(proStatus.getString("stagename")));
		if (proStatus.getDynamicObject("projectstage") != null) {
			taskEntry.set("number", proStatus.getDynamicObject("projectstage").getString("number"));
		}
		taskEntry.set("projectstatus", proStatus);
		BigDecimal statusPercent = proStatus.getBigDecimal("statuspercent");
		taskEntry.set("percent", statusPercent);
		taskEntry.set("projectstatus", proStatus);
		taskEntry.set("enable", kd.pmgt.pmbs.common.enums.EnableEnum.ENABLE.getValue());
		if (BigDecimal.valueOf(100).compareTo(statusPercent) == 0) {
			DynamicObject project = proStatus.getDynamicObject("project");
			QFilter projectFilter = new QFilter("pro", QCP.equals, project.getPkValue());
			DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
					"auditdate",
					projectFilter.toArray());
			if (projectApproval != null) {
				taskEntry.set("realendtime", projectApproval.getDate("auditdate"));
			}
		}
	}

	private void fillTaskEntryByWbs(DynamicObject wbs, DynamicObject taskEntry) {
		// Copies name, number, schedule, planned dates and project status from the WBS, and marks
		// the row as WBS-linked. absoluteduration is computed by TaskUtil from the planned dates
		// for the project and the plan's org.
		taskEntry.set("name", wbs.get("name"));
		DynamicObject projectStatus = wbs.getDynamicObject("projectstatus");
		taskEntry.set("projectstatus", projectStatus);
		BigDecimal schedule = wbs.getBigDecimal("schedule");
		taskEntry.set("percent", schedule);
		taskEntry.set("wbs", wbs);
		taskEntry.set("number", wbs.getString("number"));
		taskEntry.set("relatedwbs", true);
		taskEntry.set("planstarttime", wbs.getDate("planstarttime"));
		taskEntry.set("planendtime", wbs.getDate("planendtime"));
		DynamicObject project = wbs.getDynamicObject("project");
		BigDecimal absoluteDuration = getDaysBetweenTwoDate(project.getPkValue(),
				wbs.getDate("planstarttime"),
				wbs.getDate("planendtime"),
				getAppId());

		taskEntry.set("absoluteduration", absoluteDuration);
		taskEntry.set("enable", kd.pmgt.pmbs.common.enums.EnableEnum.ENABLE.getValue());
		// The task type is the one numbered KEYNODE, and only its id is loaded.
		QFilter taskSourceFilter = new QFilter("number", QCP.equals, TaskTypeEnum.KEYNODE.getValue());
		DynamicObject taskSource = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(),
						"tasktype"),
				"id",
				new QFilter[]{taskSourceFilter});
		taskEntry.set("tasktype", taskSource);
		// The approval audit date becomes the actual end only for a WBS that is tied to a project
		// status and scheduled at 100%.
		if (projectStatus == null) {
			return;
		}
		if (BigDecimal.valueOf(100).compareTo(schedule) == 0) {
			QFilter projectFilter = new QFilter("pro", QCP.equals, project.getPkValue());
			DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
					"auditdate",
					projectFilter.toArray());
			if (projectApproval != null) {
				taskEntry.set("realendtime", projectApproval.getDate("auditdate"));
			}
		}
	}

	private DynamicObject[] getProStatus(DynamicObject project) {
		// Loads only the fields the fillers and the sync need, ordered by project stage serial so
		// seeded rows follow stage order.
		QFilter projectIdFilter = new QFilter("project", QCP.equals, project.getPkValue());
		String selectProperties = String.join(",", "project", "projectstage", "statuspercent", "stagename");
		return BusinessDataServiceHelper.load("pmas_prostatus", selectProperties, projectIdFilter.toArray(),
				"projectstage.serial");
	}

	private boolean updateEntityPercent(boolean needUpdate, StringBuilder tipsMsg, DynamicObject taskEntry, BigDecimal statusPercent) {
		// A differing percent is overwritten and reported, and reaching exactly 100 also sets the
		// actual end to now. Example: a row at 60 whose source reports 100 becomes 100 with the
		// current time as its end, and the method returns true. An equal percent returns the
		// incoming flag unchanged.
		BigDecimal schedule = taskEntry.getBigDecimal("percent");
		if (statusPercent.compareTo(schedule) != 0) {
			needUpdate = true;
			tipsMsg.append(String.format(ResManager.loadKDString("任务“%s”的完成百分比已加载为最新数据。", "PmMasterPlanEditPlugin_39", "pmgt-pmpt-formplugin"), taskEntry.getString("name")));
			tipsMsg.append("\n");
			taskEntry.set("percent", statusPercent);
			if (statusPercent.compareTo(BigDecimal.valueOf(100L)) == 0) {
				taskEntry.set("realendtime", new Date());
			}
		}
		return needUpdate;
	}

	protected void upgradeOperation(int[] selRows) {
		// Same guards as downgrading, checked on the first selected row only.
		if (selRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要升级的行。", "PmMasterPlanEditPlugin_40", "pmgt-pmpt-formplugin"));
		} else {
			int curIndex = selRows[0];
			// 检查是否为WBS、项目阶段或存在前置任务的任务
			DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
			DynamicObject task = entries.get(curIndex);
			DynamicObject proStage = task.getDynamicObject("projectstatus");
			DynamicObject wbs = task.getDynamicObject("wbs");
			if (wbs != null && wbs.getInt("level") == 1) {
				this.getView().showTipNotification(ResManager.loadKDString("选中的任务为WBS数据，不允许升级。", "PmMasterPlanEditPlugin_41", "pmgt-pmpt-formplugin"));
				return;
			}
			if (proStage != null) {
				this.getView().showTipNotification(ResManager.loadKDString("当前选中任务为项目阶段数据，不允许升级。", "PmMasterPlanEditPlugin_17", "pmgt-pmpt-formplugin"));
				return;
			} else {
				DynamicObject preTask = task.getDynamicObject("pretask");
				if (preTask != null) {
					throw new KDBizException(ResManager.loadKDString("当前选中任务存在前置任务，不能升级。", "PmMasterPlanEditPlugin_18", "pmgt-pmpt-formplugin"));
				}
			}
			// The former parent is found before upgrading by scanning upward for the row whose pk
			// equals this row's pid. If none matches, parentIndex keeps curIndex - 1. After
			// upgrading, that row's dates are rebuilt from its remaining children.
			String parentPk = task.getString("pid");
			int parentIndex = curIndex - 1;
			for (int index = parentIndex; index >= 0; index--) {
				DynamicObject entry = entries.get(index);
				if (StringUtils.equals(entry.getPkValue().toString(), parentPk)) {
					parentIndex = index;
					break;
				}
			}
			TreeEntryUtils.upgradeRow(this.getView(), this.getModel(), selRows, MetaDataUtil.getEntityId(getAppId(),
					"masterplan"), getAppId());
			settingTimeByChildren(parentIndex);
		}
	}

	private void settingTimeByChildren(int rowIndex) {
		// A negative index, as from upgrading row 0, or a row whose id is 0 is skipped.
		if (rowIndex < 0) {
			return;
		}
		DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
		DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
		long id = Long.parseLong(row.getPkValue().toString());
		if (id == 0) {
			return;
		}
		// 设置开始时间
		Date firstStartTime = null;
		// Only direct children (pid equal to this id) count, children without a date are skipped,
		// and the first dated child seeds the minimum. Example: children starting on the 3rd and
		// the 1st give the parent a start on the 1st.
		for (DynamicObject entry : entries) {
			Long parentId = entry.getLong("pid");
			if (parentId != 0L) {
				if (id == parentId) {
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
		}
		// With no dated child, the parent keeps its current value.
		if (null != firstStartTime) {
			this.getModel().setValue("planstarttime", firstStartTime, rowIndex);
		}
		// 设置计划结束时间
		Date lastEndTime = null;
		// The planned end takes the latest child end; for example, children ending on the 5th and
		// the 9th give the 9th.
		for (DynamicObject entry : entries) {
			Long parentId = entry.getLong("pid");
			if (parentId != 0L) {
				if (id == parentId) {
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
		}
		if (null != lastEndTime) {
			this.getModel().setValue("planendtime", lastEndTime, rowIndex);
		}
		// 设置目标完成时间
		Date lastAimfinishtime = null;
		// The target finish time also takes the latest value among the direct children.
		for (DynamicObject entry : entries) {
			Long parentId = entry.getLong("pid");
			if (parentId != 0L) {
				if (id == parentId) {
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
		}
		if (null != lastAimfinishtime) {
			this.getModel().setValue("aimfinishtime", lastAimfinishtime, rowIndex);
		}
	}

	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		// Confirm of a project switch. Yes clears oldProject and switches to the project id cached
		// as projectPk. Any other answer restores the old project, loaded by its cached id, or
		// clears the project when none was cached, which in turn empties the task rows.
		if ("showProjectListCallBack".equalsIgnoreCase(callBackId)) {
			if (MessageBoxResult.Yes.equals(result)) {
				this.getView().getPageCache().remove("oldProject");
				String projectId = this.getView().getPageCache().get("projectPk");
				Long projectPk = Long.parseLong(projectId);
				this.getView().getPageCache().remove("projectPk");
				this.switchProject(projectPk);
			} else {
				String oldProject = this.getView().getPageCache().get("oldProject");
				if (oldProject != null) {
					DynamicObject project = BusinessDataServiceHelper.loadSingle(Long.parseLong(oldProject),
							EntityMetadataCache.getDataEntityType("bd_project"));
					this.getModel().setValue("project", project);
				} else {
					this.getModel().setValue("project", (Object) null);
				}
			}
		} else if (callBackId.equals(DELETE_TASK_CONFIRM)) {
			if (MessageBoxResult.Yes.equals(result)) {
				TreeEntryGrid grid = this.getControl("taskentity");
				int[] selRows = grid.getSelectRows();
				// Each selected row is expanded with all its descendants. The set drops rows
				// counted twice when a selected row lies under another selected row.
				Set<Integer> selectRows = new HashSet<>(16);
				for (int row : selRows) {
					selectRows.add(row);
					selectChildren(row, selectRows);
				}
				selRows = selectRows.stream().mapToInt(Integer::valueOf).toArray();
				// deleteTaskCheck runs on the full set before any removal. The row pks then go to
				// deletePreTask before the rows are deleted, the tree is rebuilt and
				// afterDeleteTask runs.
				deleteTaskCheck(selRows);
				Set<String> deletepks = new HashSet<>(selRows.length);
				for (int selectRow : selRows) {
					DynamicObject entry = this.getModel().getEntryRowEntity("taskentity", selectRow);
					String pkvalue = entry.getPkValue().toString();
					deletepks.add(pkvalue);
				}
				deletePreTask(deletepks);
				this.getModel().deleteEntryRows("taskentity", selRows);
				this.getModel().updateCache();
				this.rebuildTreeStructure();
				afterDeleteTask();
				this.getView().updateView("taskentity");
				// 分录为空时隐藏面板
				int entryRowNum = this.getModel().getEntryEntity("taskentity").getRowCount();
				// When the entry becomes empty, the two advanced panels are hidden.
				if (entryRowNum == 0) {
					this.getView().setVisible(Boolean.FALSE, new String[]{"advconap2"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
				}
			}

		} else if ("importtask".equalsIgnoreCase(callBackId)) {
			if (MessageBoxResult.Yes.equals(result)) {
				this.importTaskOperation();
			}
		} else if(NEW_TASK_CONFIRM.equalsIgnoreCase(callBackId)) {
			// For the new-task confirm, Yes passes the parent pks of the selected rows to
			// deletePreTask and keeps the rows; any other answer deletes the selected rows. Both
			// paths rebuild the tree and refresh the entry.
			TreeEntryGrid grid = this.getControl("taskentity");
			int[] selRows = grid.getSelectRows();
			if (MessageBoxResult.Yes.equals(result)){
				Set<String> deletepks = new HashSet<>(selRows.length);
				for (int selectRow : selRows) {
					DynamicObject entry = this.getModel().getEntryRowEntity("taskentity", selectRow);
					String pidPkValue = entry.getString("pid");
					deletepks.add(pidPkValue);
				}
				deletePreTask(deletepks);
			}else {
				this.getModel().deleteEntryRows("taskentity", selRows);
			}
			this.getModel().updateCache();
			this.rebuildTreeStructure();
			this.getView().updateView("taskentity");
		}
		else {
			// 策略模式：调用回调方法（主计划、项目进度、项目计划）
			new OperationStrategy(callBackId).confirmCallBack(this, messageBoxClosedEvent);
		}
	}

	private void selectChildren(int row, Set<Integer> selectRows) {
		// Collects descendants depth-first, scanning only the rows after the given row, so it
		// relies on children sitting below their parent. Example: row 2 with children in rows 3
		// and 5, and row 5 with a child in row 6, adds 3, 5 and 6.
		int count = this.getModel().getEntryRowCount("taskentity");
		String pkId = this.getModel().getEntryRowEntity("taskentity", row).getPkValue().toString();
		for (int index = row + 1; index < count; index++) {
			DynamicObject task = this.getModel().getEntryRowEntity("taskentity", index);
			if (task.getString("pid").equals(pkId)) {
				selectRows.add(index);
				selectChildren(index, selectRows);
			}
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		super.hyperLinkClick(hyperLinkClickEvent);
		String fieldName = hyperLinkClickEvent.getFieldName();
		// A click on the template file link downloads the template through PmPlanAchieveHelper,
		// using the result-document entry and its attachment type field.
		if ("templatefile".equals(fieldName)) {
			PmPlanAchieveHelper.downLoadTemplateFile(getView(), "taskresultdocentry", "attachtype");
		}
	}

	protected Date getDateAfterAddRelativeDays(Object projectId, Date preTaskPlanEndTime, Integer relativeDuration, String appId) {
		// The three date helpers pass the plan's org alongside the project, so TaskUtil does the
		// date arithmetic for that project and org. "org" must be set on the plan.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		return TaskUtil.getDateAfterAddRelativeDays(projectId, org.getPkValue(), preTaskPlanEndTime, relativeDuration, appId);
	}

	protected BigDecimal getDaysBetweenTwoDate(Object projectId, Date planStartTime, Date planEndTime, String appId) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		return TaskUtil.getDaysBetweenTwoDate(projectId, org.getPkValue(), planStartTime, planEndTime, appId);
	}

	protected Date getDateAfterAddDays(Object projectId, Date planStartTime, Integer relativeDuration, String appId) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		return TaskUtil.getDateAfterAddDays(projectId, org.getPkValue(), planStartTime, relativeDuration, appId);
	}

	protected void setDateEditRange() {
		DateEdit planStartTime = this.getControl("planstarttime");
		DateEdit planEndTime = this.getControl("planendtime");
		DateEdit aimFinishTime = this.getControl("aimfinishtime");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
		// Limits apply only when both project and org are set. Planned start, planned end and
		// target finish then share the project's first and last day from TaskUtil as their bounds.
		if (project != null && org != null) {
			Object projectId = project.getPkValue();
			Date firstDay = TaskUtil.getFirstDayByProAndOrg(projectId, org.getPkValue(), getAppId()).getTime();
			Date endDay = TaskUtil.getEndDayByProjectAndOrg(projectId, org.getPkValue(), getAppId()).getTime();
			planStartTime.setMinDate(firstDay);
			planStartTime.setMaxDate(endDay);
			planEndTime.setMinDate(firstDay);
			planEndTime.setMaxDate(endDay);
			// 目标完成时间同样限制在项目日期范围内
			aimFinishTime.setMinDate(firstDay);
			aimFinishTime.setMaxDate(endDay);
		}
	}
}
