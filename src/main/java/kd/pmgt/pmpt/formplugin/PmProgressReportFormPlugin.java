/*
 * Extends a base progress-report form for project tasks. It limits the project picker to projects
 * the user may view in the master plan. addReport fills a new report from the task id in a map,
 * and rebuilds the achievement entry from the task's result documents when the task carries the
 * result transaction type. Hyperlink clicks on the two entry grids open a past report read-only or
 * download a template file, and changing a meeting attachment type refreshes that row's template
 * file.
 */
package kd.pmgt.pmpt.formplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.model.ProgressReportConstant;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.ProgressReportFormPlugin;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

import pmgt.pmpt.business.PmPlanAchieveHelper;

public class PmProgressReportFormPlugin extends ProgressReportFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // The base listeners are registered first; the plugin then subscribes itself on both grids
        // so that hyperLinkClick receives their link clicks.
        super.registerListener(e);
        EntryGrid achieveentity = this.getControl("achieveentity");
        achieveentity.addHyperClickListener(this);

        EntryGrid taskresultdocentry = this.getControl("taskresultdocentry");
        taskresultdocentry.addHyperClickListener(this);
    }

    @Override
    protected ListFilterParameter setProjectListFilter() {
        ListFilterParameter listFilterParameter = super.setProjectListFilter();
        // Loads the projects the user holds "view" permission on for the masterplan entity across
        // all permitted orgs, then narrows the picker with an "id in" filter on their primary
        // keys.
        DynamicObject[] projects = ProjectPermissionHelper.getPermProjectByStatus(getAllPermOrgs(),
                true, MetaDataUtil.getEntityId(getAppId(), "masterplan"),
                "view", null);
        List<Object> projectPks = Arrays.stream(projects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        listFilterParameter.getQFilters().add(new QFilter("id", "in", projectPks));
        return listFilterParameter;
    }

    /**
     * customMap must hold "taskId" naming an existing task, since the loaded task is used without
     * a check; "person", if present, must be an Integer.
     */
    protected void addReport(Map customMap) {
        Object taskId = customMap.get("taskId");
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, MetaDataUtil.getEntityId(getAppId(), "task"));
        getModel().setValue("task", task.getPkValue());
        DynamicObject projectStatus = task.getDynamicObject("projectstatus");
        BigDecimal percentValue;
        // A set project status wins over the task's own percent, e.g. a status with statuspercent
        // 60 gives 60 even if the task says 40.
        if (projectStatus == null) {
            percentValue = task.getBigDecimal("percent");
        } else {
            percentValue = projectStatus.getBigDecimal("statuspercent");
        }
        getModel().setValue("percent", percentValue);
        // Together the three filters select the checked, latest report of this task; only the
        // first match's completion time is used, otherwise the task's planned end time is the
        // default.
        QFilter taskReportNew = new QFilter("latest", "=", '1');
        QFilter taskIdFilter = new QFilter("task", "=", task.getPkValue());
        QFilter taskReportStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter[] filters = new QFilter[]{taskIdFilter, taskReportStatusFilter, taskReportNew};
        DynamicObject[] taskReportObjs = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "taskreport"), ProgressReportConstant.AllProperty, filters);
        if (null != taskReportObjs && taskReportObjs.length > 0) {
            getModel().setValue("completetime", taskReportObjs[0].getDate("completetime"));
        } else {
            getModel().setValue("completetime", task.getDate("planendtime"));
        }
        updateTips();
        hideSubmit(task);

        // The person-type rules are applied only when the caller passed a person value.
        if (null != customMap.get("person")) {
            setFieldByPersonType(customMap.get("person"));
        }
        // A null key takes the plain rebuild branch, which fills rows from the task's result
        // documents without keeping old attachments.
        setAchievement(task, null);
        setReportRecordEntry(task);
        isComplete(task);
        modifyPerson(task, "add");
        // A new report shows no achievement record.
        getView().setVisible(false, new String[]{"achieverecord"});

    }


    /**
     * The row index selects which row's hidden report and history-task ids are used when a result
     * date is clicked.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if (StringUtils.equalsIgnoreCase(fieldName, "resultdate")) {
            Object taskreportId = getModel().getValue("taskreport", rowIndex);
            Object taskId = getModel().getValue("historytask", rowIndex);
            Map<String, Object> map = new HashMap<>();
            // The report opens in view mode in a new main tab; the task id is passed both as
            // "taskId" and "hyper".
            map.put("formId", MetaDataUtil.getEntityId(getAppId(), "taskreport"));
            map.put("pkId", taskreportId);
            map.put("taskId", taskId);
            map.put("hyper", taskId);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        } else if (StringUtils.equalsIgnoreCase(fieldName, "templatefile")) {
            // Each template link passes its own grid and attachment-type field, so the helper
            // reads the clicked grid's row.
            PmPlanAchieveHelper.downLoadTemplateFile(this.getView(), "achieveentity", "attachtype");
        } else if (StringUtils.equalsIgnoreCase(fieldName, "meettemplatefile")) {
            PmPlanAchieveHelper.downLoadTemplateFile(this.getView(), "taskresultdocentry", "meetattachtype");
        }
    }


    /**
     * Result detection loads the base data of every transaction-type row and compares its number
     * with the result type; one match is enough. On a match the results panel replaces the
     * attachment panel and achieveentity is rebuilt from the task's taskresultdocentry; otherwise
     * the panels swap back and the entry is left alone.
     */
    private void setAchievement(DynamicObject task, String key) {
        boolean showResultEntry = false;
        DynamicObjectCollection txCollections = task.getDynamicObjectCollection("transactiontype");
        for (DynamicObject tx : txCollections) {
            Long baseDataId = tx.getLong("fbasedataid_id");
            DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
            if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                showResultEntry = true;
            }
        }
        if (showResultEntry) {
            getView().setVisible(true, new String[]{"advconap"});
            getView().setVisible(false, new String[]{"attachmentpanel"});
            DynamicObjectCollection taskDocEntry = task.getDynamicObjectCollection("taskresultdocentry");
            if (StringUtils.equals(key, "editchengguo")) {
                // rebuild the rows but keep attachments already uploaded for results that still exist
                DynamicObjectCollection huibaocgEntry = getModel().getEntryEntity("achieveentity");
                // Old rows are indexed by resultid as a string, so every existing row needs a
                // resultid. E.g. an old row for result 101 with two files gives those files to the
                // new row of document 101; a new document 205 starts empty; rows of removed
                // documents are dropped.
                Map<String, DynamicObject> map = new HashMap<>();
                for (DynamicObject entry : huibaocgEntry
                ) {
                    map.put(entry.get("resultid").toString(), entry);
                }
                // The map keeps the row entities captured before the rows are cleared, so their
                // attachments can still be copied below.
                getModel().deleteEntryData("achieveentity");
                for (DynamicObject taskDoc : taskDocEntry) {
                    int rowIndex = getModel().createNewEntryRow("achieveentity");
                    DynamicObject newEntry = getModel().getEntryRowEntity("achieveentity", rowIndex);
                    newEntry.set("resultname", taskDoc.get("resultname"));
                    newEntry.set("force", taskDoc.get("force"));
                    newEntry.set("desc", taskDoc.get("resultdescription"));
                    newEntry.set("frequency", taskDoc.get("frequency"));
                    newEntry.set("resultid", taskDoc.getPkValue());
                    newEntry.set("attachtype", taskDoc.get("attachtype"));
                    newEntry.set("templatefile", taskDoc.get("templatefile"));
                    // Only a document whose key matched an old row inherits that row's
                    // attachments.
                    if (null != map.get(taskDoc.getPkValue().toString())) {
                        DynamicObject oldentry = map.get(taskDoc.getPkValue().toString());
                        newEntry.set("attachmentfield", oldentry.getDynamicObjectCollection("attachmentfield"));
                    }
                }
            } else {
                // Any other key, including null, clears the rows and fills each new row through
                // the model-level overload below.
                getModel().deleteEntryData("achieveentity");
                for (DynamicObject taskDoc : taskDocEntry) {
                    int rowIndex = getModel().createNewEntryRow("achieveentity");
                    setAchievement(taskDoc, rowIndex);
                }

            }
            // The grid is refreshed once after all rows are rebuilt, covering the rows written
            // directly on their entities.
            getView().updateView("achieveentity");
        } else {
            getView().setVisible(false, new String[]{"advconap"});
            getView().setVisible(true, new String[]{"attachmentpanel"});

        }
    }


    /**
     * Copies one result document into the given achieveentity row; resultid holds the document's
     * key, which links the row back to its document when results are edited.
     */
    protected void setAchievement(DynamicObject taskDoc, int rowIndex) {
        getModel().setValue("resultname", taskDoc.get("resultname"), rowIndex);
        getModel().setValue("force", taskDoc.get("force"), rowIndex);
        getModel().setValue("desc", taskDoc.get("resultdescription"), rowIndex);
        getModel().setValue("frequency", taskDoc.get("frequency"), rowIndex);
        getModel().setValue("resultid", taskDoc.getPkValue(), rowIndex);
        getModel().setValue("attachtype", taskDoc.get("attachtype"), rowIndex);
        getModel().setValue("templatefile", taskDoc.get("templatefile"), rowIndex);
    }


    /**
     * The value is cast to Integer. Type 2 locks iscomplete, percent and completetime and makes
     * them optional; any other value makes percent and completetime required but does not
     * re-enable them.
     */
    protected void setFieldByPersonType(Object person) {
        int personType = (Integer) person;
        FieldEdit completeTime = getView().getControl("completetime");
        FieldEdit percent = getView().getControl("percent");
        if (personType == 2) {
            getView().setEnable(false, new String[]{"iscomplete", "percent", "completetime"});
            percent.setMustInput(false);
            completeTime.setMustInput(false);
        } else {
            percent.setMustInput(true);
            completeTime.setMustInput(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, so its row index decides which row is
        // updated.
        ChangeData changeSet = e.getChangeSet()[0];
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String key = e.getProperty().getName();
        Object newValue = changeSet.getNewValue();
        switch (key) {
            // A new meeting attachment type sets meettemplatefile in the same taskresultdocentry
            // row through the helper; other properties get no handling beyond the base class.
            case "meetattachtype":
                DynamicObject attachType = (DynamicObject) newValue;
                PmPlanAchieveHelper.setTemplateFile(this.getView(), rowIndex, "meettemplatefile", attachType
                        , "resultname1", "taskresultdocentry");
                break;
            default:
                break;
        }
    }
}
