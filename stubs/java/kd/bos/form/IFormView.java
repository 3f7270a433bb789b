package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/** Stand-in for the platform's form view, as the plug-ins see it. */
public interface IFormView {

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void showSuccessNotification(String message);

    void returnDataToParent(Object data);

    void close();

    IFormView getParentView();

    IPageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void download(String url);

    OperationResult invokeOperation(String operateKey);

    void updateView();

    void updateView(String key);


    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void cacheFormShowParameter();

    void updateControlMetadata(String key, Map<String, Object> props);


    void showSuccessNotification(String message, int showTime);
    void setEnable(Boolean enable, int rowIndex, String... keys);

    String getEntityId();

    void showTipNotification(String message, int delay);

    void updateView(String key, int rowIndex);
}
