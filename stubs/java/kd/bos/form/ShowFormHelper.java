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

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        return createShowListForm(billFormId, isMultiSelect, 0, false);
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style) {
        ListShowParameter parameter = createShowListForm(billFormId, isMultiSelect, f7Style, false);
        parameter.setF7Style(f7Style);
        return parameter;
    }
}
