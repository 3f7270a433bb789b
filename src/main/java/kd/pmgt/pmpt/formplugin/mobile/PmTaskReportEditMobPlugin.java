/*
 * Drives the mobile task report form by reading the same custom parameters (taskId, pkId,
 * busiType) from the form show parameter in every handler. When new data is created, it loads a
 * task view record and passes it to initData. After a successful "doreport" it shows a
 * notification and, unless opened with pkId and busiType, signals the parent to refresh and
 * closes. Clicking the report record button reloads the task by taskId and passes it to
 * loadReportRecord.
 */
package kd.pmgt.pmpt.formplugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.mobile.TaskReportEditMobPlugin;

public class PmTaskReportEditMobPlugin extends TaskReportEditMobPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Long taskIdValue = (Long)formShowParameter.getCustomParam("taskId");
        String pkId = (String)formShowParameter.getCustomParam("pkId");
        String busiType = (String)formShowParameter.getCustomParam("busiType");
        // The pkId path wins when both pkId and busiType are non-blank; pkId arrives as a string
        // and goes through Long.valueOf, and the entity id is resolved through MetaDataUtil for
        // the current app.
        if(StringUtils.isNotBlank(busiType) && StringUtils.isNotBlank(pkId)){
            DynamicObject task = BusinessDataServiceHelper.loadSingle(Long.valueOf(pkId), MetaDataUtil.getEntityId(this.getAppId(),"reporttaskview"));
            initData(task);
            return;
        }

        // With neither a taskId nor a pkId/busiType pair, the form keeps only what the parent
        // class set up.
        if (taskIdValue == null) {
            return;
        }
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskIdValue, getEntityMetaDataTag("reporttaskview"));
        initData(task);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt){
        String key = evt.getOperateKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pkId = (String)formShowParameter.getCustomParam("pkId");
        String busiTyoe = (String)formShowParameter.getCustomParam("busiType");
        //汇报
        if(StringUtils.equals(key,"doreport")){
            if(evt.getOperationResult().isSuccess()){
                // 汇报成功提示
                this.getView().showSuccessNotification(ResManager.loadKDString("汇报成功。", "PmTaskReportEditMobPlugin_0", "pmgt-pmpt-formplugin"));

                // A form opened by pkId and busiType stays open after reporting and sends nothing
                // back to a parent.
                if(StringUtils.isNotBlank(pkId) && StringUtils.isNotBlank(busiTyoe)){
                    return;
                }
                // 汇报成功回调父页面
                Map<String,Object> pData = new HashMap<String,Object>();
                // The parent reads the reportRefresh flag from the returned map to know it must
                // refresh its data.
                pData.put("reportRefresh",true);
                this.getView().returnDataToParent(pData);
                this.getView().close();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        // The key is lower-cased, so the button match does not depend on the case of the control
        // key.
        String key = c.getKey().toLowerCase();
        if("reportrecordbtn".equals(key)){
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Long taskIdValue = (Long)formShowParameter.getCustomParam("taskId");
            // Only taskId is used here, so a form opened only with pkId and busiType loads no
            // report records on this click.
            if (taskIdValue == null) {
                return;
            }
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskIdValue, getEntityMetaDataTag("reporttaskview"));
            loadReportRecord(task);

        }
    }
}
