package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.business.model.ProgressReportConstant;
import kd.pccs.placs.common.enums.PersonTypeEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.common.utils.permission.PermServiceHelper;

/**
 * Stand-in for the other application's progress report plug-in. Opened with {@code addreport} it
 * fills a new report through {@code addReport} and sets the task's project, which must pass
 * {@code setProjectListFilter}; opened with {@code editreport} it reloads the draft. It lists the
 * task's report records, opens the task import dialog for the meeting resolutions ({@code importtask}),
 * and stores the report: {@code save} as a draft, {@code submit} for approval,
 * {@code audit} as checked, which carries the report's progress to the task.
 */
public class ProgressReportFormPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    protected String getAppId() {
        String formId = getView().getFormShowParameter().getFormId();
        return formId.substring(0, formId.indexOf('_'));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid recordGrid = getControl("reportentryentity");
        recordGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        if (Boolean.TRUE.equals(params.get("addreport"))) {
            addReport(params);
            DynamicObject task = getModel().getDataEntity().getDynamicObject("task");
            getModel().setValue("project", task.getDynamicObject("project"));
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        DynamicObject task = getModel().getDataEntity().getDynamicObject("task");
        if (Boolean.TRUE.equals(params.get("editreport")) && task != null) {
            if (params.get("person") != null) {
                setFieldByPersonType(params.get("person"));
            }
            setReportRecordEntry(task);
        }
    }

    protected void addReport(Map customMap) {
    }

    /** The projects a report may be made on: the enabled ones. */
    protected ListFilterParameter setProjectListFilter() {
        ListFilterParameter parameter = new ListFilterParameter();
        parameter.getQFilters().add(new QFilter("enable", "=", "1"));
        return parameter;
    }

    /** The orgs on which the user may view reports. */
    protected List<Long> getAllPermOrgs() {
        return PermServiceHelper.getAllPermOrgsByOperate("15", RequestContext.get().getUserId(), getAppId(),
                getView().getFormShowParameter().getFormId(), "view");
    }

