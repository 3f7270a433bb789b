package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.metadata.FormMetadata;

/** Stand-in for the platform's show parameter: which form to open, how, and with what. */
public class FormShowParameter {

    private String formId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final Map<String, Object> customParams = new HashMap<>();
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    private String appId;

    /** A show parameter from a map: {@code formId}, for a bill {@code pkId}; every other key is a custom param. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        String formId = (String) map.get("formId");
        FormShowParameter parameter = FormMetadata.exists(formId) && "bill".equals(FormMetadata.get(formId).getFormType())
                ? new BillShowParameter() : new FormShowParameter();
        parameter.setFormId(formId);
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(map.get("pkId"));
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (!"formId".equals(entry.getKey()) && !"pkId".equals(entry.getKey())) {
                parameter.setCustomParam(entry.getKey(), entry.getValue());
            }
        }
        return parameter;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    private String caption;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
