/*
 * Extends the base plan-template editor for project management. It rejects duplicate task numbers
 * as they are typed, and it fills and downloads result-document templates by attachment type. It
 * also fills the task tree entry from three sources. Tasks picked from another plan template and
 * tasks picked from task records are copied row by row by otherPlanCloseCallBack and
 * proPlanCloseCallBack. Both use one scheme: they generate new entry ids, map old keys to them so
 * parent and predecessor links survive, and skip and report rows whose number already exists. An
 * Excel import dialog, opened by importTaskOperation and routed back through closedCallBack,
 * replaces the task entry, resolves predecessors by task name and saves.
 */
package kd.pmgt.pmpt.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.utils.task.PlanTemplateImpAndExpUtil;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.PlanTemplateEditPlugin;
import kd.pmgt.pmpt.formplugin.planexec.PmPlanTemplateImpAndExpUtil;

import pmgt.pmpt.business.PmPlanAchieveHelper;

/**
 * 功能描述： <br> 计划模板编辑页面事件监听类<br>
 */
public class PmPlanTemplateEditPlugin extends PlanTemplateEditPlugin implements HyperLinkClickListener {

    /**
     * 导入任务
     */
    private static final String IMPORT_CLOSECALLBACK = "import_closecallback";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for hyperlink clicks on the result-document sub-entry grid, which
        // hyperLinkClick answers; super runs first so the base listeners stay registered.
        SubEntryGrid taskEntityGrid = this.getControl("taskresultdocdetail");
        taskEntityGrid.addHyperClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is read, so both cases act on a single row.
        int rowIndex = valueSet[0].getRowIndex();
        Object newValue = valueSet[0].getNewValue();
        switch (propertyName) {
            case "tasknumber" : {
                // A null value, such as the one written by the clearing below, skips the duplicate
                // check.
                if (newValue != null) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentry");
                    int i = 0;
                    for (DynamicObject obj : entryEntity) {
                        // The comparison ignores case and skips the edited row itself. Example:
                        // typing "t01" at index 2 when index 0 holds "T01" reports rows 3 and 1
                        // and clears row 3.
                        if (obj.get("tasknumber") != null && obj.getString("tasknumber").equalsIgnoreCase((String) newValue) && rowIndex != i) {
                            String detail = String.format(
                                    ResManager.loadKDString("第%2$s行与第%3$s行的任务编码重复，任务编码均为“%1$s”。", "PmPlanTemplateEditPlugin_2", "pmgt-pmpt-formplugin", new Object[0]),
                                    newValue, rowIndex + 1, i + 1);
                            this.getView().showTipNotification(detail);
                            this.getModel().setValue("tasknumber", null, rowIndex);
                            // This break leaves only the loop, so the first clash found is the
                            // only one reported.
                            break;
                        }
                        i++;
                    }
                }
            }
            break;
            case "attachtype": {
                DynamicObject attachType = (DynamicObject) newValue;
                // The helper uses the chosen attachment type to fill the template file and result
                // name of the edited result-document row.
                PmPlanAchieveHelper.setTemplateFile(this.getView(), rowIndex, "templatefile", attachType, "resultname", "taskresultdocdetail");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Gives the base class this module's import/export helper, bound to the current view.
     */
    protected PlanTemplateImpAndExpUtil getUtil(){
        return new PmPlanTemplateImpAndExpUtil(this.getView());
    }

    protected void otherPlanCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Nothing happens unless the dialog returned a map holding the chosen rows under
        // entryRowList and the source template id under billId.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof HashMap) {
            HashMap<String, Object> resultMap = (HashMap) returnData;
            List<DynamicObject> entryRowList = (ArrayList) resultMap.get("entryRowList");
            Object billId = resultMap.get("billId");
            // The whole source template is reloaded because task fields are read from its rows,
            // found by primary key through entryIdRowMap; the passed rows supply only the key and
            // pid.
            DynamicObject planTpl = BusinessDataServiceHelper.loadSingle(billId, MetaDataUtil.getEntityId(getAppId(), "plantemplate"));
            Object otherPlanProjectKindId = planTpl.get("projectkind_id");
            Object thisPlanProjectKindId = this.getModel().getValue("projectkind_id");

            // Specialty type is copied only when both templates have the same project kind.
            boolean kindEqual = otherPlanProjectKindId.equals(thisPlanProjectKindId);
            DynamicObjectCollection planTplTaskEntryCol = planTpl.getDynamicObjectCollection("taskentry");
            Map<Object, DynamicObject> entryIdRowMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : planTplTaskEntryCol) {
                entryIdRowMap.put(dynamicObject.getPkValue(), dynamicObject);
            }
            Map<Object, Object> entryIdMap = new HashMap<>(16);
            Set<Object> pidSet = new HashSet<>(16);
            ORM orm = ORM.create();
            DynamicObjectCollection taskEntryCol = this.getModel().getEntryEntity("taskentry");
            DynamicObjectType taskEntryDt = taskEntryCol.getDynamicObjectType();
            // One new id is generated per selected row, and entryIdMap maps each old key to its
            // new id so parent and predecessor links can be rewritten.
            long[] newEntryIds = orm.genLongIds(taskEntryDt, entryRowList.size());
            int index = 0;
            for (DynamicObject entryRow : entryRowList) {
                Long newEntryId = newEntryIds[index++];
                entryIdMap.put(entryRow.getPkValue(), newEntryId);
            }
            // pidSet gathers the new ids of rows that are a selected row's parent. Example:
            // selecting A and its child B gives A→n1 and B→n2, so pidSet holds n1 and A gets
            // isleaf "0"; a pid outside the selection maps to null.
            for (DynamicObject entryRow : entryRowList) {
                pidSet.add(entryIdMap.get(entryRow.get("pid")));
            }
            // The map is built once, before any row is added, so numbers are checked only against
            // rows already in the entry.
            Map<String, Integer> nowNumberMap = getEntryNumber(taskEntryCol);
            StringBuilder errorStr = new StringBuilder();
            for (DynamicObject entryRow : entryRowList) {
                DynamicObject entryRowEntity = entryIdRowMap.get(entryRow.getPkValue());
                String number = entryRowEntity.getString("tasknumber");
                if (number != null) {
                    // On a clash the row is skipped, and a message naming the existing row
                    // (one-based) is queued.
                    if (nowNumberMap.containsKey(number)) {
                        errorStr.append(String.format(ResManager.loadKDString("第%s行的分录与导入的任务编码重复，请检查导入的任务。", "PmPlanTemplateEditPlugin_4", "pmgt-pmpt-formplugin", new Object[0]), nowNumberMap.get(number) + 1));
                        errorStr.append("\n");
                        continue;
                    }
                }
                DynamicObject taskEntry = new DynamicObject(taskEntryDt);
                taskEntry.set("id", entryIdMap.get(entryRow.getPkValue()));
                // The parent link is rewritten to the parent's new id.
                taskEntry.set("pid", entryIdMap.get(entryRow.get("pid")));
                if (pidSet.contains(entryIdMap.get(entryRow.getPkValue()))){
                    taskEntry.set("isleaf", "0");
                }
                taskEntry.set("taskname", entryRowEntity.get("taskname"));
                taskEntry.set("tasknumber", entryRowEntity.get("tasknumber"));
                taskEntry.set("controllevel", entryRowEntity.get("controllevel"));
                if (kindEqual) {
                    taskEntry.set("spectype", entryRowEntity.get("spectype"));
                }
                taskEntry.set("tasktype", entryRowEntity.get("tasktype"));
                taskEntry.set("absoluteduration", entryRowEntity.get("absoluteduration"));
                taskEntry.set("logical", entryRowEntity.get("logical"));
                taskEntry.set("relativeduration", entryRowEntity.get("relativeduration"));
                // Each transaction-type row is rebuilt in the new entry's own collection type and
                // carries only the base data reference.
                DynamicObjectCollection oldCol = entryRowEntity.getDynamicObjectCollection("transactiontype");
                DynamicObjectCollection transactionTypeCol = taskEntry.getDynamicObjectCollection("transactiontype");
                DynamicObjectType type = transactionTypeCol.getDynamicObjectType();
                for (int i = 0;i < oldCol.size();i++){
                    DynamicObject tx = oldCol.get(i);
                    DynamicObject newtx = new DynamicObject(type);
                    newtx.set("fbasedataid",tx.get("fbasedataid"));
                    transactionTypeCol.add(newtx);
                }
                Object preTaskId = entryRowEntity.get("pretaskid");
                // The predecessor is kept only when it is among the selected rows, and it then
                // points at that row's new id.
                if (preTaskId != null) {
                    boolean containsPreTask = entryIdMap.containsKey(preTaskId);
                    if (containsPreTask) {
                        taskEntry.set("pretaskid", entryIdMap.get(preTaskId));
                        taskEntry.set("pretask", entryRowEntity.get("pretask"));
                    }
                }

                DynamicObjectCollection relevantDocCol = taskEntry.getDynamicObjectCollection("relevantdoc");
                DynamicObjectType relevantDocDt = relevantDocCol.getDynamicObjectType();
                DynamicObjectCollection taskReferDocCol = entryRowEntity.getDynamicObjectCollection("relevantdoc");
                for (DynamicObject taskReferDoc : taskReferDocCol) {
                    DynamicObject attFile = new DynamicObject(relevantDocDt);
                    DynamicObject relevantFile = taskReferDoc.getDynamicObject("fbasedataid");
                    attFile.set("fbasedataid", relevantFile);
                    relevantDocCol.add(attFile);
                }
                DynamicObjectCollection taskResultCol = entryRowEntity.getDynamicObjectCollection("taskresultdocdetail");
                DynamicObjectCollection thisTaskResultCol = taskEntry.getDynamicObjectCollection("taskresultdocdetail");

                DynamicObjectType thisTaskResultDt = thisTaskResultCol.getDynamicObjectType();
                for (DynamicObject taskResult : taskResultCol) {
                    DynamicObject thisTaskResult = new DynamicObject(thisTaskResultDt);
                    thisTaskResult.set("resultname", taskResult.get("resultname"));
                    thisTaskResult.set("force", taskResult.get("force"));
                    thisTaskResult.set("frequency", taskResult.get("frequency"));
                    thisTaskResult.set("resultdescription", taskResult.get("resultdescription"));
                    thisTaskResult.set("attachtype", taskResult.get("attachtype"));
                    thisTaskResult.set("templatefile", taskResult.get("templatefile"));
                    thisTaskResultCol.add(thisTaskResult);
                }
                // Copied rows are appended after the existing ones.
                taskEntryCol.add(taskEntry);
            }
            // The cache and view are refreshed once after all rows are added, and then the tree is
            // expanded.
            this.getModel().updateEntryCache(taskEntryCol);
            this.getView().updateView("taskentry");
            EntryGrid taskEntry = this.getControl("taskentry");
            taskEntry.setCollapse(false);
            // 控制成果文档区域是否显示
            Object value = this.getModel().getValue("achievementnode", 0);
            // When the first row's achievementnode flag has a value, that value decides whether
            // resultdocap is shown.
            if(value != null){
                this.getView().setVisible((Boolean) value, "resultdocap");
            }
            // Clash messages are shown only after the surviving rows are on screen.
            if (errorStr.length() > 0) {
                this.getView().showTipNotification(errorStr.toString());
            }
        }
    }

    /**
     * Uses the same copy scheme as otherPlanCloseCallBack, but the source is task records loaded
     * by the selected keys. Their fields have other names: name, number, majortype,
     * taskreferdocentry and taskresultdocentry.
     */
    protected void proPlanCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof HashMap) {
            HashMap<String, Object> resultMap = (HashMap) returnData;
            List<DynamicObject> entryRowList = (ArrayList) resultMap.get("entryRowList");
            Map<Object, Object> entryIdMap = new HashMap<>(16);
            Set<Object> pidSet = new HashSet<>(16);
            ORM orm = ORM.create();
            DynamicObjectCollection taskEntryCol = this.getModel().getEntryEntity("taskentry");
            DynamicObjectType taskEntryDt = taskEntryCol.getDynamicObjectType();
            // 批量生成主键
            long[] newEntryIds = orm.genLongIds(taskEntryDt, entryRowList.size());
            int index = 0;
            for (DynamicObject entryRow : entryRowList) {
                Long newEntryId = newEntryIds[index++];
                entryIdMap.put(entryRow.getPkValue(), newEntryId);
            }

            for (DynamicObject entryRow : entryRowList) {
                pidSet.add(entryIdMap.get(entryRow.get("pid")));
            }

            // The selected row keys are task record ids, and taskMap indexes the loaded records by
            // those ids.
            DynamicObject[] tasks = BusinessDataServiceHelper.load(entryIdMap.keySet().toArray(), MetaDataUtil.getDT(getAppId(),"task"));

            Map<Object, DynamicObject> taskMap = Arrays.stream(tasks).collect(Collectors.toMap(DataEntityBase::getPkValue, obj -> obj));

            // 所有任务编码集合，用于判断任务编码是否已存在
            Map<String, Integer> nowNumberMap = getEntryNumber(taskEntryCol);
            StringBuilder errorStr = new StringBuilder();
            for (DynamicObject entryRow : entryRowList) {
                DynamicObject task = taskMap.get(entryRow.getPkValue());
                // The record's number is checked against the numbers already in the entry.
                String number = task.getString("number");
                if (number != null) {
                    if (nowNumberMap.containsKey(number)) {
                        errorStr.append(String.format(ResManager.loadKDString("第%s行的分录与导入的任务编码重复，请检查导入的任务。", "PmPlanTemplateEditPlugin_4", "pmgt-pmpt-formplugin", new Object[0]),
                                nowNumberMap.get(number) + 1));
                        errorStr.append("\n");
                        continue;
                    }
                }
                DynamicObject taskEntry = new DynamicObject(taskEntryDt);
                taskEntry.set("id", entryIdMap.get(entryRow.getPkValue()));
                taskEntry.set("pid", entryIdMap.get(entryRow.get("pid")));
                if (pidSet.contains(entryIdMap.get(entryRow.getPkValue()))){
                    taskEntry.set("isleaf", "0");
                }
                taskEntry.set("taskname", task.getString("name"));
                taskEntry.set("tasknumber", task.getString("number"));
                taskEntry.set("controllevel", task.get("controllevel"));
                // Specialty type is always copied here, from majortype, with no project-kind
                // check.
                taskEntry.set("spectype", task.get("majortype"));
                taskEntry.set("tasktype", task.get("tasktype"));
                taskEntry.set("absoluteduration", task.get("absoluteduration"));
                taskEntry.set("logical", task.get("logical"));
                taskEntry.set("relativeduration", task.get("relativeduration"));
                DynamicObjectCollection oldCol = task.getDynamicObjectCollection("transactiontype");
                DynamicObjectCollection transactionTypeCol = taskEntry.getDynamicObjectCollection("transactiontype");
                DynamicObjectType type = transactionTypeCol.getDynamicObjectType();
                for (int i = 0;i < oldCol.size();i++){
                    DynamicObject tx = oldCol.get(i);
                    DynamicObject newtx = new DynamicObject(type);
                    newtx.set("fbasedataid",tx.get("fbasedataid"));
                    transactionTypeCol.add(newtx);
                }
                // 前置任务
                DynamicObject preTask = task.getDynamicObject("pretask");
                // The link is kept only when the predecessor was also selected, and the display
                // name comes from the predecessor record.
                if (preTask != null) {
                    boolean containsPreTask = entryIdMap.containsKey(preTask.getPkValue());
                    if (containsPreTask) {
                        taskEntry.set("pretaskid", entryIdMap.get(preTask.getPkValue()));
                        taskEntry.set("pretask", preTask.getString("name"));
                    }

                }
                DynamicObjectCollection relevantDocCol = taskEntry.getDynamicObjectCollection("relevantdoc");
                DynamicObjectType relevantDocDt = relevantDocCol.getDynamicObjectType();
                // 任务相关文档
                DynamicObjectCollection taskReferDocCol = task.getDynamicObjectCollection("taskreferdocentry");
                // 任务相关文档集合
                for (DynamicObject taskReferDoc : taskReferDocCol) {
                    // 附件
                    DynamicObjectCollection referDocCol = taskReferDoc.getDynamicObjectCollection("attachment");
                    // Every attachment of every related-document row becomes one relevantdoc row,
                    // and the document row's description is written onto the attachment object
                    // before it is linked.
                    for (DynamicObject referFile : referDocCol) {
                        DynamicObject attFile = new DynamicObject(relevantDocDt);
                        DynamicObject relevantFile = referFile.getDynamicObject("fbasedataid");
                        relevantFile.set("description", taskReferDoc.getString("description"));
                        attFile.set("fbasedataid", relevantFile);
                        relevantDocCol.add(attFile);
                    }
                }

                DynamicObjectCollection taskResultCol = task.getDynamicObjectCollection("taskresultdocentry");
                DynamicObjectCollection thisTaskResultCol = taskEntry.getDynamicObjectCollection("taskresultdocdetail");

                DynamicObjectType thisTaskResultDt = thisTaskResultCol.getDynamicObjectType();
                // Only name, force, frequency and description are copied; attachment type and
                // template file are not.
                for (DynamicObject taskResult : taskResultCol) {
                    DynamicObject thisTaskResult = new DynamicObject(thisTaskResultDt);
                    thisTaskResult.set("resultname", taskResult.get("resultname"));
                    thisTaskResult.set("force", taskResult.get("force"));
                    thisTaskResult.set("frequency", taskResult.get("frequency"));
                    thisTaskResult.set("resultdescription", taskResult.get("resultdescription"));
                    thisTaskResultCol.add(thisTaskResult);
                }
                taskEntryCol.add(taskEntry);
            }
            // The cache and view are refreshed once, and then the tree is expanded.
            this.getModel().updateEntryCache(taskEntryCol);
            this.getView().updateView("taskentry");
            EntryGrid taskEntry = this.getControl("taskentry");
            taskEntry.setCollapse(false);
            if (errorStr.length() > 0) {
                this.getView().showTipNotification(errorStr.toString());
            }
        }
    }

    /**
     * Maps each task number to the zero-based row that holds it. A repeated number keeps its last
     * row: rows A, B, A give {A=2, B=1}. Rows without a number share the null key.
     */
    protected Map<String,Integer> getEntryNumber(DynamicObjectCollection taskEntryCol){
        Map<String, Integer> nowNumberMap = new HashMap<>();
        int rowIndex = 0;
        for (DynamicObject obj : taskEntryCol) {
            nowNumberMap.put(obj.getString("tasknumber"), rowIndex);
            rowIndex++;
        }
        return nowNumberMap;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Only the templatefile column starts a download; the helper reads the attachment type of
        // the result-document row.
        if ("templatefile".equals(fieldName)) {
            PmPlanAchieveHelper.downLoadTemplateFile(this.getView(), "taskresultdocdetail", "attachtype");
        }
    }

    /**
     * Opens the import dialog modally and tags its close with IMPORT_CLOSECALLBACK, so
     * closedCallBack can route the result.
     */
    protected void importTaskOperation() {
        FormShowParameter importExcelFormParameter = new FormShowParameter();
        importExcelFormParameter.setFormId(MetaDataUtil.getEntityId(getAppId(),"entryimpdialog"));
        importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
        importExcelFormParameter.setCloseCallBack(new CloseCallBack(this, IMPORT_CLOSECALLBACK));
        this.getView().showForm(importExcelFormParameter);
    }

    /**
     * 关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // The base class still receives every close event after this, including the import one.
        if (actionId.equals(IMPORT_CLOSECALLBACK)) {
            importTaskCloseCallBack(closedCallBackEvent);

        }
        super.closedCallBack(closedCallBackEvent);
    }

    protected void importTaskCloseCallBack(ClosedCallBackEvent closedCallBackEvent){
        Object returnData = closedCallBackEvent.getReturnData();
        // The dialog is expected to return the parsed task rows as a DynamicObjectCollection; a
        // blank return does nothing.
        if(StringUtils.isNotBlank(returnData)){
            DynamicObjectCollection tasks = (DynamicObjectCollection) returnData;
            boolean showResultDoc = false;
            // A task is rejected when it has result-document rows and either no transaction type
            // or exactly one whose number is not the RESULT value; tasks with two or more types
            // pass. A single rejected task aborts the import before the model changes.
            for (DynamicObject task : tasks) {
                DynamicObjectCollection transactionType = task.getDynamicObjectCollection("transactiontype");
                if (null != transactionType && !transactionType.isEmpty()) {
                    for (DynamicObject tx : transactionType) {
                        Long baseDataId = tx.getLong("fbasedataid_id");
                        // Each type row is loaded from base data by its id so that its number can
                        // be read.
                        DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(),"transactiontype"));
                        if(transactionType.size()<2 && !Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number")) && task.getDynamicObjectCollection("taskresultdocdetail")!=null && task.getDynamicObjectCollection("taskresultdocdetail").size()>0){
                            showResultDoc=true;
                        }
                    }
                }else if((transactionType==null||transactionType.isEmpty())&&task.getDynamicObjectCollection("taskresultdocdetail")!=null && task.getDynamicObjectCollection("taskresultdocdetail").size()>0){
                    showResultDoc=true;
                }

            }
            if(showResultDoc){
                throw new KDBizException( ResManager.loadKDString("Excel中不能存在任务业务类型不为成果，但存在成果文档数据。", "PmPlanTemplateEditPlugin_5", "pmgt-pmpt-formplugin", new Object[0]));
            }
            // The imported collection replaces the task entry cache, so row i of the model is
            // tasks[i], and the setValue calls below rely on that. Save is invoked once the
            // predecessors are resolved.
            this.getModel().updateCache();
            this.getModel().updateEntryCache(tasks);
            this.getView().updateView();
            List<String> pretaskNameList=new ArrayList<>();
            // Each row's pretask text is compared, exactly and case-sensitively, with every row's
            // taskname. Each match writes that row's id into pretaskid at index i, so a later
            // match overwrites an earlier one. Example: row 2 with pretask "Design" gets the id of
            // row 0 named "Design".
            for (int i = 0; i < tasks.size(); i++) {
                if(StringUtils.isNotBlank(tasks.get(i).getString("pretask"))){
                    //表格中数据不为空填充至list集合，
                    pretaskNameList.add(tasks.get(i).getString("pretask"));

                    for (DynamicObject task : tasks) {
                        if(tasks.get(i).get("pretask").equals(task.getString("taskname"))){
                            this.getModel().setValue("pretaskid",task.get("id"),i);
                            //若相同，移出list集合
                            pretaskNameList.remove(tasks.get(i).getString("pretask"));
                        }
                    }

                }
            }
            // This is thrown after the matched pretaskid values were set, and before the save.
            if(pretaskNameList.size()>0){
                throw new KDBizException(String.format( ResManager.loadKDString("前置任务：%s 不存在,请重新上传文件。", "PmPlanTemplateEditPlugin_6", "pmgt-pmpt-formplugin", new Object[0]), pretaskNameList.toString()));
            }
            this.getView().invokeOperation("save");
            // The tree is expanded after the save is invoked.
            TreeEntryGrid entryTree = this.getView().getControl("taskentry");
            entryTree.setCollapse(false);
        }
    }
}