    /** Tells the user the progress of the task's last checked report. */
    protected void updateTips() {
        DynamicObject task = getModel().getDataEntity().getDynamicObject("task");
        DynamicObject[] reports = BusinessDataServiceHelper.load(getView().getFormShowParameter().getFormId(), "percent",
                new QFilter[] {new QFilter("task", "=", task.getPkValue()), new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())},
                "modifytime desc");
        getModel().setValue("tips", reports.length == 0 ? "" : ResManager.loadKDString("上次汇报进度：", "ProgressReportFormPlugin_0", "pccs-placs-formplugin") + reports[0].getBigDecimal("percent") + "%");
    }

    /** An earlier version of a task is not reported for approval. */
    protected void hideSubmit(DynamicObject task) {
        getView().setVisible(task.getBoolean("islatest"), "bar_submit");
    }

    /** Lists the task's reports, newest first. */
    protected void setReportRecordEntry(DynamicObject task) {
        DynamicObject[] reports = BusinessDataServiceHelper.load(getView().getFormShowParameter().getFormId(), ProgressReportConstant.AllProperty,
                new QFilter[] {new QFilter("task", "=", task.getPkValue())}, "modifytime desc");
        getModel().deleteEntryData("reportentryentity");
        for (DynamicObject report : reports) {
            int row = getModel().createNewEntryRow("reportentryentity");
            getModel().setValue("resultdate", report.get("modifytime"), row);
            getModel().setValue("completeprocess", report.getString("percent"), row);
            getModel().setValue("resultstatus", report.get("billstatus"), row);
            getModel().setValue("reportperson", report.get("huibaoperson"), row);
            getModel().setValue("completedesc", report.get("reportdesc"), row);
            getModel().setValue("taskreport", report.getPkValue(), row);
            getModel().setValue("historytask", task.getPkValue(), row);
        }
    }

    protected void isComplete(DynamicObject task) {
        getModel().setValue("iscomplete", getModel().getDataEntity().getBigDecimal("percent").compareTo(new BigDecimal(100)) >= 0);
    }

    /** The reporter is the current user; the person type follows the user's role on the task. */
    protected void modifyPerson(DynamicObject task, String type) {
        getModel().setValue("huibaoperson", Long.valueOf(RequestContext.get().getUserId()));
        Object person = getView().getFormShowParameter().getCustomParam("person");
        DynamicObject sharer = task.getDynamicObject("sharer");
        String personType = Integer.valueOf(2).equals(person) ? PersonTypeEnum.COOPERATIONPERSON.getValue()
                : sharer != null && String.valueOf(sharer.getPkValue()).equals(RequestContext.get().getUserId())
                ? PersonTypeEnum.SHARER.getValue() : PersonTypeEnum.RESPONSIBLEPERSON.getValue();
        getModel().setValue("persontype", personType);
    }

    protected void setFieldByPersonType(Object person) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        Object project = e.getChangeSet()[0].getNewValue();
        if ("project".equals(e.getProperty().getName()) && project instanceof DynamicObject) {
            ListFilterParameter filter = setProjectListFilter();
            filter.getQFilters().add(new QFilter("id", "=", ((DynamicObject) project).getPkValue()));
            if (BusinessDataServiceHelper.load("bd_project", "id", filter.getQFilters().toArray(new QFilter[0])).length == 0) {
                getView().showMessage(ResManager.loadKDString("没有该项目的权限。", "ProgressReportFormPlugin_1", "pccs-placs-formplugin"));
                getModel().setValue("project", null);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((FormOperate) args.getSource()).getOperateKey();
        StatusEnum status = "audit".equals(key) ? StatusEnum.CHECKED : "submit".equals(key) ? StatusEnum.UNCHECKED
                : "save".equals(key) ? StatusEnum.TEMPSAVE : null;
        if ("importtask".equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(MetaDataUtil.getEntityId(getAppId(), "taskimpdialog"));
            parameter.setCloseCallBack(new CloseCallBack(this, parameter.getFormId()));
            getView().showForm(parameter);
        }
        if (status != null) {
            getModel().setValue("billstatus", status.getValue());
            getModel().setValue("latest", Boolean.TRUE);
            getModel().setValue("modifier", Long.valueOf(RequestContext.get().getUserId()));
            getModel().setValue("modifytime", new Date());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (!"audit".equals(e.getOperateKey()) || !e.getOperationResult().isSuccess()) {
            return;
        }
        DynamicObject report = getModel().getDataEntity();
        DynamicObject task = BusinessDataServiceHelper.loadSingle(report.getDynamicObject("task").getPkValue(),
                MetaDataUtil.getEntityId(getAppId(), "task"));
        for (DynamicObject older : BusinessDataServiceHelper.load(getView().getFormShowParameter().getFormId(), "latest",
                new QFilter[] {new QFilter("task", "=", task.getPkValue()), new QFilter("id", "!=", report.getPkValue())})) {
            older.set("latest", Boolean.FALSE);
            SaveServiceHelper.update(older);
        }
        task.set("percent", report.get("percent"));
        boolean complete = report.getBoolean("iscomplete");
        if (complete) {
            task.set("realendtime", report.get("completetime"));
            task.set("completionstatus", report.get("completionstatus"));
            task.set("completedescription", report.get("reportdesc"));
        }
        SaveServiceHelper.update(task);
        Map<String, Object> data = new HashMap<>();
        data.put("taskId", task.getPkValue());
        data.put("complete", complete);
        getView().returnDataToParent(data);
    }

    /** The task import dialog returns the imported rows of the meeting resolutions, which are added to the entry. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (MetaDataUtil.getEntityId(getAppId(), "taskimpdialog").equals(e.getActionId()) && e.getReturnData() instanceof DynamicObjectCollection) {
            getModel().getEntryEntity("resolutionentity").addAll((DynamicObjectCollection) e.getReturnData());
            getView().updateView("resolutionentity");
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
    }
}
