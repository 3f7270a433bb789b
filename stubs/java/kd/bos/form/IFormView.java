package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/** Stand-in for the platform's form view, as the plug-ins see it. */
public interface IFormView {

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void showSuccessNotification(String message);

    void returnDataToParent(Object data);

    void close();

    void updateView(String key);
}
