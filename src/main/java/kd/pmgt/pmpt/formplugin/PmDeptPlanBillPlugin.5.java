package kd.pmgt.pmpt.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

/**
 * Form plugin for the department plan bill. It builds task rows from imported tasks and looks up
 * newer task versions and work calendars.
 */
public class PmDeptPlanBillPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {

	/**
	 * Adds one row per imported task with a fresh id and links it to its nearest imported
	 * ancestor. The model cache is then rewritten in tree order.
	 */
	protected void fillEntryByRelationTask(DynamicObject[] importTasks) {
		IDataModel model = this.getModel();
		// 关联集合
		Set<Object> taskIdSet = Arrays.stream(importTasks).map(o->o.getPkValue())
				.collect(Collectors.toSet());
		// 获取新增行
		DynamicObjectCollection taskEntries = model.getEntryEntity("taskentity");
		DynamicObjectType taskEntryDT = taskEntries.getDynamicObjectType();
		ORM orm = ORM.create();
		// One id is generated per imported task and used in loop order. idIndex must advance
		// exactly once per task, or the ids will run out or be skipped.
		long[] ids = ORM.create().genLongIds(MetaDataUtil.getEntityId(this.getAppId(),"task"), importTasks.length);
		int idIndex = 0;
		// pm_task引用映射，关联任务id和
		Map<Object, Object> refMap = new HashMap<>(importTasks.length);
		QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());

