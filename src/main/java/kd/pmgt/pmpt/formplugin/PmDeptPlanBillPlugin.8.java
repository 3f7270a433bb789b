package kd.pmgt.pmpt.formplugin;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pccs.placs.business.utils.task.TreeEntryUtils;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

public class PmDeptPlanBillPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {

	/**
	 * 获取同级下一个的任务
	 *
	 * @param row 当前任务
	 * @return 同级下一个任务编号
	 */
	protected int getYoungerBrotherIndex(int row) {
		DynamicObject parentRowEntity = this.getModel().getEntryRowEntity("taskentity", row);
		String parentEntryId = String.valueOf(parentRowEntity.get("pid"));
		int rowCount = this.getModel().getEntryRowCount("taskentity");
		if (!StringUtils.equalsIgnoreCase(parentEntryId, "0")) {
			int nextIndex = 0;  // 下一个兄弟的位置
			int nextCount = 0;  // 与当前的距离
			for (int i = row + 1; i < rowCount; i++) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
				String pid = String.valueOf(rowEntity.get("pid"));
				if (StringUtils.equalsIgnoreCase(pid, parentEntryId)) {
					// nextIndex 0 means no same-parent row found yet; this is unambiguous because
					// the scan starts at row + 1, which is at least 1.
					if (nextIndex != 0) {
						// Adds the gap between the first and second same-parent rows after the
						// current row. Example: row 2 with same-parent rows at 5 and 8 gives 2 +
						// (8 - 5) = 5.
						nextCount = i - nextIndex;
						break;
					} else {
						nextIndex = i;
					}
				}
			}
			if (nextCount == 0) {
				// With only one later same-parent row at nextIndex, the gap runs to the end of the
				// entry. With none, nextIndex stays 0 and the result is row + rowCount.
				nextCount = rowCount - nextIndex;
			}
			return row + nextCount;
		} else {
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
		DynamicObject currentRow = this.getModel().getEntryRowEntity("taskentity", row);
		long currentPid = currentRow.getLong("pid");
		// Imported rows (relationtask set) are treated like top-level rows and yield 0.
		boolean isImport = this.getModel().getValue("relationtask",row)!=null;
		// 当前节点不是顶级且无关联任务时（非引入的任务时）
		if (currentPid != 0 && !isImport) {
			// Parents always precede their children, so the search only goes upward. The pid is
			// compared numerically with each row's pk.
			for (int i = row - 1; i >= 0; i--) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
				if (Long.parseLong(rowEntity.getPkValue().toString()) == currentPid) {
					return i;
				}
			}
		} else {
			return 0;
		}
		// 0 is returned for top-level rows, imported rows and unmatched pids alike, so callers
		// cannot tell these apart from a real parent at row 0.
		return 0;
	}

	/**
	 * 上移
	 *
	 * @param selRows 选中的任务
	 */
	protected void doMoveEntryUp(int[] selRows) {
		if (selRows != null && selRows.length != 0) {
			if (!TreeEntryUtils.isAllowMoveUp(this.getModel(), selRows, "taskentity")) {
				return;
			}
			// Only the first selected row is used. Its parent and previous-sibling indexes are
			// stored as strings in the page cache.
			int parentIndex = this.getParentRowIndex(selRows[0]);
			int brotherIndex = this.getOlderBrotherIndex(selRows[0]);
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
		DynamicObject currentRow = this.getModel().getEntryRowEntity("taskentity", row);
		String currentPid = currentRow.getString("pid");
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
					return i;
				}
			}
		}
		// 0 is returned when there is no earlier sibling, the same value as a real sibling at row
		// 0.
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
		if (selRows == null || selRows.length == 0) {
			args.setCancel(true);
			getView().showTipNotification(ResManager.loadKDString("请选择要降级的行。", "PmDeptPlanBillPlugin_90", "pmgt-pmpt-formplugin", new Object[0]));
			return;
		}
		if (selRows.length > 1) {
			getView().showTipNotification(ResManager.loadKDString("降级任务只能选择一行。", "PmDeptPlanBillPlugin_91", "pmgt-pmpt-formplugin", new Object[0]));
			return;
		}
		// The checks run in a fixed order: imported, then linked to a project, then completed.
		// Only the first failing check's message is shown.
		boolean isImport = this.isImportTask(selRows);
		if (isImport) {
			this.getView().showMessage(ResManager.loadKDStringExt("引入的任务不允许降级。", "PmDeptPlanBillPlugin_27", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		boolean isPorject = this.isProjectTask(selRows);
		if (isPorject) {
			this.getView().showMessage(ResManager.loadKDStringExt("项目不为空，不允许降级。", "PmDeptPlanBillPlugin_28", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		boolean isPercent = this.isPercentTask(selRows);
		if (isPercent) {
			this.getView().showMessage(ResManager.loadKDStringExt("任务或任务包含的子级任务的状态为“已完成”，不允许降级。", "PmDeptPlanBillPlugin_92", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		TreeEntryUtils.downgradeRow(this.getView(), this.getModel(), selRows, MetaDataUtil.getEntityId(this.getAppId(), "deptplan"), this.getAppId());
		// 降级后对父级时间的处理
		int curIndex = selRows[0];
		// The row is read again after downgradeRow. Parent start and end times are adjusted only
		// for dates that are actually filled in.
		DynamicObject row = this.getModel().getEntryRowEntity("taskentity", curIndex);
		if (row.getDate("taskstarttimetx") != null) {
			this.settingParentPlanTime("taskstarttimetx", curIndex);
		}
		if (row.getDate("taskendtimetx") != null) {
			this.settingParentPlanTime("taskendtimetx", curIndex);
		}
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
		for (int row : selRows) {
			// A task is blocked if it or any of its descendants is at 100%.
			boolean isPercent = this.isTaskPercentCompleted(row);
			if (isPercent) {
				return true;
			}
			int lastChildIndex = this.getLastChildIndex(row);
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
		BigDecimal percent = (BigDecimal) this.getModel().getValue("percent", rowIndex);
		// compareTo ignores scale, so 100 and 100.00 both count as completed. The percent value
		// must be non-null.
		return percent.compareTo(BigDecimal.valueOf(100)) == 0;
	}

	/**
	 * 获取该父任务的最后一个子任务
	 *
	 * @param seq 父任务的行号
	 * @return 最后一个子任务的行号
	 */
	protected  int getLastChildIndex(int seq) {
		DynamicObject parentTask = this.getModel().getEntryRowEntity("taskentity", seq);
		int lastChildIndex = seq;
		Set<String> parentIdSet = new HashSet<>();
		parentIdSet.add(parentTask.getPkValue().toString());
		int rowCount = this.getModel().getEntryRowCount("taskentity");
		// Descendants form one contiguous block right after the parent. Each accepted row's pk
		// joins the set so grandchildren also match, and the scan stops at the first row outside
		// the subtree. Example: row 3 (pk A), row 4 (pid A, pk B), row 5 (pid B), row 6 (other
		// pid) gives 5.
		for (int i = seq + 1; i < rowCount; i++) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
			String curParentId = rowEntity.getString("pid");
			if (!parentIdSet.contains(curParentId)) {
				break;
			}
			parentIdSet.add(rowEntity.getPkValue().toString());
			lastChildIndex++;
		}
		// Equals seq when the task has no children.
		return lastChildIndex;
	}

	/**
	 * 校验是否存在关联项目的任务
	 *
	 * @param selRows int[]
	 */
	protected boolean isProjectTask(int[] selRows) {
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
		if (selRows == null || selRows.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择要升级的行。", "PmDeptPlanBillPlugin_93", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		if (selRows.length > 1) {
			getView().showTipNotification(ResManager.loadKDString("升级任务不允许多选行。", "PmDeptPlanBillPlugin_30", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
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
		int curIndex = selRows[0];
		DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
		DynamicObject task = entries.get(curIndex);
		String parentPk = task.getString("pid");
		// The old parent is located before upgradeRow runs, so the search uses the row's
		// pre-upgrade pid. If no row matches, the row directly above is used.
		int parentIndex = curIndex - 1;
		for (int index = parentIndex; index >= 0; index--) {
			DynamicObject entry = entries.get(index);
			if (StringUtils.equals(entry.getPkValue().toString(), parentPk)) {
				parentIndex = index;
				break;
			}
		}
		TreeEntryUtils.upgradeRow(this.getView(), this.getModel(), selRows, MetaDataUtil.getEntityId(this.getAppId(), "deptplan"), this.getAppId());
		// Parent times are recomputed from the remaining children after this task leaves the
		// parent.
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
			getView().showForm(showParameter);
		}
	}

	protected void openUpdateParameter(String operRation, int rowIndex) {
		Long billId = (Long) this.getModel().getDataEntity().get("id");
		// 单据未保存时不打开
		if (billId ==0L) {
			return;
		}
		String id = this.getModel().getEntryRowEntity("taskentity", rowIndex).getPkValue().toString();
		Map<String, Object> map = new HashMap(16);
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
		boolean isImport = this.getModel().getValue("relationtask",rowIndex)!=null;
		map.put("isImport", isImport);
		// 任务类型
		DynamicObject plantype = (DynamicObject) this.getModel().getValue("belongplantype", rowIndex);
		// The form is chosen by plan type. Main and major plans open deptprojecttasktk. Department
		// plans open depttask. Decomposition plans open task when a project is set and depttasktk
		// otherwise. Any other type leaves formId unset.
		if (!StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.MAINPLAN.getValue()) && !StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.MAJORPLAN.getValue())) {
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
		if (StringUtils.equals(operRation, "view")) {
			parameter.setStatus(OperationStatus.VIEW);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		} else if (StringUtils.equals(operRation, "edit")) {
			parameter.setStatus(OperationStatus.EDIT);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// Only depttasktk opens in edit mode as a 1050x610 modal. Every other form opens in a
			// new main tab.
			if (null != map.get("formId") && StringUtils.equalsIgnoreCase(map.get("formId").toString(), MetaDataUtil.getEntityId(this.getAppId(), "depttasktk"))) {
				StyleCss css = new StyleCss();
				css.setHeight("610px");
				css.setWidth("1050px");
				parameter.getOpenStyle().setInlineStyleCss(css);
				parameter.getOpenStyle().setShowType(ShowType.Modal);
			}
			// The "updateentry" callback lets the bill react after the edit form is closed.
			parameter.setCloseCallBack(new CloseCallBack(this, "updateentry"));
		}
		boolean isPercent = this.isTaskPercentCompleted(rowIndex);
		// A completed task always opens read-only in a new tab, even when "edit" was requested,
		// which replaces the modal style. The close callback set for edit stays in place.
		if (isPercent) {
			parameter.setStatus(OperationStatus.VIEW);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		}
		((BillShowParameter) parameter).setPkId(id);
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
		if (!flag) {
			args.setCancel(true);
			return;
		}
		int index = this.getModel().createNewEntryRow("taskentity");
		// The new row is created and saved as a department-plan task.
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
		if (!flag) {
			args.setCancel(true);
			return;
		}
		if (selRows.length == 0) {
			return;
		}
		// 新增下级任务时判断是否包含关联计划的子级任务
		int index = selRows[0];
		DynamicObject entry = this.getModel().getEntryRowEntity("taskentity", index);
		DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentity");
		if (taskEntries == null || taskEntries.isEmpty()) {
			return;
		}
		String entryId = entry.getPkValue().toString();
		DynamicObject relateTask = entry.getDynamicObject("relationtask");
		// A related task that is not a leaf in its own plan cannot take new children here.
		if (relateTask != null && !relateTask.getBoolean("isleaf")) {
			// 当前节点在对应计划编制中为非明细节点，无法新增下级任务
			this.getView().showTipNotification(ResManager.loadKDString("当前节点在对应计划编制中为非明细节点，无法新增下级任务。", "PmDeptPlanBillPlugin_36", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		// Only direct children match on pid. Any child carrying relationtask blocks adding another
		// child under this row.
		for (int i = index + 1; i < taskEntries.size(); i++) {
			String parentId = taskEntries.get(i).get("pid").toString();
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

}
