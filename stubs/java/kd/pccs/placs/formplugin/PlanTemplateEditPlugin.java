package kd.pccs.placs.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.pccs.placs.business.utils.task.PlanTemplateImpAndExpUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

/**
 * Stand-in for the other application's plan template plug-in. Its operations reach the hooks a
 * subclass overrides: {@code exportmodel} exports the tasks through {@link #getUtil()},
 * {@code importtask} calls {@link #importTaskOperation()}, {@code otherplanimp} and {@code proimptask}
 * open the task picker on another template or on a project's plan, whose returns go to
 * {@link #otherPlanCloseCallBack} and {@link #proPlanCloseCallBack}.
 */
public class PlanTemplateEditPlugin extends AbstractBillPlugIn {

    public static final String OTHER_PLAN_CALLBACK = "otherPlanCloseCallBack";
    public static final String PRO_PLAN_CALLBACK = "proPlanCloseCallBack";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "exportmodel":
                getUtil().exportDeptModel(getView(), true, "taskentry");
                break;
            case "importtask":
                importTaskOperation();
                break;
            case "otherplanimp":
                showTaskPicker(OTHER_PLAN_CALLBACK);
                break;
            case "proimptask":
                showTaskPicker(PRO_PLAN_CALLBACK);
                break;
            default:
                break;
        }
    }

    private void showTaskPicker(String callBackId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(MetaDataUtil.getEntityId(getAppId(), "plantemplateimport"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, callBackId));
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (OTHER_PLAN_CALLBACK.equals(closedCallBackEvent.getActionId())) {
            otherPlanCloseCallBack(closedCallBackEvent);
        } else if (PRO_PLAN_CALLBACK.equals(closedCallBackEvent.getActionId())) {
            proPlanCloseCallBack(closedCallBackEvent);
        }
    }

    protected PlanTemplateImpAndExpUtil getUtil() {
        return new PlanTemplateImpAndExpUtil();
    }

    protected void importTaskOperation() {
    }

    protected void otherPlanCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    protected void proPlanCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public String getAppId() {
        String formId = getView().getFormShowParameter().getFormId();
        return formId.substring(0, formId.indexOf('_'));
    }
}