		for (DynamicObject task : importTasks) {
			// 重新加载完整任务数据
			task = BusinessDataServiceHelper.loadSingle(task.getPkValue(), MetaDataUtil.getEntityId(getAppId(),"task"));

			DynamicObject newEntry = new DynamicObject(taskEntryDT);
			Object pk = ids[idIndex++];
			// Maps the source task id to the new entry id. The later pass uses it to turn parent
			// task ids into entry ids.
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
			// Any value other than the NO or YES value, null included, is stored as NO.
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
			DynamicObject parent = task.getDynamicObject("parent");
			if (null != belongPlanType) {
				belongPlanType = BusinessDataServiceHelper.loadSingleFromCache(belongPlanType.getPkValue(),
						MetaDataUtil.getDT(this.getAppId(), "plantype"));
				planType = belongPlanType.getString("plantype");
			}
			// These plan types resolve the parent through relation tasks and their latest
			// versions. Other types only walk the plain parent chain.
			if (StringUtils.equals(planType, PlanTypeEnum.MAJORPLAN.getValue())
					|| StringUtils.equals(planType, PlanTypeEnum.DEPTPLAN.getValue())
					|| StringUtils.equals(planType, PlanTypeEnum.DEPTFENJIEPLAN.getValue())) {
				// Each step reloads the parent and follows its relationtask toward the newest
				// version of that task. The walk stops at the first ancestor whose id is among the
				// imported tasks. If no newer checked version can be found, the walk ends and the
				// entry becomes a root.
				while (parent != null) {
					parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(),
							MetaDataUtil.getDT(this.getAppId(), "task"));
					DynamicObject parentRelaTaskObj = parent.getDynamicObject("relationtask");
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
							// A relation task with no sourcetask is itself the source, so its
							// newer versions are the ones whose sourcetask points at it.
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
							if (latestTask != null) {
								if (taskIdSet.contains(latestTask.getPkValue())) {
									parent = latestTask;
									break;
								}
								parent = latestTask.getDynamicObject("parent");
								continue;
							}
							parent = null;
							continue;
						}

					}
				}
			} else {
				// Climbs the source parent chain until an imported task is found. If it reaches
				// the top, parent is null and pid becomes 0.
				while (parent != null) {
					if (taskIdSet.contains(parent.getPkValue())) {
						break;
					}
					parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(),
							MetaDataUtil.getDT(this.getAppId(), "task"));
					parent = parent.getDynamicObject("parent");
				}
			}
			// 0 marks a root row. A non-zero value is still a task id here, not an entry id.
			long pid = parent == null ? 0 : (Long) parent.getPkValue();
			newEntry.set("pid", pid);
			taskEntries.add(newEntry);

			/** 复制附件 */
			copyTaskFile(task, newEntry);
		}
		// 设置父任务关联关系
		for (DynamicObject task : taskEntries) {
			// At this point pid still holds the source task id of the parent. It is rewritten to
			// that parent's new entry id. A pid that is 0 or not an imported task is left as it
			// is.
			Long pid = task.getLong("pid");
			if (pid == 0 || !refMap.containsKey(pid)) {
				continue;
			}
			task.set("pid", refMap.get(pid));
		}

		// 处理寻找子分录的逻辑
		Map<Object, List<DynamicObject>> parentToChildMap = new HashMap<>();
		// Children are matched by comparing the pid with the row id as strings. For example, a row
		// with pid 1001 lands in the list of the row whose id is 1001.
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
		// Only pid 0 rows start the tree. Any other row is placed only when addChildTask reaches
		// it from a root through parentToChildMap.
		for (DynamicObject taskEntry : taskEntries) {
			Long pid = taskEntry.getLong("pid");
			int level = 1;
			if (pid == 0) {
				addChildTask(newEntries, parentToChildMap, taskEntry, level);
			}
		}

		TreeEntryGrid entryTree = this.getView().getControl("taskentity");
		// 折叠关闭
		entryTree.setCollapse(false);
		if (!newEntries.isEmpty()) {
			model.updateEntryCache(newEntries);
		}

		this.getModel().updateCache();
		this.getView().updateView("taskentity");

	}

	/**
	 * 根据引入的项目任务生成任务分录，并按关联任务重建父子层级
	 */
	protected void fillEntryByProjectTask(DynamicObject[] importTasks) {
		IDataModel model = this.getModel();
		// 关联集合
		Set<Object> taskIdSet = Arrays.stream(importTasks).map(o->o.getPkValue())
				.collect(Collectors.toSet());
		DynamicObjectCollection taskEntries = model.getEntryEntity("taskentity");
		// Relation tasks of rows already on the bill also count as anchors, so an imported task
		// can hang under an existing row.
		for (DynamicObject taskEntry : taskEntries) {
			Object relationTaskId = taskEntry.get("relationtask_id");
			taskIdSet.add(relationTaskId);
		}

		// 关联任务id和新任务id的关联
		Map<Long, Long> relationTaskIdMap = new HashMap<>(16);
		DynamicObjectType taskEntryDT = taskEntries.getDynamicObjectType();
		ORM orm = ORM.create();
		long[] ids = ORM.create().genLongIds(MetaDataUtil.getEntityId(this.getAppId(),"task"), importTasks.length);
		int idIndex = 0;
		// pm_task引用映射，关联任务id和
		Map<Object, Object> refMap = new HashMap<>(importTasks.length);

		for (DynamicObject task : importTasks) {
			// 重新加载完整任务数据
			task = BusinessDataServiceHelper.loadSingle(task.getPkValue(), MetaDataUtil.getEntityId(getAppId(),"task"));
			DynamicObject newEntry = new DynamicObject(taskEntryDT);
			Object pk = ids[idIndex++];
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
			// This parent is provisional. The pass below replaces it with an entry id or 0.
			long pid = parent == null ? 0 : (Long) parent.getPkValue();
			newEntry.set("pid", pid);
			taskEntries.add(newEntry);
			/** 复制附件 */
			copyTaskFile(task, newEntry);
		}
		// 建立关联任务id和新任务id的关联
		for (DynamicObject taskEntry : taskEntries) {
			Long relationTaskId = taskEntry.getLong("relationtask_id");
			Long pkValue = (Long) taskEntry.getPkValue();
			relationTaskIdMap.put(relationTaskId, pkValue);
		}

		// 设置父任务关联关系
		for (DynamicObject task : taskEntries) {
			DynamicObject relationTask = task.getDynamicObject("relationtask");
			// 首先去找关联目标项目节点的父节点
			if (relationTask != null) {
				DynamicObject parent = relationTask.getDynamicObject("parent");
				while (parent != null) {
					if (taskIdSet.contains(parent.getPkValue())) {
						break;
					}
					parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(),
							MetaDataUtil.getDT(this.getAppId(), "task"));
					parent = parent.getDynamicObject("parent");
				}
				long parentId = parent == null ? 0 : parent.getLong("id");
				// A found ancestor is used only if some row on the bill relates to it. Otherwise
				// the row falls through to its stored pid.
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
				continue;
			}
			if (refMap.containsKey(pid)) {
				task.set("pid", refMap.get(pid));
				// 处理下一个元素
				continue;
			}
			task.set("pid", 0);
		}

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
		for (DynamicObject taskEntry : taskEntries) {
			Long pid = taskEntry.getLong("pid");
			int level = 1;
			if (pid == 0) {
				addChildTask(newEntries, parentToChildMap, taskEntry, level);
			}
		}

		TreeEntryGrid entryTree = this.getView().getControl("taskentity");
		entryTree.setCollapse(false);
		if (!newEntries.isEmpty()) {
			// newEntries holds every row reached from a root, so the old rows are cleared first.
			// If no root was found, the entry data is left untouched.
			this.getModel().deleteEntryData("taskentity");
			model.updateEntryCache(newEntries);
		}
		model.updateCache();
		this.getView().updateView();
	}

	/**
	 * 检查引用的旧任务版本是否有新任务
	 */
	protected Map<String, DynamicObject> checkRelationNewTasks() {
		Map<String, DynamicObject> relationNewTaskMap = new HashMap<>(16);
		Map<String, String> sourceTaskIdMap = new HashMap<>(16);

		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
		for (DynamicObject entry : entryEntity) {
			// 关联旧任务
			DynamicObject relationTask = entry.getDynamicObject("relationtask");
			if (relationTask == null) {
				continue;
			}
			relationTask = BusinessDataServiceHelper.loadSingle(relationTask.getPkValue(),
					MetaDataUtil.getDT(this.getAppId(), "task"));
			int percent = entry.getInt("percent");
			// Finished rows (percent 100), and rows whose relation task is already the latest
			// version, are not checked.
			if (percent == 100 || relationTask.getBoolean("islatest")) {
				continue;
			}
			DynamicObject sourceTask = relationTask.getDynamicObject("sourcetask");
			if (sourceTask != null) {
				// The key is the source task id and the value is the old relation task id.
				// Relation tasks without a sourcetask are not looked up here.
				sourceTaskIdMap.put(sourceTask.getPkValue().toString(), relationTask.getPkValue().toString());
			}
		}
		List<Long> collect = sourceTaskIdMap.keySet().stream().filter(StringUtils::isNotBlank)
				.map(Long::valueOf).collect(Collectors.toList());
		QFilter filter = new QFilter("sourcetask", "in", collect);
		filter.and(new QFilter("islatest", "=", EnableEnum.ENABLE.getValue()));
		DynamicObject[] latestTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(),"task"),
				"id,sourcetask,planstarttime,planendtime", new QFilter[]{filter});
		for (DynamicObject latest : latestTasks) {
			// Not null here, because the filter matched on sourcetask.
			String latestSourceId = latest.getDynamicObject("sourcetask").getPkValue().toString();
			// The result maps an old relation task id to its latest version, loaded with its plan
			// start and end times.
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
		boolean flag = false;
		DynamicObject prePlanObj = BusinessDataServiceHelper.loadSingle(prePlanId, MetaDataUtil.getEntityId(this.getAppId(),"deptplan"));
		Date auditTime = prePlanObj.getDate("auditdate");
		//获取对应部门的工作日历获取不到则获取父级
		DynamicObject[] proCalArr =  getProCalendar(orgId);
		// The calendars come sorted by modifytime descending, so index 0 is the most recent.
		if (proCalArr != null && proCalArr.length > 0) {
			DynamicObject lastProCal = proCalArr[0];
			Date modifyTime = lastProCal.getDate("modifytime");
			// True only when both dates exist and the calendar changed strictly after the plan's
			// audit date. If no calendar is found, the result is false.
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
		DynamicObject[] projectCalendarArr = BusinessDataServiceHelper.load(this.getAppId() + "_projworkcalendarset",
				"id,org,modifytime,version", new QFilter[]{ projectFilter },"modifytime desc");
		// Without a calendar of its own, the org falls back to its first superior, which is
		// searched the same way recursively.
		if (projectCalendarArr.length == 0) {
			//获取到不行就获取到父级
			List<Long> supOrg = OrgUnitServiceHelper.getSuperiorOrgs("15",Long.parseLong(String.valueOf(orgId)));
			// With no usable superior, calendars of the default version are returned, again newest
			// first.
			if (supOrg == null || supOrg.isEmpty() || supOrg.get(0) == 0) {
				//单据中的组织没日历也没父级直接获取默认版本日历
				QFilter defaultVersionFilter = new QFilter("version", "=", "default");
				projectCalendarArr = BusinessDataServiceHelper.load(this.getAppId() + "_projworkcalendarset",
						"id,org,modifytime,version", new QFilter[]{ defaultVersionFilter },"modifytime desc");
				return projectCalendarArr;
			} else {
				projectCalendarArr = getProCalendar(supOrg.get(0));
			}
		}
		return projectCalendarArr;
	}

}
