package kd.bos.list;

import kd.bos.form.IFormView;

/** Stand-in for the platform's list view, as the plug-ins see it. */
public interface IListView extends IFormView {

    String getBillFormId();

    Object getFocusRowPkId();
}
