package kd.pmgt.pmpt.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

public class PmDeptPlanBillPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener,
		TabSelectListener, RowClickEventListener, HyperLinkClickListener {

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
		// Nothing is done when there are neither existing rows nor tasks to add.
		if ((deptTaskEntries == null || deptTaskEntries.isEmpty())
				&& (increaseTaskes == null || increaseTaskes.length == 0)) {
			return;
		}

		// 部门任务计划原有任务的id
		Object[] deptPks = new Object[] {};
		if (deptTaskEntries != null && !deptTaskEntries.isEmpty()) {
			deptPks = deptTaskEntries.stream().map(DynamicObject::getPkValue).toArray();
		}

		Object[] increTaskPks = new Object[] {};
		Set<Object> taskIdSet = new HashSet<>(0);
		if (increaseTaskes != null && increaseTaskes.length > 0) {
			// 从增加任务中获得的id
			increTaskPks = Arrays.stream(increaseTaskes).map(DynamicObject::getPkValue).toArray();
			taskIdSet = Arrays.stream(increaseTaskes).map(DynamicObject::getPkValue)
					.collect(Collectors.toSet());
		}

		// deptPks and increTaskPks stay empty exactly when both inputs are empty, so this returns
		// in the same case as the check above.
		if (!(deptPks.length != 0 || increTaskPks.length != 0)) {
			return;
		}
		
		
		// Latest versions of related tasks are added so that the ancestor search in
		// fillTaskEntryFromOtherPlan can stop at a parent already present in this plan.
		for(Map.Entry<String, DynamicObject> entry: relationNewTaskMap.entrySet()) {
			taskIdSet.add(entry.getValue().getPkValue());
		}

		// 最新关联任务-部门任务Map
		Map<Object, Object> latestRelateToDeptTaskMap = new HashMap<>(relationNewTaskMap.size());
		// 非最新关联任务-部门任务Map
		Map<Object, Object> preChangeToDeptTaskMap = new HashMap<>(relationNewTaskMap.size());
		for (DynamicObject deptTask : deptTaskEntries) {
			DynamicObject newRelateTask = (DynamicObject)deptTask.getDynamicObject("relationtask");
			if (newRelateTask != null) {
				latestRelateToDeptTaskMap.put(newRelateTask.getPkValue(), deptTask.getPkValue());
			} else {
				DynamicObject preChangeTask = deptTask.getDynamicObject("prechangetask");
				if (preChangeTask != null) {
					//非最新的关联任务也要加到taskIdSet中，保证该任务的上级任务也能被添加
					taskIdSet.add(preChangeTask.getPkValue());
					preChangeToDeptTaskMap.put(preChangeTask.getPkValue(), deptTask.getPkValue());
				}
			}
		}
		
		// 需要加入部门任务的任务
		DynamicObject[] tasksFromOtherPlan = BusinessDataServiceHelper
				.load(increTaskPks, MetaDataUtil.getDT(getAppId(), "task"));

		Map<Object, Object> refMap = new HashMap<>(16);
		// 部门任务的任务集合
		DynamicObjectCollection taskEntries = (DynamicObjectCollection) this.getModel()
				.getEntryEntity("taskentity");
		// This runs before fillTaskEntryFromOtherPlan, so refMap first maps every existing row id
		// to itself. The fill step then adds source task id to new entry id for each appended row.
		addRefMapFromTaskEntry(taskEntries, refMap);
		fillTaskEntryFromOtherPlan(taskEntries, tasksFromOtherPlan, refMap,taskIdSet);

		// Rewrite each pid from a source task id to an entry id. If refMap has no key for it, fall
		// back to the existing row whose latest or pre-change related task is that parent. When
		// neither map matches, refMap.get(null) returns null and that null is stored.
		for (DynamicObject taskEntry : taskEntries) {
			Object pid = (Object) taskEntry.get("pid");
			if (pid != null && (long) pid != 0L) {
				if (refMap.containsKey(pid)) {
					taskEntry.set("pid", refMap.get(pid));
				} else {
					DynamicObject relateTask = (DynamicObject)taskEntry.getDynamicObject("relationtask");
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

		// Child lists are built by comparing pid and id as strings, which matches a Long pid to
		// its id whatever boxed type each one holds. This is a full scan for each row, so the cost
		// grows with the square of the row count.
		Map<Object, List<DynamicObject>> parentToChildMap = new HashMap<>();
		for (DynamicObject taskEntry : taskEntries) {
			// 父级
			Object parentId = taskEntry.getPkValue();
			List<DynamicObject> childList = (List<DynamicObject>) parentToChildMap.get(parentId);
			// A parent that already has a non-empty child list is not scanned again.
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

		// 重新TaskEntry
		DynamicObjectCollection newEntries = new DynamicObjectCollection();
		// Only rows with pid 0 start a walk. A row is kept in newEntries only if it can be reached
		// from a root through parentToChildMap.
		for (DynamicObject taskEntry : taskEntries) {
			Long pid = taskEntry.getLong("pid");
			int level = 1; // 记录当前层次
			if (pid == 0L) {
				addChildTask(newEntries, parentToChildMap, taskEntry, level);
			}
		}

		TreeEntryGrid entryTree = (TreeEntryGrid) this.getView().getControl("taskentity");
		entryTree.setCollapse(false);
		// Replaces the entry rows with the depth-first ordered list, so children follow their
		// parent in the tree grid.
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
		List<DynamicObject> childList = (List<DynamicObject>) parentToChildMap
				.get(parentTask.getPkValue());
		if (!childList.isEmpty()) {
			parentTask.set("level", level);// 设置层级
			parentTask.set("isleaf", EnableEnum.DISABLE.getValue());// 设置叶子节点标识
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
	 * 获取部门任务的关联任务字段获取最新一版任务
	 * 
	 * @param relationNewTaskMap
	 * @param taskEntries
	 */
	private void updateDeptRelateTask(Map<String, DynamicObject> relationNewTaskMap,
			DynamicObjectCollection taskEntries) {

		if (relationNewTaskMap == null || relationNewTaskMap.isEmpty()) {
			return;
		}

		for (DynamicObject task : taskEntries) {
			DynamicObject relateTask = (DynamicObject) task.getDynamicObject("relationtask");

			if (relateTask != null) {
				// Only rows whose related task id, as a string, is a key of relationNewTaskMap are
				// refreshed.
				DynamicObject newTask = (DynamicObject) relationNewTaskMap
						.get(relateTask.getPkValue().toString());

				if (newTask != null) {
					// The task is reloaded by its id, so every field below is read from the stored
					// task rather than from the map value.
					newTask = BusinessDataServiceHelper.loadSingle(newTask.getPkValue(),
							MetaDataUtil.getDT(getAppId(), "task"));
					// 1.部门任务字段赋值
					task.set("tasknametx", newTask.get("name"));
					task.set("taskprojecttx", newTask.getDynamicObject("project"));
					task.set("taskcontrolleveltx", (Object) newTask.get("controllevel"));
					task.set("achievementnode", newTask.get("achievementnode"));
					// 交付物成果
					setTx((DynamicObjectCollection) newTask.getDynamicObjectCollection("transactiontype"),
							(DynamicObject) task, ORM.create());

					task.set("taskstarttimetx", newTask.get("planstarttime"));
					task.set("taskendtimetx", newTask.get("planendtime"));
					task.set("taskmubiaotx", newTask.get("aimfinishtime"));
					task.set("tasktimepctx", newTask.get("comptimedeviation"));
					task.set("taskjdgqtx", newTask.get("absoluteduration"));
					task.set("respersontx", (Object) newTask.getDynamicObject("responsibleperson"));
					task.set("resdepttx", (Object) newTask.getDynamicObject("responsibledept"));
					// 合作
					MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationperson",
							newTask, "multicooperationperson");
					MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationdept",
							newTask, "multicooperationdept");
					task.set("majortype", (Object) newTask.getDynamicObject("majortype"));// 专业分类
					task.set("tasksource", (Object) newTask.getDynamicObject("tasksource"));
					task.set("belongplantype", (Object) newTask.getDynamicObject("belongplantype"));

					// 赋值关联任务
					task.set("relationtask", newTask);
					// A refreshed row always goes back to temp-save status, is marked not latest,
					// and takes the version from this plan's header.
					task.set("status", StatusEnum.TEMPSAVE.getValue());
					task.set("percent", (Object) newTask.get("percent"));
					task.set("completionstatus", (Object) newTask.get("completionstatus"));
					task.set("taskversion", (Object) getModel().getValue("version"));

					// 任务类型
					task.set("tasktype", (Object) newTask.getDynamicObject("tasktype"));
					// 任务级次
					task.set("level", (Object) newTask.get("level"));
					task.set("isleaf", newTask.get("isleaf"));
					task.set("islatest", (Object) DefaultEnum.NO.getValue());

					copyTaskFile((DynamicObject) newTask, (DynamicObject) task);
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
		task.set("tasknametx", newTask.get("name"));
		task.set("taskprojecttx", newTask.getDynamicObject("project"));
		task.set("taskcontrolleveltx", (Object) newTask.get("controllevel"));
		task.set("achievementnode", newTask.get("achievementnode"));
		// 交付物成果
		setTx((DynamicObjectCollection) newTask.getDynamicObjectCollection("transactiontype"),
				(DynamicObject) task, ORM.create());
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

		// Unlike the other fill paths, this one copies status, version and the latest flag from
		// the source task itself.
		task.set("status", newTask.getString("status"));
		task.set("percent", newTask.get("percent"));
		task.set("completionstatus", newTask.get("completionstatus"));
		task.set("taskversion", newTask.getString("version"));

		// 任务类型
		task.set("tasktype", newTask.getDynamicObject("tasktype"));
		// 任务级次
		task.set("level", newTask.get("level"));
		task.set("isleaf", newTask.get("isleaf"));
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
		IDataModel model = getModel();
		DynamicObjectType taskEntryDT = MetaDataUtil.getEntryDT(getAppId(), "deptplan", "taskentity");

		ORM orm = ORM.create();
		// One id is reserved per incoming task. They are used in array order through index, so the
		// two arrays must keep the same length.
		long[] newEntryIds = orm.genLongIds(taskEntryDT, tasksFromOtherPlan.length);

		int index = 0;
		QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
		for (DynamicObject otherTask : tasksFromOtherPlan) {
			// 需要填充本计划的任务字段
			DynamicObject newEntry = new DynamicObject(taskEntryDT);

			Object pk = newEntryIds[index++];
			// refMap records source task id to new entry id, which is used later to remap pid
			// values.
			refMap.put(otherTask.getPkValue(), pk);
			newEntry.set("id", pk);

			// 1.部门任务字段赋值
			newEntry.set("tasknametx", otherTask.get("name"));
			newEntry.set("taskprojecttx", otherTask.getDynamicObject("project"));
			newEntry.set("taskcontrolleveltx", (Object) otherTask.get("controllevel"));
			newEntry.set("achievementnode", otherTask.get("achievementnode"));
			// 交付物成果
			setTx((DynamicObjectCollection) otherTask.getDynamicObjectCollection("transactiontype"),
					(DynamicObject) newEntry, orm);
			newEntry.set("taskstarttimetx", otherTask.get("planstarttime"));
			newEntry.set("taskendtimetx", otherTask.get("planendtime"));
			newEntry.set("taskmubiaotx", otherTask.get("aimfinishtime"));
			newEntry.set("tasktimepctx", otherTask.get("comptimedeviation"));
			newEntry.set("taskjdgqtx", otherTask.get("absoluteduration"));
			newEntry.set("respersontx", (Object) otherTask.getDynamicObject("responsibleperson"));
			newEntry.set("resdepttx", (Object) otherTask.getDynamicObject("responsibledept"));
			// 合作
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson",
					otherTask, "multicooperationperson");
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationdept",
					otherTask, "multicooperationdept");
			newEntry.set("majortype", (Object) otherTask.getDynamicObject("majortype"));// 专业分类
			newEntry.set("tasksource", (Object) otherTask.getDynamicObject("tasksource"));
			newEntry.set("belongplantype", (Object) otherTask.getDynamicObject("belongplantype"));

			// 赋值关联任务
			newEntry.set("relationtask", otherTask);
			// A new row starts in temp-save status with this plan's version and is marked not
			// latest, whatever the source task's values are.
			newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
			newEntry.set("percent", otherTask.get("percent"));
			newEntry.set("completionstatus", otherTask.get("completionstatus"));
			newEntry.set("taskversion", model.getValue("version"));
			newEntry.set("majortype", otherTask.getDynamicObject("majortype"));// 专业分类

			// 任务类型
			newEntry.set("tasktype", otherTask.getDynamicObject("tasktype"));
			// 任务级次
			newEntry.set("level", otherTask.get("level"));
			// 叶子节点标识
			newEntry.set("isleaf", otherTask.get("isleaf"));
			newEntry.set("islatest", (Object) DefaultEnum.NO.getValue());

			// otherTask pid修正为本计划的父节点task
			DynamicObject parent = otherTask.getDynamicObject("parent");
			 
			// Walk up the source task's ancestors until one of them, or the latest version of its
			// related task, is in taskIdSet. That ancestor becomes the parent of the new row. If
			// the chain ends without a match, parent is null and the row becomes a root (pid 0).
			while (parent != null) {
				parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(),
						MetaDataUtil.getDT(getAppId(), "task"));
				// 判断父级任务在该部门任务中是否存在
				DynamicObject parentRelaTaskObj = parent.getDynamicObject("relationtask");
				if (parentRelaTaskObj == null) {// 源任务没有关联任务，判断源任务有没有在部门任务当中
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
				// islatest is read as a Boolean and unboxed in the test below.
				Boolean isLatest = parentRelaTaskObj.getBoolean("islatest");
				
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
					if(sourceTask==null) {
						latestTaskFilter = new QFilter("sourcetask", "=", parentRelaTaskObj.getPkValue());
					}else {
						latestTaskFilter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
					}
					QFilter islatestFilter = new QFilter("islatest", "=", "1");
					DynamicObject latestTask = BusinessDataServiceHelper
							.loadSingle(MetaDataUtil.getEntityId(getAppId(), "task"), "id",
									new QFilter[] { latestTaskFilter, islatestFilter,statusFilter });
					// No checked latest version exists, so the search stops and the new row is
					// placed at the root.
					if (latestTask == null) {//没有最新任务
						parent = null;
						break;
					}
					if (taskIdSet.contains(latestTask.getPkValue())) {
						parent =latestTask;
						break;
					}
					parent = latestTask.getDynamicObject("parent");
				}
			}
			
			// This pid is still a source task id, not an entry id. convertToDeptTaskEntry later
			// maps it through refMap to the id of the matching row in this plan.
			long pid = (parent == null) ? 0 : (long) parent.getPkValue();
			newEntry.set("pid", pid);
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
	 * Identity entries let rows already in this plan keep their own id as pid after remapping.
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
		DynamicObject relationTask = BusinessDataServiceHelper.loadSingle(taskId,
				MetaDataUtil.getEntityId(getAppId(), "task"));
		IDataModel model = this.getModel();
		model.setValue("relationtask", relationTask.getPkValue(), rowIndex); // 赋值关联任务
		model.setValue("tasknametx", relationTask.get("name"), rowIndex); // 任务名称
		// This sets the raw controllevel value first. If controllevel is a referenced object, its
		// id replaces that value further down.
		model.setValue("taskcontrolleveltx", relationTask.get("controllevel"), rowIndex);
		// 任务计划开始时间
		model.setValue("taskstarttimetx", relationTask.get("planstarttime"), rowIndex);
		model.setValue("taskendtimetx", relationTask.get("planendtime"), rowIndex); // 任务计划完成时间
		model.setValue("taskmubiaotx", relationTask.get("aimfinishtime"), rowIndex); // 任务完成目标 通过关联任务带过来结果
		model.setValue("tasktimepctx", relationTask.get("comptimedeviation"), rowIndex);// 任务计划完成的可提前或延后的时间
		model.setValue("taskjdgqtx", relationTask.get("absoluteduration"), rowIndex);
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
		DynamicObject currentTask=(DynamicObject) model.getEntryRowEntity("taskentity", rowIndex);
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
			// tasksource receives the source task's plan type id, not its own tasksource.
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
		// Each deliverable row is copied with a new pkid from orm, using the same type as the
		// source collection. An empty source gives an empty collection on the target.
		DynamicObjectType type = transactiontype.getDynamicObjectType();
		long[] longIds = orm.genLongIds(type, transactiontype.size());
		DynamicObjectCollection newCollect = new DynamicObjectCollection();
		for (int i = 0; i < transactiontype.size(); i++) {

			DynamicObject tx = (DynamicObject) transactiontype.get(i);
			DynamicObject newtx = new DynamicObject(type);
			newtx.set("pkid", longIds[i]);
			newtx.set("fbasedataid", tx.get("fbasedataid"));
			newtx.set("fbasedataid_id", tx.get("fbasedataid_id"));

			newCollect.add(newtx);
		}
		newTask.set("transactiontype", newCollect);
	}

}
