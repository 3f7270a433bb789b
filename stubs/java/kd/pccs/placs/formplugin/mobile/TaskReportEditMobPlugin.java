/*
 * The app id is the form id's text before its first underscore. loadReportRecord clears
 * recordentry and refills it with one row per stored report of the task, newest report date first.
 */
package kd.pccs.placs.formplugin.mobile;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

/**
 * Stand-in for the other application's mobile task report plug-in: the new report is made by the
 * current user, {@code initData} fills it from a task, and the record button lists the task's
 * reports. The report itself is stored by the form's {@code doreport} operation.
 */
public class TaskReportEditMobPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("reportrecordbtn");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("huibaoperson", Long.valueOf(RequestContext.get().getUserId()));
        getModel().setValue("reportdate", new Date());
    }

    protected void initData(DynamicObject task) {
        getModel().setValue("task", task);
        getModel().setValue("percent", task.get("percent"));
    }

    protected void loadReportRecord(DynamicObject task) {
        DynamicObject[] reports = BusinessDataServiceHelper.load(getEntityMetaDataTag("taskreport"),
                "reportdate,percent,huibaoperson,reportdesc", new QFilter[] {new QFilter("task", "=", task.getPkValue())},
                "reportdate desc");
        IDataModel model = getModel();
        model.deleteEntryData("recordentry");
        for (DynamicObject report : reports) {
            int row = model.createNewEntryRow("recordentry");
            model.setValue("recorddate", report.get("reportdate"), row);
            model.setValue("recordpercent", report.get("percent"), row);
            model.setValue("recordperson", report.get("huibaoperson"), row);
            model.setValue("recorddesc", report.get("reportdesc"), row);
        }
    }

    protected String getAppId() {
        String formId = getView().getFormShowParameter().getFormId();
        return formId.substring(0, formId.indexOf('_'));
    }

    protected String getEntityMetaDataTag(String name) {
        return MetaDataUtil.getEntityId(getAppId(), name);
    }
}
