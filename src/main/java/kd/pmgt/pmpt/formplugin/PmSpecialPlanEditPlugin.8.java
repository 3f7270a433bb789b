package kd.pmgt.pmpt.formplugin;

import java.math.BigDecimal;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

public class PmSpecialPlanEditPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener,RowClickEventListener, HyperLinkClickListener {
	

	/**
	 * 复制主项计划生成专项计划
	 * 
	 * @param taskEntries 专项计划任务dy集合
	 * @param tasksFromMasterPlan 主项计划任务从
	 */
	protected void fillTaskEntryFromMasterPlan(DynamicObjectCollection taskEntries, DynamicObject[] tasksFromMasterPlan, 
			Map<Object, Object> refMap, Set<Object> masterTaskIdSet) {
		// A zero majortype_id or an id that matches no row falls back to the type whose plantype
		// is MAJORPLAN.
		long majorTypeId = (long) getModel().getDataEntity().getLong("majortype_id");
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
		// Generates one new entry id per source task in a single call. index walks this array in
		// step with the loop.
		long[] newEntryIds = orm.genLongIds(taskEntryDT, tasksFromMasterPlan.length);
		// Sorts the caller's array in place by ascending numeric taskseq, so taskseq must hold
		// integer text. The ids in newEntryIds are then handed out in this order.
		Arrays.sort(tasksFromMasterPlan, (task1, task2)-> {
			if(Integer.parseInt(task1.get("taskseq").toString()) > Integer.parseInt(task2.get("taskseq").toString())) {
				return 1;
			} else {
				return -1;
			}
		});
		int index = 0;
		for(DynamicObject masterTask : tasksFromMasterPlan) {
			DynamicObject newEntry = new DynamicObject(taskEntryDT);
			Object pk = newEntryIds[index++];
			// refMap maps each source task id to its new entry id. The pid set below still holds a
			// source-side id, so this map is what links the two.
			refMap.put(masterTask.getPkValue(), pk);
			// In a copy from the master plan, the relation task is the master task itself.
			// sourcetask and prechangetask start empty because this is a new chain.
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
			// Every copied entry starts at version 1, temp-saved, enabled and not latest, whatever
			// state the source task had.
			newEntry.set("taskversion", BigDecimal.ONE); //任务版本
			newEntry.set("status", StatusEnum.TEMPSAVE.getValue()); //数据状态
			newEntry.set("enable", EnableEnum.ENABLE.getValue()); //启用状态
			newEntry.set("islatest", DefaultEnum.NO.getValue()); //最新版本
			newEntry.set("belongplantype", planType); //所属计划类型   
			newEntry.set("tasksource", planType);
			newEntry.set("completionstatus", masterTask.get("completionstatus"));
			newEntry.set("comment", masterTask.get("comment"));
			DynamicObject parent = masterTask.getDynamicObject("parent");
			// Walks up the ancestors until it reaches one that is being copied. Ancestors not in
			// masterTaskIdSet are skipped, so the entry hangs under its nearest copied ancestor.
			// If no ancestor is copied, pid is 0 and the entry becomes a root.
			while(parent != null && !masterTaskIdSet.contains(parent.getPkValue())) {
				// Reloads the ancestor as a full task so its own parent can be read for the next
				// step up.
				parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(), MetaDataUtil.getDT(this.getAppId(), "task"));
				parent = parent.getDynamicObject("parent");
			}
			long pid = parent == null ? 0 : (long) parent.getPkValue();
			newEntry.set("pid", pid); //上级任务
			
			// Hook for subclass fields. It is empty here and runs before the entry is added to
			// taskEntries.
			dealTaskEntryExtField(newEntry, masterTask, orm);	//处理动态属性
			
			taskEntries.add(newEntry);
			// The task files are copied only after the entry has been added to the collection.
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
		// A revision always uses the MAJORPLAN type and ignores the header's majortype.
		QFilter filter = new QFilter("plantype", "=", PlanTypeEnum.MAJORPLAN.getValue());
		DynamicObject planType =  BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"), "", new QFilter[] {filter});

		DynamicObjectType taskEntryDT = MetaDataUtil.getEntryDT(getAppId(), "specialplan","taskentity");
		Arrays.sort(tasksFromSpecPlan, (task1, task2)-> {
			if(Integer.parseInt(task1.get("taskseq").toString()) > Integer.parseInt(task2.get("taskseq").toString())) {
				return 1;
			} else {
				return -1;
			}
		});
		ORM orm = ORM.create();
		long[] newEntryIds = orm.genLongIds(taskEntryDT, tasksFromSpecPlan.length);
		int index = 0;
		for(DynamicObject oldSpecTask : tasksFromSpecPlan) {
			DynamicObject newEntry = new DynamicObject(taskEntryDT);
			Object pk = newEntryIds[index++];
			refMap.put(oldSpecTask.getPkValue(), pk);
			// A revision keeps the old relation task and source task, and records the old entry as
			// prechangetask. This keeps the version chain traceable.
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
			// Same ancestor walk as the master-plan copy, this time bounded by specTaskIdSet.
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
		Map<String, DynamicObject> relationNewTaskMap = new HashMap<String, DynamicObject>(16);
		Map<String, String> sourceTaskIdMap = new HashMap<String, String>(16);
		for(DynamicObject entry : entryEntity) {
			DynamicObject relationTask = entry.getDynamicObject("relationtask");
			if(relationTask == null) {
				continue;
			}
			String relationTaskId = relationTask.getPkValue().toString();
			// Reloads the related task so that islatest reflects the stored value, not the entry's
			// snapshot.
			relationTask = BusinessDataServiceHelper.loadSingle(relationTaskId, MetaDataUtil.getDT(this.getAppId(), "task"));
			int percent = entry.getInt("percent");
			// Only unfinished entries whose related task has since been superseded are collected.
			// They are keyed by the shared source task. If two related tasks share a source, the
			// later one wins.
			if(percent != 100 && !relationTask.getBoolean("islatest")) {
				DynamicObject sourceTask = relationTask.getDynamicObject("sourcetask");
				if(sourceTask != null) {
					sourceTaskIdMap.put(sourceTask.getPkValue().toString(), relationTaskId);
				}
			}
		}
		List<Long> sourceTaskIdList = sourceTaskIdMap.keySet().stream().map((o1) -> {
			return Long.parseLong(o1);
		}).collect(Collectors.toList());
		// Only checked, latest versions of each source task count as the new version.
		QFilter filter = new QFilter("sourcetask", "in", sourceTaskIdList);
		filter.and(new QFilter("islatest", "=", DefaultEnum.YES.getValue()));
		filter.and(new QFilter("status", "=", StatusEnum.CHECKED.getValue()));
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
			// The result is keyed by the old related task id, not the source task id.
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
		Date planStartTime = (Date)this.getModel().getValue("planstarttime", rowIndex);
		Date planEndTime = (Date)this.getModel().getValue("planendtime", rowIndex);
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// Missing dates return quietly before the project check. The project is only demanded when
		// there is something to compute.
		if(planStartTime == null || planEndTime == null) {
			return;
		}
		DynamicObject project = (DynamicObject)this.getModel().getValue("project");
		if(project == null) {
			throw new KDBizException(ResManager.loadKDString("请先选择项目。",
					"PmSpecialPlanEditPlugin_53", "pmgt-pmpt-formplugin", new Object[0]));
		}
		// The duration comes from TaskUtil, using the project and org as well as the two dates.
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
		DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
		// 计划开始时间
		if("planstarttime".equalsIgnoreCase(changeField)) {
			DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
			Date planStartTime = row.getDate("planstarttime"); //当前子任务开始时间
			long pid = row.getLong("pid");
			if(pid == 0L || planStartTime == null) {
				return;
			}
			int rowSeq = 0;
			// Finds the parent row by matching pid to the entry id. rowSeq ends as that parent's
			// row index.
			for(DynamicObject entry : entries) {
				if(pid != Long.parseLong(entry.getPkValue().toString())) {
					rowSeq ++;
					continue;
				}
				DynamicObject relationTask = entry.getDynamicObject("relationtask");
				// A parent linked to a master task is never moved. The child's start must lie
				// within the parent's start and end, otherwise the edit is rejected.
				if(relationTask != null) {
					if(planStartTime.before(entry.getDate("planstarttime"))) {
						throw new KDBizException(ResManager.loadKDString("专项的任务时间不能早于主项的任务的开始时间,请重新调整。",
								"PmSpecialPlanEditPlugin_24", "pmgt-pmpt-formplugin", new Object[0]));
					}
					if(planStartTime.after(entry.getDate("planendtime"))) {
						throw new KDBizException(ResManager.loadKDString("请重新调整专项任务的时间，不能晚于主项任务的开始时间。",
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
				// Against a linked parent, only the upper bound is checked for the end time.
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
			// Aim finish time has no master-task check. The parent is always updated.
			for(DynamicObject entry : entries) {
				if(pid != Long.parseLong(entry.getPkValue().toString())) {
					rowSeq ++;
					continue;
				}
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
		// A zero duration leaves the end time as it is.
		if(absoluteDuration.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		// The start day counts as the first day, hence minus one. For example, a duration of 5
		// adds 4 days, so the task ends on its fifth day.
		Date newPlanEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), org.getPkValue(), planStartTime, absoluteDuration.intValue() - 1, this.getAppId());
		DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
		DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
		long pid = row.getLong("pid");
		// Stops at the parent row whether or not it is linked. Only a linked parent can reject the
		// new end time.
		for(int rowSeq = 0; rowSeq < entries.size(); rowSeq++) {
			DynamicObject entry = (DynamicObject) entries.get(rowSeq);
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
			break;
		}
		// Reached only when no linked parent rejected the value. On rejection, the row's end time
		// is left unchanged.
		this.getModel().setValue("planendtime", newPlanEndTime, rowIndex);
	}
	
}
