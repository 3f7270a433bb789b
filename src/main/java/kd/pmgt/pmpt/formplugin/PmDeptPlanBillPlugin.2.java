package kd.pmgt.pmpt.formplugin;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.common.enums.TaskTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

public class PmDeptPlanBillPlugin extends AbstractPmptBillPlugin
		implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {

	/**
	 * Task id to tree level, rebuilt by hideLevelNum.
	 */
	protected Map<String, Integer> taskLevelMap = new HashMap<>();

	protected void beforeCoodepttxSelected(BeforeF7SelectEvent args, int row) {
		DynamicObjectCollection taskCooperson = (DynamicObjectCollection) getModel().getValue("multicooperationperson",
				row);
		DynamicObject plantype = (DynamicObject) this.getModel().getValue("belongplantype", row);
		if (null != plantype) {
			plantype = BusinessDataServiceHelper.loadSingle(plantype.getPkValue(),
					MetaDataUtil.getEntityId(getAppId(), "majortype"));
		}
		// For department, private and department-breakdown plans, cooperation departments widen to
		// units under departments the person is in charge of. Other plan types allow only the
		// person's own departments. With no cooperation persons, no filter is set.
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
					List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
					List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(
							OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);
					List<Long> deptIds = UserServiceHelper.getUserDepartment(Long.parseLong(userId), false);
					// Removing before adding keeps each unit only once per person.
					deptIds.removeAll(subordinateOrgs);
					deptIds.addAll(subordinateOrgs);
					allDeptIds.addAll(deptIds);
				}
				QFilter orgFilter = new QFilter("id", "in", allDeptIds);
				ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(orgFilter);
			}
		} else {
			if (taskCooperson != null && taskCooperson.size() > 0) {
				List<Long> deptIds = new ArrayList<>();
				// 所有协作人员所在部门集合
				taskCooperson.stream()
						.map(o -> deptIds
								.addAll(UserServiceHelper.getUserDepartment(o.getLong("fbasedataid_id"), false)))
						.count();
				QFilter orgFilter = new QFilter("id", "in", deptIds);
				ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(orgFilter);
			}
		}

	}

	/**
	 * The responsible person is always excluded. When cooperation departments are set, only their
	 * users may be picked.
	 */
	protected void beforeCooperontxSelected(BeforeF7SelectEvent args, int row) {
		DynamicObjectCollection taskCoodept = (DynamicObjectCollection) getModel().getValue("multicooperationdept", row);
		DynamicObject responsiblePreson1 = (DynamicObject) this.getModel().getValue("respersontx", row);
		QFilter notSamePeopleFilter = null;
		if (responsiblePreson1 != null) {
			notSamePeopleFilter = new QFilter("id", "!=", responsiblePreson1.getPkValue());
		}
		if (taskCoodept != null && taskCoodept.size() > 0) {
			List<Long> taskCoodeptIds = new ArrayList<>();
			// 所有协作部门的id集合
			taskCoodept.stream().map(o -> taskCoodeptIds.add(o.getLong("fbasedataid_id"))).count();
			// 所有协作部门的员工id集合
			List<Long> userIds = UserServiceHelper.getAllUsersOfOrg(taskCoodeptIds);
			QFilter userFilter = new QFilter("id", "in", userIds);
			ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(userFilter.and(notSamePeopleFilter));
		} else {
			ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(notSamePeopleFilter);
		}
	}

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
			// With no org, no filter is applied for these plan types.
			if (null != org) {
				Long orgId = Long.valueOf(org.getPkValue().toString());
				List<Long> orgIds = new ArrayList<>(10);
				orgIds.add(orgId);
				List<Long> orgIdList = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
						orgIds, true);

				String userId = RequestContext.get().getUserId();
				if (taskResperson != null) {
					userId = taskResperson.getPkValue().toString();
				}
				List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
				List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(
						OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);

				QFilter orgFilter = null;
				// If the responsible person, or the current user when none is set, is in charge of
				// org or a unit above it, every unit under org is offered. Otherwise only that
				// person's own departments inside org's tree are offered.
				if (null != subordinateOrgs && subordinateOrgs.contains(orgId)) {
					orgFilter = new QFilter("id", "in", orgIdList);
				} else {
					List<Long> allDeptList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), false);
					allDeptList.retainAll(orgIdList);
					orgFilter = new QFilter("id", "in", allDeptList);
				}

				ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(orgFilter);
				showParameter.setMultiSelect(false);
			}
		} else {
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

	protected void beforeRespersontxSelected(BeforeF7SelectEvent args, int row, DynamicObject org) {
		DynamicObject taskDept = (DynamicObject) this.getModel().getValue("resdepttx", row);
		DynamicObjectCollection cooperationPresons = (DynamicObjectCollection) getModel()
				.getValue("multicooperationperson", row);
		// Cooperation persons are kept out of the responsible person list in every branch.
		QFilter notSameCooperationPresonFilter = null;
		if (cooperationPresons != null && cooperationPresons.size() > 0) {
			List<Long> coperIds = new ArrayList<>();
			// 所有协作人员集合
			cooperationPresons.stream().map(o -> coperIds.add(o.getLong("fbasedataid_id"))).count();
			notSameCooperationPresonFilter = new QFilter("id", "not in", coperIds);
		}

		DynamicObject plantype = (DynamicObject) this.getModel().getValue("belongplantype", row);
		// Plan types numbered as the assign task type are not reloaded before the plan type check
		// below.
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
				// The task's responsible department, when set, replaces org as the base unit.
				Long orgId = Long.valueOf(org.getPkValue().toString());
				if (null != taskDept) {
					orgId = Long.valueOf(taskDept.getPkValue().toString());
				}

				List<Long> orgIds = new ArrayList<>(10);
				orgIds.add(orgId);
				// Unlike the department picker, the charge check here uses the current user, not
				// the task's responsible person.
				String userId = RequestContext.get().getUserId();
				List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
				List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(
						OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);
				List<Long> userIds = null;
				// The org user lookup gets true only when the current user is in charge of the
				// base unit or a unit above it.
				if (null != subordinateOrgs && subordinateOrgs.contains(orgId)) {
					userIds = UserServiceHelper.getAllUsersOfOrg(orgIds, true);
				} else {
					userIds = UserServiceHelper.getAllUsersOfOrg(orgIds, false);
				}
				QFilter userFilter = new QFilter("id", "in", userIds);
				ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(userFilter.and(notSameCooperationPresonFilter));
				showParameter.setMultiSelect(false);
			}
		} else {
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
		// Once the page is marked initialised, the copy setup below is skipped on later binds.
		String isInit = getPageCache().get("isInit");
		if (StringUtils.equals(isInit, "true")) {
			return;
		}
		String key = (String) this.getView().getFormShowParameter().getCustomParam("invokeOper");

		Object parentbill = this.getView().getFormShowParameter().getCustomParam("parentBillId");
		if (null != key && key.equalsIgnoreCase("copy") && null != parentbill) {
			BigDecimal version = (BigDecimal) this.getModel().getValue("version");
			BigDecimal newVersion = version.add(new BigDecimal(1));
			this.getModel().setValue("version", newVersion);
			this.getView().setVisible(Boolean.FALSE, new String[] { "importdepttask" });
			// 对于前一版变更计划赋值
			String billId = String.valueOf(parentbill);
			// A blank parent id stores 0 as the previous plan.
			this.getModel().setValue("prechangeplan",
					StringUtils.isNotBlank(billId) ? Long.parseLong(billId) : Long.valueOf(0L));

			int intnewVersion = newVersion.intValue();
			// Version 2 is copied from the first plan, so that plan becomes the source. Later
			// versions inherit the parent's source, so every version points back to the same first
			// plan.
			if (intnewVersion == 2) {
				this.getModel().setValue("sourceplan", String.valueOf(parentbill));
			} else {
				DynamicObject parentBill = BusinessDataServiceHelper.loadSingle(parentbill,
						MetaDataUtil.getEntityId(getAppId(), "deptplan"), "id, sourceplan");
				if (null != parentBill)
					this.getModel().setValue("sourceplan", parentBill.getString("sourceplan"));
			}
			modifyPerson();
			this.getView().setEnable(Boolean.FALSE,
					new String[] { "org", "planningcycle", "timerange", "plantimetange" });
			// 强制刷新修改人等字段
			this.getView().updateView("modifier");
			this.getView().updateView("modifytime");
			this.getView().updateView("version");
			this.getView().updateView("prechangeplan");

			String sourceBillFormId = this.getView().getFormShowParameter().getFormId();
			Object sourceBillId = parentbill;
			String destinationFormId = this.getView().getFormShowParameter().getFormId();
			Object destinationBillId = this.getModel().getDataEntity().getPkValue();
			// 文件从一处copy到另一处
			FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, "attachmentpanel", destinationFormId,
					destinationBillId, "attachmentpanel");
		}
		// These run on every bind that is not cached as initialised, not only for copies.
		TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl("taskentity");
		treeEntryGrid.setCollapse(false);
		TextEdit taskNumberEdit = (TextEdit) this.getControl("tasknumber");
		taskNumberEdit.setMustInput(true);
	}

	protected void autoName() {
		String planningcycle = (String) this.getModel().getValue("planningcycle");
		Date startTime = (Date) this.getModel().getValue("STARTTIME");
		// Without a cycle or a start time, no name is generated.
		if (planningcycle == null || startTime == null) {
			return;
		}
		// Date.getYear counts from 1900, so 2024 gives 124 and then 24.
		int year = startTime.getYear() % 100;
		// The month is zero-based: month < 6 means January to June, and May (4) falls in quarter
		// 4/3+1 = 2.
		int month = startTime.getMonth();
		int date = startTime.getDate();
		String periodName = null;
		switch (planningcycle) {
		case "YEAR":
			periodName = String.format(ResManager.loadKDString("%s年度计划", "PmDeptPlanBillPlugin_56",
					"pmgt-pmpt-formplugin", new Object[0]), year);// 年度计划
			break;
		case "HALFYEAR":
			if (month < 6) {
				periodName = String.format(ResManager.loadKDString("%s年上半年度计划", "PmDeptPlanBillPlugin_57",
						"pmgt-pmpt-formplugin", new Object[0]), year);// 半年度计划
			} else {
				periodName = String.format(ResManager.loadKDString("%s年下半年度计划", "PmDeptPlanBillPlugin_58",
						"pmgt-pmpt-formplugin", new Object[0]), year);
			}
			break;
		case "QUART":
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
			periodName = String.format(ResManager.loadKDString("%1$s年%2$s月度计划", "PmDeptPlanBillPlugin_71",
					"pmgt-pmpt-formplugin", new Object[0]), year, month + 1);// 月度计划
			break;
		case "WEEK":
			// The day of month 1 gives week 1, 7 and 8 give week 2, and 9 gives week 3.
			int week = (date / 7) + (date % 7 <= 1 ? 1 : 2);
			periodName = String.format(ResManager.loadKDString("%1$s年%2$s月度第%3$s周计划", "PmDeptPlanBillPlugin_72",
					"pmgt-pmpt-formplugin", new Object[0]), year, month + 1, week);// 周计划
			break;
		default:
			break;
		}
		// 名称由组织名、期间名和版本号组成
		BigDecimal version = (BigDecimal) this.getModel().getValue("version");
		int intVsrsion = version.intValue();
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		// The version goes in as a whole number plus ".0", e.g. version 2 gives "...2.0".
		String name = org.getString("name") + periodName + intVsrsion + ".0";
		getModel().setValue("name", name);
	}

	/**
	 * Folds a level into the range 1 to 6, e.g. 8 gives 2 and 13 gives 1. Levels of 6 or less,
	 * including 0 or negatives, are returned unchanged.
	 */
	protected int getOriginLevel(int level) {
		while (level > 6) {
			level -= 6;
		}
		return level;
	}

	/**
	 * Resolves task levels one pass at a time. The map holds task id to parent id and shrinks as
	 * entries are resolved. Recursion ends only when the map is empty, so parent links must form
	 * no loop, or some entry never resolves.
	 */
	protected void setTaskLevel(Map<String, Long> map, Set<String> taskIds) {
		if (null == map || map.size() == 0) {
			return;
		}
		Iterator<Map.Entry<String, Long>> iterator = map.entrySet().iterator();
		// This is a live view of taskLevelMap. A child met after its parent in the same pass
		// resolves at once; otherwise it waits for the next pass.
		Set<String> keys = this.taskLevelMap.keySet();
		while (iterator.hasNext()) {
			Map.Entry<String, Long> next = iterator.next();
			// 父id为0,是一级任务
			if (next.getValue().longValue() == 0) {
				this.taskLevelMap.put(next.getKey(), 1);
				iterator.remove();
				continue;// 当前层级处理完毕
			}
			// 父id存在,且是子任务
			if (taskIds.contains(String.valueOf(next.getValue()))) {
				// A parent that exists but has no level yet leaves the child in the map for a
				// later pass.
				if (keys.contains(String.valueOf(next.getValue()))) {
					Integer level = this.taskLevelMap.get(String.valueOf(next.getValue()));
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
				// The parent id is not among the current tasks, so the task is treated as top
				// level.
				this.taskLevelMap.put(next.getKey(), 1);
				iterator.remove();
				continue;
			}
		}
		// 递归遍历下一层级
		setTaskLevel(map, taskIds);
	}

	protected void hideLevelNum() {
		DynamicObjectCollection taskEntries = getModel().getEntryEntity("taskentity");
		Map<String, Long> map = new HashMap<>();
		int maxLevel = 0;

		for (DynamicObject taskEnetity : taskEntries) {
			map.put(taskEnetity.getString("id"), taskEnetity.getLong("pid"));
		}
		Set<String> taskIds = new HashSet<>(map.keySet());
		this.taskLevelMap.clear();
		setTaskLevel(map, taskIds);
		
		Collection<Integer> values = this.taskLevelMap.values();
		Optional<Integer> max = values.stream().max(Comparator.comparingInt(o -> o));
		maxLevel = max.isPresent() ? max.get() : 0;
		// Each task's level is cached as "<taskId>@taskId" for later lookups in this page.
		this.taskLevelMap.entrySet().stream()
				.forEach(entry -> getPageCache().put(entry.getKey() + "@taskId", String.valueOf(entry.getValue())));

		// The inner loop runs once, so the column is always level_i. Columns up to the deepest
		// level stay visible; with maxLevel 3, level_4 to level_6 are hidden. With no task rows,
		// all six are hidden.
		for (int i = 1; i <= 6; i++) {
			for (int j = 0; j < 1; j++) {
				if (maxLevel < i) {
					this.getView().setVisible(false, new String[] { "level_" + (i + 6 * j) });
				} else {
					this.getView().setVisible(true, new String[] { "level_" + (i + 6 * j) });
				}
			}
		}
	}

}
