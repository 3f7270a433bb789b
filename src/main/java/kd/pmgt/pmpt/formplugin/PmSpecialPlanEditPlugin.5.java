package kd.pmgt.pmpt.formplugin;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.utils.task.DealWithEntryDataUtils;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.helper.TreeEntryGridHelper;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;
import pmgt.pmpt.business.PmPlanTaskImpAndExpUtil;

/**
 * Edit plugin for a special plan bill whose tasks sit in the tree entry "taskentity". It handles
 * task import, pre-task selection, tree level expansion and the entry operations.
 */
public class PmSpecialPlanEditPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {

	/**
	 * Maps a task key to its tree level. It is filled from page-cache entries on each level click
	 * and kept across clicks, so older entries are overwritten, never cleared.
	 */
	protected Map<String,Integer> taskLevelMap = new HashMap<>();


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
		String key = closedCallBackEvent.getActionId();
		if("switchMasterPlanCallBack".equalsIgnoreCase(key)) {
			ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
			if(listSelectedRowCollection==null||listSelectedRowCollection.isEmpty()) {
				// On a cancelled or empty selection, the current master plan is written back and
				// the field refreshed, so the control keeps showing the value already held.
				DynamicObject masterPlan = (DynamicObject)getModel().getValue("masterplan");
				getModel().setValue("masterplan", masterPlan);
				getView().updateView("masterplan");
				return;
			}else {
				ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
				switchMasterPlan(listSelectedRow.getPrimaryKeyValue());
			}
		}else if("batchmodify".equalsIgnoreCase(key)){
			//批量修改
			@SuppressWarnings("unchecked")
			Map<String,Object> dataMap = (Map<String,Object>)closedCallBackEvent.getReturnData();
			MultiCooperationPersonUtils.dealBatchModifyPersons(this.getView(), dataMap);
		}else if("showTaskF7".equalsIgnoreCase(key)){
			ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
			if(rows!=null){
				int curRow = getModel().getEntryCurrentRowIndex("taskentity");
				// Only the first selected row is used.
				getModel().setValue("pretask",rows.get(0).getPrimaryKeyValue(),curRow);
			}
		}else if (MetaDataUtil.getEntityId(getAppId(), "taskimpdialog").equalsIgnoreCase(key)) {//任务清单导入回传
			Object returnData = closedCallBackEvent.getReturnData();
			if(StringUtils.isNotBlank(returnData)){
				DynamicObjectCollection tasks = (DynamicObjectCollection) returnData;
				boolean showResultDoc = false;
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
							if(task.getDynamicObjectCollection("taskresultdocentry") != null){
								showResultDoc = true;
							}
						}
					}
				}
				if(showResultDoc){
					// This check runs before the model is touched, so the throw leaves the
					// existing entries unchanged. Only a task with exactly one transaction type
					// that is not RESULT, or with no type collection at all, raises it when result
					// documents are present. Tasks with two or more types never raise it.
					throw new KDBizException(ResManager.loadKDString("\u53ea\u6709\u201c\u4e1a\u52a1\u7c7b\u578b\u201d\u4e3a\u201c\u6210\u679c\u201d\u7684\u4efb\u52a1\uff0c\u624d\u80fd\u4e0a\u4f20\u201c\u6210\u679c\u6587\u6863\u201d\u7684\u76f8\u5173\u4fe1\u606f\u3002", "PmSpecialPlanEditPlugin_64", "pmgt-pmpt-formplugin", new Object[0]));
				}

				DealWithEntryDataUtils.updateEntryLevelData(tasks);
				taskNumberValidate(tasks);
				// The order matters: level data and number de-duplication run on the imported
				// collection first, then the old rows are dropped and replaced, and the bill is
				// saved before per-row values are set.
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
				// Row i of the entry is assumed to be task i of the imported collection. The
				// imported pre-task is held as a name, and for leaf rows it is replaced by the
				// task object whose name matches.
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
						// Logical relation and relative duration are cleared when a row has no
						// pre-task, or when it is a non-leaf row other than the related master
						// task.
						getModel().setValue("logical",null,i);
						getModel().setValue("relativeduration",null,i);
					}
				}
				// This is a separate pass so that every pre-task is resolved before any start time
				// is derived from one.
				for (int i = 0; i < tasks.size(); i++) {
					if(tasks.get(i).get("pretask") != null){
						calculatePlanStartTimeByPreTaskAndLogical(i);
					}
				}
				TreeEntryGrid entryTree = getView().getControl("taskentity");
				entryTree.setCollapse(false);
			}


		}else if(StringUtils.equals("relatedmastertask",key)){
			Object returnData = closedCallBackEvent.getReturnData();
			if(returnData!=null){
				getModel().setValue("relatedmastertask",returnData);
			}
			getPageCache().remove("showRelatedTaskCache");
		}



	}


	/**
	 * 导入的任务编码不能重复，重复时清空编码并提示
	 */
	protected void taskNumberValidate(DynamicObjectCollection tasks) {
		Map<String,Integer> map = new HashMap<>();
		StringBuilder errorStr = new StringBuilder();
		//获取任务清单导入数据的任务编码
		int index = 0;
		for (DynamicObject obj:tasks) {
			if(null != obj.get("number")){
				String taskNumber = obj.getString("number");
				if(map.containsKey(taskNumber)){
					// Format arguments: %1 is the number, %2 is the current 1-based row and %3 is
					// the earlier row. Duplicates at indexes 1 and 4 report rows 5 and 2.
					String detail = String.format(ResManager.loadKDString("\u7b2c%2$s\u884c\u4e0e\u7b2c%3$s\u884c\u7684\u4efb\u52a1\u7f16\u7801\u91cd\u590d\uff0c\u4efb\u52a1\u7f16\u7801\u5747\u4e3a\u201c%1$s\u201d\u3002", "PmSpecialPlanEditPlugin_47", "pmgt-pmpt-formplugin", new Object[0]),taskNumber, index + 1, map.get(taskNumber) + 1);
					errorStr.append(detail);
					// The later duplicate loses its number. The first row keeps it.
					obj.set("number",null);
				} else if(obj.get("relationtask") == null){
					// Rows with a relation task never register their number, so later rows
					// repeating that number are not flagged.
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
		// Limits the template list to major-plan templates in the project's group. A project must
		// already be set on the bill.
		List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
		DynamicObject projectObj = (DynamicObject)getModel().getDataEntity().getDynamicObject("project");
		Object projectKindId = projectObj.get("group_id");//项目分类
		QFilter kindFilter = new QFilter("group","=",projectKindId);
		QFilter specialFilter = new QFilter("plantype","=",PlanTypeEnum.MAJORPLAN.getValue());
		qFilters.add(specialFilter);
		qFilters.add(kindFilter);


	}

	protected String getCloseCallBackPluginName(String closeCallBackAction) {
		// Empty unless the action is "thisplugin".
		String pluginName = "";
		if (StringUtils.equals("thisplugin", closeCallBackAction)) {
			pluginName = getPluginName();
		}
		return pluginName;
	}

	private void showTaskF7(BeforeF7SelectEvent arg){

		// Cancels the built-in F7 and opens a task list instead. Its result comes back through the
		// "showTaskF7" callback and is written to the current row's pre-task.
		arg.setCancel(true);
		String billFormId = getAppId()+"_"+"task";
		ListShowParameter parameter = ShowFormHelper.createShowListForm(billFormId, false, 2);
		settingPreTaskFilter(parameter);
		parameter.setCloseCallBack(new CloseCallBack(this, "showTaskF7"));
		getView().showForm(parameter);
	}

	/**
	 * Folds adjust-tree levels 7 to 12 back onto 1 to 6, for example 9 becomes 3. Values of 6 or
	 * less are returned unchanged.
	 */
	protected int getOriginLevel(int level){
		while (level > 6){
			level = level -6 ;
		}
		return level;
	}
	//==================树形分录点击事件触发的方法     click   ==========

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control control = (Control)evt.getSource();
		//获取树形分录点击的列key
		String key = control.getKey();
		String treeEntityKey = "";
		// The column key carries its level after an underscore, as in "level_3". Levels 1 to 6
		// belong to the plan tree and 7 to 12 to the adjust tree.
		if(key.contains("level")){
			//获取树形分录点击的列level值
			int level = Integer.parseInt(key.split("_")[1]);
			//计划树封装在taskentity 中 ，调整树封装在treeentryentity中
			if(level <= 6 && level >0){
				treeEntityKey = "taskentity";
			}
			if(level <= 12 && level > 6){
				treeEntityKey = "treeentryentity";
			}
			Tab tab = this.getView().getControl("tabap");
			String currentTab = tab.getCurrentTab();
			//获取表格实体
			TreeEntryGrid treeEntryGrid = this.getView().getControl(treeEntityKey);
			level = getOriginLevel(level);

			Map<String, String> all = getPageCache().getAll();

			// Cache keys look like "<key>@taskId". The value must parse as an integer level.
			all.entrySet().stream().filter(entry -> entry.getKey().endsWith("@taskId"))   //获取key 的末尾包含 @taskId
			.forEach(entry ->{
				Integer integer = taskLevelMap.put(entry.getKey().substring(0, entry.getKey().indexOf("@taskId")), Integer.valueOf(entry.getValue()));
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
		// Reloads the bill only for its primary key, then opens it read-only in a new main tab.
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
		super.beforeClosed(e);
		//关闭页面时，取消“页面数据已修改，是否保存”弹出框
		e.setCheckDataChange(false);
	}

	protected void setEntryTaskBelongTypeAndTaskSource(){
		DynamicObjectCollection taskEntrys = getModel().getEntryEntity("taskentity");
		for (int i = 0; i < taskEntrys.size(); i++) {
			DynamicObject majorType = (DynamicObject)getModel().getValue("majortype");
			// All three fields get the major type's key, and a missing major type clears them on
			// every row.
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
                // Entry fields are filled before the save itself runs, so they are stored with the
                // bill.
                setEntryTaskBelongTypeAndTaskSource();
				break;
			//新增任务 下级任务
			case "newtaskentry":
				Object relatedMasterTask = getModel().getValue("relatedmastertask");
				// Each failing check shows its own message and cancels the operation.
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
				checkCanInsertTaskEntry(selectRows, args);
				verifyTaskIsPre(args);
				break;
			case "submit":
				//提交时，给任务分录的业务类型和任务来源赋值
				setEntryTaskBelongTypeAndTaskSource();
				// Entries are filled first, then the submit is rejected if the bill has never been
				// saved.
				boolean isFromDb = getModel().getDataEntity().getDataEntityState().getFromDatabase();
				if(!isFromDb){
					throw new KDBizException(ResManager.loadKDString("\u5355\u636e\u5c1a\u672a\u4fdd\u5b58\uff0c\u8bf7\u5148\u4fdd\u5b58\u5355\u636e\u3002","PmSpecialPlanEditPlugin_16","pmgt-pmpt-formplugin",new Object[0]));
				}
				break;
		}
	}


	private void deleteTaskEntry(BeforeDoOperationEventArgs args) {
		// The built-in delete is always cancelled. Rows are removed only after the confirmation
		// returns under "deleteTaskConfirm".
		args.setCancel(true);
		TreeEntryGrid grid = getControl("taskentity");

		int[] selRows = grid.getSelectRows();
		if(null != selRows && selRows.length>0){
			boolean hasSub = false;
			for (int i = 0; i < selRows.length; i++) {
				boolean isLeaf = (Boolean)getModel().getValue("isleaf",selRows[i]);
				// One non-leaf row among the selection is enough to switch to the confirmation
				// text about child tasks.
				if(!isLeaf){
					hasSub = true;
					break;
				}
			}
			if(!hasSub){
				getView().showConfirm(ResManager.loadKDString("\u786e\u8ba4\u5220\u9664\uff1f","PmSpecialPlanEditPlugin_18","pmgt-pmpt-formplugin",new Object[0]),MessageBoxOptions.OKCancel
						, new ConfirmCallBackListener("deleteTaskConfirm"));
			}else {
				getView().showConfirm(ResManager.loadKDString("\u5220\u9664\u8be5\u4efb\u52a1\u7684\u540c\u65f6\u5c06\u5220\u9664\u5b50\u4efb\u52a1\uff0c\u662f\u5426\u7ee7\u7eed\uff1f","PmSpecialPlanEditPlugin_67",
						"pmgt-pmpt-formplugin",new Object[0]),MessageBoxOptions.OKCancel
						, new ConfirmCallBackListener("deleteTaskConfirm"));
			}

		}else {
			getView().showMessage(ResManager.loadKDStringExt("\u8bf7\u9009\u62e9\u8981\u5220\u9664\u7684\u884c\u3002","PmSpecialPlanEditPlugin_66","pmgt-pmpt-formplugin",new Object[0]));
		}
	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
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
				Long id = ((Long)getModel().getDataEntity().get("id"));
				// An id of 0 means the bill has not been saved yet. That check comes before the
				// master-plan check.
				if (id == 0){
					throw new KDBizException(ResManager.loadKDString("\u5355\u636e\u5c1a\u672a\u4fdd\u5b58\uff0c\u8bf7\u5148\u4fdd\u5b58\u5355\u636e\u3002","PmSpecialPlanEditPlugin_16",
							"pmgt-pmpt-formplugin",new Object[0]));
				}
				Object masterPlan2 = getModel().getValue("masterplan");
				if (masterPlan2 == null){
					throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4e3b\u9879\u8ba1\u5212\u3002","PmSpecialPlanEditPlugin_4",
							"pmgt-pmpt-formplugin",new Object[0]));
				}
				getView().showConfirm(ResManager.loadKDString("\u5bfc\u5165\u4efb\u52a1\u6e05\u5355\u540e\uff0c\u5c06\u66f4\u65b0\u73b0\u6709\u4e13\u9879\u4efb\u52a1\u3002\u662f\u5426\u7ee7\u7eed\uff1f","PmSpecialPlanEditPlugin_68",
								"pmgt-pmpt-formplugin",new Object[0]),MessageBoxOptions.OKCancel
						, new ConfirmCallBackListener("importtask"));
				break;
			}
			case "audit":
				getView().getFormShowParameter().getCustomParams().remove("iscopy");
                getView().updateView("assigner");
				break;
			case "proimptask":
				break;
		}
	}

	protected PmPlanTaskImpAndExpUtil getUtil(){
		return new PmPlanTaskImpAndExpUtil(getView());
	}

	/**
	 * 验证行的责任人与协作人是否重复，
	 * 并按改动的字段带出责任部门或协作部门
	 */
	protected void checkResponsiblePerson(String operateKey, int rowIndex) {
		DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
		DynamicObject responsiblePerson = row.getDynamicObject("responsibleperson");
		DynamicObjectCollection cooperationPerson = row.getDynamicObjectCollection("multicooperationperson");

		//检查责任人与协作人不能相同
		MultiCooperationPersonUtils.hostAndCoMustBeDiffer(responsiblePerson, cooperationPerson);

		// 负责人填写与改动后，需要带出责任部门
		if(responsiblePerson != null && "responsibleperson".equalsIgnoreCase(operateKey)){
			// The department is taken from the responsible person's main organization, and only
			// when that field is the one that changed.
			long orgId =UserServiceHelper.getUserMainOrgId(Long.parseLong(responsiblePerson.getPkValue().toString()));
			getModel().setValue("responsibledept",orgId,rowIndex);
		}else if(cooperationPerson != null && "multicooperationperson".equalsIgnoreCase(operateKey)){
			MultiCooperationPersonUtils.writeCodeptsByCoPersons(cooperationPerson, getModel(), rowIndex);
		}
	}

}
