package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Stand-in for the platform's show-form helper: the parameter of a selector list over an entity. */
public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style, boolean showApproved) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(billFormId);
        parameter.setMultiSelect(isMultiSelect);
        return parameter;
    }
}
